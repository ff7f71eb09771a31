/*
 * Describes one channel of 12-bit pixel values, read and written a pixel at a time or as inclusive
 * rectangles, with make building multi-channel sets.
 */
package GR;

/**********************************************
A graphics buffer of 12-bit values, one channel.
***********************************************/

public interface gr
{
/**
 * Largest 12-bit value.
 */
short DTMAX = 4095;

String name();
int xres();
int yres();
boolean isvisible(int x, int y);
short[] allocrow();
void print();

int rd(int x, int y);
void wr(int x, int y, int z);

void rdblk(int left, int top, int right, int bottom, short[] buf);
void wrblk(int left, int top, int right, int bottom, short[] buf);
void setblk(int left, int top, int right, int bottom, short c);

gr[] make(String name, int xres, int yres, int ncomp);
}
