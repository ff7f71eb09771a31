package ZS;

/**********************************************
Small math helpers.
***********************************************/

public final class zmath
{

/**************************/
/**************************/
/**************************/
/* exponent k of the smallest power of two >= n
 ***************************/

public static final int nextpowerof2(int n)
{
int k = 0;
while ((1<<k) < n) { k++; }
return k;
}

/**************************/
/**************************/
/**************************/

} // class zmath
