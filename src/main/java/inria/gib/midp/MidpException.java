package inria.gib.midp;

/**
 *
 * Exception class for Midp.
 */
public class MidpException extends Exception
{
public MidpException(String m)
{
	// Carries only a message; callers put the offending length or ID in it.
	super(m);
}
}
