package GRserver;

import GR.gr;
import GR.grShort;
import GR.grserver;

/**********************************************
STAND-IN for the GR shared-memory server, which can't be had here.
init allocates a set of colour buffers in this process, openc hands
them out, finit drops them. Nothing is shared with another process.
***********************************************/

public class shm$server implements grserver
{
static final int XRES = 256;
static final int YRES = 256;
static final int NCOMP = 3;

gr[] _bufs;

/**************************/
/**************************/
/**************************/

public void init()
{
_bufs = new grShort("shm",1,1).make("shm",XRES,YRES,NCOMP);
}

/**************************/
/**************************/
/**************************/

public gr[] openc()
{
return _bufs;
}

/**************************/
/**************************/
/**************************/

public void finit()
{
_bufs = null;
}

/**************************/
/**************************/
/**************************/

} // class shm$server
