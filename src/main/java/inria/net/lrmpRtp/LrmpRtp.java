package inria.net.lrmpRtp;

import inria.net.rtp.RTCP;
import inria.net.rtp.RTP;
import inria.net.rtp.RTPCommon;
import inria.net.rtp.RTPEventHandler;
import inria.net.rtp.RTPException;
import inria.net.rtp.RTPPacket;
import inria.net.rtp.RTPSender;
import inria.net.rtp.RTPSource;
import inria.net.rtp.RTPSourceManager;
import inria.util.Logger;
import inria.util.Utilities;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Reliable multicast over RTP/RTCP (MIDP/LRMP-RTP): an RTP on the even port and an RTCP on the
 * next one, sharing RTCP's member table. Data goes out paced to the bandwidth and stays in a send
 * cache. Receivers deliver each sender's packets in order and once, using the sender's receive
 * cache, and ask for what is missing with RTCP generic NACKs (type 205, format 1) after a random
 * delay, held back when another member's NACK for the same loss is heard. Every member sends an
 * RTCP APP packet "LRMP" about once a second with its next sequence number and the oldest one in
 * its send cache, so a loss at the end of a stream is found and data that can no longer be
 * repaired is given up (event 1).
 *
 * The layer above is an RTPEventHandler: it gets acceptPayload(), dataproc() with each packet in
 * order, ctrlproc() with the MIDP event codes (1 failure, 32 membership, 33 attribute, 34 status),
 * extproc() for other extension packets, and gives delayVariance(), in ms, which widens the random
 * NACK delay.
 */
public class LrmpRtp implements RTPEventHandler {

    static final int RTCP_APP = 204, RTCP_FB = 205;
    static final int NAME = 0x4c524d50; // "LRMP"

    static final int NACK_DELAY = 20;       // ms, plus up to NACK_RANGE + delayVariance() at random
    static final int NACK_RANGE = 100;
    static final int REPAIR_WAIT = 400;     // ms to wait for a repair, plus up to 200 at random
    static final int MAX_TRIES = 12;
    static final int REPAIR_HOLD = 100;
    static final int REPORT_INTERVAL = 1000;
    static final int MAX_QUEUE = 32;
    static final int MAX_ENTRIES = 32;

    RTPEventHandler handler;
    RTP rtp;
    RTCP rtcp;
    RTPSourceManager sm;
    int ttl;
    LrmpStats stats;
    int bandwidth = 64, sendCacheSize = 512;
    boolean running;
    Random rand = new Random();

    Vector dataQ = new Vector();            // RTPPackets to send
    Vector repairQ = new Vector();          // Integer seqnos to repair
    Hashtable cache = new Hashtable();      // Integer seqno -> sent RTPPacket
    Vector cacheOrder = new Vector();       // seqnos in the cache, oldest first
    int cacheBytes;
    long nextSend, nextReport;              // nextSend in microseconds

    Hashtable state = new Hashtable();      // RTPSender -> Loss
    Vector pending = new Vector();          // packets and events for the handler, in order
    boolean delivering;

    /** NACK state of one sender */
    static class Loss {
        int highest;                        // highest seqno known to exist
        long nackTime;                      // 0: none pending
        boolean nackSent;
        int tries;
    }

    public LrmpRtp(RTPEventHandler h) {
        handler = h;
    }

    /** bandwidth in kbits/s (default 64) */
    public void setBandwidth(int kbps) {
        bandwidth = kbps;
    }

    /** send cache for repairs, in Kbytes (default 512) */
    public void setSendCacheSize(int kbytes) {
        sendCacheSize = kbytes;
    }

    /**
     * Join: RTP on the even port, RTCP on the next one.
     */
    public void join(String addr, int port, int ttl) throws RTPException {
        if (running)
            return;
        RTCP c = new RTCP(addr, port, ttl, this);
        RTP r;
        try {
            r = new RTP(addr, port, ttl, this);
        } catch (RTPException e) {
            c.stop();
            throw e;
        }
        r.setSourceManager(c.getSourceManager());
        synchronized (this) {
            rtp = r;
            rtcp = c;
            sm = c.getSourceManager();
            this.ttl = ttl;
            stats = new LrmpStats(r, c);
            // a new RTP numbers from a new random start: nothing of an earlier join is kept
            dataQ.removeAllElements();
            repairQ.removeAllElements();
            cache.clear();
            cacheOrder.removeAllElements();
            cacheBytes = 0;
            state.clear();
            running = true;
            nextReport = System.currentTimeMillis();
        }
        r.start();
        c.start();
        Thread t = new Thread(new Runnable() {
            public void run() {
                timerLoop();
            }
        }, "LrmpRtp sender");
        t.setDaemon(true);
        t.start();
    }

    /** leave: RTCP sends its BYE */
    public void leave() {
        synchronized (this) {
            if (!running)
                return;
            running = false;
            notifyAll();
        }
        rtcp.stop();
        rtp.stop();
    }

    /**
     * Send reliably. p.data holds the 12-byte RTP header room, then p.datalen bytes of data
     * (with room for up to 3 bytes of padding); p.payload is set. The packet is kept for repairs,
     * so it must not be reused. Blocks while the paced output queue is full.
     */
    public void send(RTPPacket p) throws RTPException {
        synchronized (this) {
            try {
                while (running && dataQ.size() >= MAX_QUEUE)
                    wait();
            } catch (InterruptedException e) {
                throw new RTPException("interrupted");
            }
            if (!running)
                throw new RTPException("not joined");
            dataQ.addElement(p);
            notifyAll();
        }
    }

    public synchronized int getOutQueueSize() {
        return dataQ.size() + repairQ.size();
    }

    /** members, counting this one */
    public int getReceiverCount() {
        return sm == null ? 0 : sm.getNumberOfAttendees();
    }

    public RTPSource getAttendee(int ssrc) {
        return sm.get(ssrc);
    }

    /** the RTPSources of the session */
    public Enumeration getAttendees() {
        return sm.sources();
    }

    /** the local source */
    public RTPSender whoami() {
        return sm == null ? null : sm.whoami();
    }

    /** refresh the local SDES items from the system properties */
    public void initUserInfo() {
        rtcp.initUserInfo();
    }

    /** null until joined */
    public LrmpStats getLrmpStats() {
        return stats;
    }

    /*
     * RTPEventHandler of the RTP and RTCP halves
     */

    public boolean acceptPayload(int pt) {
        return handler.acceptPayload(pt);
    }

    public int delayVariance() {
        return handler.delayVariance();
    }

    /**
     * A data packet: delivered in order once, buffered in the sender's receive cache when it
     * comes ahead of a loss.
     */
    public void dataproc(RTPPacket p) {
        synchronized (this) {
            RTPSender s = p.source;
            if (!running || s.getID() == sm.whoami().getID())
                return;
            Loss l = loss(s);
            Integer key = Integer.valueOf(p.seqno);
            int d = RTPCommon.diff16(p.seqno, s.expected());
            if (d < 0 || s.rcvCache().get(key) != null) {
                s.incDuplicated();
                stats.dupPackets++;
                stats.dupBytes += p.datalen;
                return;
            }
            if (RTPCommon.diff16(p.seqno, l.highest) <= 0) {
                s.incRepairs(); // fills a gap
                stats.repairPackets++;
                stats.repairBytes += p.datalen;
            } else {
                if (d > 0)
                    s.incMisordered();
                l.highest = p.seqno;
            }
            s.rcvCache().put(key, p);
            flush(s, l);
            if (missing(s, l) && l.nackTime == 0) {
                l.nackTime = System.currentTimeMillis() + nackDelay();
                l.nackSent = false;
            }
            notifyAll();
        }
        deliver();
    }

    /**
     * RTCP/RTP events, mapped to the MIDP codes. A sequence error restarts the sender's
     * numbering at its next packet.
     */
    public void ctrlproc(int event, Object info) {
        synchronized (this) {
            if ((event & SEQUENCE_ERROR) != 0 && info instanceof RTPSender) {
                RTPSender s = (RTPSender) info;
                stats.syncErrors++;
                s.clearCache();
                s.initSender(0);
                state.remove(s);
            }
            if ((event & SENDER_LOST) != 0 && info instanceof RTPSender) {
                Loss l = (Loss) state.remove(info);
                if (l != null && l.nackTime != 0)
                    event(1, info);
            }
            if ((event & SEQUENCE_ERROR) != 0)
                event(1, info);
            if ((event & MEMBERSHIP_CHANGE) != 0)
                event(32, info);
            if ((event & MEMBER_ATTRIBUTE_CHANGE) != 0)
                event(33, info);
            if ((event & MEMBER_STATUS_CHANGE) != 0)
                event(34, info);
        }
        deliver();
    }

    /**
     * RTCP extension packets: NACKs and session reports; others go to the layer above.
     */
    public boolean extproc(byte[] b, InetAddress from) {
        int type = b[1] & 0xff;
        int len = b.length;
        if (len < 12 || !((type == RTCP_FB && (b[0] & 0x1f) == 1 && len % 4 == 0)
                || (type == RTCP_APP && len == 20 && Utilities.byteToInt(b, 8) == NAME)))
            return handler.extproc(b, from);
        synchronized (this) {
            int ssrc = Utilities.byteToInt(b, 4);
            if (!running || ssrc == sm.whoami().getID())
                return true; // our own
            long now = System.currentTimeMillis();
            if (type == RTCP_FB)
                rcvNack(b, ssrc, now);
            else
                rcvReport(sm.lookupSender(ssrc, ssrc, from), b[14] << 8 & 0xff00 | b[15] & 0xff,
                        b[18] << 8 & 0xff00 | b[19] & 0xff, now);
            notifyAll();
        }
        deliver();
        return true;
    }

    /*
     * Implementation (callers hold the lock)
     */

    Loss loss(RTPSender s) {
        Loss l = (Loss) state.get(s);
        if (l == null) {
            l = new Loss();
            l.highest = (s.expected() - 1) & 0xffff;
            state.put(s, l);
        }
        return l;
    }

    static boolean missing(RTPSender s, Loss l) {
        return RTPCommon.diff16(l.highest, s.expected()) >= 0;
    }

    int nackDelay() {
        return NACK_DELAY + rand.nextInt(NACK_RANGE + Math.max(0, handler.delayVariance()));
    }

    void event(int code, Object info) {
        pending.addElement(new Object[] { Integer.valueOf(code), info });
    }

    void flush(RTPSender s, Loss l) {
        RTPPacket p;
        boolean moved = false;
        while ((p = (RTPPacket) s.rcvCache().remove(Integer.valueOf(s.expected()))) != null) {
            pending.addElement(p);
            s.incExpected();
            moved = true;
        }
        if (moved)
            l.tries = 0;
        if (!missing(s, l))
            l.nackTime = 0;
    }

    /** give up the data before upto (or the first loss): report it, deliver what follows */
    void lose(RTPSender s, Loss l, int upto) {
        event(1, s);
        if (upto < 0) { // up to the first packet held
            upto = (l.highest + 1) & 0xffff;
            for (Enumeration e = s.rcvCache().keys(); e.hasMoreElements();) {
                int q = ((Integer) e.nextElement()).intValue();
                if (RTPCommon.diff16(q, upto) < 0)
                    upto = q;
            }
        }
        while (RTPCommon.diff16(upto, s.expected()) > 0) {
            RTPPacket p = (RTPPacket) s.rcvCache().remove(Integer.valueOf(s.expected()));
            if (p != null)
                pending.addElement(p);
            s.incExpected();
        }
        if (RTPCommon.diff16(upto, l.highest) > 0)
            l.highest = (upto - 1) & 0xffff;
        l.tries = 0;
        flush(s, l);
    }

    void rcvReport(RTPSender s, int next, int first, long now) {
        if (s == null)
            return;
        if (s.startseq() == 0 && state.get(s) == null) {
            s.initSender(next); // numbering starts at the next packet
            loss(s);
            return;
        }
        Loss l = loss(s);
        if (RTPCommon.diff16((next - 1) & 0xffff, l.highest) > 0)
            l.highest = (next - 1) & 0xffff;
        if (missing(s, l) && RTPCommon.diff16(first, s.expected()) > 0)
            lose(s, l, first);
        if (missing(s, l) && l.nackTime == 0) {
            l.nackTime = now + nackDelay();
            l.nackSent = false;
        }
    }

    void rcvNack(byte[] b, int ssrc, long now) {
        stats.nack++;
        RTPSource from = sm.get(ssrc);
        if (from != null)
            from.incNACKs();
        int media = Utilities.byteToInt(b, 8);
        if (media == sm.whoami().getID()) {
            boolean fresh = false, gone = false;
            for (int off = 12; off < b.length; off += 4) {
                int pid = (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
                int blp = (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
                for (int i = 0; i <= 16; i++) {
                    if (i > 0 && (blp & (1 << (i - 1))) == 0)
                        continue;
                    Integer key = Integer.valueOf((pid + i) & 0xffff);
                    RTPPacket c = (RTPPacket) cache.get(key);
                    if (c == null) {
                        gone = true;
                        continue;
                    }
                    if (repairQ.contains(key) || (c.numSent > 1 && now - c.timeSent < REPAIR_HOLD))
                        continue;
                    repairQ.addElement(key);
                    fresh = true;
                }
            }
            if (!fresh)
                stats.dupNack++;
            if (gone)
                nextReport = now;
            return;
        }
        // another member's NACK for a loss we are about to NACK: hold ours back
        RTPSource src = sm.get(media);
        if (!(src instanceof RTPSender))
            return;
        RTPSender s = (RTPSender) src;
        Loss l = (Loss) state.get(s);
        if (l == null || l.nackTime == 0 || l.nackSent || !missing(s, l))
            return;
        for (int off = 12; off < b.length; off += 4) {
            int i = RTPCommon.diff16(s.expected(), (b[off] & 0xff) << 8 | b[off + 1] & 0xff);
            int blp = (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
            if (i == 0 || (i > 0 && i <= 16 && (blp & (1 << (i - 1))) != 0)) {
                stats.dupNack++;
                l.nackSent = true;
                l.tries++;
                l.nackTime = now + REPAIR_WAIT + rand.nextInt(200);
                return;
            }
        }
    }

    void sendNack(RTPSender s, Loss l) {
        Vector entries = new Vector();
        int first = 0, mask = 0;
        boolean open = false;
        for (int q = s.expected(), n = 0; RTPCommon.diff16(q, l.highest) <= 0 && entries.size() < MAX_ENTRIES
                && n < 0x8000; q = (q + 1) & 0xffff, n++) {
            if (s.rcvCache().get(Integer.valueOf(q)) != null)
                continue;
            if (open && RTPCommon.diff16(q, first) <= 16) {
                mask |= 1 << (RTPCommon.diff16(q, first) - 1);
                continue;
            }
            if (open)
                entries.addElement(new int[] { first, mask });
            first = q;
            mask = 0;
            open = true;
        }
        if (open && entries.size() < MAX_ENTRIES)
            entries.addElement(new int[] { first, mask });
        byte[] d = new byte[12 + 4 * entries.size()];
        d[0] = (byte) 0x81;
        d[1] = (byte) RTCP_FB;
        d[3] = (byte) (d.length / 4 - 1);
        Utilities.intToByte(sm.whoami().getID(), d, 4);
        Utilities.intToByte(s.getID(), d, 8);
        for (int i = 0; i < entries.size(); i++) {
            int[] e = (int[]) entries.elementAt(i);
            Utilities.intToByte(e[0] << 16 | e[1], d, 12 + 4 * i);
        }
        stats.nack++;
        rtcp.send(d, d.length, ttl);
    }

    void sendReport() {
        byte[] d = new byte[20];
        d[0] = (byte) 0x80;
        d[1] = (byte) RTCP_APP;
        d[3] = 4;
        Utilities.intToByte(sm.whoami().getID(), d, 4);
        Utilities.intToByte(NAME, d, 8);
        int next = rtp.nextSendSeqno() & 0xffff;
        Utilities.intToByte(next, d, 12);
        Utilities.intToByte(cacheOrder.isEmpty() ? next : ((Integer) cacheOrder.elementAt(0)).intValue(), d, 16);
        rtcp.send(d, d.length, ttl);
    }

    /** the next paced packet, repairs first */
    void sendNext() {
        RTPPacket p;
        long now = System.currentTimeMillis();
        if (!repairQ.isEmpty()) {
            p = (RTPPacket) cache.get(repairQ.elementAt(0));
            repairQ.removeElementAt(0);
            if (p == null)
                return;
            rtp.send(p.data, p.length(), ttl);
            stats.repairPackets++;
            stats.repairBytes += p.datalen;
        } else {
            p = (RTPPacket) dataQ.elementAt(0);
            dataQ.removeElementAt(0);
            rtp.send(p);
            Integer key = Integer.valueOf(p.seqno);
            cache.put(key, p);
            cacheOrder.addElement(key);
            cacheBytes += p.length();
            while (cacheBytes > sendCacheSize * 1024 && cacheOrder.size() > 1) {
                RTPPacket o = (RTPPacket) cache.remove(cacheOrder.elementAt(0));
                cacheOrder.removeElementAt(0);
                cacheBytes -= o.length();
                repairQ.removeElement(Integer.valueOf(o.seqno));
            }
            if (dataQ.isEmpty()) // tell the end of a burst soon, for a loss at its tail
                nextReport = Math.min(nextReport, now + 50);
            notifyAll();
        }
        p.timeSent = now;
        p.numSent++;
        nextSend = Math.max(nextSend, now * 1000) + (p.length() + 28) * 8000L / Math.max(bandwidth, 1);
    }

    /**
     * Sender thread: pacing, NACK timers and the session reports.
     */
    void timerLoop() {
        while (true) {
            synchronized (this) {
                if (!running)
                    return;
                long now = System.currentTimeMillis();
                long next = nextReport;
                if (!repairQ.isEmpty() || !dataQ.isEmpty()) {
                    if (nextSend <= now * 1000) {
                        sendNext();
                        continue;
                    }
                    next = Math.min(next, nextSend / 1000 + 1);
                }
                for (Enumeration e = state.keys(); e.hasMoreElements();) {
                    RTPSender s = (RTPSender) e.nextElement();
                    Loss l = (Loss) state.get(s);
                    if (l.nackTime == 0)
                        continue;
                    if (l.nackTime <= now) {
                        if (l.tries >= MAX_TRIES)
                            lose(s, l, -1);
                        if (missing(s, l)) {
                            sendNack(s, l);
                            l.tries++;
                            l.nackSent = true;
                            l.nackTime = now + REPAIR_WAIT + rand.nextInt(200);
                        }
                    }
                    if (l.nackTime != 0)
                        next = Math.min(next, l.nackTime);
                }
                if (nextReport <= now) {
                    sendReport();
                    nextReport = now + REPORT_INTERVAL / 2 + rand.nextInt(REPORT_INTERVAL);
                    next = Math.min(next, nextReport);
                }
                if (pending.isEmpty()) {
                    try {
                        wait(Math.max(1, next - now));
                    } catch (InterruptedException e) {
                    }
                }
            }
            deliver();
        }
    }

    /**
     * Hand the pending packets and events up, outside the lock, one thread at a time so they
     * keep their order.
     */
    void deliver() {
        synchronized (this) {
            if (delivering)
                return;
            delivering = true;
        }
        while (true) {
            Object o;
            synchronized (this) {
                if (pending.isEmpty()) {
                    delivering = false;
                    return;
                }
                o = pending.elementAt(0);
                pending.removeElementAt(0);
            }
            try {
                if (o instanceof RTPPacket) {
                    handler.dataproc((RTPPacket) o);
                } else {
                    Object[] ev = (Object[]) o;
                    handler.ctrlproc(((Integer) ev[0]).intValue(), ev[1]);
                }
            } catch (RuntimeException e) {
                Logger.error(this, "handler", e);
            }
        }
    }
}
