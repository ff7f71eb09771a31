/*
 * Shows one 8-bit channel of a packed ARGB int array as a gr buffer holding 12-bit values, so code
 * written for 0..DTMAX shorts can work on image pixels. Each instance holds the shared array plus
 * a shift and a mask that clears its own byte; make and store create four views over one array (r,
 * g, b and a at shifts 16, 8, 0 and 24), so a write through one view leaves the other three bytes
 * alone. store ties the array to a BufferedImage. For the BufferedImage constructors the array is
 * a getRGB copy, and in every case channel writes reach the image only when rebuild copies the
 * array back.
 */
package GR;

import IF.imageUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;

import zlib.zliberror;

/****************************************************************
 * Temporary graphics buffer implemented on java.awt.image.BufferedImage,
 * see also GR_2.
 * 
Different pixel formats might be desirable for this class, both for rendering
performance and efficient save & load.

This class is not currently extensible, as package-local machinery is used
in constructing and destructing these dats structures. 
 *****************************************************************/

public final class grBufferedImage implements gr
{
static final int verbose = 0;
/**
 * Channel bytes are shown as 12-bit values. For example, 128 reads as 2055 and 2048 writes as 128;
 * writes round, so a value read and written back keeps its byte.
 */
static final float SCALE8to12 = DTMAX/255.0f;
/**
 * Inverse of SCALE8to12: 4095 maps to 255.
 */
static final float SCALE12to8 = 255.0f/DTMAX;
/**
 * Bit position of this view's byte: 16 red, 8 green, 0 blue, 24 alpha.
 */
int _shift;
/**
 * Every bit except this view's byte, e.g. 0xffff00ff for green; AND-ing with it clears the channel
 * before a write.
 */
int _nmask; // for the complementary channels, in max int range
int[] _pixels;
int _xres;
int _yres;
String _name;

public final String name() { return _name; }
public final int xres() { return _xres; }
public final int yres() { return _yres; }

public final boolean isvisible(int x, int y) {
      return (x>=0 && x<_xres && y>=0 && y<_yres);
   }

public final short[] allocrow() { return new short[_xres]; }

/**************************/
/**************************/
/**************************/

public final void print()
{
System.out.println(_name + " " + _xres + " " + _yres);
}

/**************************/
/**************************/
/**************************/

public final int rd(int x, int y) 
{ 
int off = y * _xres + x; 
int pixel = _pixels[off];
// Truncates: byte 255 reads as 4095 and byte 1 as 16.
return (int)(SCALE8to12 * ((pixel>>_shift) & 0xff));
}

public final void wr(int x, int y, int z) 
{ 
int off = y * _xres + x;
// Rounds to nearest: 2048 becomes 128. z must lie in 0..DTMAX, or value8 leaves 0..255 and spills
// into the other channels.
int value8 = (int)((0.5f + SCALE12to8 * z));

// Clearing first is needed; OR alone could only set bits and would merge the old and new values.
_pixels[off] &= _nmask;
_pixels[off] |= value8<<_shift;
}

/**************************/
/**************************/
/**************************/
/* read/write rectangular blocks
 ********************************************/

public final void rdblk(int left, int top, int right, int bottom, short buf[]) 
{
int boff = 0;
for (int y=top; y<=bottom; y++)
   {
   int off = (y * _xres) + left;
   for (int x=left; x<=right; x++)
      {
      int value8 = (_pixels[off] >> _shift) & 0xff;
      // Same truncating scale as rd, so block reads match single-pixel reads.
      buf[boff] = (short)(SCALE8to12 * value8);
      off = off + 1;
      boff = boff + 1;
      }
   }
}

public final void wrblk(int left, int top, int right, int bottom, short buf[]) 
{
int boff = 0;
for (int y=top; y<=bottom; y++)
   {
   int off = (y * _xres) + left;
   for (int x=left; x<=right; x++)
      {
      // Same rounding and range rule as wr, per element, in the packed row order used by
      // GR_2.rdblk.
      int value8 = (int)(0.5f + SCALE12to8 * buf[boff]);

      _pixels[off] &= _nmask;
      _pixels[off] |= value8<<_shift;

      off = off + 1;
      boff = boff + 1;
      }
   }
}

/**************************/
/**************************/
/**************************/
/* set rectangular block to a constant
 ********************************************/

public final void setblk(int left, int top, int right, int bottom, short val) 
{
// The value is converted and shifted once, then reused for every pixel of the block.
int value8 = (int)(0.5f + SCALE12to8 * val);
int shiftedValue = value8<<_shift;

for (int y=top; y<=bottom; y++)
   {
System.out.println("grImage.setblk " + y);
   int off = (y * _xres) + left;
   for (int x=left; x<=right; x++)
      {

      _pixels[off] &= _nmask;
      _pixels[off] |= shiftedValue;

      off = off + 1;
      }
   }
}

/**************************/
/**************************/
/**************************/

public final gr[] make(String name, int xres, int yres, int nchannels)
{
// Only a four-channel set can be made, all views over one new zeroed array, so alpha starts at 0.
zliberror.assert_(nchannels == 4);
int[] pixels = new int[xres*yres];

grBufferedImage[] garr = new grBufferedImage[4];
garr[0] = new grBufferedImage(name+".r",pixels,xres,yres,16,0xff00ffff);
garr[1] = new grBufferedImage(name+".g",pixels,xres,yres,8,0xffff00ff);
garr[2] = new grBufferedImage(name+".b",pixels,xres,yres,0,0xffffff00);
// Alpha sits in the top byte; shifting 255 by 24 sets the int's sign bit, which is the intended
// ARGB layout.
garr[3] = new grBufferedImage(name+".a",pixels,xres,yres,24,0x00ffffff);
return garr;
}

/**************************/
/**************************/
/**************************/

public grBufferedImage(String name, int[] pixels, int xres, int yres, int shift, int nmask)
{
_shift = shift;
_nmask = nmask;
_name = name;
_pixels = pixels;
_xres = xres;
_yres = yres;
}

/**************************/
/**************************/
/**************************/
/** wrapper for a BufferedImage
**************************/

public static class store
{
/**
 * Indexed 0 red, 1 green, 2 blue, 3 alpha, all over _pixels.
 */
public grBufferedImage[] _gr = new grBufferedImage[4];
int[] _pixels; 
int _xres;
int _yres;
BufferedImage _img;

private final void storecommon(String name, int[] pixels, int xres, int yres)
{
_pixels = pixels;
_xres = xres;
_yres = yres;
_gr[3] = new grBufferedImage(name+".a",_pixels,_xres,_yres,24,0x00ffffff);
_gr[0] = new grBufferedImage(name+".r",_pixels,_xres,_yres,16,0xff00ffff);
_gr[1] = new grBufferedImage(name+".g",_pixels,_xres,_yres,8,0xffff00ff);
_gr[2] = new grBufferedImage(name+".b",_pixels,_xres,_yres,0,0xffffff00);
// fully opaque alpha
_gr[3].setblk(0,0,_xres-1,_yres-1,DTMAX);

// now do the image
_img = create(_pixels,_xres,_yres);
}

/**************************/
// std methods
/**************************/

public grBufferedImage getComponent(int i) { 
// Only the four channel indices 0..3 exist.
zliberror.assert_(i>=0 && i<4);
return _gr[i]; 
}
public Image getImage() { return _img; }

private static final BufferedImage create(int[] pixels, int xres, int yres)
{
// TYPE_INT_ARGB uses the same byte order as the views' shifts, so the packed array can be passed
// as is.
BufferedImage img = new BufferedImage(xres,yres,BufferedImage.TYPE_INT_ARGB);
img.setRGB(0,0,xres,yres,pixels,0,xres);
return img;
}

/**************************/
// implement a rebuild method
/**************************/

public void rebuild() 
{
// Needed after channel writes: the image keeps its own pixel copy and does not see later changes
// to _pixels.
_img.setRGB(0,0,_xres,_yres,_pixels,0,_xres);
}

/**************************/
/**************************/
/**************************/

public store(String name, Image img)
{
_img = imageUtil.toBufferedImage(img);
_xres = _img.getWidth(null);
_yres = _img.getHeight(null);
// getRGB returns default ARGB ints whatever the image type, so the shifts above fit; the array is
// a new copy, not the image's storage.
_pixels = _img.getRGB(0,0,_xres,_yres,null,0,_xres);
_gr[3] = new grBufferedImage(name+".a",_pixels,_xres,_yres,24,0x00ffffff);
_gr[0] = new grBufferedImage(name+".r",_pixels,_xres,_yres,16,0xff00ffff);
_gr[1] = new grBufferedImage(name+".g",_pixels,_xres,_yres,8,0xffff00ff);
_gr[2] = new grBufferedImage(name+".b",_pixels,_xres,_yres,0,0xffffff00);
}

/**************************/
/**************************/
/**************************/

public store(String name, BufferedImage img)
{
_img = img;
_xres = img.getWidth(null);
_yres = img.getHeight(null);
_pixels = img.getRGB(0,0,_xres,_yres,null,0,_xres);
_gr[3] = new grBufferedImage(name+".a",_pixels,_xres,_yres,24,0x00ffffff);
_gr[0] = new grBufferedImage(name+".r",_pixels,_xres,_yres,16,0xff00ffff);
_gr[1] = new grBufferedImage(name+".g",_pixels,_xres,_yres,8,0xffff00ff);
_gr[2] = new grBufferedImage(name+".b",_pixels,_xres,_yres,0,0xffffff00);
}

/**************************/
/**************************/
/**************************/

public store(String name, int[] pixels, int xres, int yres)
{
storecommon(name,pixels,xres,yres);
}

public store(String name, int xres, int yres)
{
// A fresh array is all zero; storecommon then makes alpha opaque and leaves the colours black.
int[] pixels = new int[xres*yres];
storecommon(name,pixels,xres,yres);
}

} // storeClass

} // class grBufferedImage
