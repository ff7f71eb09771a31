/*
 * Converts between gr channels and image files, picking the codec from the path's lowercased
 * extension. Each loader decodes samples at the file's own range into one int array per channel,
 * indexed y*w+x, and togr rescales them to 0..DTMAX. Each saver first calls fromgr to rescale and
 * clamp to 0..255 or 0..1023, then encodes. Errors other than I/O go through zliberror.error,
 * which throws a RuntimeException. scalein is a separate in-place contrast stretch.
 */
package GR;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import zlib.zliberror;

/**********************************************
Load, save and rescale gr buffers.

Files are chosen by extension: .ppm/.pgm (binary; saved with maxval 255),
.jpg and .bmp (javax.imageio), .cin (Cineon, 10-bit code values). A gray file is one channel,
a colour file three (r, g, b), values 0..DTMAX.
***********************************************/

public final class grUtil
{

/**************************/
/**************************/
/**************************/

static final String ext(String path)
{
// Takes the suffix from the last dot onward, lowercased, so "A.JPG" gives ".jpg"; with no dot the
// result is "" and no format matches.
int i = path.lastIndexOf('.');
return (i < 0) ? "" : path.substring(i).toLowerCase();
}

/**************************/
/**************************/
/**************************/
/* channels v[c][y*w+x] of 0..maxval to 12-bit gr buffers
 ***************************/

static final gr[] togr(String name, int w, int h, int[][] v, int maxval)
{
// The one-pixel grShort only serves to call make; the channels are named from name, such as
// "a.ppm.r".
gr[] g = new grShort(name,1,1).make(name,w,h,v.length);
short[] row = new short[w];
for (int c=0; c<v.length; c++)
   {
   for (int y=0; y<h; y++)
      {
      // Rescales by v*DTMAX/maxval, rounded: 255 of 255 gives 4095, and 128 of 255 gives
      // round(2055.53) = 2056.
      for (int x=0; x<w; x++) { row[x] = (short)Math.round((float)v[c][y*w+x]*gr.DTMAX/maxval); }
      g[c].wrblk(0,y,w-1,y,row);
      }
   }
return g;
}

/**************************/
/**************************/
/**************************/
/* 12-bit gr buffers to channels of 0..maxval
 ***************************/

static final int[][] fromgr(gr[] g, int maxval)
{
// zliberror.error throws, so every writer below gets one or three channels, all read at the first
// channel's size.
if (g.length != 1 && g.length != 3) { zliberror.error("can only save 1 or 3 channels, not " + g.length); }
int w = g[0].xres();
int h = g[0].yres();
int[][] v = new int[g.length][w*h];
short[] row = new short[w];
for (int c=0; c<g.length; c++)
   {
   for (int y=0; y<h; y++)
      {
      g[c].rdblk(0,y,w-1,y,row);
      for (int x=0; x<w; x++)
         {
         int q = Math.round((float)row[x]*maxval/gr.DTMAX);
         // Clamping keeps out-of-range shorts, such as negatives, inside 0..maxval; 2048 at maxval
         // 255 gives round(127.53) = 128.
         v[c][y*w+x] = Math.max(0,Math.min(maxval,q));
         }
      }
   }
return v;
}

/**************************/
/**************************/
/**************************/

public static final gr[] loadByExt(String path) throws IOException
{
String ext = ext(path);
if (ext.equals(".ppm") || ext.equals(".pgm")) { return ppmld(path); }
if (ext.equals(".jpg") || ext.equals(".bmp")) { return imgld(path); }
if (ext.equals(".cin")) { return cinld(path); }
zliberror.error("unknown file type " + path);
// Never reached, since zliberror.error always throws; Java still requires a return.
return null;
}

/**************************/
/**************************/
/**************************/

public static final void saveByExt(gr[] g, String path) throws IOException
{
String ext = ext(path);
if (ext.equals(".ppm") || ext.equals(".pgm")) { ppmsv(g,path); }
else if (ext.equals(".jpg") || ext.equals(".bmp")) { imgsv(g,path,ext.substring(1)); }
else if (ext.equals(".cin")) { cinsv(g,path); }
else { zliberror.error("unknown file type " + path); }
}

/**************************/
/**************************/
/**************************/
/* next header token, skipping whitespace and # comments;
   the one whitespace after it is consumed
 ***************************/

static final String token(InputStream in) throws IOException
{
int c = in.read();
// Skips whitespace and whole # comment lines before the token. The token loop ends on reading one
// whitespace, so exactly one separator is consumed and the binary samples right after maxval are
// left intact.
while (c == '#' || Character.isWhitespace(c))
   {
   if (c == '#') { while (c != '\n' && c != -1) { c = in.read(); } }
   c = in.read();
   }
StringBuilder s = new StringBuilder();
while (c != -1 && !Character.isWhitespace(c)) { s.append((char)c); c = in.read(); }
return s.toString();
}

/**************************/
/**************************/
/**************************/
/* binary P5 gray or P6 colour
 ***************************/

static final gr[] ppmld(String path) throws IOException
{
try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path))))
   {
   String magic = token(in);
   if (!magic.equals("P5") && !magic.equals("P6")) { zliberror.error("not a binary pgm/ppm file " + path); }
   int w = Integer.parseInt(token(in));
   int h = Integer.parseInt(token(in));
   int maxval = Integer.parseInt(token(in));
   int nc = magic.equals("P5") ? 1 : 3;
   int[][] v = new int[nc][w*h];
   // Samples are interleaved per pixel: in P6, sample i = 4 is channel 4 % 3 = 1 of pixel 4 / 3 =
   // 1.
   for (int i=0; i<w*h*nc; i++)
      {
      // two bytes a sample, big-endian, past maxval 255
      v[i % nc][i / nc] = (maxval < 256) ? in.readUnsignedByte() : in.readUnsignedShort();
      }
   // The file's own maxval sets the scale, so a 16-bit sample 0x8000 becomes
   // round(32768*4095/65535) = 2048.
   return togr(path,w,h,v,maxval);
   }
}

/**************************/
/**************************/
/**************************/
/* one channel writes P5, three write P6
 ***************************/

public static final void ppmsv(gr[] g, String path) throws IOException
{
int[][] v = fromgr(g,255);
int nc = v.length;
int w = g[0].xres();
int h = g[0].yres();
byte[] buf = new byte[w*h*nc];
for (int i=0; i<buf.length; i++) { buf[i] = (byte)v[i % nc][i / nc]; }
try (BufferedOutputStream f = new BufferedOutputStream(new FileOutputStream(path)))
   {
   // The ASCII header ends in a single newline after 255, which token treats on load as the one
   // separator before the binary data.
   String hdr = (nc == 1 ? "P5" : "P6") + "\n# GRjava pgm\n" + w + " " + h + "\n255\n";
   f.write(hdr.getBytes("US-ASCII"));
   f.write(buf);
   }
}

public static final void ppmsv(gr g, String path) throws IOException
{
ppmsv(new gr[] { g },path);
}

/**************************/
/**************************/
/**************************/
/* .jpg and .bmp through javax.imageio
 ***************************/

static final gr[] imgld(String path) throws IOException
{
BufferedImage b = ImageIO.read(new File(path));
if (b == null) { zliberror.error("can't read image " + path); }
int w = b.getWidth();
int h = b.getHeight();
// A one-component colour model is read as a single gray channel straight from raster band 0;
// anything else goes through getRGB.
if (b.getColorModel().getNumComponents() == 1)
   {
   int[][] v = new int[1][];
   v[0] = b.getRaster().getSamples(0,0,w,h,0,(int[])null);
   return togr(path,w,h,v,255);
   }
// getRGB returns packed ARGB in the default RGB space, so bits 16..23, 8..15 and 0..7 hold red,
// green and blue, and alpha is dropped.
int[] p = b.getRGB(0,0,w,h,null,0,w);
int[][] v = new int[3][w*h];
for (int i=0; i<p.length; i++)
   {
   v[0][i] = (p[i]>>16) & 0xff;
   v[1][i] = (p[i]>>8) & 0xff;
   v[2][i] = p[i] & 0xff;
   }
return togr(path,w,h,v,255);
}

static final void imgsv(gr[] g, String path, String format) throws IOException
{
int[][] v = fromgr(g,255);
int w = g[0].xres();
int h = g[0].yres();
BufferedImage b = new BufferedImage(w,h,
   v.length == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
for (int c=0; c<v.length; c++) { b.getRaster().setSamples(0,0,w,h,c,v[c]); }
if (!ImageIO.write(b,format,new File(path))) { zliberror.error("can't write image " + path); }
}

/**************************/
/**************************/
/**************************/
/* Cineon: big-endian, 2048-byte header, 10-bit r,g,b packed
   in one 32-bit word a pixel (packing 5); code values as they stand
 ***************************/

static final int CINMAGIC = 0x802A5FD7;

static final gr[] cinld(String path) throws IOException
{
ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
// Files shorter than the 2048-byte header, or without the magic word at offset 0, are refused.
if (b.capacity() < 2048 || b.getInt(0) != CINMAGIC) { zliberror.error("not a Cineon file " + path); }
// Only files laid out as cinsv writes them are read: 3 at 193, 10 at 198 and packing 5 at 681.
if (b.get(193) != 3 || b.get(198) != 10 || b.get(681) != 5)
   { zliberror.error("not 10-bit 3-channel Cineon with packing 5 " + path); }
int off = b.getInt(4);
int w = b.getInt(200);
int h = b.getInt(204);
int[][] v = new int[3][w*h];
for (int i=0; i<w*h; i++)
   {
   // Each 32-bit word holds red in bits 22..31, green in 12..21 and blue in 2..11; the unsigned
   // shift keeps red from going negative.
   int p = b.getInt(off + 4*i);
   v[0][i] = (p >>> 22) & 0x3ff;
   v[1][i] = (p >>> 12) & 0x3ff;
   v[2][i] = (p >>> 2) & 0x3ff;
   }
// 10-bit code values scale by 4095/1023, so 1023 becomes 4095 and 512 becomes round(2049.50) =
// 2050.
return togr(path,w,h,v,1023);
}

/* one channel is written to all three */
static final void cinsv(gr[] g, String path) throws IOException
{
int[][] v = fromgr(g,1023);
int w = g[0].xres();
int h = g[0].yres();
// The buffer holds the header plus one 4-byte word per pixel; ByteBuffer defaults to big-endian,
// which matches cinld.
ByteBuffer b = ByteBuffer.allocate(2048 + 4*w*h);
b.putInt(0,CINMAGIC);
b.putInt(4,2048);   // image data offset
b.putInt(8,1024);   // generic header length
b.putInt(12,1024);  // industry header length
b.putInt(20,b.capacity());
b.put(24,"V4.5".getBytes("US-ASCII"));
b.put(193,(byte)3); // channels; orientation 0
for (int c=0; c<3; c++)
   {
   // Each channel has a 28-byte block from offset 196, with the bit depth at byte 2; channel 0's
   // 10 lands at 198, where cinld checks it.
   int o = 196 + 28*c;
   b.put(o+2,(byte)10);
   b.putInt(o+4,w);
   b.putInt(o+8,h);
   b.putFloat(o+20,1023f);   // max data
   b.putFloat(o+24,2.048f);  // max quantity
   }
b.put(681,(byte)5); // packing; interleave 0
int[] r = v[0];
// With one channel, v.length/2 and v.length-1 are both 0, so gray is written to all three fields;
// with three channels they pick channels 1 and 2.
int[] gg = v[v.length/2];
int[] bb = v[v.length-1];
// fromgr clamped every value to 0..1023, so the three shifted 10-bit fields never overlap.
for (int i=0; i<w*h; i++) { b.putInt(2048 + 4*i,(r[i] << 22) | (gg[i] << 12) | (bb[i] << 2)); }
Files.write(Paths.get(path),b.array());
}

/**************************/
/**************************/
/**************************/
/* stretch values linearly to span 0..DTMAX
 ***************************/

public static final void scalein(gr g)
{
int w = g.xres();
int h = g.yres();
short[] buf = new short[w*h];
g.rdblk(0,0,w-1,h-1,buf);
int min = buf[0];
int max = buf[0];
for (int i=0; i<buf.length; i++) { min = Math.min(min,buf[i]); max = Math.max(max,buf[i]); }
// A flat buffer has no range to stretch and would divide by zero, so it is left as it is.
if (max == min) { return; }
// Maps min to 0 and max to DTMAX: for values 100..300, 200 becomes round(100*4095/200) = 2048.
for (int i=0; i<buf.length; i++) { buf[i] = (short)Math.round((float)(buf[i]-min)*gr.DTMAX/(max-min)); }
g.wrblk(0,0,w-1,h-1,buf);
}

/**************************/
/**************************/
/**************************/

} // class grUtil
