/*
 * Sends and receives chat text over one LRMP group. join creates and starts the Lrmp with this
 * object as its event handler, and send wraps a string in a single MIDP data packet. Incoming
 * packets go through dataproc to processDataPacket, which hands the text to the MidpEventHandler.
 * lrmp stays null until join succeeds and again after leave, and sending fails while it is null.
 */
package inria.gib.chat;

import inria.gib.midp.Midp;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpPacket;
import inria.gib.midp.MidpRegistry;
import inria.gib.midp.MidpSessionConfig;
import inria.net.lrmp.Lrmp;
import inria.net.lrmp.LrmpEventHandler;
import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpPacket;
import inria.net.lrmp.LrmpStats;
import inria.util.Logger;

/**
 * ChatSession
 *
 * A MIDP session without cache over a reliable multicast (LRMP) group. Each text message
 * travels in one MIDP data packet.
 */
public class ChatSession extends Midp implements LrmpEventHandler {

    protected MidpEventHandler handler;
    protected MidpSessionConfig config;
    protected Lrmp lrmp;

    /**
     * @param c may be null
     */
    public ChatSession(MidpEventHandler h, MidpSessionConfig c) throws MidpException {
        super(MidpRegistry.ChatPayload);
        handler = h;
        config = c;
    }

    /**
     * Joins the multicast group.
     */
    public void join(String addr, int port, int ttl) throws LrmpException {
        // A second join while joined does nothing, even for another group.
        if (lrmp != null)
            return;
        Lrmp l = new Lrmp(addr, port, ttl, this);
        if (config != null) {
            l.setBandwidth(config.bandwidth);
            l.setSendCacheSize(config.sendCacheSize);
            l.setRcvCacheSize(config.rcvCacheSize);
        }
        l.start();
        // lrmp is set only after start returns, so a failing constructor or start leaves the
        // session unjoined.
        lrmp = l;
    }

    public void leave() {
        if (lrmp != null) {
            lrmp.stop();
            // Clearing lrmp lets a later join open a group again.
            lrmp = null;
        }
    }

    /**
     * Sends a text message in one data packet (cut to the packet size).
     */
    public void send(String msg) {
        MidpPacket mp = new MidpPacket();
        mp.type = MidpPacket.DataPacket;
        mp.source = whoami;
        mp.payload = payload;
        mp.options = new MidpAttributeList();
        mp.first = true;
        mp.last = true;

        LrmpPacket lp = new LrmpPacket();
        byte[] b = msg.getBytes();
        // The text must fit after the MIDP header in one LRMP packet, so longer text is cut to the
        // bytes that fit.
        mp.datalen = Math.min(b.length, lp.getMaxDataLength() - mp.getHeaderLength());
        // The text is copied past the header space; format then writes the header in front and
        // returns the total length.
        System.arraycopy(b, 0, lp.getDataBuffer(), lp.getOffset() + mp.getHeaderLength(), mp.datalen);
        try {
            lp.setDataLength(mp.format(lp.getDataBuffer(), lp.getOffset()));
            sendLrmp(lp);
        } catch (MidpException e) {
            Logger.error(this, "failed to send message " + e);
            if (handler != null)
                handler.showStatus("failed to send message " + e.getMessage());
        }
    }

    protected void sendPacket(MidpPacket p) throws MidpException {
        LrmpPacket lp = new LrmpPacket();
        lp.setDataLength(p.format(lp.getDataBuffer(), lp.getOffset()));
        sendLrmp(lp);
    }

    void sendLrmp(LrmpPacket lp) throws MidpException {
        // Sending while not joined is an error rather than a silent drop, and LRMP failures are
        // rewrapped below as MidpException.
        if (lrmp == null)
            throw new MidpException("session not joined");
        try {
            lrmp.send(lp);
        } catch (LrmpException e) {
            throw new MidpException(e.getMessage());
        }
    }

    public LrmpStats getLrmpStats() {
        if (lrmp == null)
            return null;
        return lrmp.getStats();
    }

    protected boolean acceptPayload(int p) {
        return p == payload;
    }

    /**
     * A data packet received from the group.
     */
    public void dataproc(LrmpPacket lp) {
        try {
            // A packet that fails to parse is logged and dropped.
            processPacket(parse(lp.getDataBuffer(), lp.getOffset(), lp.getDataLength(), lp.getSender()));
        } catch (MidpException e) {
            Logger.error(this, "bad packet from " + lp.getSender(), e);
        }
    }

    public void ctrlproc(int event, Object info) {
        // Only reception failures are passed on, under the MIDP code, and only when a config asks
        // for them.
        if (event == LrmpEventHandler.RECEPTION_FAILURE && handler != null
                && config != null && config.reportFailure)
            handler.processMidpEvent(MidpEventHandler.ReceptionFailure, info);
    }

    /**
     * The text goes to the handler with its sender. Our own messages are not delivered again,
     * since the channel shows them when they are sent.
     */
    protected void processDataPacket(MidpPacket p, MidpEntity src) {
        // IDs are compared, so a message from this entity is skipped, and with no handler the text
        // is dropped.
        if (src.getID() == whoami.getID() || handler == null)
            return;
        // The text is decoded with the platform default charset, as send encoded it.
        handler.processResource(new String(p.data, p.offset, p.datalen), src);
    }

    /**
     * Index, fetch and polling packets are ignored, since a chat session has no cache.
     */
    protected void processIndex(MidpAttributeList al, MidpEntity src) {
    }

    protected void processFetch(MidpAttributeList al, MidpEntity src) {
    }

    protected void processPolling(MidpAttributeList al, MidpEntity src) {
    }
}
