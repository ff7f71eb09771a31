/*
 * Tests GRDisp through its visible effects: flushing GR_2 channels into its packed pixel array,
 * drawing it on a Graphics, building an Image from it, reading a file image into a channel and
 * saving it as a JPEG.
 */
package GR;

import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import IF.imageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GRDispTest
{
@Rule public TemporaryFolder tmp = new TemporaryFolder();

static GRDisp colourDisp()
{
// Channel i is filled with 1000*(i+1), so every pixel gets 1000, 2000 and 3000 for red, green and
// blue.
GR_2[] rgb = (GR_2[])new GR_2().make("c",4,2,3);
GRDisp d = new GRDisp(4,2);
for (int i=0; i<3; i++)
   {
   GR_2.clr(rgb[i],(short)(1000*i + 1000));
   GR_2.flush(rgb[i],d);
   }
return d;
}

@Test public void flushRendersGrayAndComposesColour()
{
GR_2 gray = new GR_2("g",4,2,-1);
GR_2.clr(gray,(short)4095);
gray.wr(1,1,2048);
GRDisp d = new GRDisp(4,2);
// A stale value that the gray flush must replace.
d._pixels[0] = 0x12345678;
GR_2.flush(gray,d);
assertEquals(0xffffffff,d._pixels[0]);
// Index 5 is (1,1) in a 4-wide buffer; 2048 of 4095 shows as 0x7f in each colour byte.
assertEquals(0xff7f7f7f,d._pixels[5]);

// 1000*255/4095 is about 62.3, giving 0x3e.
assertEquals(0xff3e7cba,colourDisp()._pixels[7]); // 1000, 2000, 3000 of 4095
}

@Test public void displayDrawsAndMakesAnImage()
{
GRDisp d = colourDisp();
BufferedImage b = new BufferedImage(4,2,BufferedImage.TYPE_INT_ARGB);
Graphics g = b.getGraphics();
d.flush(g);
assertEquals(d._pixels[6],b.getRGB(2,1));
// Clearing the pixel proves that the second draw repaints it.
b.setRGB(2,1,0);
d.flush(g,new java.awt.Canvas());
assertEquals(d._pixels[6],b.getRGB(2,1));
assertArrayEquals(d._pixels,imageUtil.getPixels(d.toImage()));
}

/* a file image, loaded as Image2GR reads it */
@Test public void image2GRReadsAnImageWiderThanTheBuffer() throws Exception
{
BufferedImage b = new BufferedImage(6,3,BufferedImage.TYPE_INT_RGB);
for (int y=0; y<3; y++)
   for (int x=0; x<6; x++)
      b.setRGB(x,y,(10*y + x) << 8);
File f = tmp.newFile("w.png");
ImageIO.write(b,"png",f);
GR_2[] g = { new GR_2("i",4,3,-1) };
GRDisp.Image2GR(java.awt.Toolkit.getDefaultToolkit().createImage(f.getPath()),g);
for (int y=0; y<3; y++)
   for (int x=0; x<4; x++)
      assertEquals((int)((10*y + x)*16.058823f),g[0].rd(x,y));
}

@Test public void jpgsvWritesAJpeg() throws Exception
{
String path = tmp.getRoot() + "/d.jpg";
GR_2.jpgsv(colourDisp(),path);
BufferedImage b = ImageIO.read(new File(path));
assertEquals(4,b.getWidth());
assertEquals(2,b.getHeight());
int p = b.getRGB(1,1);
// JPEG is lossy, so each byte may differ by 8.
assertEquals(0x3e,(p >> 16) & 0xff,8);
assertEquals(0xba,p & 0xff,8);
}
}
