package GR;

import IF.imageUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

import zlib.zliberror;

/********************************************************
 * This object is used by the java GRjava interface
 * The GRDisp object is set up so that a gui may blit it
 *
 * raw data in flat array; (x + y*xres)
 ********************************************************/

public class GRDisp
{
static boolean debug = false;

public int[] _pixels; // xres * yres elements
int _xres;
int _yres;

/**************************/
/**************************/
/**************************/
public final void flush(Graphics g) {
System.out.println("GRDisp.flush");
zliberror.assert_(g != null);
if (debug) { System.out.println("GRDisp res " + _xres + " " + _yres); }
// A new image is built from _pixels on every call, so edits to _pixels show on the next flush.
// Scansize _xres means pixel (x,y) is read from _pixels[y*_xres + x] as packed ARGB.
MemoryImageSource m = new MemoryImageSource(_xres,_yres,_pixels,0,_xres);
Toolkit t = Toolkit.getDefaultToolkit();
Image img = t.createImage(m);
zliberror.assert_(img != null);

g.drawImage(img,0,0,null);
img.flush();
}

/**************************/
/**************************/
/**************************/
public final void flush(Graphics g, Component comp) {
System.out.println("GRDisp.flush: " + g + " " + comp);
zliberror.assert_(g != null);
zliberror.assert_(comp != null);
if (debug) { System.out.println("GRDisp res " + _xres + " " + _yres); }
MemoryImageSource m = new MemoryImageSource(_xres,_yres,_pixels,0,_xres);
Image img = Toolkit.getDefaultToolkit().createImage(m);
zliberror.assert_(img != null);

g.drawImage(img,0,0,null);
img.flush();

System.out.println("GRDISP - need dispose");
System.out.println("GRDISP - component/applet?");

if (debug)
   {
   Color c = new Color(255,0,0);
   g.setColor(c);
   // Corner-to-corner red diagonal, drawn only in debug mode.
   g.drawLine(0,0,_xres-1,_yres-1);
   }
}

/**************************/
/**************************/
/**************************/

public final Image toImage()
{
MemoryImageSource m = new MemoryImageSource(_xres,_yres,_pixels,0,_xres);
Toolkit t = Toolkit.getDefaultToolkit();
Image img = t.createImage(m);
zliberror.assert_(img != null);

// We force the image to be loaded by starting the immediate production
// of the image data.
t.prepareImage(img,-1,-1,null);
// Polls every 100 ms until ALLBITS is set, so the image is returned only once all its data has
// been produced. An interrupt only restarts the wait.
while ((t.checkImage(img,-1,-1,null) & ImageObserver.ALLBITS) 
    != ImageObserver.ALLBITS)
   {
   try { Thread.sleep(100); } 
   catch (InterruptedException e) { continue; }
   System.out.println("prepareImage sleep");
   }

return(img);
}

/**************************/
/**************************/
/**************************/

/*************************
prevent java heap explosion; read directly from from image into gr
assumes that gr has been allocated
**************************/

public static final void Image2GR(Image img, GR_2[] gr)
{
int[] pixels = imageUtil.getPixels(img); // waits until img is loaded, so its size is known
int ixres = img.getWidth(null);
int iyres = img.getHeight(null);
int gxres = gr[0].xres();
int gyres = gr[0].yres();
// Only the overlap of image and buffer is converted. For example, a 640x480 image into a 512x512
// buffer gives 512x480.
int xres = Math.min(ixres,gxres);
int yres = Math.min(iyres,gyres);

short[] rbuf = gr[0].allocrow();

// 8-bit to 12-bit range
final float scale = 16.058823f;

// Scale maps 8-bit 255 to about 4095 (255 * 16.058823), the 12-bit range of GR_2.DTMAX.
for (int y=0; y<yres; y++)
   {
   int off = y*ixres; // rows of pixels are the image's width long
   // Only a single-component target is converted. Other counts go to zliberror.error.
   if (gr.length == 1)
      {
      for (int x=0; x<xres; x++)
         {
         // Bits 8-15 of each packed pixel, the green byte, become the gray value written to gr[0].
         int g = (pixels[off++] >> 8) & 0xff;
         g = (int)(g*scale);
         rbuf[x] = (short)(g);
         }
      GR_2.wrrow(gr[0],y,rbuf);
      }
   else { zliberror.error("GRDISP other cases not implemented yet"); }
   }
}

/**************************/
/**************************/
/**************************/

public GRDisp(int xres, int yres)
{
// One packed int per pixel, row-major.
_pixels = new int[xres*yres];
_xres = xres;
_yres = yres;
}

/**************************/
/**************************/
/**************************/
}// class GRDisp
