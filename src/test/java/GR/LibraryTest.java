/*
 * Exercises the GR buffer library: GR_2 and grShort pixel and block access, the image-backed
 * channel stores and 8-bit channel views, grFilter kernels and filters against a hand-worked
 * impulse, fft2 filtering, and grUtil file round trips in each format, all in a temporary folder.
 */
package GR;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import IF.imageUtil;
import ZS.fft2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryTest
{
@Rule public TemporaryFolder tmp = new TemporaryFolder();

static void fill(gr g, int v)
{
g.setblk(0,0,g.xres()-1,g.yres()-1,(short)v);
}

@Test public void gr2Buffers() throws Exception
{
GR_2[] g = (GR_2[])new GR_2().make("t",64,48,3);
assertEquals("t.b",g[2].name());
GR_2.clr(g[0],(short)0);
g[0].wr(3,2,100);
assertEquals(100,GR_2.rd(g[0],3,2));
// Inclusive bounds 10..11 by 5..6 take the four values row by row: 1 and 2 on row 5, then 3 and 4
// on row 6.
GR_2.wrblk(g[0],10,5,11,6,new short[] { 1, 2, 3, 4 });
short[] b = new short[3];
GR_2.rdspan(g[0],6,10,12,b);
// Row 6 from x 10 to 12 reads 3 and 4 from the block and 0 beyond it.
assertArrayEquals(new short[] { 3, 4, 0 },b);
GR_2.wrspan(g[0],7,1,2,new short[] { 9, 9 });
short[] row = g[0].allocrow();
GR_2.rdrow(g[0],7,row);
assertEquals(9,row[2]);
GR_2.wrrow(g[0],8,row);
// Row 7, with 9 at x 1 and 2, was copied to row 8.
assertEquals(9,g[0].rd(1,8));
g[0].setblk(0,0,1,1,(short)5);
assertEquals(5,g[0].rd(1,1));

GR_2.test(g[1]);
assertEquals(2048+8*5,g[1].rd(5,44));

String path = tmp.getRoot() + "/g.pgm";
GR_2.ppmsv(new GR_2[] { g[1] },1,path);
gr[] back = grUtil.loadByExt(path);
assertEquals(1,back.length);
// The pgm stores 8 bits: 2088 goes to round(2088*255/4095) = 130 and back to round(130*4095/255) =
// 2088.
assertEquals(2088,back[0].rd(5,45));

grShort s = new grShort("s",4,4);
// Writes through unwrap land in the grShort itself.
GR_2.unwrap(s).wr(1,2,7);
assertEquals(7,s.rd(1,2));
}

@Test public void imageStoresViewChannels() throws Exception
{
grImage.store st = new grImage.store("i",4,3);
st.getComponent(0).wr(1,1,4095);
st.rebuild();
int[] p = imageUtil.getPixels(st.getImage());
// Index 4+1 is (1,1) in a 4-wide image; a full channel 0 alone gives opaque red.
assertEquals(0xffff0000,p[4+1]);
assertEquals(0xff000000,p[0]);

BufferedImage src = new BufferedImage(4,3,BufferedImage.TYPE_INT_ARGB);
src.setRGB(2,1,0xff00ff00);
grImage.store w = new grImage.store("w",(Image)src);
// Channel 1 holds green; the 8-bit to 12-bit step allows an error of 1.
assertEquals(4095,w.getComponent(1).rd(2,1),1);
gr[] four = w.getComponent(0).make("m",2,2,4);
four[2].wr(0,0,4095);
// make gives separate buffers, so writing channel 2 leaves channel 0 at 0.
assertEquals(0,four[0].rd(0,0));

grBufferedImage.store bs = new grBufferedImage.store("b",4,3);
bs.getComponent(2).setblk(0,0,3,2,(short)4095);
bs.rebuild();
// A full channel 2 alone gives opaque blue at the far corner (3,2).
assertEquals(0xff0000ff,((BufferedImage)bs.getImage()).getRGB(3,2));
grBufferedImage.store bw = new grBufferedImage.store("bw",(Image)src);
assertEquals(4095,bw.getComponent(1).rd(2,1),1);
assertEquals(4,bw.getComponent(0).make("m",2,2,4).length);
}

/* 12-bit values are stored as 8-bit bytes; a value read and written back keeps its byte; other bytes are kept */
@Test public void channelViewsScale8And12Bits()
{
int[] px = { 0x11803344 };
gr[] views = {
   new grImage("r",px,1,1,16,0xff00ffff),
   new grBufferedImage("r",new int[] { 0x11803344 },1,1,16,0xff00ffff) };
for (gr v : views)
   {
   // Writing back the value just read, by pixel and then by block, must leave the stored byte at
   // 0x80.
   v.wr(0,0,v.rd(0,0));
   short[] b = new short[1];
   v.rdblk(0,0,0,0,b);
   v.wrblk(0,0,0,0,b);
   assertEquals(2055,v.rd(0,0)); // 128 * 4095/255
   v.wrblk(0,0,0,0,new short[] { 4095 });
   v.rdblk(0,0,0,0,b);
   assertEquals(4094,b[0],1);
   }
assertEquals(0x11ff3344,px[0]);
}

@Test public void kernels()
{
float[][][] ks = { grFilter.boxKernel(3,5), grFilter.smooth5Kernel(), grFilter.smooth5bKernel(),
   grFilter.gaussSepKernel(5,3), grFilter.oorkernel(2,2f) };
for (float[][] k : ks)
   {
   float sum = 0;
   for (float[] r : k) for (float v : r) sum += v;
   // Every kernel sums to 1, so flat regions keep their level.
   assertEquals(1f,sum,1e-5f);
   }
assertEquals(5,grFilter.boxKernel(3,5).length);
// Entry [2][1] equals the product of the 1-D weights .375 and .25.
assertEquals(0.375f*0.25f,grFilter.smooth5bKernel()[2][1],1e-7f);
float[] g = grFilter.gaussSepKernel(5);
assertEquals(0.1f,g[0]/g[2],1e-5f);
float[][] o = grFilter.oorkernel(1,2f);
assertEquals(4f,o[1][1]/o[1][2],1e-5f);
float[][] n = { { 1, 3 } };
// {1,3} divided by its sum 4 gives .25 and .75.
grFilter.normalizeOne(n);
assertEquals(0.75f,n[0][1],0f);
}

@Test public void filtersSpreadAnImpulse()
{
// The 3x3 kernel has 1/16 at the corners, 1/8 at the edges and 1/4 at the centre.
float[] k3 = { .0625f, .125f, .0625f, .125f, .25f, .125f, .0625f, .125f, .0625f };
gr a = new grShort("a",9,9);
gr b = new grShort("b",9,9);
gr c = new grShort("c",9,9);
gr d = new grShort("d",9,9);
for (gr g : new gr[] { a, b, c, d }) { grOps.clr(g); g.wr(4,4,1600); }
grFilter.filter(new gr[] { a },grFilter.smooth5bKernel(),true);
float[] k5 = new float[25];
for (int i=0; i<25; i++) k5[i] = grFilter.smooth5bKernel()[i/5][i%5];
grFilter.filter(b,k5,5,5,true);
grFilter.filterSeparable(new gr[] { c },grFilter.smooth5bSepKernel());
for (int y=0; y<9; y++)
   for (int x=0; x<9; x++)
      {
      assertEquals(a.rd(x,y),b.rd(x,y));
      // The separable pass is allowed to differ by 1.
      assertEquals(a.rd(x,y),c.rd(x,y),1);
      }
assertEquals(225,a.rd(4,4)); // 1600 * .375 * .375
assertEquals(6,a.rd(6,6));  // 1600 * .0625 * .0625

grFilter.filter3x3(d,k3,true);
// 1600 * .25 at the centre and 1600 * .125 one step right; two steps out is past the 3x3 reach.
assertEquals(400,d.rd(4,4));
assertEquals(200,d.rd(5,4));
assertEquals(0,d.rd(6,4));

short[] o = new short[5];
grFilter.convolve1(new short[] { 0, 0, 160, 0, 0 },o,new float[] { .25f, .5f, .25f });
// 160 spread by .25, .5 and .25 gives 40, 80 and 40.
assertArrayEquals(new short[] { 0, 40, 80, 40, 0 },o);
}

/* edges repeat the border pixels, so a flat image stays flat everywhere */
@Test public void filtersKeepAFlatImageFlat()
{
gr[] g = new grShort("f",1,1).make("f",13,7,4);
for (gr c : g) fill(c,1000);
grFilter.filter(g[0],grFilter.smooth5bKernel(),true);
grFilter.filter3x3(g[1],new float[] { .0625f, .125f, .0625f, .125f, .25f, .125f, .0625f, .125f, .0625f },true);
grFilter.filterSeparable(g[2],grFilter.smooth5bSepKernel());
// fft2 pads by repeating edges, so the image stays flat and all its energy sits at the zero
// frequency, whose factor 1 keeps 1000.
fft2.grfilter(g[3],(x,y) -> (x == 0 && y == 0) ? 1f : 0.5f,1f,true);
for (gr c : g)
   for (int y=0; y<7; y++)
      for (int x=0; x<13; x++)
         assertEquals(c.name(),1000,c.rd(x,y));
}

@Test public void clampingLimitsTo12Bits()
{
gr g = new grShort("c",8,8);
fill(g,4000);
// A single weight of 2 doubles 4000 to 8000, which clipping holds at 4095.
grFilter.filter(g,new float[][] { { 2f } },true);
assertEquals(4095,g.rd(3,3));
fill(g,4000);
// A gain of 2 at every frequency doubles the image the same way.
fft2.grfilter(g,(x,y) -> 2f,1f,true);
assertEquals(4095,g.rd(3,3));
}

@Test public void fileFormatsRoundTrip() throws Exception
{
gr[] rgb = new grShort("p",1,1).make("p",5,4,3);
for (int c=0; c<3; c++)
   for (int y=0; y<4; y++)
      for (int x=0; x<5; x++)
         rgb[c].wr(x,y,Math.round((40*c + 10*x + 30*y) * 4095f / 255));
String[][] cases = { { "a.ppm", "3" }, { "a.pgm", "1" }, { "a.bmp", "3" }, { "g.bmp", "1" }, { "a.jpg", "3" }, { "g.jpg", "1" } };
for (String[] cs : cases)
   {
   int nc = Integer.parseInt(cs[1]);
   // One channel is saved as a gray file, three as colour.
   gr[] src = java.util.Arrays.copyOf(rgb,nc);
   String path = tmp.getRoot() + "/" + cs[0];
   grUtil.saveByExt(src,path);
   gr[] back = grUtil.loadByExt(path);
   assertEquals(cs[0],nc,back.length);
   // JPEG is lossy, hence the wide 12-bit tolerance.
   int tol = cs[0].endsWith(".jpg") ? 200 : 0;
   for (int c=0; c<nc; c++)
      for (int y=0; y<4; y++)
         for (int x=0; x<5; x++)
            assertEquals(cs[0],src[c].rd(x,y),back[c].rd(x,y),tol);
   }

/* a 16-bit ppm, as imagemagick writes, and an unknown extension */
String p16 = tmp.getRoot() + "/w.ppm";
try (FileOutputStream f = new FileOutputStream(p16))
   {
   f.write("P6\n# c\n1 1\n65535\n".getBytes());
   // Two-byte big-endian samples: red 0xffff gives 4095, and green 0x8000 gives
   // round(32768*4095/65535) = 2048.
   f.write(new byte[] { (byte)0xff, (byte)0xff, (byte)0x80, 0, 0, 0 });
   }
gr[] w = grUtil.loadByExt(p16);
assertEquals(4095,w[0].rd(0,0));
assertEquals(2048,w[1].rd(0,0));
try { grUtil.loadByExt(tmp.getRoot() + "/a.png"); fail(); }
catch (RuntimeException e) { assertTrue(e.getMessage().contains("unknown")); }
}

@Test public void cineonRoundTripKeeps10BitValues() throws Exception
{
gr[] g = new grShort("c",1,1).make("c",3,2,3);
for (int c=0; c<3; c++)
   for (int i=0; i<6; i++)
      g[c].wr(i%3,i/3,Math.round((1023 - 200*c - 7*i) * 4095f / 1023));
String path = tmp.getRoot() + "/a.cin";
grUtil.saveByExt(g,path);
gr[] back = grUtil.loadByExt(path);
for (int c=0; c<3; c++)
   for (int i=0; i<6; i++)
      assertEquals(g[c].rd(i%3,i/3),back[c].rd(i%3,i/3));

grUtil.saveByExt(new gr[] { g[1] },path);
// A single saved channel is written to all three, so channel 2 returns it.
assertEquals(g[1].rd(2,1),grUtil.loadByExt(path)[2].rd(2,1));

byte[] bad = Files.readAllBytes(Paths.get(path));
// Changing the first byte breaks the magic word, so the load is refused.
bad[0] = 0x7f;
Files.write(Paths.get(path),bad);
try { grUtil.loadByExt(path); fail(); }
catch (RuntimeException e) { assertTrue(e.getMessage().contains("not a Cineon")); }
}
}
