package inria.gib.file;

import inria.gib.channel.ChannelException;
import inria.gib.channel.ChannelStats;
import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpFileSession;
import inria.gib.midp.MidpRegistry;
import inria.net.lrmp.LrmpStats;
import inria.net.sap.SapException;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.www.HttpReplyHeader;
import inria.www.WebFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/**
 * The publishing side of a file channel: the files are fetched into the
 * channel cache, sent on the channel, and the index of the published
 * files is sent periodically.
 */
public class FileChannelServer extends FileChannel implements EventHandler {

    protected RadioSessionServer session;
    private Object event;

    public FileChannelServer() {
        super();
    }

    public FileChannelServer(BufferedReader in) throws IOException, SapException {
        super(in);
    }

    /**
     * Starts the session, sends the index,
     * and the index again every index interval.
     */
    public void join() throws ChannelException {
        if (session != null)
            return;
        initialize();
        if (getSignerID() != null)
            wpool.setSigner(getSignerID());
        try {
            session = (RadioSessionServer) joinSession(new RadioSessionServer(wpool, this, config));
        } catch (MidpException e) {
            throw new ChannelException(e.toString());
        }
        sendIndex();
        startTimer();
    }

    public void leave() {
        if (event != null) {
            EventManager.shared().recallTimer(event);
            event = null;
        }
        if (session != null) {
            session.leave();
            session = null;
        }
        super.leave();
    }

    private synchronized void startTimer() {
        if (session == null || event != null)
            return;
        int sec = config != null ? config.indexInterval : 60;
        if (sec <= 0)
            sec = 60;
        event = EventManager.shared().registerTimer(sec * 1000L, this, null);
    }

    public void handleTimerEvent(Object arg, long time) {
        synchronized (this) {
            event = null;
        }
        sendIndex();
        startTimer();
    }

    /**
     * The index of the published files.
     */
    protected MidpAttributeList getIndex() {
        synchronized (index) {
            return (MidpAttributeList) index.clone();
        }
    }

    protected void sendIndex() {
        if (session != null && index != null)
            session.sendIndex(getIndex());
    }

    /**
     * Loads a URL (http: or file:) into the channel cache.
     *
     * @return the header of the loaded document, null if it failed
     */
    public HttpReplyHeader fetch(String url) {
        initialize();
        return wpool.fetch(url, null, true);
    }

    /**
     * Publishes a fetched URL and the objects embedded in it.
     */
    public void publish(String url) {
        initialize();
        publish(url, wpool.lookupCached(url));
    }

    /**
     * Enters a cached frame in the index with its modification date, and sends it.
     */
    private void publish(String url, WebFrame f) {
        if (f == null)
            return;
        synchronized (index) {
            setLastModified(MidpFileSession.addURL(index, url), f);
        }
        saveIndex();
        sendIndex();
        send(f);
    }

    /**
     * The index entry of a file gets its modification date.
     */
    private void setLastModified(MidpAttributeList entry, WebFrame f) {
        if (entry == null)
            return;
        entry.removeAttribute(MidpRegistry.LastModifiedDateAttribute);
        if (f.getLastModified() > 0) {
            MidpAttribute a = new MidpAttribute(MidpRegistry.LastModifiedDateAttribute);
            a.setValue(f.getLastModified() / 1000);
            entry.addAttribute(a);
        }
    }

    /**
     * Sends a frame, then the objects embedded in it.
     */
    protected void send(WebFrame f) {
        f.embedded = false;
        f.action = MidpRegistry.NoAction;
        if (session != null)
            session.send(f);
        Vector nested = f.nested();
        for (int i = 0; nested != null && i < nested.size(); i++) {
            WebFrame n = wpool.fetch((String) nested.elementAt(i), null, true);
            if (n == null)
                continue;
            n.embedded = true;
            if (session != null)
                session.send(n);
        }
    }

    /**
     * Stops publishing the URLs starting with url ("" for all). The
     * receivers drop them at the index telling the removal.
     */
    public void unpublish(String url) {
        if (index == null)
            return;
        MidpAttributeList removed = new MidpAttributeList();
        MidpAttribute action = new MidpAttribute(MidpRegistry.ActionAttribute);
        action.setValue(MidpRegistry.RemoveAction);
        removed.addAttribute(action);
        synchronized (index) {
            Vector urls = MidpFileSession.getURLs(index);
            for (int i = 0; i < urls.size(); i++) {
                String u = (String) urls.elementAt(i);
                if (!u.startsWith(url))
                    continue;
                MidpFileSession.removeURL(index, u);
                MidpFileSession.addURL(removed, u);
                wpool.removeEntry(u);
            }
        }
        saveIndex();
        if (session != null)
            session.sendIndex(removed);
    }

    /**
     * Loads a published URL again, and sends it if it changed.
     */
    public void update(String url) {
        WebFrame f = getFrame(url);
        if (f == null)
            return;
        if (wpool.reload(f, null, true))
            publish(url, wpool.lookupCached(url));
    }

    /**
     * @return the published URLs (Strings)
     */
    public Vector getURLs() {
        if (index == null)
            return new Vector();
        synchronized (index) {
            return MidpFileSession.getURLs(index);
        }
    }

    public LrmpStats getLrmpStats() {
        if (session == null)
            return null;
        return session.getLrmpStats();
    }

    public ChannelStats getStats() {
        ChannelStats st = new ChannelStats();
        Vector toc = getTOC(true);
        for (int i = 0; i < toc.size(); i++) {
            WebFrame f = (WebFrame) toc.elementAt(i);
            if (f.embedded)
                st.embeddedObjects++;
            else
                st.publishedItems++;
            st.publishedBytes += f.getContentLength();
            if (f.lastSendTime() > st.lastTimeSent)
                st.lastTimeSent = f.lastSendTime();
        }
        st.announcements = getAnnounceCount();
        if (session != null) {
            st.failures = session.getFailureCount();
            st.distributionErrors = session.getErrorCount();
        }
        LrmpStats ls = getLrmpStats();
        if (ls != null) {
            st.receivers = ls.populationEstimate;
            st.bytesSent = ls.dataBytes;
            st.curRate = ls.dataRate;
            st.maxRate = ls.maxDataRate;
            st.transportErrors = ls.badVersion + ls.badLength + ls.badPT;
        }
        return st;
    }
}
