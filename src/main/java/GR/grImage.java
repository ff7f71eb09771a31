/*
 * Adapts one byte of a shared packed-int pixel array to the gr interface, converting between
 * 0..255 and 0..DTMAX on each read and write. Each view holds a shift selecting its byte and a
 * mask that clears only that byte before a write. This lets four views over one array be written
 * independently: red at 16, green at 8, blue at 0, alpha at 24. The nested store class builds
 * these four views and keeps a java.awt Image made from the same array through MemoryImageSource.
 * rebuild remakes that Image from the current contents of the array.
 */
package GR;

import IF.imageUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

import zlib.zliberror;

/**
	grImage views one 8-bit channel of a packed ARGB int pixel
	buffer as a gr, scaling values between 8 and 12 bits.
**/

public final class grImage implements gr
	{
	static final int verbose = 0;
	
	/**
	 * The scale factor is 4095/255 ≈ 16.06, so 255 maps to 4095 and 128 to 2055. Reads truncate and
	 * writes round, so a value read and written back keeps its byte.
	 */
	static final float SCALE8to12 = DTMAX/255f;
	static final float SCALE12to8 = 255f/DTMAX;
	
	/**
	 * Bit position of this channel's byte in each packed pixel.
	 */
	int _shift;
	/**
	 * All bits set except this channel's byte, so writes keep the other three channels.
	 */
	int _nmask;
	/**
	 * Row-major, one int per pixel at y*_xres+x, shared by the sibling views.
	 */
	int [] _pixels;
	int _xres, _yres;
	String _name;
	
	public final String name() { return _name; }
	public final int xres() { return _xres; }
	public final int yres() { return _yres; }
	public final boolean isvisible( int x, int y ) 
		{ return x>=0 && x<_xres && y>=0 && y<_yres; }
	public final short [] allocrow() { return new short[_xres]; }
	
	public final void print() 
		{ 
		System.out.println(_name+" "+_xres+" "+_yres); 
		}
		
	public final int rd( int x, int y )
		{
		int off,pixel;
		
		// There is no bounds check, so x must stay within 0.._xres-1 or the offset lands in a
		// neighbouring row.
		off = y*_xres+x;
		pixel = _pixels[off];
		return (int)((((pixel>>_shift)&0xff)*SCALE8to12));
		}
		
	public final void wr( int x, int y, int z )
		{
		int off,v;
		
		off = y*_xres+x;
		// z must lie within 0..DTMAX; v is not masked, so a larger or negative value would spill
		// into other channels' bits.
		v = (int)(0.5f+z*SCALE12to8);
			
		_pixels[off] &= _nmask;
		_pixels[off] |= (v<<_shift);
  		}
	
	public final void rdblk( int left, int top, int right, int bottom, short [] buf )
		{ 
		int x,y,off,v,boff;

		boff = 0;
		for (y=top; y<=bottom; y++)
			{
			// buf is filled row-major over the rectangle and needs (right-left+1)*(bottom-top+1)
			// entries; a one-column rectangle gives one value per row.
			off = y*_xres+left;
			for (x=left; x<=right; x++)
				{
				v = ((_pixels[off]>>_shift)&0xff);	
				buf[boff] = (short)(v*SCALE8to12);
				off++;
				boff++;
				}
			}
		}

	public final void wrblk( int left, int top, int right, int bottom, short [] buf )
		{
		int x,y,off,v,boff;
		
		boff = 0;
		for (y=top; y<=bottom; y++)
			{
			off = y*_xres+left;
			for (x=left; x<=right; x++)
				{
				v = (int)(0.5f+buf[boff]*SCALE12to8);
				_pixels[off] &= _nmask;
				_pixels[off] |= (v<<_shift);
				off++;
				boff++;
				}
			}
		}

	public final void setblk( int left, int top, int right, int bottom, short val )
		{
		int x,y,off,v;

		// The value is converted and shifted once, outside the loop.
		v = (int)(0.5f+val*SCALE12to8) << _shift;
		
		for (y=top; y<=bottom; y++)
			{
			off = y*_xres+left;
			for (x=left; x<=right; x++)
				{
				_pixels[off] &= _nmask;
				_pixels[off] |= v;
				off++;
				}
			}
		}

	/** create rgb from one source **/
	
	public final gr [] make( String name, int xres, int yres, int nchannels )
		{
		grImage [] garr;
		int [] pixels;
		
		// The packed layout holds exactly four bytes per pixel, so only four channels are
		// accepted. The new array is all zero, so alpha starts at 0 here.
		zliberror.assert_(nchannels == 4);
	
	/* shared packed pixels, one int per pixel holding a,r,g,b */
	
		pixels = new int[xres*yres];	
			
		garr = new grImage[4];
		
		garr[0] = new grImage( name+".r", pixels, xres, yres, 16, 0xff00ffff ); /* red channel */
		garr[1] = new grImage( name+".g", pixels, xres, yres, 8, 0xffff00ff ); /* green channel */
		garr[2] = new grImage( name+".b", pixels, xres, yres, 0, 0xffffff00 ); /* blue channel */
		garr[3] = new grImage( name+".a", pixels, xres, yres, 24, 0x00ffffff ); /* alpha channel */
		
		return garr;
		}
	
	public grImage( String name, int [] pixels, int xres, int yres, int shift, int nmask )
		{
		_shift = shift;
		_nmask = nmask;
		_name = name;
		_pixels = pixels;
		_xres = xres;
		_yres = yres;
		}
	
	public static class store
		{
		public grImage [] _gr;
		int [] _pixels;
		int _xres,_yres;
		Image _img;
		
		private final void storecommon( String name, int [] pixels, int xres, int yres )
			{
			_gr = new grImage[4];
			_pixels = pixels;
			_xres = xres;
			_yres = yres;

			_gr[3] = new grImage( name+".a", _pixels, _xres, _yres, 24, 0x00ffffff );
			_gr[0] = new grImage( name+".r", _pixels, _xres, _yres, 16, 0xff00ffff );
			_gr[1] = new grImage( name+".g", _pixels, _xres, _yres, 8, 0xffff00ff );
			_gr[2] = new grImage( name+".b", _pixels, _xres, _yres, 0, 0xffffff00 );
			// Alpha is set to full for every pixel before the Image is built, so the Image is
			// opaque. The Image-wrapping constructor leaves alpha as it was read.
			_gr[3].setblk( 0, 0, _xres-1, _yres-1, DTMAX );
						
			_img = create( _pixels, _xres, _yres );
			}
	
		public grImage getComponent( int i )
			{
			zliberror.assert_( i>=0 && i<4 );
			return _gr[i];
			}
		
		public Image getImage()
			{
			return _img;
			}
			
		private static final Image create( int [] pixels, int xres, int yres )
			{
			MemoryImageSource m = new MemoryImageSource(
				xres, yres, pixels, 0, xres
			);
			Toolkit t = Toolkit.getDefaultToolkit();
			Image img = t.createImage( m );
			// Polls every 10 ms until checkImage reports ALLBITS, so the Image is fully built
			// before it is returned. Interrupts are ignored and polling continues.
			t.prepareImage( img, -1, -1, null );
			while ( ( t.checkImage( img, -1, -1, null ) & ImageObserver.ALLBITS ) != ImageObserver.ALLBITS )
				try 
					{ 
					Thread.sleep( 10 ); 
					System.out.println("prepareImage sleep");
					} 
				catch ( InterruptedException x ) {}
			return img;
			}
					
		public void rebuild()
			{
			MemoryImageSource m = new MemoryImageSource(
				_xres, _yres, _pixels, 0, _xres
				);
			Toolkit t = Toolkit.getDefaultToolkit();
			// A fresh MemoryImageSource is built over the same array so the returned Image matches
			// pixels changed through the views.
			_img = t.createImage( m );
			t.prepareImage( _img, -1, -1, null );
			while ( ( t.checkImage( _img, -1, -1, null ) & ImageObserver.ALLBITS ) != ImageObserver.ALLBITS )
				try 
					{ 
					Thread.sleep( 10 ); 
					System.out.println("prepareImage sleep");
					} 
				catch ( InterruptedException x ) {}
			}
					
		/** wrap an existing image backing store **/
		
		public store( String name, Image img )
			{
			_img = img;	
			// The views read and write whatever array imageUtil.getPixels returns. No new Image is
			// built, so _img stays the one passed in.
			_pixels = imageUtil.getPixels( img );

			_xres = img.getWidth(null);
			_yres = img.getHeight(null);
			
			_gr = new grImage[4];
			_gr[3] = new grImage( name+".a", _pixels, _xres, _yres, 24, 0x00ffffff );
			_gr[0] = new grImage( name+".r", _pixels, _xres, _yres, 16, 0xff00ffff );
			_gr[1] = new grImage( name+".g", _pixels, _xres, _yres, 8, 0xffff00ff );
			_gr[2] = new grImage( name+".b", _pixels, _xres, _yres, 0, 0xffffff00 );
			
			}

		public store( String name, int [] pixels, int xres, int yres )
			{
			storecommon( name, pixels, xres, yres );
			}
		
		/** create a new backing store **/
		
		public store( String name, int xres, int yres )
			{
			int [] pixels;
	
	/* shared packed pixels, one int per pixel holding a,r,g,b */
	
			pixels = new int[xres*yres];	
			storecommon( name, pixels, xres, yres );
			}
	
		}
	}
