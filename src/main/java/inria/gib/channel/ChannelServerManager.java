package inria.gib.channel;

import inria.gib.file.FileChannelServer;
import inria.gib.file.SessionConfig;
import inria.gib.midp.MidpSessionConfig;
import inria.gib.software.SoftwareUpgradeChannelServer;
import inria.net.sap.SapException;
import inria.net.sap.SapSession;
import inria.util.Logger;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * The publishing side: the channels created here are file channel
 * servers, announced and saved in the sessions file of the home
 * directory, and started again at start. Channels of the category
 * "Software" are software upgrade channels.
 */
public class ChannelServerManager extends ChannelManager {

    protected SessionConfig config = new SessionConfig();

    /**
     * @param homedir home directory, ends with a separator
     */
    public ChannelServerManager(String homedir) throws SapException {
        super(homedir, "sessions");
        for (int i = 0; i < sessions.size(); i++)
            if (sessions.elementAt(i) instanceof FileChannelServer)
                setup((FileChannelServer) sessions.elementAt(i));
    }

    /**
     * Own channels are saved only.
     */
    protected Channel newChannel(BufferedReader in) throws IOException, SapException {
        return ofCategory(new FileChannelServer(in));
    }

    /**
     * @return c, or a software upgrade channel copied from c for the
     *         category "Software"
     */
    private FileChannelServer ofCategory(FileChannelServer c) {
        if (!"Software".equalsIgnoreCase(c.getCategory())
            || c instanceof SoftwareUpgradeChannelServer)
            return c;
        SoftwareUpgradeChannelServer s = new SoftwareUpgradeChannelServer();
        s.initialize(c);
        return s;
    }

    private void setup(FileChannelServer c) {
        c.setTopCachePath(homedir);
        c.setConfig(config);
        c.setEventHandler(ceh);
    }

    /**
     * Cache sizes, bandwidth and failure report of the channels.
     */
    public void setConfig(MidpSessionConfig c) {
        config.bandwidth = c.bandwidth;
        config.sendCacheSize = c.sendCacheSize;
        config.rcvCacheSize = c.rcvCacheSize;
        config.reportFailure = c.reportFailure;
    }

    /**
     * @param sec seconds between two sendings of a channel index
     */
    public void setIndexInterval(int sec) {
        config.indexInterval = sec;
    }

    /**
     * @return a new channel, not announced yet, with the user as
     *         publisher and a free group and port
     */
    public FileChannelServer newFileChannelServer() {
        FileChannelServer c = new FileChannelServer();
        c.setPublisher(System.getProperty("user.fullname"));
        if (System.getProperty("user.email") != null)
            c.addEmail(System.getProperty("user.email"));
        if (System.getProperty("user.phone") != null)
            c.addPhone(System.getProperty("user.phone"));
        try {
            c.setAddress(generateGroupAddress());
        } catch (UnknownHostException e) {
            Logger.error(this, "no group address", e);
        }
        c.setPort(generatePort(MEDIUM_PRIORITY));
        c.setScope(15);
        setup(c);
        return c;
    }

    /**
     * Announces a new channel and starts it.
     *
     * @return the channel created, a software upgrade channel for the
     *         category "Software"
     */
    public FileChannelServer createChannel(FileChannelServer c) {
        c = ofCategory(c);
        announce(c);
        try {
            saveSessions();
        } catch (Exception e) {
            Logger.error(this, "failed to save channels", e);
        }
        return c;
    }

    /**
     * The channel is listed as ours before its first announcement, which
     * comes back to our own listener. Then it is started.
     */
    private void announce(FileChannelServer c) {
        setup(c);
        c.setLocalFlag(true);
        c.setOriginAddress(localHost.getHostAddress());
        addSession(c);
        createSession(c);
        try {
            c.join();
        } catch (ChannelException e) {
            Logger.error(this, "failed to start " + c.getName(), e);
        }
    }

    /**
     * Starts listening to the announcements, and announces and starts
     * the saved channels.
     */
    public synchronized void start() {
        super.start();
        Vector v = (Vector) sessions.clone();
        for (int i = 0; i < v.size(); i++) {
            Object o = v.elementAt(i);
            if (!(o instanceof FileChannelServer) || ((SapSession) o).getLocalFlag())
                continue;
            announce((FileChannelServer) o);
        }
    }

    /**
     * Stops the channels and saves them.
     */
    public void stop() {
        for (int i = 0; i < sessions.size(); i++)
            if (sessions.elementAt(i) instanceof FileChannelServer)
                ((FileChannelServer) sessions.elementAt(i)).leave();
        super.stop();
    }

    protected void saveSessions() throws SapException, IOException {
        if (sessLogFile == null)
            return;
        FileOutputStream out = new FileOutputStream(sessLogFile);
        Vector v = (Vector) sessions.clone(); // the receiver thread changes the list meanwhile
        for (int i = 0; i < v.size(); i++) {
            SapSession s = (SapSession) v.elementAt(i);
            if (s instanceof FileChannelServer && s.getLocalFlag())
                s.saveToFile(out);
        }
        out.close();
    }
}
