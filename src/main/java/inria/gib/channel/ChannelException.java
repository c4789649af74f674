package inria.gib.channel;

/**
 * Exception class for channels.
 */
public class ChannelException extends Exception {

    public ChannelException(String msg) {
        super(msg);
    }
}
