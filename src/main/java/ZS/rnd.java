/*
 * Wraps one shared java.util.Random for float draws.
 */
package ZS;

import java.util.Random;

/**********************************************
Random numbers.
***********************************************/

public final class rnd
{
/**
 * Seeded by Random's default constructor, so sequences differ between runs.
 */
static final Random _r = new Random();

/**************************/
/**************************/
/**************************/
/* float in [0,1)
 ***************************/

public static final float rndf()
{
return _r.nextFloat();
}

/**************************/
/**************************/
/**************************/

} // class rnd
