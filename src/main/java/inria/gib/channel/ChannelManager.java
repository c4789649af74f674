package inria.gib.channel;

import inria.net.sap.SapException;
import inria.net.sap.SapManager;
import inria.net.sap.SapSession;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * Keeps the list of the announced channels.
 */
public class ChannelManager extends SapManager {

    protected String homedir;
    protected ChannelEventHandler ceh;

    /**
     * Cache of the channel logos.
     */
    protected WebPool logoCache;

    /**
     * @param homedir directory of the sessions file, ends with a separator
     * @param file name of the sessions file in homedir
     */
    public ChannelManager(String homedir, String file) throws SapException {
        super(homedir == null ? null : homedir + file);
        this.homedir = homedir;
    }

    /**
     * Announcements are parsed into channels.
     */
    protected SapSession parse(byte[] data, int offset, int len) {
        try {
            return new Channel(data, offset, len);
        } catch (Exception e) {
            Logger.error(this, "failed to parse", e);
            return null;
        }
    }

    protected SapSession parse(BufferedReader in) {
        try {
            return newChannel(in);
        } catch (EOFException e) {
            return null; // end of the sessions file
        } catch (Exception e) {
            Logger.error(this, "failed to parse", e);
            return null;
        }
    }

    /**
     * The next channel of the sessions file.
     */
    protected Channel newChannel(BufferedReader in) throws IOException, SapException {
        return new Channel(in);
    }

    public void setChannelEventHandler(ChannelEventHandler h) {
        ceh = h;
    }

    public Vector getChannels() {
        return getSessions();
    }

    /**
     * Leaves the channel and drops it from the list.
     */
    public void removeChannel(Channel c) {
        c.leave();
        removeSession(c);
    }

    /**
     * @return the local file of an image (a logo), fetched if needed,
     *         or null
     */
    public String getCacheFile(String url) {
        if (url == null || url.length() == 0)
            return null;
        if (logoCache == null)
            logoCache = new WebPool(Utilities.convertPathname(homedir + "logos"));
        WebFrame f = logoCache.fetch(url, null, true);
        if (f == null)
            return null;
        return logoCache.getCacheFile(f.getURL());
    }

    public String getDefaultLogo() {
        return Utilities.convertPathname(System.getProperty("application.home") + "/images/channel.gif");
    }
}
