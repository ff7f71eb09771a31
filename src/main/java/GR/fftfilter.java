package GR;

import ZS.fft2;
import ZS.func2;
import ZS.zmath;

import zlib.zliberror;

/***************************************
 Filter a grayscale image in the freq domain

   java GR.fftfilter infile outfile diffusion <scale><pow><rescale>

   The filter is (r=radius): 

    rescale/(scale*r)^pow

   Note that the filter does not alter the zero mode.

Dependencies
    ZS.func2
    ZS.zmath
    ZS.fft2
 **********************************/

public class fftfilter
{
static int verbose = 1;
public static boolean _clip = true;

/**************************/
/**************************/
/**************************/
/**************************/

static final class Diffusionfilt implements func2
   {
   float _rscale;
   float _pow;
   float _rescale = 0.0f;
   public final float call(float x, float y) 
      {
      // radial brightpass filter
      double r2 = (x*x + y*y);

      // Value is rescale/(rscale*r)^pow. For example, rscale=1, pow=2, rescale=1 at radius 2 gives
      // 0.25. At r=0 it is 1, so the zero mode is unchanged.
      double r = _rscale * Math.sqrt(r2);
      r = Math.pow(r,_pow);
      double val = 1.0;
      if (r > 0.0) { val = _rescale * (1.0/r); }
      return (float)val;
      }
   public Diffusionfilt(float rscale, float pow, float rescale)
      {
      System.out.println("oof " + rscale + " " + pow + " " + rescale);
      _rscale = rscale;
      _pow = pow;

      _rescale = rescale;
      System.out.println("s = " + _rescale);
      }
   }

/**************************/
/**************************/
/**************************/

static void usage()
{
System.out.println("java GR.fftfilter infile outfile filtername args");
System.out.println("filters:");
System.out.println("diffusion <scale><pow><rscale>");
System.exit(1);
}

/**************************/
/**************************/
/**************************/

public static void main(String[] cmdline)
{
try
{

// diffusion also needs cmdline[3..5]. Missing ones throw ArrayIndexOutOfBoundsException, which the
// catch below receives.
if (cmdline.length < 3) { usage(); }
String inpath = cmdline[0];
String outpath = cmdline[1];

func2 filt = null;
if (cmdline[2].equals("diffusion")) 
   { 
   // create a Diffusion filter
   float scale = Float.parseFloat(cmdline[3]);
   float pow = Float.parseFloat(cmdline[4]);
   float rescale = Float.parseFloat(cmdline[5]);
   filt = new Diffusionfilt(scale,pow,rescale);
   }
else { usage(); }

// load
gr[] in = grUtil.loadByExt(inpath);

// verbose
int res =in[0].xres();
if (in[0].yres() > res) { res = in[0].yres(); }
// nextpowerof2 returns an exponent; the shift turns it into a size. res is only printed.
res = 1<<zmath.nextpowerof2(res);
System.out.println("RES = " + res);

// filter
for (int ic=0; ic<in.length; ic++)
   {
   // Each channel is filtered in place, so the saved file holds the modified input.
   fft2.grfilter(in[ic],filt,1.0f,_clip);
   }
// save; destructive to input
grUtil.saveByExt(in,outpath);
System.exit(0);
}

catch (Exception x) { zliberror.die(x); }

}

/**************************/
/**************************/
/**************************/
} // class fftfilter
