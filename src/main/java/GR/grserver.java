package GR;

/**********************************************
A server that hands out gr buffers.
***********************************************/

public interface grserver
{
void init();
gr[] openc();
void finit();
}
