package inria.gib.file;

import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpPacket;
import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpPacket;
import inria.util.Logger;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * File Radio server.
 * Session manager.
 * Reliable message encoding and distribution.
 *
 */
public class RadioSessionServer extends BaseSession implements Runnable {

    /**
     * Create a session
     * 
     */
    public RadioSessionServer(WebPool wp, MidpEventHandler he, SessionConfig sc) throws MidpException {
        super(wp, he, sc);
    }

    /**
     * Create a session
     * 
     */
    public RadioSessionServer(WebPool wp, MidpEventHandler he) throws MidpException {
        this(wp, he, null);
    }

    protected SessionStats stats = new SessionStats();

    public SessionStats getSessionStats() {
        return stats;
    }

    Thread thread;
    /**
     * Frames waiting for the sender thread, in arrival order. send() does not add a frame that
     * equals one already queued.
     */
    Vector sendQueue = new Vector();

    /**
     * Leave session
     */
    public void leave() {
        if (thread != null) {
            // Stops the sender thread at once. Frames still in sendQueue stay there, and a later
            // send() starts a new thread for them.
            thread.stop();
            thread = null;
        }
        super.leave();
    }

    /**
     * Send an rsrc asynchronously
     */
    public synchronized void send(WebFrame f) {
        try {
            // A frame that is being sent still counts as queued, because run() removes it only
            // after sendResource() returns. run() removes frames without this lock, so the scan
            // can index past the end. The catch treats that as "not queued".
            for (int i = 0; i < sendQueue.size(); i++)
                if (((WebFrame) sendQueue.elementAt(i)).equals(f))
                    return;
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        sendQueue.addElement(f);
        // At most one sender thread runs at a time. run() clears this field when the queue is
        // empty, so the next send() starts a fresh thread.
        if (thread == null) {
            thread = new Thread(this);
            thread.setName(this.getClass().getName());
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Actually send an rsrc - called asynchronously via send().
     * Formats data buffer with MIDP packets, fills LRMP buffer, and send LRMP packet.
     */
    protected void sendResource(WebFrame f) {

        // The send time is stamped before and after the transfer.
        f.lastSendTime(System.currentTimeMillis());

        // Only unsigned frames are signed, and only when the pool has a usable signer.
        if (f.getSignature() == null && wpool.isSignerOK()) {
            handler.showStatus("sign " + f.getURL());
            wpool.sign(f);
        }

        InputStream ins = wpool.inputStream(f);
        if (ins == null) {
            Logger.error(this, "no input stream for " + f.getURL());
            return;
        } else {
            Logger.trace(this, "send " + f.getURL() + " " + f.getStatus() + "/" + f.getContentLength());
        }
        MidpAttributeList fa = formatHeader(f, false);
        MidpAttributeList ra = new MidpAttributeList();

        // acc counts the data bytes sent so far. While it is zero the packet is the first one,
        // which carries the frame header attributes. Later packets carry an empty list.
        int acc = 0;
        while (true) {
            MidpPacket mp = new MidpPacket();
            mp.type = MidpPacket.DataPacket;
            mp.source = whoami;
            mp.payload = payload;
            if (acc == 0) {
                mp.options = fa;
                mp.first = true;
            } else {
                mp.options = ra;
                mp.first = false;
            }

            LrmpPacket lrmpP = new LrmpPacket();
            // Data is read straight into the LRMP buffer, just after the space that format() fills
            // with the MIDP header. Each read is capped at the LRMP data capacity minus that
            // header.
            int dataoffs = lrmpP.getOffset() + mp.getHeaderLength();
            try {
                mp.datalen = ins.read(lrmpP.getDataBuffer(), dataoffs, lrmpP.getMaxDataLength() - mp.getHeaderLength());
                // The last flag depends only on available() reporting no more bytes after this
                // read.
                if (ins.available() <= 0)
                    mp.last = true;
                else
                    mp.last = false;
            } catch (IOException e) {
                Logger.error(this, "read input stream " + e);
                break;
            }
            // A read of zero or -1 bytes ends the transfer without sending a packet flagged last.
            if (mp.datalen <= 0) {
                Logger.error(this, "read input stream");
                break;
            }

            // format packet in LRMP buffer
            try {
                lrmpP.setDataLength(mp.format(lrmpP.getDataBuffer(), lrmpP.getOffset()));
            } catch (MidpException e) {
                Logger.error(this, "send data " + e);
                if (handler != null)
                    handler.showStatus("send data error " + e);
                break;
            }

            // send LRMP packet
            try {
                lrmp.send(lrmpP);
            } catch (LrmpException e) {
                Logger.error(this, "failed to send packet " + e);
                break;
            }

            acc += mp.datalen;
            if (!mp.last) {
                if (handler != null) {
                    // Percentage sent, e.g. 3000 of 12000 bytes gives 25. This assumes a positive
                    // content length.
                    int percent = (100 * acc) / f.getContentLength();
                    handler.showStatus("sending " + f.getURL());
                    handler.showBusy(percent);
                }
            } else {
                if (handler != null) {
                    handler.showStatus(f.getURL() + " done");
                    handler.showBusy(-1);
                }
                break;
            }
        }	
        // no more packet to send

        // close input stream
        try {
            // Reached on every exit from the loop, including read, format and send errors, so the
            // stream is always closed.
            ins.close();
        } catch (IOException e) {
            Logger.error(this, "failed to close file " + f.getURL());
        }

        // add to history
        stats.addToSendHistory(f);

        // The frame is recorded in the send history and stamped again even when the loop stopped
        // on an error.
        f.lastSendTime(System.currentTimeMillis());
    }

    /**
     * Send an index
     */
    public void sendIndex(MidpAttributeList a) {
        // Type 1 is the index packet type that processPacket() dispatches to processIndex().
        sendRequest(a, MidpPacket.IndexPacket);
    }

    /**
     * Process Index packet
     */
    protected void processIndex(MidpAttributeList a, MidpEntity s) {
    }

    /**
     * Process Fetch packet
     */
    protected void processFetch(MidpAttributeList a, MidpEntity s) {
    }

    /**
     * Process Polling packet
     */
    protected void processPolling(MidpAttributeList a, MidpEntity s) {
    }

    /**
     * Process Data packet
     */
    protected void processDataPacket(MidpPacket p, MidpEntity s) {
    }

    /**
     * Process session events (all events are ignored)
     */
    public void ctrlproc(int event, Object data) {
        switch (event) {
            default:
                return;
        }		
    }

    /**
     * Thread to make send transactions asynch.
     */
    public void run() {
        // Frames are sent in queue order and removed only after sending, so duplicates stay
        // blocked during the transfer. The queue is found empty and the thread field cleared
        // under the lock send() holds, so a frame queued meanwhile gets a thread.
        while (true) {
            synchronized (this) {
                if (sendQueue.size() == 0) {
                    thread = null;
                    return;
                }
            }
            WebFrame f = (WebFrame) sendQueue.firstElement();
            sendResource(f);
            sendQueue.removeElement(f);
        }
    }

}
