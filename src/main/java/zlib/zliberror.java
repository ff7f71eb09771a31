package zlib;

/**********************************************
Error reporting shared by the GR code.
***********************************************/

public final class zliberror
{

/**************************/
/**************************/
/**************************/
/* Raise an error exception
 ***************************/

public static final void error(String s)
{
throw new RuntimeException("error: " + s);
}

/**************************/
/**************************/
/**************************/

public static final void assert_(boolean b)
{
if (!b) { error("assertion failed"); }
}

/**************************/
/**************************/
/**************************/
/* report a fatal problem and exit
 ***************************/

public static final void die(Exception x)
{
System.err.println(x);
System.exit(1);
}

/**************************/
/**************************/
/**************************/

} // class zliberror
