/*
 * Base of the file channels: a lazily built WebPool cache, plus an index of published files kept
 * on disk next to the cache directory. initialize creates both once, loading any saved index.
 * joinSession checks the SAP medium, then joins a BaseSession on it. leave saves the index and
 * terminates the cache. Until initialize runs, the cache accessors return null, false or an empty
 * list. MIDP events from the session are forwarded to the ChannelEventHandler.
 */
package inria.gib.file;

import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.channel.ChannelException;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpFileSession;
import inria.gib.midp.MidpRegistry;
import inria.net.sap.SapException;
import inria.net.sap.SapMedia;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * A channel carrying files: it owns a cache (WebPool) and the index of
 * the published files, and handles the events of its MIDP session.
 */
public abstract class FileChannel extends Channel implements MidpEventHandler {

    protected WebPool wpool;
    protected ChannelEventHandler handler;
    protected SessionConfig config;

    /**
     * MIDP entity ID of the sessions of this channel.
     */
    protected int localUserID = new Random().nextInt();

    /**
     * The published files: document bases, directories and files.
     */
    protected MidpAttributeList index;

    protected String topCachePath;

    /**
     * A channel with a default MIDP/LRMP medium.
     */
    public FileChannel() {
        super();
        medium();
    }

    public FileChannel(BufferedReader in) throws IOException, SapException {
        super(in);
    }

    public void setEventHandler(ChannelEventHandler h) {
        handler = h;
    }

    public void setConfig(SessionConfig c) {
        config = c;
    }

    /**
     * @param path root directory of the caches, ends with a separator
     */
    public void setTopCachePath(String path) {
        topCachePath = path;
    }

    /**
     * Creates the cache and loads the saved index, once.
     */
    protected void initialize() {
        // A non-null cache marks initialization as done, so the index is read from disk at most
        // once per channel.
        if (wpool != null)
            return;
        // With no top path, the cache and index paths are relative to the working directory.
        String top = topCachePath != null ? topCachePath : "";
        wpool = new WebPool(Utilities.convertPathname(top + relativeCachePath()));
        index = new MidpAttributeList();
        String file = getIndexFileName();
        // With no saved index file, the channel keeps the empty list made above.
        if (file == null || !new File(file).exists())
            return;
        try {
            FileInputStream in = new FileInputStream(file);
            MidpAttributeList saved = new MidpAttributeList(in);
            in.close();
            // keep one top list holding the document bases
            if (saved.getAttribute(MidpRegistry.DocumentBaseAttribute) != null)
                index.addAttributes(saved);
            else
                index = saved;
        } catch (Exception e) {
            // If loading fails before the assignment, the channel goes on with the empty index.
            Logger.error(this, "failed to load index " + file, e);
        }
    }

    /**
     * @return the cache directory, relative to the top cache path
     */
    protected String relativeCachePath() {
        // The ID is masked to its low 32 bits as unsigned hex, so an ID of 26 gives "channels/1a"
        // and an ID of -1 gives "channels/ffffffff".
        return "channels/" + Long.toHexString(getID() & 0xffffffffL);
    }

    /**
     * @return the file of the saved index, null if it is not saved
     */
    protected String getIndexFileName() {
        String top = topCachePath != null ? topCachePath : "";
        // The index file sits beside the cache directory, e.g. "channels/1a.index" under the top
        // path.
        return Utilities.convertPathname(top + relativeCachePath() + ".index");
    }

    protected void saveIndex() {
        String file = getIndexFileName();
        // Before initialize the index is null, so nothing is written.
        if (file == null || index == null)
            return;
        try {
            FileOutputStream out = new FileOutputStream(file);
            index.save(true, out);
            out.close();
        } catch (IOException e) {
            Logger.error(this, "failed to save index " + file, e);
        }
    }

    /**
     * Joins a session on the medium of the channel.
     * @return the session, joined
     */
    protected BaseSession joinSession(BaseSession s) throws ChannelException {
        SapMedia m = getMedium();
        // The medium must have an address, a port from 0 to 65535 and a TTL from 0 to 255, else
        // the channel throws before any join.
        if (m == null || m.getAddress() == null)
            throw new ChannelException("media not initialized");
        if (m.getPort() < 0 || m.getPort() > 65535)
            throw new ChannelException("bad port - " + m.getPort());
        if (getTTL() < 0 || getTTL() > 255)
            throw new ChannelException("bad ttl - " + getTTL());
        try {
            s.join(m.getAddress().getHostAddress(), m.getPort(), getTTL());
        } catch (Exception e) {
            throw new ChannelException(e.toString());
        }
        // The medium's bandwidth is applied after the join, because BaseSession.setBandwidth does
        // nothing while unjoined; a positive value replaces the one from the config.
        if (m.getBandwidth() > 0)
            s.setBandwidth(m.getBandwidth());
        s.setEntityID(localUserID);
        return s;
    }

    /**
     * Saves the index and the cache.
     */
    public void leave() {
        // The index is saved before the cache is terminated, and the channel-level leave runs
        // last.
        saveIndex();
        if (wpool != null)
            wpool.terminate();
        super.leave();
    }

    public WebFrame getFrame(String url) {
        if (wpool == null)
            return null;
        return wpool.lookupCached(url);
    }

    public InputStream getInputStream(WebFrame f) {
        if (wpool == null || f == null)
            return null;
        return wpool.inputStream(f);
    }

    public boolean isCached(String url) {
        if (wpool == null)
            return false;
        return wpool.isCached(url);
    }

    /**
     * @return the cached frames of the index, with the objects
     *         embedded in its pages if withEmbedded
     */
    public Vector getTOC(boolean withEmbedded) {
        Vector toc = new Vector();
        if (wpool == null || index == null)
            return toc;
        // Only the URLs listed in the index count; listed files not yet cached are skipped.
        Vector urls = MidpFileSession.getURLs(index);
        for (int i = 0; i < urls.size(); i++) {
            WebFrame f = wpool.lookupCached((String) urls.elementAt(i));
            if (f == null)
                continue;
            // Frames come from the shared cache, so each call resets the flag a previous call or
            // send may have set.
            f.embedded = false;
            toc.addElement(f);
        }
        if (!withEmbedded)
            return toc;
        // The loop runs down from the last frame present before this pass, so frames appended here
        // are never visited; only one level of embedding is followed.
        for (int i = toc.size() - 1; i >= 0; i--) {
            Vector nested = ((WebFrame) toc.elementAt(i)).nested();
            for (int j = 0; nested != null && j < nested.size(); j++) {
                String url = (String) nested.elementAt(j);
                WebFrame f = wpool.lookupCached(url);
                // An object named in the index stays a top-level entry. One already in the list is
                // not added twice, e.g. an image nested in two pages.
                if (f == null || urls.contains(url) || toc.contains(f))
                    continue;
                f.embedded = true;
                toc.addElement(f);
            }
        }
        return toc;
    }

    public void clearCache() {
        if (wpool == null)
            return;
        wpool.clearCache();
        if (handler != null)
            handler.processChannelEvent(this, 6);
    }

    public void removeFromCache(String url) {
        if (wpool == null)
            return;
        wpool.removeEntry(url);
    }

    /*
     * MIDP events.
     */

    public void showBusy(int status) {
        if (handler != null)
            handler.showBusyStatus(this, status);
    }

    public void showStatus(String msg) {
        if (handler != null)
            handler.showStatus(this, msg);
    }

    public void processResource(Object res, MidpEntity from) {
        if (handler != null)
            handler.processResource(this, res, from);
    }

    /**
     * Empty here; FileChannelClient overrides this to merge received indexes.
     */
    public void processIndex(MidpAttributeList al, MidpEntity from) {
    }

    public void fetchResources(MidpAttributeList al, MidpEntity from) {
    }

    /**
     * Only the three membership codes become channel events, and a reception failure becomes a
     * status message; any other code is dropped.
     */
    public void processMidpEvent(int code, Object arg) {
        if (handler == null)
            return;
        switch (code) {
        case MembershipChange:
        case MemberAttributeChange:
        case MemberStatusChange:
            handler.processChannelEvent(this, code);
            break;
        case ReceptionFailure:
            handler.showStatus(this, "failed to receive " + arg);
            break;
        }
    }
}
