/*
 * Builds convolution kernels (box, fixed 5x5, binomial separable, Gaussian, inverse-distance
 * falloff) and applies them in place to gr images, reading rows with rdblk and writing results
 * back with wrblk. The 2-D filter keeps a ring of row buffers, so every source row an output row
 * needs is already buffered before that row is overwritten. Edges repeat the nearest pixel.
 * filterSeparable does a horizontal pass over all rows, writes it back, then a vertical pass over
 * every column of that result. main runs diffusion, which filters each loaded channel with an
 * oorkernel.
 */
package GR;

import GRserver.shm$server;

import zlib.zliberror;

public class grFilter {
static final int verbose = 0;

/*********************************************************************** 

	5x5 smoothing kernel
	
	0 [ 0.0025	0.0125	0.0200	0.0125	0.0025	]
	1 [ 0.0125	0.0625	0.1000	0.0625	0.0125	]
	2 [ 0.0200	0.1000	0.1600	0.1000	0.0200	]
	3 [ 0.0125	0.0625	0.1000	0.0625	0.0125	]
	4 [ 0.0025	0.0125	0.0200	0.0125	0.0025	]

***********************************************************************/

public static float [][] smooth5 = { 
		{ 0.0025f,	0.0125f,	0.0200f,	0.0125f,	0.0025f },
		{ 0.0125f,	0.0625f,	0.1000f,	0.0625f,	0.0125f },
		{ 0.0200f,	0.1000f,	0.1600f,	0.1000f,	0.0200f },
		{ 0.0125f,	0.0625f,	0.1000f,	0.0625f,	0.0125f },
		{ 0.0025f,	0.0125f,	0.0200f,	0.0125f,	0.0025f }
	}; 

/**
 * Every weight is 1/(xsize*ysize), so the kernel sums to 1; a 5x5 box gives 0.04 per entry.
 */
public static float [][] boxKernel( int xsize, int ysize )
	{ 
	int n;
	
	n = xsize*ysize;
	float [][]k = new float[ysize][xsize];
	for (int r=0; r<ysize; r++)
		for (int c=0; c<xsize; c++)
			k[r][c] = 1f/n;
	return k;
	}

public static float [][] smooth5Kernel()
	{ 
	// Returns the shared static array itself, so a caller that scales it changes it for every
	// later caller.
	return smooth5; 
	}

/**
 * Binomial 1,4,6,4,1 divided by 16; the weights sum to exactly 1.
 */
private static final float [] smooth5bsep =
	{ .0625f, .25f, .375f, .25f, .0625f };

public static final float [] smooth5bSepKernel()
	{ 
	return smooth5bsep;
	}

// There is an equivalent 2-d kernel

public static float [][] smooth5bKernel( )
	{ 
	// Outer product of the 1-D weights, so it also sums to 1 and has a centre of 0.375*0.375 =
	// 0.140625; filtering with it matches filterSeparable up to rounding.
	float [][]k = new float[5][5];
	zliberror.assert_(smooth5bsep.length == 5);
	for (int r=0; r<5; r++)
		for (int c=0; c<5; c++)
			k[r][c] = smooth5bsep[r] * smooth5bsep[c];
	return k;
	}

/***********************************************************************

	NAME:	gaussSepKernel

	DESCRIPTION:
		compute a normalized 1-d gaussian kernel of odd width;
	the unnormalized weights fall to 0.1 at the two ends.

***********************************************************************/

public static float [] gaussSepKernel( int width )
	{ 
	double xmax;
	int widtho2;
	int offset;
	double x;
	float sum,frac;

	// Even widths have no centre tap, so they are rejected.
	zliberror.assert_( (width&1) == 1);
	// exp(-xmax*xmax) = 0.1, so the weight at frac = ±1 is 0.1 before normalization.
	xmax = Math.sqrt(-Math.log(.1)); 
	widtho2 = width/2;
	float [] k = new float[width];
	sum = 0.0f;
	for (int i=0; i<width; i++)
		{ 
		offset = i - widtho2; 
		// Width 1 gives widtho2 = 0; frac is forced to 0 to avoid dividing by zero, and the single
		// weight becomes 1. For width 5, frac runs -1,-0.5,0,0.5,1, giving raw weights
		// 0.1,0.562,1,0.562,0.1 and normalized weights about 0.043,0.242,0.430.
		frac = (widtho2 == 0) ? 0.0f : ((float)offset)/widtho2; 
		x = frac * xmax; 
		k[i] = (float) Math.exp(-x*x); 
		sum += k[i];
		} 
	for (int i=0; i<width; i++)
		k[i] /= sum;
	return k;
	}

public static float [][] gaussSepKernel( int xwidth, int ywidth )
	{ 
	float sum;

	float [] gx = gaussSepKernel( xwidth );
	float [] gy = gaussSepKernel( ywidth );
	float [][] g = new float[ywidth][xwidth];
	// Each 1-D kernel already sums to 1; normalizing again absorbs float rounding in the products.
	sum = 0.f;
	for (int r=0; r<ywidth; r++)
		for (int c=0; c<xwidth; c++)
			{
			float v = gy[r]*gx[c];
			sum += v;
			g[r][c] = v;
			}
	for (int r=0; r<ywidth; r++)
		for (int c=0; c<xwidth; c++)
			g[r][c] /= sum;
	return g;
	}


/***********************************************************************

	NAME:	oorkernel

	DESCRIPTION:
		Build a kernel whose weights fall off as 1/(distance+1)^power
	from the center.
		
    IN PARAMS:
		halfwidth	half width of kernel (width = 2*halfwidth+1)
		power		exponent of the falloff
    NOTES:
		the center weight is 1 before the kernel is normalized to sum 1.
		*/

public static float [][] oorkernel( int halfwidth, float power )
	{
	float val;
	float [][] kernel;
	int width;
	double radius;

	width = 2*halfwidth+1;
	kernel = new float[width][width];
	for (int r=-halfwidth; r<=halfwidth; r++)
		{
		for (int c=-halfwidth; c<= halfwidth; c++)
			{
			val = 1f;
			// The centre is set to 1 directly. With halfwidth 1 and power 2, side neighbours get
			// 1/4 and diagonals 1/(1+√2)^2 ≈ 0.172; the sum is about 2.686, so the centre ends
			// near 0.372.
			if (r!=0 || c!=0)
				{
				radius = Math.sqrt(r*r + c*c);
				val = (float)Math.pow(1./(radius+1.),power);
				}
			kernel[r+halfwidth][c+halfwidth] = val;
			}
		}
	normalizeOne(kernel);
	return kernel;
	}

/***********************************************************************

	NAME:	normalizeOne

	DESCRIPTION:
		scale the kernel in place so that its entries sum to 1.
		*/
public static void normalizeOne( float [][] kernel )
	{
	float sum,scale;
	int nr,nc;
	
	// Assumes a rectangular, non-empty kernel; the width is taken from row 0. A kernel summing to
	// 0 gives an infinite scale.
	nr = kernel.length;
	nc = kernel[0].length;
	sum = 0f;
	for (int r=0; r<nr; r++)
		for (int c=0; c<nc; c++)
			sum += kernel[r][c];
	scale = 1f / sum;
	for (int r=0; r<nr; r++)
		for (int c=0; c<nc; c++)
			kernel[r][c]  *= scale;
	}

/* pad the whole line with 1 pixel padding on the ends */

public static void filter3x3( gr g, float [] kernel, boolean clamp )
	{
	int xres;
	float sum;

	xres = g.xres();
	
	// Four separate rows are allocated, so a row's input is never overwritten while it is still
	// needed.
	short [] line0 = g.allocrow();
	short [] line1 = g.allocrow();
	short [] line2 = g.allocrow();
	short [] oline = g.allocrow();
	short [] l0,l1,l2,lt;
	

	l0 = line0;
	l1 = line1;
	l2 = line2;
	// Row 0 fills both the row above and the current row, repeating the top edge.
	g.rdblk( 0, 0, xres-1, 0, l0 );
	g.rdblk( 0, 0, xres-1, 0, l1 );
	for (int y=0; y<g.yres(); y++)
		{
		 // The row below is read before row y is written, so every input row is still unfiltered;
		 // the bottom edge repeats the last row.
		 int ry = y+1;
		 if (ry >= g.yres()) ry = g.yres()-1;
		 g.rdblk( 0, ry, xres-1, ry, l2 );
		 for (int x=0; x<xres; x++)
			{
			// Indexed column-major: f[0..2] weight column x-1 over rows y-1,y,y+1, f[3..5] column
			// x, f[6..8] column x+1.
			float [] f = kernel;
			sum = 0.0f;
			int ix = x-1;
			if (x==0) ix=0;
			sum += 
				f[0] * l0[ix] +
				f[1] * l1[ix] +
				f[2] * l2[ix];
			ix = x;
			sum += 
				f[3] * l0[ix] +
				f[4] * l1[ix] +
				f[5] * l2[ix];
			if (++ix==xres) ix--;
			sum += 
				f[6] * l0[ix] +
				f[7] * l1[ix] +
				f[8] * l2[ix];
			if (clamp)
				{
				if (sum < 0.0f)
					sum = 0.0f;
				else if (sum > gr.DTMAX)
					sum = gr.DTMAX;
				}
			// The cast truncates toward zero, and without clamp a sum outside the short range is
			// narrowed rather than limited.
			oline[x] = (short) sum;
			}
		 g.wrblk( 0, y, xres-1, y, oline );
		// Rotates the buffers so the old l0 is reused for the next row below.
		lt = l0;
		l0 = l1;
		l1 = l2;
		l2 = lt;
		}
	}

public static void filter( gr g, float [] kernel, int Ksizex, int Ksizey, boolean clamp )
	{
	// The flat kernel is unpacked row-major, Ksizex values per row.
	float [][] k2 = new float[Ksizey][Ksizex];
	int koff;
	koff = 0;
	for (int y=0; y<Ksizey; y++)
		for (int x=0; x<Ksizex; x++)
			k2[y][x] = kernel[koff++];
	filter( g, k2, clamp );
	}

public static void filter( gr [] g, float [][] kernel, boolean clamp )
	{
	for (int ic=0; ic<g.length; ic++)
		filter( g[ic], kernel, clamp );
	}

/* pad the whole line with pixel padding on the ends */

public static void filter( gr g, float [][] kernel, boolean clamp )
	{
	float sum;
	int Ksizey,Ksizex,yres,xres,xresm1,ksizexo2,ksizeyo2;

	Ksizey = kernel.length;
	Ksizex = kernel[0].length;
	zliberror.assert_( (Ksizex&1)==1 );
	zliberror.assert_( (Ksizey&1)==1 );

	yres = g.yres();
	xres = g.xres();
	xresm1 = xres-1;
	ksizexo2 = Ksizex / 2;
	ksizeyo2 = Ksizey / 2;
	
	/* ring of Ksizey row buffers, rotated after each output row */
	
	short [][] scanline = new short[Ksizey][];
	for (int y=0; y<Ksizey; y++)
		scanline[y] = g.allocrow();
	
	short [] oline = g.allocrow();
	
	/* preload the first Ksizey-1 rows, repeating row 0 above the top edge and the last row below
	   the bottom edge */
	for (int y=0; y<Ksizey-1; y++)
		{
		// With Ksizey = 5, the preload reads rows -2,-1,0,1, clamped to 0,0,0,1. Slot 4 then
		// receives row y+2 each pass, so slots 0..4 hold rows y-2..y+2.
		int iy = y - ksizeyo2;
		if (iy < 0 ) iy = 0;
		if (iy>=yres) iy = yres-1;
		g.rdblk( 0, iy, xresm1, iy, scanline[y] );
		}
	
	for (int y=0; y<yres; y++)
		{ 
		// iy is never negative here, so only the bottom edge needs clamping.
		int iy= y + ksizeyo2;
		if (iy>=yres) iy = yres-1;
		g.rdblk( 0, iy, xresm1, iy, scanline[Ksizey-1] );
		
		for (int x=0; x<xres; x++)
			{ 
			short [] l; 
			sum = 0.0f;
			for (int j=0; j<Ksizey; j++)
				{ 
				l = scanline[j];
				
				for (int k=0; k<Ksizex; k++)
					{ 
					int ix = x + (k-ksizexo2); 
					// Clamps the column to the row ends, repeating the edge pixels.
					if (ix<=0) ix=0; 
					else if (ix>xresm1) ix = xresm1;
					sum += kernel[j][k] *  l[ix]; 
					}
				}
			if (clamp)
				{
				if (sum < 0.0f)
					sum = 0.0f;
				else if (sum > gr.DTMAX)
					sum = gr.DTMAX;
				}
			oline[x] = (short) sum;
			}
			
		// Row y is written only after rows up to y+ksizeyo2 were read, and rows above it were
		// buffered before their own output, so the in-place write never feeds back into later
		// sums.
		g.wrblk( 0, y, xresm1, y, oline );
	
		// Shifts the ring up one slot and recycles the oldest buffer as the slot for the next
		// incoming row.
		short [] ltmp = scanline[0];
		for (int ky=0; ky<Ksizey-1; ky++)
			scanline[ky] = scanline[ky+1];
		scanline[Ksizey-1] = ltmp;
		}
	
	}

public static void filterSeparable( gr []g, float [] kernel )
	{
	for (int ic=0; ic<g.length; ic++)
		filterSeparable( g[ic], kernel );
	}

public static void filterSeparable( gr g, float [] kernel )
	{
	int xres,yres,ix,iy,klen,kleno2,xresm1,yresm1,off,ik;
	float sum;
	short [] buf,obuf;
	
	yres = g.yres();
	xres = g.xres();
	yresm1 = yres-1;
	xresm1 = xres-1;
	klen = kernel.length;
	zliberror.assert_( (klen&0x1)==1 );
	kleno2 = klen/2;
	// Each row is read whole before its own output is written, so the horizontal pass only needs
	// one input row.
	buf = g.allocrow(); // holds pix read from g
	obuf = g.allocrow(); // where filtered pix are computed
	for (iy=0; iy<yres; iy++)
		{
		g.rdblk(0, iy, xresm1, iy, buf);
		for (ix=0; ix<xres; ix++)
			{
			sum = 0f;
			for (ik=0; ik<klen; ik++)
				{
				off = ix+ik-kleno2;
				if (off<0) off=0;
				if (off>=xres) off=xresm1;
				sum += buf[off]*kernel[ik];
				}
			// Adding 0.5 before the cast rounds non-negative sums to the nearest value; there is
			// no clamp.
			obuf[ix] =  (short) (sum+0.5f);
			}
		g.wrblk(0, iy, xresm1, iy, obuf);
		}
	// The vertical pass works on rows already replaced by the horizontal result. A one-pixel-wide
	// rdblk returns the column top to bottom.
	buf = new short[yres]; // will do each column
	obuf = new short[yres]; // where filtered pix are computed
	for (ix=0; ix<xres; ix++)
		{
		g.rdblk( ix, 0, ix, yresm1, buf);
		for (iy=0; iy<yres; iy++)
			{
			sum = 0f;
			for (ik=0; ik<klen; ik++)
				{
				off = iy+ik-kleno2;
				if (off<0) off=0;
				if (off>=yres) off=yresm1;
				sum += buf[off]*kernel[ik];
				}
			obuf[iy] =  (short) (sum+0.5f);
			}
		g.wrblk(ix, 0, ix, yresm1, obuf);
		}
	}

/* kernel size must be odd */

public static void convolve1( short [] buf, short [] obuf, float [] kernel )
	{
	// Same edge handling and rounding as filterSeparable, applied to a single array. obuf must be
	// a different array of equal length, because buf is still being read.
	int ik,xres,xresm1,off,klen,kleno2,ix;
	float sum;

	xres = buf.length;
	xresm1 = xres-1;
	zliberror.assert_( obuf.length == buf.length );
	klen = kernel.length;
	zliberror.assert_( (klen&0x1)==1 );
	kleno2 = klen/2;
	for (ix=0; ix<xres; ix++)
		{
		sum = 0f;
		for (ik=0; ik<klen; ik++)
			{
			off = ix+ik-kleno2;
			if (off<0) off=0;
			if (off>=xres) off=xresm1;
			sum += buf[off]*kernel[ik];
			}
		obuf[ix] =  (short) (sum+0.5f);
		}
		
	}


/** *********************************************************** 

test code

*********************************************************** **/

private static final void testImpulse( String [] args ) throws Exception
	{
	// Each block clears the image, sets one pixel to DTMAX, filters and saves it, so the file
	// shows that kernel's impulse response.
	gr g = new grShort("g",256,256 );
	float [] kernel;
	float [][] oork;

	grOps.clr(g); g.wr(128,128,gr.DTMAX);
	oork = oorkernel(15, 2f);
	filter( g, oork, true);
	grUtil.scalein( g );
	grUtil.ppmsv(g,"filtOor.ppm");

	grOps.clr(g); g.wr(128,128,gr.DTMAX);
	kernel = smooth5bSepKernel();
	filterSeparable( g, kernel );
	grUtil.scalein( g );
	grUtil.ppmsv(g,"filtSeperable.ppm");

	grOps.clr(g); g.wr(128,128,gr.DTMAX);
	filter( g, boxKernel(5,5), false);
	grUtil.scalein( g );
	grUtil.ppmsv(g,"filtBox55.ppm");

/* iterate */
	grOps.clr(g); g.wr(128,128,gr.DTMAX);
	// Three passes of the box approximate a wider, smoother bell than a single pass.
	filter( g, boxKernel(5,5), false);
	filter( g, boxKernel(5,5), false);
	filter( g, boxKernel(5,5), false);
	grUtil.scalein( g );
	grUtil.ppmsv(g,"filtIterBox55.ppm");

	grOps.clr(g); g.wr(128,128,gr.DTMAX);
	filter( g, smooth5Kernel(), false);
	grUtil.scalein( g );
	grUtil.ppmsv(g,"filtSmooth5.ppm");

	}

private static final void testSeperable( String [] args ) throws Exception
	{
	float [] kernel;
	gr [] g;
	int ic;

	kernel = smooth5bSepKernel();
	g = grUtil.loadByExt( args[0] );
	for (ic=0; ic<g.length; ic++)
		filterSeparable( g[ic], kernel );

	System.out.println("saving...");
	grUtil.saveByExt(g,"filterout.ppm");

	}

private static final void diffusion( String [] args ) throws Exception
	{
	int width;
	float power;
	float [][] kernel;
	gr [] g;
	int ic;

	// Expects infile, outfile, width and power. Width is the half width given to oorkernel, so 3
	// yields a 7x7 kernel.
	if (args.length != 4)
		{
		System.err.println("spdiffusion infile.ext outfile.ext width p");
		System.err.println("ext = cin,ppm,jpg,bmp");
		System.exit(1);
		}
	width = Integer.parseInt(args[2]);
	power = Float.parseFloat(args[3]);
	kernel = oorkernel(width,power);

	g = grUtil.loadByExt( args[0] );
	for (ic=0; ic<g.length; ic++)
		filter( g[ic], kernel, true );

	System.out.println("saving...");
	grUtil.saveByExt(g,args[1]);

	}

private static final void testGRshm() throws Exception
	{
	float [][] kernel;
	grserver grs;
	gr [] bufs;

	kernel = boxKernel(5,5);
	// Each buffer handed out by the server is filtered in place with a 5x5 box before finit.
	grs = new shm$server();
	grs.init();
	bufs = grs.openc();
	System.out.print("got bufs ");
	for (int i=0; i<bufs.length; i++)
		System.out.print(" "+bufs[i].name()+" "+bufs[i].xres()+" "+bufs[i].yres());
	System.out.println("");
	for (int ic=0; ic<bufs.length; ic++)
		{
		filter(bufs[ic], kernel, true);
		}
	grs.finit();
	}

public static void main(String [] args)
	{
	System.out.println("main...");
	try
		{
		// Any exception from loading, filtering or saving goes to zliberror.die; otherwise the
		// process exits with status 0.
		diffusion(args);
		}
	catch (Exception x)
		{
		zliberror.die(x);
		}
	System.exit(0);
	}
}
