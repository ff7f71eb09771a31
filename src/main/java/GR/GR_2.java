/*
 * Holds one image channel as a row-major short array, offset y*xres+x, with values meant to lie in
 * 0..DTMAX, and offers static and instance routines to read and write pixels, spans, rows and
 * rectangular blocks of it. None of these routines checks coordinates, so an x past the row end
 * runs into the next row and only the array itself catches out-of-range offsets. make builds one
 * buffer per channel, each tagged with its channel index. flush packs a buffer into a GRDisp's
 * ARGB ints: channels 0, 1 and 2 flushed in turn build a colour pixel, and index -1 gives gray.
 * ppmsv and jpgsv save to files, test paints a pattern, and unwrap shares a grShort's pixels.
 */
package GR;

import IF.JpegEncoder;

import ZS.rnd;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import zlib.zliberror;

/**********************************************
2D array for graphics calculations.
***********************************************/

public final class GR_2 implements gr
{
/**
 * Largest 12-bit level; flush, ppmsv and test scale by it, so 4095 maps to byte 255.
 */
public static final short DTMAX = 4095; // for 12-bit print file
public static final int MAXCOMP = 4;   // maximum number of components 
static final boolean debug = true;
static final boolean debug2 = false;

/**
 * Name suffixes that make gives to components 0..3; components from 4 on get "." plus their index.
 */
private static String _rgba[] = { ".r", ".g", ".b", ".a" }; // color suffixes

String _name;
int _xres;
int _yres;
/**
 * flush reads it: -1 writes gray to all three colour bytes, while 0, 1 and 2 write red, green or
 * blue; any other value raises an error there.
 */
int _icomp; // component number, selects the display channel
/**
 * Holds xres*yres values; pixel (x,y) sits at y*xres+x.
 */
short[] _data;

/**************************/
/**************************/
/**************************/

public static final void init()
{
}

/**************************/
/**************************/
/**************************/

public static final void finit() {}

/**************************/
/**************************/
/**************************/
/* Raise an error exception
 ***************************/
static final void error(String s) 
{ 
String gs = "GR error: " + s;
// Error is unchecked, so the caller's method ends here and the message reaches whoever catches it.
throw new Error(gs);
}

/**************************/
/**************************/
/**************************/

public final int xres() { return _xres; }
public final int yres() { return _yres; }
public final String name() { return _name; }
public final boolean isvisible(int x, int y) { return (x>=0 && x<_xres && y>=0 && y<_yres); }

public static final int xres(GR_2 gr) { return gr._xres; }
public static final int yres(GR_2 gr) { return gr._yres; }
public static final String name(GR_2 gr) { return gr._name; }
public static final boolean isvisible(GR_2 gr, int x, int y) 
   { return (x>=0 && x<gr._xres && y>=0 && y<gr._yres); }

/**************************/
/**************************/
/**************************/

public final short[] allocrow() 
{ 
// One row long, the size rdrow, wrrow and GRDisp.Image2GR expect.
return new short[_xres];
}

/****************************************
 *  print info  
 ****************************************/
public static final void print(GR_2 gr)
{
System.out.print("GR buffer " + gr.name());
System.out.print(" " + gr.xres() + ", " + gr.yres());
System.out.println("");
}

/**************************/
/**************************/
/**************************/

public final void print()
{
System.out.print(name());
System.out.print(" " + xres() + ", " + yres());
System.out.println("");
}

/***************************************
 *  read/write primitives
 *************************************/

public static final int rd(GR_2 gr, int x, int y) 
{ 
// For example, with xres 10, pixel (3,2) is at offset 2*10+3 = 23.
int off = y * gr._xres + x; 
return gr._data[off];
}

public static final void wr(GR_2 gr, int x, int y, int z) 
{ 
int off = y * gr._xres + x; 
// The cast keeps only the low 16 bits, so 70000 is stored as 4464.
gr._data[off] = (short)z;
}

public final int rd(int x, int y) {
return rd(this,x,y);
}

public final void wr(int x, int y, int z) {
wr(this,x,y,z);
}

/******************************************
*  read/write blocks; array buf is filled starting from upper left
******************************************/

public static final void rdblk(GR_2 gr, int left, int top, int right, int bottom, short[] buf) 
{
// buf is filled densely with no row gaps and must hold (right-left+1)*(bottom-top+1) values; for
// left 2, right 4, top 1 and bottom 2 that is 6, the two rows at buf 0..2 and 3..5.
int boff = 0;
for (int y=top; y<=bottom; y++)
   {
   int off = (y * gr._xres) + left;
   for (int x=left; x<=right; x++)
      {
      buf[boff] = gr._data[off];
      off = off + 1;
      boff = boff + 1;
      }
   }
}

/**
 * Inverse of rdblk: buf is read in the same packed row order.
 */
public static final void wrblk(GR_2 gr, int left, int top, int right, int bottom, short[] buf) 
{
int boff = 0;
for (int y=top; y<=bottom; y++)
   {
   int off = (y * gr._xres) + left;
   for (int x=left; x<=right; x++)
      {
      gr._data[off] = buf[boff];
      off = off + 1;
      boff = boff + 1;
      }
   }
}

public final void rdblk(int left, int top, int right, int bottom, short[] buf) 
{ rdblk(this,left,top,right,bottom,buf); }

public final void wrblk(int left, int top, int right, int bottom, short[] buf) 
{ wrblk(this,left,top,right,bottom,buf); }

/*****************************
 *  read/write span
 * buf not required to have same bounds as source
 * first element of buf is always element 0; 
 * true size of buf must be > right-left
 ******************************/

public static final void rdspan(GR_2 gr, int y, int left, int right, short buf[]) 
{
int roff,off,boff;
boff = 0;
off = y * gr._xres;
// right is inclusive, so right-left+1 values move; left 5 and right 9 copy 5.
roff = off + right; // right limit
off += left;

short[] d = gr._data;
while (off <= roff)
   {
   buf[boff++] = d[off++];
   }
}

/**
 * Mirror of rdspan: buf[0] goes to column left, up to column right inclusive.
 */
public static final void wrspan(GR_2 gr, int y, int left, int right, short buf[]) 
{
int roff,off,boff;
boff = 0;
off = y * gr._xres;
roff = off + right;	// right limit
off += left;

short[] d = gr._data;
while (off <= roff) d[off++] = buf[boff++];
}

/**************************/
/**************************/
/**************************/

public static final void rdrow(GR_2 gr, int y, short[] buf)
{
// A row is the one-row block from column 0 to xres-1, so buf needs at least xres elements.
rdblk(gr,0,y,gr._xres-1,y,buf);
}

public static final void wrrow(GR_2 gr, int y, short[] buf)
{
wrblk(gr,0,y,gr._xres-1,y,buf);
}

/**************************/
/**************************/
/**************************/
/* set rectangular block to a constant
 ********************************************/

public static final void setblk(GR_2 gr, int left, int top, int right, int bottom, short c) 
{
// Both bounds inclusive, like rdblk; c is stored as given, without clamping to 0..DTMAX.
for (int y=top; y<=bottom; y++)
   {
   int off = (y * gr._xres) + left;
   for (int x=left; x<=right; x++)
      {
      gr._data[off] = c;
      off = off + 1;
      }
   }
}

public final void setblk(int left, int top, int right, int bottom, short c) 
{ setblk(this,left,top,right,bottom,c); }

/**************************/
/**************************/
/**************************/

public static final void clr(GR_2 gr, short c) 
{ setblk(gr,0,0,gr._xres-1,gr._yres-1,c); }


/**************************/
/**************************/
/**************************/
public final gr[] make(String name, int xres, int yres, int ncomp)
{
// Uses nothing of this instance; it acts as a factory, and every new buffer gets the constructor's
// diagonal line.
GR_2[] garr = new GR_2[ncomp];
for (int i=0; i<ncomp; i++)
   {
   String n = name;
   // Components 0..3 become name.r, name.g, name.b, name.a; component 5 becomes name.5.
   if (i<4) { n = n + _rgba[i]; }
   else { n = n + "." + i; }
   garr[i] = new GR_2(n,xres,yres,i);
   }
return garr;
}

/**************************/
/**************************/
/**************************/
/********************************************
 helpers for pgm saving
 ********************************************/

static final void writeString(BufferedOutputStream f, String s)
{
byte[] buf = s.getBytes();
// s.length() counts chars and getBytes counts bytes; they agree for the ASCII headers written
// here.
try { f.write(buf,0,s.length()); } 
catch (IOException e) { try { f.close(); } catch (IOException e2) { } error("writeString failed"); }
}

/**************************/
/**************************/
/**************************/
// make pgm image; obsolete
// see grUtil for superset
/********************************************/

public static final void ppmsv(GR_2[] gr, int ncomp, String path)
{
System.out.println("GR.PPMSV OBSOLETE, use grUtil.ppmsv");
BufferedOutputStream f;
int y;

f = null;

// At least 64 bytes, and at least one row, since each row is written from this buffer.
byte[] buf = new byte[Math.max(gr[0].xres(),64)];
short[] gbuf = new short[gr[0].xres()];
boolean z = false;

try { z = (ncomp == 1);
   // Only single-component buffers pass the assert below, so no file is opened for the rest.
   if (z) f = new BufferedOutputStream(new FileOutputStream(path));
   }
catch (IOException e1)
   { error("could not open " + path);
   return;
   }

// Stops here unless there is exactly one component; the P5 output holds a single gray channel.
zliberror.assert_( z );

// PGM binary header: magic, comment, width and height, then the maximum sample 255.
writeString(f,"P5\n");
writeString(f,"# GRjava pgm\n");
String s;
s = "" + gr[0].xres() + " " + gr[0].yres() + "\n";
writeString(f,s);
writeString(f,"255\n");

for (y=0; y<gr[0].yres(); y++)
   {
   int xres = gr[0].xres();
   float scale = 255.0f/DTMAX;
   rdrow(gr[0],y,gbuf);
   for (int x=0; x<xres; x++)
      {
      // Rounds to nearest: 2048 gives 0.5+127.53, so 128, and 4095 gives 255.5, so 255, which the
      // byte cast keeps as 0xff on output.
      int v = (int)(0.5f+scale*gbuf[x]);
      buf[x] = (byte)v;
      }
   try { f.write(buf,0,xres); }
   catch (IOException e2) { try { f.close(); } catch (IOException e3) { } error("ppmsv - write failed"); }
   }

try { f.close(); } 
catch (IOException e)
   {
   System.err.println("ppmsv - problem closing file");
   }
}

/**************************/
/**************************/
/**************************/
/********************************************
 print to jpeg; for animation use
 ********************************************/

public static final void jpgsv(GRDisp gd, String path)
{
System.out.println("called GR.jpgsv - obsolete");
BufferedOutputStream dataOut = null;
try 
   {
   // Builds an image straight from the display's packed ints; the array is not copied here, so it
   // must not change during encoding.
   MemoryImageSource m = new MemoryImageSource(gd._xres,gd._yres,gd._pixels,0,gd._xres);
   Image img = Toolkit.getDefaultToolkit().createImage(m);
   dataOut = new BufferedOutputStream( new FileOutputStream(path));
   // 90 is the encoder's quality setting.
   JpegEncoder j = new JpegEncoder(img, 90, dataOut); // 90 = quality
   j.Compress();
   dataOut.close();
   }
catch (IOException e) { System.err.println(e); }
finally { if (dataOut != null) try { dataOut.close(); } catch (IOException e) { } }
}

/**************************/
/**************************/
/**************************************************
 * render to awt packed int24 array
 *  debug function, not for general use
 *
 *   raw data in flat array; (x + y*xres)
 * pay attention to mapping
 ************************************************/
public static final void flush(GR_2 gr, GRDisp disp)
{
int x,y;
int off = 0;
// Maps 0..DTMAX onto 0..255 by truncation; data must stay in that range or gpix spills into the
// neighbouring byte after shifting.
float scale = 255.0f/DTMAX;

for (y=0; y<gr._yres; y++)
   {
   for (x=0; x<gr._xres; x++)
      {
      // get pixel
      int gpix = (int)(scale * gr._data[off]);	// cast to match packed rgb
      // For a single channel the pixel's other bits are kept and the new byte is OR-ed in, so a
      // channel gets its exact value only if its byte was zero before.
      int pix = disp._pixels[off];

      if (gr._icomp == -1) 
	 { 
	 // Gray replaces the whole pixel: for example, gpix 128 gives 0xff808080.
	 pix = 0xff000000 | (gpix<<16) | (gpix<<8) | gpix;
	 }
      else if (gr._icomp == 0) 
	 { 
	 // Red goes to bits 16..23, and alpha is forced opaque in every case.
	 pix = pix | 0xff000000 | (gpix<<16);
	 }
      else if (gr._icomp == 1) 
	 { 
	 pix = pix | 0xff000000 | (gpix<<8);
	 }
      else if (gr._icomp == 2) 
	 { 
	 pix = pix | 0xff000000 | gpix;
	 }
      else { error("flush"); }

      // store pixel
      disp._pixels[off] = pix;
      off = off + 1;
      }
   }
}

/**************************/
/**************************/
/**************************/

/***************************************
 * test fill
 ***************************************/
public static final void test(GR_2 gr)
{
int x,y;

// One random level, shared by every stripe in the pattern below.
short color = (short)(DTMAX * rnd.rndf());

{
/***************************
 *  fill with 2 patterns 
 **************************/
int off = 0;
for (y=0; y<gr._yres; y++)
   {
   // With yres 1 this is 0/0, NaN, and the cast below turns it into 0.
   float yfrac = (float)y / (gr.yres()-1);
   int yv = (int)(DTMAX*yfrac);
   boolean state = false;
   for (x=0; x<gr._xres; x++)
      {
      // state flips at x = 0, 20, 40, ..., so columns 0..19 get the random level, 20..39 the
      // vertical ramp, and so on.
      if ((x % 20) == 0) { state = ! state; }
      if (state) { gr._data[off] = color; }
      else		 { gr._data[off] = (short)yv; }
      off = off + 1;
      }
   }
}


{
int xr = 64;
int yr = 8;
short[] buf = new short[xr*yr];
int off = 0;
for (y=0; y<yr; y++)
   {
   for (x=0; x<xr; x++)
      {
      // Horizontal ramp from 2048 at x=0 to 2048+8*63 = 2552.
      buf[off++] = (short)(2048+8*x);
      }
   }
// Writes the 64x8 ramp block at rows 40..47; the buffer needs at least 64 columns and 48 rows.
wrblk(gr,0,40,xr-1,40+yr-1,buf);
}

}

/**************************/
/**************************/
/**************************/
/** for compatibility with java GR_2

Kindof uck for now, cost - 1 gr is duplicated.
This should become obsolete
**************************/

public static final GR_2 unwrap(gr g)
{
// The 1x1 allocation is thrown away at once; the result then shares the grShort's pixel array, so
// writes through it change g.
GR_2 g2 = new GR_2(g.name(),1,1,-1);

g2._xres = g.xres();
g2._yres = g.yres();
// The cast throws ClassCastException for any gr that is not a grShort.
g2._data = ((grShort)g)._pixels;

return g2;
}

/**************************/
/**************************/
/**************************/

public GR_2()
{
// No data array: any read or write before another object's fields are set fails.
_name = "uninitializedGRbuffer";
_xres = -1;
_yres = -1;
_icomp = -1;
_data = null;
}

public GR_2(String name, int xres, int yres, int icomp)
{
_name = name;
_xres = xres;
_yres = yres;
_icomp = icomp;
_data = new short[xres*yres];

// local groove for y=x
for (int y=0; y<yres; y++) 
   {
   // x is clamped, so rows below the width mark the last column; with xres 4, rows 4 and 5 set
   // column 3.
   int x = y; if (x>=xres) x = xres-1;
   int off = y*xres + x;
   _data[off] = DTMAX;
   }
}

/**************************/
/**************************/
/**************************/

} // class GR_2
