package IF;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

import zlib.zliberror;

/**********************************************
Pixel access to AWT images.
***********************************************/

public final class imageUtil
{

/**************************/
/**************************/
/**************************/
/* grab the pixels; waits until the image is loaded
 ***************************/

static final PixelGrabber grab(Image img)
{
// load the image itself first, so that its width and height are known
Toolkit t = Toolkit.getDefaultToolkit();
int done = ImageObserver.ALLBITS | ImageObserver.FRAMEBITS | ImageObserver.ERROR | ImageObserver.ABORT;
t.prepareImage(img,-1,-1,null);
while ((t.checkImage(img,-1,-1,null) & done) == 0)
   {
   try { Thread.sleep(10); }
   catch (InterruptedException e) { }
   }
PixelGrabber pg = new PixelGrabber(img,0,0,-1,-1,true);
boolean ok = false;
try { ok = pg.grabPixels(); }
catch (InterruptedException e) { }
if (!ok) { zliberror.error("could not get the image's pixels"); }
return pg;
}

/**************************/
/**************************/
/**************************/
/* packed ARGB, row-major, width x height
 ***************************/

public static final int[] getPixels(Image img)
{
return (int[])grab(img).getPixels();
}

/**************************/
/**************************/
/**************************/

public static final BufferedImage toBufferedImage(Image img)
{
if (img instanceof BufferedImage) { return (BufferedImage)img; }
PixelGrabber pg = grab(img);
int w = pg.getWidth();
int h = pg.getHeight();
BufferedImage b = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
b.setRGB(0,0,w,h,(int[])pg.getPixels(),0,w);
return b;
}

/**************************/
/**************************/
/**************************/

} // class imageUtil
