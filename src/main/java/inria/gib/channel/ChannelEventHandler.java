package inria.gib.channel;

import inria.gib.midp.MidpEntity;

/**
 * The interface to be implemented for learning about channel events.
 */
public interface ChannelEventHandler {

    /**
     * A resource was received on the channel: a WebFrame on file channels,
     * a String on chat channels.
     */
    public void processResource(Channel c, Object resource, MidpEntity sender);

    /**
     * 0 = start, 1..100 = percent sent, -1 = done.
     */
    public void showBusyStatus(Channel c, int status);

    public void showStatus(Channel c, String msg);

    /**
     * Event codes: 5 a new software version is received, 6 the cache is cleaned,
     * 32/33/34 membership, member attribute and member status changes.
     */
    public void processChannelEvent(Channel c, int event);
}
