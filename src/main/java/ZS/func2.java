package ZS;

/**********************************************
A float function of two float variables.
***********************************************/

public interface func2
{
float call(float x, float y);
}
