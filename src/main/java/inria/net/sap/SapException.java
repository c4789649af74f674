package inria.net.sap;

/**
 * Error in a session description or in its encoding.
 */
public class SapException extends Exception {

	public SapException(String msg) {
		super(msg);
	}
}
