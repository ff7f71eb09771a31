package ZS;

import GR.gr;

/**********************************************
2-D FFT filtering of a gr channel.
***********************************************/

public final class fft2
{

/**************************/
/**************************/
/**************************/
/* in-place radix-2 FFT; length must be a power of 2
 ***************************/

static final void fft(double[] re, double[] im, boolean inverse)
{
int n = re.length;
// bit-reversal permutation
for (int i=1, j=0; i<n; i++)
   {
   int bit = n >> 1;
   for (; (j & bit) != 0; bit >>= 1) { j ^= bit; }
   j ^= bit;
   if (i < j)
      {
      double t = re[i]; re[i] = re[j]; re[j] = t;
      t = im[i]; im[i] = im[j]; im[j] = t;
      }
   }
for (int len=2; len<=n; len<<=1)
   {
   double ang = (inverse ? 2 : -2) * Math.PI / len;
   double wr = Math.cos(ang);
   double wi = Math.sin(ang);
   int half = len/2;
   for (int i=0; i<n; i+=len)
      {
      double cr = 1.0;
      double ci = 0.0;
      for (int k=0; k<half; k++)
         {
         int a = i+k;
         int b = a+half;
         double tr = re[b]*cr - im[b]*ci;
         double ti = re[b]*ci + im[b]*cr;
         re[b] = re[a] - tr;
         im[b] = im[a] - ti;
         re[a] += tr;
         im[a] += ti;
         double t = cr*wr - ci*wi;
         ci = cr*wi + ci*wr;
         cr = t;
         }
      }
   }
}

/**************************/
/**************************/
/**************************/
/* rows, then columns; the inverse is not scaled
 ***************************/

static final void fft2d(double[][] re, double[][] im, boolean inverse)
{
int n = re.length;
for (int y=0; y<n; y++) { fft(re[y],im[y],inverse); }
double[] cre = new double[n];
double[] cim = new double[n];
for (int x=0; x<n; x++)
   {
   for (int y=0; y<n; y++) { cre[y] = re[y][x]; cim[y] = im[y][x]; }
   fft(cre,cim,inverse);
   for (int y=0; y<n; y++) { re[y][x] = cre[y]; im[y][x] = cim[y]; }
   }
}

/**************************/
/**************************/
/**************************/
/* filter one channel in place in the frequency domain;
   coefficient (kx,ky), in cycles across the padded square,
   is multiplied by f(scale*kx, scale*ky)
 ***************************/

public static final void grfilter(gr g, func2 f, float scale, boolean clip)
{
int xres = g.xres();
int yres = g.yres();
int n = 1 << zmath.nextpowerof2(Math.max(xres,yres));
double[][] re = new double[n][n];
double[][] im = new double[n][n];
short[] row = g.allocrow();

// pad to n x n by repeating the edge pixels
for (int y=0; y<n; y++)
   {
   if (y < yres) { g.rdblk(0,y,xres-1,y,row); }
   for (int x=0; x<n; x++) { re[y][x] = row[Math.min(x,xres-1)]; }
   }

fft2d(re,im,false);
for (int y=0; y<n; y++)
   {
   int ky = (y < n/2) ? y : y-n;
   for (int x=0; x<n; x++)
      {
      int kx = (x < n/2) ? x : x-n;
      float v = f.call(scale*kx,scale*ky);
      re[y][x] *= v;
      im[y][x] *= v;
      }
   }
fft2d(re,im,true);

// write the original area back
double norm = 1.0/((double)n*n);
for (int y=0; y<yres; y++)
   {
   for (int x=0; x<xres; x++)
      {
      double v = Math.rint(re[y][x]*norm);
      if (clip) { v = Math.max(0.0,Math.min(gr.DTMAX,v)); }
      row[x] = (short)v;
      }
   g.wrblk(0,y,xres-1,y,row);
   }
}

/**************************/
/**************************/
/**************************/

} // class fft2
