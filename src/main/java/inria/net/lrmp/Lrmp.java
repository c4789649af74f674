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
import java.util.Random;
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
public class Lrmp implements Runnable {

    static final int VERSION = 1;
    static final int DATA = 1, REPAIR = 2, NACK = 3, SESSION = 4;
    static final int HEADER = LrmpPacket.HEADER;

    static final int NACK_DELAY = 20;       // ms, plus up to NACK_RANGE at random
    static final int NACK_RANGE = 100;
    static final int REPAIR_WAIT = 400;     // ms to wait for a repair, plus up to 200 at random
    static final int MAX_TRIES = 12;        // NACKs for one loss before it is given up
    static final int REPAIR_HOLD = 100;     // ms during which a seqno is not repaired again
    static final int REPORT_INTERVAL = 1000;
    static final int MEMBER_TIMEOUT = 20000;
    static final int MAX_QUEUE = 32;
    static final int MAX_ENTRIES = 32;

    InetAddress group;
    int port, ttl;
    LrmpEventHandler handler;
    MulticastSocket sock;
    Random rand = new Random();
    int id = rand.nextInt();
    LrmpStats stats = new LrmpStats();
    int bandwidth = 64, sendCacheSize = 512, rcvCacheSize = 256;
    boolean running;

    // send side
    int seqno;                          // next seqno given to a packet
    int sentNext;                       // seqno of the next packet to leave
    int cacheFirst;                     // oldest seqno in the cache
    int cacheBytes;
    Hashtable cache = new Hashtable();  // Integer seqno -> datagram
    Vector dataQ = new Vector();        // datagrams waiting for their turn
    Vector repairQ = new Vector();      // Integer seqnos to repair, before data
    Hashtable repairTime = new Hashtable(); // Integer seqno -> Long time repaired
    long nextSend;                      // pacing, in microseconds
    long nextReport, nextTick;
    int rateData, rateCtl;

    Hashtable sources = new Hashtable(); // Integer ID -> Source
    Vector pending = new Vector();       // packets and events for the handler, in order
    boolean delivering;

    /** receive state of one member */
    static class Source {
        int id;
        InetAddress addr;
        long lastHeard;
        boolean synced;                 // expected is known
        int expected;                   // next seqno to deliver
        int highest;                    // highest seqno known to exist
        Hashtable buffer = new Hashtable(); // Integer seqno -> LrmpPacket, out of order
        int bufBytes;
        long nackTime;                  // 0: no NACK pending
        boolean nackSent;               // waiting for a repair rather than to NACK
        int tries;

        boolean missing() {
            return synced && highest - expected >= 0;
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
    }

    /** bandwidth of this group in kbits/s (default 64) */
    public void setBandwidth(int kbps) {
        bandwidth = kbps;
    }

    /** size of the send cache for repairs, in Kbytes (default 512) */
    public void setSendCacheSize(int kbytes) {
        sendCacheSize = kbytes;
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
        running = true;
        Thread t = new Thread(this, "Lrmp receiver");
        t.setDaemon(true);
        t.start();
        t = new Thread(new Runnable() {
            public void run() {
                timerLoop();
            }
        }, "Lrmp sender");
        t.setDaemon(true);
        t.start();
    }

    /** leave the group */
    public void stop() {
        synchronized (this) {
            if (!running)
                return;
            running = false;
            notifyAll();
        }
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
        synchronized (this) {
            try {
                while (running && dataQ.size() >= MAX_QUEUE)
                    wait();
            } catch (InterruptedException e) {
                throw new LrmpException("interrupted");
            }
            if (!running)
                throw new LrmpException("not started");
            byte[] d = new byte[HEADER + l];
            System.arraycopy(p.buf, HEADER, d, HEADER, l);
            header(d, DATA, seqno++);
            dataQ.addElement(d);
            notifyAll();
        }
    }

    /** packets queued for output */
    public synchronized int getOutQueueSize() {
        return dataQ.size() + repairQ.size();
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
        rateCtl += d.length;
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
                rateCtl += len;
                if (type == NACK)
                    rcvNack(b, len, now);
                else
                    rcvSession(s, seq, Utilities.byteToInt(b, HEADER), now);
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

    void rcvData(Source s, int type, int seq, LrmpPacket p) {
        if (!s.synced) {
            s.synced = true;
            s.expected = seq;
            s.highest = seq - 1;
        }
        Integer key = Integer.valueOf(seq);
        if (seq - s.expected < 0 || s.buffer.get(key) != null) {
            stats.dupPackets++;
            stats.dupBytes += p.len;
            return;
        }
        if (type == REPAIR) {
            stats.repairPackets++;
            stats.repairBytes += p.len;
        } else {
            stats.dataPackets++;
            stats.dataBytes += p.len;
        }
        rateData += p.len;
        if (seq - s.highest > 0)
            s.highest = seq;
        s.buffer.put(key, p);
        s.bufBytes += p.len;
        flush(s);
        // a loss that the receive buffer can no longer hold behind it is given up
        while (s.missing() && s.bufBytes > rcvCacheSize * 1024)
            lose(s, firstBuffered(s));
        if (s.missing() && s.nackTime == 0) {
            s.nackTime = System.currentTimeMillis() + NACK_DELAY + rand.nextInt(NACK_RANGE);
            s.nackSent = false;
        }
    }

    /** deliver what follows in order */
    void flush(Source s) {
        LrmpPacket p;
        boolean moved = false;
        while ((p = (LrmpPacket) s.buffer.remove(Integer.valueOf(s.expected))) != null) {
            s.bufBytes -= p.len;
            pending.addElement(p);
            s.expected++;
            moved = true;
        }
        if (moved)
            s.tries = 0;
        if (!s.missing())
            s.nackTime = 0;
    }

    /** seqno of the first buffered packet after a loss, or the one after the highest */
    int firstBuffered(Source s) {
        int best = s.highest + 1;
        for (Enumeration e = s.buffer.keys(); e.hasMoreElements();) {
            int q = ((Integer) e.nextElement()).intValue();
            if (q - best < 0)
                best = q;
        }
        return best;
    }

    /** give up the data before upto: report the failure and deliver what was buffered */
    void lose(Source s, int upto) {
        pending.addElement(new Object[] { Integer.valueOf(LrmpEventHandler.RECEPTION_FAILURE), s.addr });
        while (upto - s.expected > 0) {
            LrmpPacket p = (LrmpPacket) s.buffer.remove(Integer.valueOf(s.expected));
            if (p != null) {
                s.bufBytes -= p.len;
                pending.addElement(p);
            }
            s.expected++;
        }
        if (upto - s.highest > 0)
            s.highest = upto - 1;
        s.tries = 0;
        flush(s);
    }

    void rcvSession(Source s, int next, int first, long now) {
        if (!s.synced) {
            s.synced = true;
            s.expected = next;
            s.highest = next - 1;
            return;
        }
        if (next - 1 - s.highest > 0)
            s.highest = next - 1;
        if (s.missing() && first - s.expected > 0)
            lose(s, first);
        if (s.missing() && s.nackTime == 0) {
            s.nackTime = now + NACK_DELAY + rand.nextInt(NACK_RANGE);
            s.nackSent = false;
        }
    }

    void rcvNack(byte[] b, int len, long now) {
        stats.nack++;
        int target = Utilities.byteToInt(b, HEADER);
        if (target == id) {
            boolean fresh = false, gone = false;
            for (int off = HEADER + 4; off < len; off += 8) {
                int first = Utilities.byteToInt(b, off);
                int mask = Utilities.byteToInt(b, off + 4);
                for (int i = 0; i <= 32; i++) {
                    if (i > 0 && (mask & (1 << (i - 1))) == 0)
                        continue;
                    int q = first + i;
                    Integer key = Integer.valueOf(q);
                    Long t = (Long) repairTime.get(key);
                    if (repairQ.contains(key) || (t != null && now - t.longValue() < REPAIR_HOLD))
                        continue;
                    if (cache.get(key) == null) {
                        gone = true;
                        continue;
                    }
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
        Source s = (Source) sources.get(Integer.valueOf(target));
        if (s == null || s.nackTime == 0 || s.nackSent || !s.missing())
            return;
        for (int off = HEADER + 4; off < len; off += 8) {
            int i = s.expected - Utilities.byteToInt(b, off);
            if (i == 0 || (i > 0 && i <= 32 && (Utilities.byteToInt(b, off + 4) & (1 << (i - 1))) != 0)) {
                stats.dupNack++;
                s.nackSent = true;
                s.tries++;
                s.nackTime = now + REPAIR_WAIT + rand.nextInt(200);
                return;
            }
        }
    }

    void sendNack(Source s) {
        Vector entries = new Vector();
        int first = 0, mask = 0;
        boolean open = false;
        for (int q = s.expected; q - s.highest <= 0 && entries.size() < MAX_ENTRIES; q++) {
            if (s.buffer.get(Integer.valueOf(q)) != null)
                continue;
            if (open && q - first <= 32) {
                mask |= 1 << (q - first - 1);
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
        byte[] d = new byte[HEADER + 4 + 8 * entries.size()];
        header(d, NACK, 0);
        Utilities.intToByte(s.id, d, HEADER);
        for (int i = 0; i < entries.size(); i++) {
            int[] e = (int[]) entries.elementAt(i);
            Utilities.intToByte(e[0], d, HEADER + 4 + 8 * i);
            Utilities.intToByte(e[1], d, HEADER + 8 + 8 * i);
        }
        stats.nack++;
        outputCtrl(d);
    }

    void sendReport() {
        byte[] d = new byte[HEADER + 4];
        header(d, SESSION, sentNext);
        Utilities.intToByte(cache.isEmpty() ? sentNext : cacheFirst, d, HEADER);
        outputCtrl(d);
    }

    /** send the next paced packet, repairs first; caller holds the lock */
    void sendNext() {
        byte[] d;
        int type;
        if (!repairQ.isEmpty()) {
            Integer key = (Integer) repairQ.elementAt(0);
            repairQ.removeElementAt(0);
            byte[] c = (byte[]) cache.get(key);
            if (c == null)
                return;
            d = (byte[]) c.clone();
            d[1] = REPAIR;
            repairTime.put(key, Long.valueOf(System.currentTimeMillis()));
            stats.repairPackets++;
            stats.repairBytes += d.length - HEADER;
        } else {
            d = (byte[]) dataQ.elementAt(0);
            dataQ.removeElementAt(0);
            sentNext = Utilities.byteToInt(d, 8) + 1;
            if (cache.isEmpty())
                cacheFirst = sentNext - 1;
            cache.put(Integer.valueOf(sentNext - 1), d);
            cacheBytes += d.length;
            while (cacheBytes > sendCacheSize * 1024 && sentNext - cacheFirst > 1) {
                Integer key = Integer.valueOf(cacheFirst++);
                cacheBytes -= ((byte[]) cache.remove(key)).length;
                repairTime.remove(key);
            }
            stats.dataPackets++;
            stats.dataBytes += d.length - HEADER;
            if (dataQ.isEmpty()) // tell the end of a burst soon, for a loss at its tail
                nextReport = Math.min(nextReport, System.currentTimeMillis() + 50);
            notifyAll();
        }
        rateData += d.length - HEADER;
        output(d);
        long now = System.currentTimeMillis() * 1000;
        nextSend = Math.max(nextSend, now) + d.length * 8000L / Math.max(bandwidth, 1);
    }

    /**
     * Sender thread: pacing, NACK timers, session reports and the rate of the stats.
     */
    void timerLoop() {
        synchronized (this) {
            nextReport = System.currentTimeMillis();
            nextTick = nextReport + 1000;
        }
        while (true) {
            synchronized (this) {
                if (!running)
                    return;
                long now = System.currentTimeMillis();
                long next = Math.min(nextReport, nextTick);
                if (!repairQ.isEmpty() || !dataQ.isEmpty()) {
                    if (nextSend <= now * 1000) {
                        sendNext();
                        continue;
                    }
                    next = Math.min(next, nextSend / 1000 + 1);
                }
                for (Enumeration e = sources.elements(); e.hasMoreElements();) {
                    Source s = (Source) e.nextElement();
                    if (s.nackTime == 0)
                        continue;
                    if (s.nackTime <= now) {
                        if (s.tries >= MAX_TRIES)
                            lose(s, firstBuffered(s));
                        if (s.missing()) {
                            sendNack(s);
                            s.tries++;
                            s.nackSent = true;
                            s.nackTime = now + REPAIR_WAIT + rand.nextInt(200);
                        }
                    }
                    if (s.nackTime != 0)
                        next = Math.min(next, s.nackTime);
                }
                if (nextReport <= now) {
                    sendReport();
                    nextReport = now + REPORT_INTERVAL / 2 + rand.nextInt(REPORT_INTERVAL);
                    next = Math.min(next, nextReport);
                }
                if (nextTick <= now) {
                    tick(now);
                    next = Math.min(next, nextTick);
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

    /** once a second: rates and members not heard any more */
    void tick(long now) {
        stats.dataRate = rateData;
        stats.maxDataRate = Math.max(stats.maxDataRate, rateData);
        stats.ctlRate = rateCtl;
        stats.maxCtlRate = Math.max(stats.maxCtlRate, rateCtl);
        rateData = rateCtl = 0;
        nextTick = now + 1000;
        for (Enumeration e = sources.elements(); e.hasMoreElements();) {
            Source s = (Source) e.nextElement();
            if (now - s.lastHeard > MEMBER_TIMEOUT) {
                if (s.missing())
                    pending.addElement(new Object[] { Integer.valueOf(LrmpEventHandler.RECEPTION_FAILURE), s.addr });
                sources.remove(Integer.valueOf(s.id));
            }
        }
        stats.populationEstimate = sources.size();
    }

    /**
     * Callbacks, outside the lock. One thread at a time hands the pending items over, so they
     * keep their order; another thread finding it busy leaves its items to it.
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
                if (pending.isEmpty() || handler == null) {
                    pending.removeAllElements();
                    delivering = false;
                    return;
                }
                o = pending.elementAt(0);
                pending.removeElementAt(0);
            }
            try {
                if (o instanceof LrmpPacket) {
                    handler.dataproc((LrmpPacket) o);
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
