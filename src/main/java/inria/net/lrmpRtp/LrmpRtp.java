package inria.net.lrmpRtp;

import inria.net.lrmp.LrmpCommon;
import inria.net.lrmp.LrmpEventHandler;
import inria.net.rtp.RTCP;
import inria.net.rtp.RTP;
import inria.net.rtp.RTPCommon;
import inria.net.rtp.RTPEventHandler;
import inria.net.rtp.RTPException;
import inria.net.rtp.RTPPacket;
import inria.net.rtp.RTPSender;
import inria.net.rtp.RTPSource;
import inria.net.rtp.RTPSourceManager;
import inria.util.Utilities;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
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
public class LrmpRtp extends LrmpCommon implements RTPEventHandler {

    static final int RTCP_FB = 205;
    static final int NAME = 0x4c524d50; // "LRMP"

    RTPEventHandler handler;
    RTP rtp;
    RTCP rtcp;
    RTPSourceManager sm;
    int ttl;

    /** NACK state of one sender; the sender keeps its numbering and its receive cache */
    static class Loss extends Member {
        RTPSender s;

        Loss(RTPSender s) {
            this.s = s;
            highest = (s.expected() - 1) & 0xffff;
        }

        public int expected() {
            return s.expected();
        }

        public void incExpected() {
            s.incExpected();
        }

        public Hashtable buffer() {
            return s.rcvCache();
        }

        public Object info() {
            return s;
        }
    }

    public LrmpRtp(RTPEventHandler h) {
        handler = h;
        maskBits = 16;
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
            repairTime.clear();
            cacheBytes = 0;
            sources.clear();
            running = true;
            nextReport = System.currentTimeMillis();
        }
        r.start();
        c.start();
        startSender("LrmpRtp sender");
    }

    /** leave: RTCP sends its BYE */
    public void leave() {
        if (!halt())
            return;
        rtcp.stop();
        rtp.stop();
    }

    /**
     * Send reliably. p.data holds the 12-byte RTP header room, then p.datalen bytes of data
     * (with room for up to 3 bytes of padding); p.payload is set. The packet is kept for repairs,
     * so it must not be reused. Blocks while the paced output queue is full.
     */
    public void send(RTPPacket p) throws RTPException {
        String err = queue(p, "not joined");
        if (err != null)
            throw new RTPException(err);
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
        return (LrmpStats) stats;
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
            if (!fresh(l, p.seqno, p.datalen)) {
                s.incDuplicated();
                return;
            }
            if (diff(p.seqno, l.highest) <= 0) {
                s.incRepairs(); // fills a gap
                stats.repairPackets++;
                stats.repairBytes += p.datalen;
            } else {
                if (diff(p.seqno, s.expected()) > 0)
                    s.incMisordered();
                l.highest = p.seqno;
            }
            s.rcvCache().put(Integer.valueOf(p.seqno), p);
            flush(l);
            schedule(l, System.currentTimeMillis());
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
                ((LrmpStats) stats).syncErrors++;
                s.clearCache();
                s.initSender(0);
                sources.remove(s);
            }
            if ((event & SENDER_LOST) != 0 && info instanceof RTPSender) {
                Loss l = (Loss) sources.remove(info);
                if (l != null && l.nackTime != 0)
                    event(LrmpEventHandler.RECEPTION_FAILURE, info);
            }
            if ((event & SEQUENCE_ERROR) != 0)
                event(LrmpEventHandler.RECEPTION_FAILURE, info);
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
                || (type == RTCP.RTCP_APP && len == 20 && Utilities.byteToInt(b, 8) == NAME)))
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
        Loss l = (Loss) sources.get(s);
        if (l == null) {
            l = new Loss(s);
            sources.put(s, l);
        }
        return l;
    }

    protected int diff(int a, int b) {
        return RTPCommon.diff16(a, b);
    }

    protected int wrap(int q) {
        return q & 0xffff;
    }

    protected int nackDelay() {
        return NACK_DELAY + rand.nextInt(NACK_RANGE + Math.max(0, handler.delayVariance()));
    }

    void rcvReport(RTPSender s, int next, int first, long now) {
        if (s == null)
            return;
        if (s.startseq() == 0 && sources.get(s) == null) {
            s.initSender(next); // numbering starts at the next packet
            loss(s);
            return;
        }
        report(loss(s), next, first, now);
    }

    void rcvNack(byte[] b, int ssrc, long now) {
        stats.nack++;
        RTPSource from = sm.get(ssrc);
        if (from != null)
            from.incNACKs();
        int media = Utilities.byteToInt(b, 8);
        int[] e = new int[(b.length - 12) / 2]; // PID and BLP, 16 bits each
        for (int i = 0; i < e.length; i++)
            e[i] = (b[12 + 2 * i] & 0xff) << 8 | b[13 + 2 * i] & 0xff;
        if (media == sm.whoami().getID()) {
            repair(e, now);
        } else {
            RTPSource src = sm.get(media);
            holdBack(src == null ? null : (Loss) sources.get(src), e, now);
        }
    }

    protected void sendNack(Member m) {
        Vector entries = losses(m);
        byte[] d = new byte[12 + 4 * entries.size()];
        d[0] = (byte) 0x81;
        d[1] = (byte) RTCP_FB;
        d[3] = (byte) (d.length / 4 - 1);
        Utilities.intToByte(sm.whoami().getID(), d, 4);
        Utilities.intToByte(((Loss) m).s.getID(), d, 8);
        for (int i = 0; i < entries.size(); i++) {
            int[] e = (int[]) entries.elementAt(i);
            Utilities.intToByte(e[0] << 16 | e[1], d, 12 + 4 * i);
        }
        stats.nack++;
        rtcp.send(d, d.length, ttl);
    }

    protected void sendReport() {
        byte[] d = new byte[20];
        d[0] = (byte) 0x80;
        d[1] = (byte) RTCP.RTCP_APP;
        d[3] = 4;
        Utilities.intToByte(sm.whoami().getID(), d, 4);
        Utilities.intToByte(NAME, d, 8);
        int next = rtp.nextSendSeqno() & 0xffff;
        Utilities.intToByte(next, d, 12);
        Utilities.intToByte(oldest(next), d, 16);
        rtcp.send(d, d.length, ttl);
    }

    /** a repair is sent again as it went, with its RTP header */
    protected int transmit(Object o, boolean repair) {
        RTPPacket p = (RTPPacket) o;
        if (repair) {
            rtp.send(p.data, p.length(), ttl);
            stats.repairPackets++;
            stats.repairBytes += p.datalen;
        } else {
            rtp.send(p);
        }
        p.timeSent = System.currentTimeMillis();
        p.numSent++;
        return p.length() + 28;
    }

    protected int seqno(Object p) {
        return ((RTPPacket) p).seqno;
    }

    protected int size(Object p) {
        return ((RTPPacket) p).length();
    }

    /** hand up, outside the lock */
    protected void up(Object p) {
        handler.dataproc((RTPPacket) p);
    }

    protected void up(int event, Object info) {
        handler.ctrlproc(event, info);
    }
}
