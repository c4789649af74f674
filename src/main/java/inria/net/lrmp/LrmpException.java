package inria.net.lrmp;

/**
 * Error of the reliable multicast layer (bad address, socket failure, send on a stopped endpoint).
 */
public class LrmpException extends Exception {

    public LrmpException(String msg) {
        super(msg);
    }
}
