/*
 * Stores one channel as a flat short array indexed y*xres+x, so a pixel maps to one offset and
 * block moves become one System.arraycopy per row. Dimensions and array are fixed at construction.
 * make builds fresh instances named from a base name and uses nothing from the instance it is
 * called on.
 */
package GR;

/**********************************************
gr over a short array, row-major, 12-bit values.
***********************************************/

public final class grShort implements gr
{
private static String _rgba[] = { ".r", ".g", ".b", ".a" }; // color suffixes

String _name;
int _xres;
int _yres;
short[] _pixels;

/**************************/
/**************************/
/**************************/

public final String name() { return _name; }
public final int xres() { return _xres; }
public final int yres() { return _yres; }
/**
 * rd, wr and the block calls do no range checks of their own; callers keep coordinates where this
 * returns true.
 */
public final boolean isvisible(int x, int y) { return (x>=0 && x<_xres && y>=0 && y<_yres); }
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
return _pixels[y * _xres + x];
}

public final void wr(int x, int y, int z)
{
// The cast keeps only the low 16 bits, so values are not clamped to DTMAX here.
_pixels[y * _xres + x] = (short)z;
}

/**************************/
/**************************/
/**************************/
/* inclusive bounds; buf is filled from upper left
 ***************************/

public final void rdblk(int left, int top, int right, int bottom, short[] buf)
{
int boff = 0;
// Bounds are inclusive, so left 10 to right 11 copies w = 2 samples per row; buf must hold w times
// the row count.
int w = right-left+1;
for (int y=top; y<=bottom; y++)
   {
   System.arraycopy(_pixels,y * _xres + left,buf,boff,w);
   boff = boff + w;
   }
}

public final void wrblk(int left, int top, int right, int bottom, short[] buf)
{
int boff = 0;
int w = right-left+1;
for (int y=top; y<=bottom; y++)
   {
   System.arraycopy(buf,boff,_pixels,y * _xres + left,w);
   boff = boff + w;
   }
}

public final void setblk(int left, int top, int right, int bottom, short c)
{
for (int y=top; y<=bottom; y++)
   {
   int off = y * _xres;
   // The fill end index is exclusive, hence right + 1.
   java.util.Arrays.fill(_pixels,off + left,off + right + 1,c);
   }
}

/**************************/
/**************************/
/**************************/
/* ncomp channels named .r .g .b .a, then .4, .5 ...
 ***************************/

public final gr[] make(String name, int xres, int yres, int ncomp)
{
grShort[] garr = new grShort[ncomp];
for (int i=0; i<ncomp; i++)
   {
   String n = name;
   // Index 0 to 3 take .r, .g, .b and .a, so make("view",..,3) gives view.r, view.g and view.b,
   // while index 4 would be view.4.
   if (i<4) { n = n + _rgba[i]; }
   else { n = n + "." + i; }
   garr[i] = new grShort(n,xres,yres);
   }
return garr;
}

/**************************/
/**************************/
/**************************/

public grShort(String name, int xres, int yres)
{
_name = name;
_xres = xres;
_yres = yres;
_pixels = new short[xres*yres];
}

/**************************/
/**************************/
/**************************/

} // class grShort
