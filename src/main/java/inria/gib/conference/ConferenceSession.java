/*
 * Sends cached web frames to a reliable RTP group and hands received packets to the MIDP file
 * session layer. send queues a frame and starts a low-priority thread whose run loop takes frames
 * one at a time. For each frame it calls sendResource, which cuts the frame's cache stream into
 * MIDP data packets inside RTP packets. sendQueue and thread are guarded by this object's lock.
 * leave clears both, so a running sender stops after its current frame.
 */
package inria.gib.conference;

import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpFileSession;
import inria.gib.midp.MidpPacket;
import inria.net.lrmpRtp.LrmpRtp;
import inria.net.lrmpRtp.LrmpStats;
import inria.net.rtp.RTPEventHandler;
import inria.net.rtp.RTPException;
import inria.net.rtp.RTPPacket;
import inria.util.Logger;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Vector;

/**
 * A MIDP file session of a conference over reliable RTP (MIDP/LRMP-RTP): sends web frames
 * from the cache and stores the received ones in it.
 */
abstract class ConferenceSession extends MidpFileSession implements RTPEventHandler, Runnable {

    /**
     * Null until join succeeds and again after leave. Readers copy it to a local first, since
     * leave may clear it meanwhile.
     */
    protected LrmpRtp lrmp;
    protected ConferenceChannelConfig config;

    Vector sendQueue = new Vector();
    /**
     * The current sender thread, or null when none runs. run stops as soon as this no longer names
     * it.
     */
    Thread thread;

    /**
     * The local entity, whose lower layer reference is the local RTP source.
     */
    static class LocalEntity extends MidpEntity {
        LocalEntity(int id, InetAddress addr, Object source) {
            super(id, addr);
            lowerID = source;
        }
    }

    /**
     * @param c may be null
     */
    ConferenceSession(WebPool wp, MidpEventHandler h, ConferenceChannelConfig c) throws MidpException {
        super(wp, h);
        config = c;
    }

    public void join(String addr, int port, int ttl) throws RTPException {
        if (lrmp != null)
            return;
        // Only the bandwidth and the send cache size are taken from the config.
        LrmpRtp l = new LrmpRtp(this);
        if (config != null) {
            l.setBandwidth(config.bandwidth);
            l.setSendCacheSize(config.sendCacheSize);
        }
        l.join(addr, port, ttl);
        // Keeps the MIDP ID of whoami, takes its address from the joined RTP layer and records the
        // RTP source as the lower layer reference.
        whoami = new LocalEntity(whoami.getID(), l.whoami().getAddress(), l.whoami());
        lrmp = l;
    }

    public void leave() {
        synchronized (this) {
            sendQueue.removeAllElements();
            // A sender in the middle of sendResource finishes that frame, then sees it is no
            // longer the thread and returns.
            thread = null;
        }
        if (lrmp != null) {
            lrmp.leave();
            lrmp = null;
        }
    }

    public int getOutQueueSize() {
        LrmpRtp l = lrmp;
        return sendQueue.size() + (l == null ? 0 : l.getOutQueueSize());
    }

    public LrmpStats getLrmpStats() {
        LrmpRtp l = lrmp;
        return l == null ? null : l.getLrmpStats();
    }

    /**
     * Sends a frame asynchronously; a frame already queued is not queued again.
     */
    public synchronized void send(WebFrame f) {
        // Frames are compared with equals, so an equal frame that is waiting or being sent is not
        // queued twice.
        for (int i = 0; i < sendQueue.size(); i++)
            if (((WebFrame) sendQueue.elementAt(i)).equals(f))
                return;
        sendQueue.addElement(f);
        // One thread drains the queue, and a new one starts only after run has exited and cleared
        // thread.
        if (thread == null) {
            thread = new Thread(this, getClass().getName());
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    public void run() {
        while (true) {
            WebFrame f;
            synchronized (this) {
                // A thread left over after leave, or replaced after leave and a new send, exits
                // here.
                if (thread != Thread.currentThread())
                    return;
                if (sendQueue.isEmpty()) {
                    // thread is cleared under the same lock that send checks, so a frame added
                    // right now starts a new thread.
                    thread = null;
                    return;
                }
                f = (WebFrame) sendQueue.firstElement();
            }
            // The frame is sent outside the lock so send is not blocked. It stays queued until
            // sent, which keeps duplicates out meanwhile.
            sendResource(f);
            synchronized (this) {
                sendQueue.removeElement(f);
            }
        }
    }

    /**
     * Sends a frame as data packets: the first carries its header attributes.
     */
    protected void sendResource(WebFrame f) {
        LrmpRtp l = lrmp;
        if (l == null)
            return;
        f.lastSendTime(System.currentTimeMillis());
        InputStream ins = wpool.inputStream(f);
        if (ins == null) {
            Logger.error(this, "no input stream for " + f.getURL());
            return;
        }
        Logger.trace(this, "send " + f.getURL() + " " + f.getStatus() + "/" + f.getContentLength());
        MidpPacket mp = new MidpPacket();
        mp.type = MidpPacket.DataPacket;
        mp.source = whoami;
        mp.payload = payload;
        mp.options = formatHeader(f, false);
        mp.first = true;
        int acc = 0;
        try {
            while (true) {
                RTPPacket rp = new RTPPacket();
                // The RTP header takes the first 12 bytes, the MIDP header is written right after
                // it, and the data follows.
                rp.data = new byte[12 + MTU + 4];
                rp.payload = payload;
                // Reads at most MTU minus the MIDP header, so header and data stay within MTU. The
                // first header carries the frame attributes and may be longer than the later ones.
                mp.datalen = ins.read(rp.data, 12 + mp.getHeaderLength(), MTU - mp.getHeaderLength());
                if (mp.datalen <= 0) {
                    Logger.error(this, "read input stream " + f.getURL());
                    break;
                }
                // The last flag rests on available() being zero or less after the read.
                mp.last = ins.available() <= 0;
                rp.datalen = mp.format(rp.data, 12);
                l.send(rp);
                acc += mp.datalen;
                if (mp.last) {
                    if (handler != null) {
                        handler.showStatus(f.getURL() + " done");
                        handler.showBusy(-1);
                    }
                    break;
                }
                if (handler != null) {
                    handler.showStatus("sending " + f.getURL());
                    // This is the percent of the content sent so far; for example, 1000 of 4000
                    // bytes gives 25.
                    if (f.getContentLength() > 0)
                        handler.showBusy(100 * acc / f.getContentLength());
                }
                // Later packets go out with an empty attribute list.
                mp.options = new MidpAttributeList();
                mp.first = false;
            }
        } catch (IOException e) {
            Logger.error(this, "read input stream " + e);
        } catch (MidpException e) {
            Logger.error(this, "send data " + e);
        } catch (RTPException e) {
            Logger.error(this, "failed to send packet " + e);
        }
        // The stream is closed whether the loop ended normally or on an error.
        try {
            ins.close();
        } catch (IOException e) {
        }
        f.lastSendTime(System.currentTimeMillis());
    }

    protected void sendPacket(MidpPacket p) throws MidpException {
        LrmpRtp l = lrmp;
        if (l == null)
            throw new MidpException("session not joined");
        RTPPacket rp = new RTPPacket();
        rp.data = new byte[12 + MTU + 4];
        rp.payload = payload;
        rp.datalen = p.format(rp.data, 12);
        try {
            l.send(rp);
        } catch (RTPException e) {
            throw new MidpException(e.getMessage());
        }
    }

    /*
     * RTPEventHandler: the RTP payload type and the MIDP payload are both 80.
     */

    public boolean acceptPayload(int p) {
        return p == payload;
    }

    public void dataproc(RTPPacket p) {
        try {
            processPacket(parse(p.data, p.offset, p.datalen, p.source.getAddress()));
        } catch (MidpException e) {
            Logger.error(this, "bad packet from " + p.source.getAddress(), e);
        }
    }

    /**
     * Events with the MIDP codes; a failure is reported if the config asks for it.
     */
    public void ctrlproc(int event, Object info) {
        // The event is compared with the MIDP code itself and passed on only when the config asks
        // for failure reports.
        if (event == MidpEventHandler.ReceptionFailure && handler != null
                && config != null && config.reportFailure)
            handler.processMidpEvent(event, info);
    }

    public boolean extproc(byte[] buf, InetAddress from) {
        return false;
    }

    public int delayVariance() {
        return 0;
    }
}
