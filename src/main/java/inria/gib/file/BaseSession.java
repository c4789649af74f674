/*
 * Wraps one LRMP group behind the MIDP file session. join creates, configures and starts an Lrmp
 * endpoint, and leave stops it; a null lrmp means not joined. Outgoing MidpPackets are formatted
 * into LrmpPackets by sendPacket. Incoming data comes back through dataproc, is parsed and passed
 * to processPacket, while ctrlproc counts reception failures and may report them to the handler.
 */
package inria.gib.file;

import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpFileSession;
import inria.gib.midp.MidpPacket;
import inria.net.lrmp.Lrmp;
import inria.net.lrmp.LrmpEventHandler;
import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpPacket;
import inria.net.lrmp.LrmpStats;
import inria.util.Logger;
import inria.www.WebPool;

/**
 * A MIDP file session over a reliable multicast (LRMP) group.
 */
public abstract class BaseSession extends MidpFileSession implements LrmpEventHandler {

    protected Lrmp lrmp;
    protected SessionConfig config;

    /**
     * Packets that could not be parsed, and data lost for good.
     */
    protected int errors, failures;

    /**
     * @param sc may be null
     */
    public BaseSession(WebPool wp, MidpEventHandler he, SessionConfig sc) throws MidpException {
        super(wp, he);
        config = sc;
    }

    /**
     * Joins the multicast group.
     */
    public void join(String addr, int port, int ttl) throws LrmpException {
        // Joining again while joined is a no-op, even with other parameters; leave first to change
        // group.
        if (lrmp != null)
            return;
        // Bandwidth and cache sizes are set before start(), and lrmp is assigned only after
        // start() returns, so a failing start leaves the session unjoined.
        Lrmp l = new Lrmp(addr, port, ttl, this);
        if (config != null) {
            l.setBandwidth(config.bandwidth);
            l.setSendCacheSize(config.sendCacheSize);
            l.setRcvCacheSize(config.rcvCacheSize);
        }
        l.start();
        lrmp = l;
    }

    /**
     * @param kbps bandwidth of the group in kbits/s
     */
    public void setBandwidth(int kbps) {
        if (lrmp != null)
            lrmp.setBandwidth(kbps);
    }

    /**
     * Leaves the multicast group.
     */
    public void leave() {
        if (lrmp != null) {
            lrmp.stop();
            // Clearing lrmp lets a later join build a fresh endpoint; until then sendPacket throws
            // and the stats getter returns null.
            lrmp = null;
        }
    }

    protected boolean acceptPayload(int p) {
        return p == payload;
    }

    protected void sendPacket(MidpPacket p) throws MidpException {
        if (lrmp == null)
            throw new MidpException("session not joined");
        LrmpPacket lp = new LrmpPacket();
        // format writes the packet into the LRMP buffer from its offset and returns the byte
        // count, which becomes the data length.
        lp.setDataLength(p.format(lp.getDataBuffer(), lp.getOffset()));
        try {
            lrmp.send(lp);
        } catch (LrmpException e) {
            throw new MidpException(e.getMessage());
        }
    }

    /**
     * A data packet received from the group.
     */
    public void dataproc(LrmpPacket lp) {
        MidpPacket p;
        try {
            p = parse(lp.getDataBuffer(), lp.getOffset(), lp.getDataLength(), lp.getSender());
        } catch (MidpException e) {
            // An unparsable packet is counted and logged, then dropped; processPacket never sees
            // it.
            errors++;
            Logger.error(this, "bad packet from " + lp.getSender(), e);
            return;
        }
        processPacket(p);
    }

    /**
     * A session event of the group.
     */
    public void ctrlproc(int event, Object data) {
        // Any other event is ignored. A failure is counted whether or not it is reported;
        // reporting also needs a handler and reportFailure set.
        if (event == LrmpEventHandler.RECEPTION_FAILURE) {
            failures++;
            if (handler != null && config != null && config.reportFailure)
                handler.processMidpEvent(MidpEventHandler.ReceptionFailure, data);
        }
    }

    public LrmpStats getLrmpStats() {
        if (lrmp == null)
            return null;
        return lrmp.getStats();
    }

    public int getErrorCount() {
        return errors;
    }

    public int getFailureCount() {
        return failures;
    }
}
