package inria.net.rtp;

/**
 * Error in setting up or running an RTP/RTCP session.
 */
public class RTPException extends Exception {

    public RTPException(String msg) {
	super(msg);
    }
}
