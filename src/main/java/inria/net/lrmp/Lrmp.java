package inria.net.lrmp;

import inria.util.Logger;
import inria.util.Utilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reliable multicast endpoint on a group, port and TTL.
 * Each source numbers its data packets. Receivers deliver each source's packets in order and
 * once. On a gap a receiver multicasts a NACK after a random delay, unless it hears another
 * member's NACK for the same loss first. The source repairs from its send cache. Output is paced
 * to the bandwidth. Session reports tell the next sequence number and the oldest one still in the
 * cache, so receivers find a loss at the end of a stream and data that can no longer be repaired.
 *
 * Header (12 bytes): version, type, total length (2), source ID (4), sequence number (4).
 * NACK: target source ID (4), then entries of first sequence number (4) and a mask of the 32
 * following ones (4). Session report: the sequence number field is the next one to be sent,
 * followed by the oldest sequence number in the send cache (4).
 */
public class Lrmp extends LrmpCommon implements Runnable {

    static final int VERSION = 1;
    static final int DATA = 1, REPAIR = 2, NACK = 3, SESSION = 4;
    static final int HEADER = LrmpPacket.HEADER;
    static final int MEMBER_TIMEOUT = 20000;

    InetAddress group;
    int port, ttl;
    LrmpEventHandler handler;
    MulticastSocket sock;
    int id = rand.nextInt();
    int rcvCacheSize = 256;
    int seqno;                          // seqno of the next packet to leave
    int lastData, lastCtl;              // byte counts at the last tick, for the rates

    /** receive state of one member */
    static class Source extends Member {
        int id;
        InetAddress addr;
        long lastHeard;
        boolean synced;                 // expected is known
        int expected;                   // next seqno to deliver
        Hashtable buffer = new Hashtable(); // Integer seqno -> LrmpPacket, out of order
        int bufBytes;

        Source() {
            highest = -1; // nothing is missing before the numbering is known
        }

        public int expected() {
            return expected;
        }

        public void incExpected() {
            expected++;
        }

        public Hashtable buffer() {
            return buffer;
        }

        public Object info() {
            return addr;
        }

        public Object remove(int q) {
            LrmpPacket p = (LrmpPacket) super.remove(q);
            if (p != null)
                bufBytes -= p.len;
            return p;
        }
    }

    /**
     * Endpoint on a group, port and TTL. The socket opens at start().
     * @exception LrmpException bad group address
     */
    public Lrmp(String group, int port, int ttl, LrmpEventHandler h) throws LrmpException {
        try {
            this.group = InetAddress.getByName(group);
        } catch (UnknownHostException e) {
            throw new LrmpException("bad address " + group);
        }
        if (!this.group.isMulticastAddress())
            throw new LrmpException("not a multicast address " + group);
        this.port = port;
        this.ttl = ttl;
        handler = h;
        stats = new LrmpStats();
    }

    /** size of the receive buffer per source for out-of-order data, in Kbytes (default 256) */
    public void setRcvCacheSize(int kbytes) {
        rcvCacheSize = kbytes;
    }

    /** join the group and start the threads */
    public void start() throws LrmpException {
        try {
            sock = new MulticastSocket(port);
            sock.setTimeToLive(ttl);
            sock.joinGroup(group);
        } catch (IOException e) {
            if (sock != null)
                sock.close();
            throw new LrmpException("cannot join " + group.getHostAddress() + "/" + port + ": " + e);
        }
        nextReport = System.currentTimeMillis();
        nextTick = nextReport + 1000;
        running = true;
        Thread t = new Thread(this, "Lrmp receiver");
        t.setDaemon(true);
        t.start();
        startSender("Lrmp sender");
    }

    /** leave the group */
    public void stop() {
        if (!halt())
            return;
        try {
            sock.leaveGroup(group);
        } catch (IOException e) {
        }
        sock.close();
    }

    /**
     * Send reliably. The data is copied; the packet may be reused at once. Blocks while the
     * paced output queue is full.
     */
    public void send(LrmpPacket p) throws LrmpException {
        int l = p.len;
        if (l < 0 || l > LrmpPacket.MAX_DATA)
            throw new LrmpException("bad data length " + l);
        byte[] d = new byte[HEADER + l];
        System.arraycopy(p.buf, HEADER, d, HEADER, l);
        String err = queue(d, "not started");
        if (err != null)
            throw new LrmpException(err);
    }

    public LrmpStats getStats() {
        return stats;
    }

    void header(byte[] d, int type, int seq) {
        d[0] = (byte) VERSION;
        d[1] = (byte) type;
        d[2] = (byte) (d.length >> 8);
        d[3] = (byte) d.length;
        Utilities.intToByte(id, d, 4);
        Utilities.intToByte(seq, d, 8);
    }

    /** hand one datagram to the socket; caller holds the lock */
    void output(byte[] d) {
        try {
            sock.send(new DatagramPacket(d, d.length, group, port));
        } catch (IOException e) {
            if (running)
                Logger.error(this, "send " + e);
        }
    }

    void outputCtrl(byte[] d) {
        output(d);
        stats.ctrlPackets++;
        stats.ctrlBytes += d.length;
    }

    /**
     * Receive thread: one fresh buffer per datagram, since received packets are kept.
     */
    public void run() {
        while (running) {
            byte[] b = new byte[2048];
            DatagramPacket dp = new DatagramPacket(b, b.length);
            try {
                sock.receive(dp);
            } catch (IOException e) {
                if (running)
                    Logger.error(this, "receive " + e);
                return;
            }
            parse(b, dp.getLength(), dp.getAddress());
        }
    }

    /**
     * Check and process one datagram.
     */
    protected void parse(byte[] b, int len, InetAddress from) {
        synchronized (this) {
            if (!running)
                return;
            if (len < HEADER) {
                stats.badLength++;
                return;
            }
            if (b[0] != VERSION) {
                stats.badVersion++;
                return;
            }
            int type = b[1];
            int l = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
            if (type < DATA || type > SESSION) {
                stats.badPT++;
                return;
            }
            if (l != len || (type == NACK && (len < HEADER + 4 || (len - HEADER - 4) % 8 != 0))
                    || (type == SESSION && len != HEADER + 4)) {
                stats.badLength++;
                return;
            }
            int src = Utilities.byteToInt(b, 4);
            if (src == id)
                return; // our own, looped back
            int seq = Utilities.byteToInt(b, 8);
            long now = System.currentTimeMillis();
            Source s = lookup(src, from, now);
            if (type == DATA || type == REPAIR) {
                rcvData(s, type, seq, new LrmpPacket(b, len - HEADER, from));
            } else {
                stats.ctrlPackets++;
                stats.ctrlBytes += len;
                if (type == NACK)
                    rcvNack(b, len, now);
                else if (!sync(s, seq))
                    report(s, seq, Utilities.byteToInt(b, HEADER), now);
            }
            notifyAll();
        }
        deliver();
    }

    Source lookup(int src, InetAddress from, long now) {
        Integer key = Integer.valueOf(src);
        Source s = (Source) sources.get(key);
        if (s == null) {
            s = new Source();
            s.id = src;
            sources.put(key, s);
            stats.populationEstimate = sources.size();
        }
        s.addr = from;
        s.lastHeard = now;
        return s;
    }

    /** the first packet heard of s gives its numbering; false when it was known */
    boolean sync(Source s, int seq) {
        if (s.synced)
            return false;
        s.synced = true;
        s.expected = seq;
        s.highest = seq - 1;
        return true;
    }

    void rcvData(Source s, int type, int seq, LrmpPacket p) {
        sync(s, seq);
        if (!fresh(s, seq, p.len))
            return;
        if (type == REPAIR) {
            stats.repairPackets++;
            stats.repairBytes += p.len;
        } else {
            stats.dataPackets++;
            stats.dataBytes += p.len;
        }
        if (diff(seq, s.highest) > 0)
            s.highest = seq;
        s.buffer.put(Integer.valueOf(seq), p);
        s.bufBytes += p.len;
        flush(s);
        // a loss that the receive buffer can no longer hold behind it is given up
        while (missing(s) && s.bufBytes > rcvCacheSize * 1024)
            lose(s, firstBuffered(s));
        schedule(s, System.currentTimeMillis());
    }

    void rcvNack(byte[] b, int len, long now) {
        stats.nack++;
        int target = Utilities.byteToInt(b, HEADER);
        int[] e = new int[(len - HEADER - 4) / 4];
        for (int i = 0; i < e.length; i++)
            e[i] = Utilities.byteToInt(b, HEADER + 4 + 4 * i);
        if (target == id)
            repair(e, now);
        else
            holdBack((Source) sources.get(Integer.valueOf(target)), e, now);
    }

    protected void sendNack(Member m) {
        Vector entries = losses(m);
        byte[] d = new byte[HEADER + 4 + 8 * entries.size()];
        header(d, NACK, 0);
        Utilities.intToByte(((Source) m).id, d, HEADER);
        for (int i = 0; i < entries.size(); i++) {
            int[] e = (int[]) entries.elementAt(i);
            Utilities.intToByte(e[0], d, HEADER + 4 + 8 * i);
            Utilities.intToByte(e[1], d, HEADER + 8 + 8 * i);
        }
        stats.nack++;
        outputCtrl(d);
    }

    protected void sendReport() {
        byte[] d = new byte[HEADER + 4];
        header(d, SESSION, seqno);
        Utilities.intToByte(oldest(seqno), d, HEADER);
        outputCtrl(d);
    }

    /** a queued datagram gets its header when it leaves; a repair is a copy of the cached one */
    protected int transmit(Object o, boolean repair) {
        byte[] d = (byte[]) o;
        if (repair) {
            d = (byte[]) d.clone();
            d[1] = REPAIR;
            stats.repairPackets++;
            stats.repairBytes += d.length - HEADER;
        } else {
            header(d, DATA, seqno++);
            stats.dataPackets++;
            stats.dataBytes += d.length - HEADER;
        }
        output(d);
        return d.length;
    }

    protected int seqno(Object p) {
        return Utilities.byteToInt((byte[]) p, 8);
    }

    protected int size(Object p) {
        return ((byte[]) p).length;
    }

    /** once a second: rates and members not heard any more */
    protected void tick(long now) {
        int data = stats.dataBytes + stats.repairBytes;
        stats.dataRate = data - lastData;
        stats.maxDataRate = Math.max(stats.maxDataRate, stats.dataRate);
        stats.ctlRate = stats.ctrlBytes - lastCtl;
        stats.maxCtlRate = Math.max(stats.maxCtlRate, stats.ctlRate);
        lastData = data;
        lastCtl = stats.ctrlBytes;
        nextTick = now + 1000;
        for (Enumeration e = sources.elements(); e.hasMoreElements();) {
            Source s = (Source) e.nextElement();
            if (now - s.lastHeard > MEMBER_TIMEOUT) {
                if (missing(s))
                    event(LrmpEventHandler.RECEPTION_FAILURE, s.addr);
                sources.remove(Integer.valueOf(s.id));
            }
        }
        stats.populationEstimate = sources.size();
    }

    /** callbacks, outside the lock */
    protected void up(Object p) {
        if (handler != null)
            handler.dataproc((LrmpPacket) p);
    }

    protected void up(int event, Object info) {
        if (handler != null)
            handler.ctrlproc(event, info);
    }
}
