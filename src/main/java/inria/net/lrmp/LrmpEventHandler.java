package inria.net.lrmp;

/**
 * Callbacks of an Lrmp endpoint, implemented by the sessions above it.
 * Both are called from the endpoint's threads, never while it holds its lock,
 * so a handler may call send() or stop().
 */
public interface LrmpEventHandler {

    /**
     * Event: data of a source was lost and can no longer be repaired. The info object is the
     * InetAddress of that source. Delivery goes on after the gap.
     */
    public static final int RECEPTION_FAILURE = 1;

    /**
     * A data packet of another member, in its source's order and once. getSender() gives the
     * source, getDataBuffer()/getOffset()/getDataLength() the data.
     */
    public void dataproc(LrmpPacket p);

    /**
     * Session event (RECEPTION_FAILURE).
     */
    public void ctrlproc(int event, Object info);
}
