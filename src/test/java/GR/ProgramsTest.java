/*
 * Runs the fftfilter and grFilter programs as child java processes on the test's class path and
 * checks what they produce. stripes builds a 32x32 striped picture, which each test saves to a
 * temporary file before run launches a program and returns its exit code. assertSmoothed then
 * reloads input and output to compare size, channels, mean and spread.
 */
package GR;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Both programs, started as a user starts them, in a child java process. */

public class ProgramsTest
{
/**
 * Gives each test a fresh directory, so input and output paths never collide between tests.
 */
@Rule public TemporaryFolder tmp = new TemporaryFolder();

static int run(String... args) throws Exception
{
String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
String[] cmd = new String[args.length + 3];
cmd[0] = java;
cmd[1] = "-cp";
cmd[2] = System.getProperty("java.class.path");
System.arraycopy(args,0,cmd,3,args.length);
// Output and errors are merged and discarded, so only the exit status returned by waitFor is
// checked.
Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
return p.waitFor();
}

/* 32x32 picture of 4-pixel stripes, colour or gray */
static gr[] stripes(int nc)
{
gr[] g = new grShort("in",1,1).make("in",32,32,nc);
for (int c=0; c<nc; c++)
   for (int y=0; y<32; y++)
      for (int x=0; x<32; x++)
         g[c].wr(x,y,((x/4) % 2 == 0) ? 3000 : 500*c);
return g;
}

static double[] meanSd(gr g)
{
double s = 0, s2 = 0;
int n = g.xres()*g.yres();
for (int y=0; y<g.yres(); y++)
   for (int x=0; x<g.xres(); x++) { double v = g.rd(x,y); s += v; s2 += v*v; }
// Population spread from the mean of squares: for 3000/500 stripes, sqrt(4625000 - 1750*1750) =
// 1250.
return new double[] { s/n, Math.sqrt(s2/n - (s/n)*(s/n)) };
}

/* output has the input's size and channels, mean kept, spread lowered */
static void assertSmoothed(gr[] in, gr[] out, double meanTol)
{
assertEquals(in.length,out.length);
for (int c=0; c<in.length; c++)
   {
   assertEquals(in[c].xres(),out[c].xres());
   assertEquals(in[c].yres(),out[c].yres());
   double[] a = meanSd(in[c]);
   double[] b = meanSd(out[c]);
   assertEquals(a[0],b[0],meanTol);
   // Smoothing must cut the spread below 70 percent of the input's, e.g. under 875 for the 1250
   // above.
   assertTrue(b[1] < 0.7*a[1]);
   }
}

@Test public void fftfilterLowPassesAnImage() throws Exception
{
String in = tmp.getRoot() + "/in.ppm";
String out = tmp.getRoot() + "/out.ppm";
gr[] g = stripes(3);
grUtil.saveByExt(g,in);
assertEquals(0,run("GR.fftfilter",in,out,"diffusion","1","2","1"));
// Both sides are reloaded from file, so the input goes through the same save and load as the
// output.
assertSmoothed(grUtil.loadByExt(in),grUtil.loadByExt(out),20);
}

@Test public void grFilterSmoothsAnImage() throws Exception
{
String in = tmp.getRoot() + "/in.bmp";
String out = tmp.getRoot() + "/out.pgm";
grUtil.saveByExt(new gr[] { stripes(2)[1] },in);
assertEquals(0,run("GR.grFilter",in,out,"2","1"));
assertSmoothed(grUtil.loadByExt(in),grUtil.loadByExt(out),20);
}

@Test public void badArgumentsAndMissingFilesExitNonZero() throws Exception
{
String out = tmp.getRoot() + "/out.ppm";
assertEquals(1,run("GR.fftfilter","a.ppm",out));
assertEquals(1,run("GR.fftfilter","a.ppm",out,"lowpass","1","2","1"));
assertEquals(1,run("GR.grFilter","a.ppm",out));
assertNotEquals(0,run("GR.grFilter",tmp.getRoot() + "/none.ppm",out,"2","1"));
// None of the failing runs may leave an output file behind.
assertFalse(new File(out).exists());
}
}
