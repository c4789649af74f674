/*
 * Keeps the receiving side's subscriptions. loadSubscriptions reads file channel clients from the
 * subscriptions file and puts each one in place of its listed channel in sessions, while the
 * clients vector holds the subscribed ones in file order. subscribe and unsubscribe swap a channel
 * for its client and back, and each rewrites the whole file. start and stop join and leave every
 * client after the inherited start and stop. All clients share one config and the handler set
 * here.
 */
package inria.gib.channel;

import inria.gib.file.FileChannelClient;
import inria.gib.file.SessionConfig;
import inria.net.sap.SapException;
import inria.util.Logger;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The receiving side: the subscribed channels are file channel clients,
 * kept in the subscriptions file of the home directory and joined again
 * at start.
 */
public class ChannelClientManager extends ChannelManager {

    /**
     * Holds only the subscribed clients, while sessions also lists them among plain channels.
     */
    protected Vector clients = new Vector();
    /**
     * One config object, handed to every client by setup.
     */
    protected SessionConfig config = new SessionConfig();

    /**
     * @param httpCache cache of the logos
     * @param homedir home directory, ends with a separator
     */
    public ChannelClientManager(WebPool httpCache, String homedir) throws SapException {
        super(homedir, "sessions");
        logoCache = httpCache;
        // Integer.getInteger keeps the default when the property is unset or not a number, and
        // Boolean.getBoolean is true only for the text "true", in any case.
        config.bandwidth = Integer.getInteger("bandwidth", config.bandwidth).intValue();
        config.reportFailure = Boolean.getBoolean("reportFailure");
        config.sendCacheSize = Integer.getInteger("sendBuffSize", config.sendCacheSize).intValue();
        config.rcvCacheSize = Integer.getInteger("rcvBuffSize", config.rcvCacheSize).intValue();
        // Runs last, once the config properties and the logo cache are set.
        loadSubscriptions();
    }

    private void loadSubscriptions() {
        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(homedir + "subscriptions")));
        } catch (Exception e) {
            // A missing or unreadable subscriptions file means no subscriptions.
            return;
        }
        while (true) {
            FileChannelClient cli;
            try {
                cli = new FileChannelClient(in);
            } catch (EOFException e) {
                break;
            } catch (Exception e) {
                Logger.error(this, "bad subscription", e);
                // A bad entry ends the reading, and the clients read before it stay subscribed.
                break;
            }
            setup(cli);
            // A channel already listed keeps its place and now holds the client.
            int i = sessions.indexOf(cli);
            if (i >= 0)
                sessions.setElementAt(cli, i);
            else
                addSession(cli);
        }
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    private void saveSubscriptions() {
        try {
            // The whole file is rewritten from clients, so a client dropped from the vector
            // disappears from it.
            FileOutputStream out = new FileOutputStream(homedir + "subscriptions");
            for (int i = 0; i < clients.size(); i++)
                ((FileChannelClient) clients.elementAt(i)).saveToFile(out);
            out.close();
        } catch (Exception e) {
            Logger.error(this, "failed to save subscriptions", e);
        }
    }

    private void setup(FileChannelClient cli) {
        cli.setTopCachePath(homedir);
        cli.setConfig(config);
        // ceh may still be null while the constructor runs, so setChannelEventHandler pushes a
        // later handler to the clients set up before it.
        cli.setEventHandler(ceh);
        clients.addElement(cli);
    }

    public void setChannelEventHandler(ChannelEventHandler h) {
        super.setChannelEventHandler(h);
        for (int i = 0; i < clients.size(); i++)
            ((FileChannelClient) clients.elementAt(i)).setEventHandler(h);
    }

    /**
     * Starts listening to the announcements and joins the subscribed channels.
     */
    public synchronized void start() {
        super.start();
        for (int i = 0; i < clients.size(); i++)
            join((FileChannelClient) clients.elementAt(i));
    }

    private void join(FileChannelClient cli) {
        // A failure is logged, and the other clients are still joined.
        try {
            cli.subscribe();
            cli.join();
        } catch (ChannelException e) {
            Logger.error(this, "failed to join " + cli.getName(), e);
        }
    }

    public void stop() {
        super.stop();
        for (int i = 0; i < clients.size(); i++)
            ((FileChannelClient) clients.elementAt(i)).leave();
    }

    /**
     * Subscribes to a channel: it is replaced in the list by its client,
     * which is joined.
     */
    public FileChannelClient subscribe(Channel c) {
        // An existing client is returned as is, without being joined or saved again.
        if (c instanceof FileChannelClient)
            return (FileChannelClient) c;
        FileChannelClient cli = new FileChannelClient(c);
        setup(cli);
        int i = sessions.indexOf(c);
        if (i >= 0)
            sessions.setElementAt(cli, i);
        // It is saved before joining, so the subscription is kept even when the join fails.
        saveSubscriptions();
        join(cli);
        return cli;
    }

    /**
     * Leaves a subscribed channel, which is listed again as a channel.
     */
    public void unsubscribe(FileChannelClient cli) {
        cli.leave();
        clients.removeElement(cli);
        // This copy of the client's description goes back in the list as a plain channel.
        Channel c = new Channel();
        c.initialize(cli);
        int i = sessions.indexOf(cli);
        if (i >= 0)
            sessions.setElementAt(c, i);
        saveSubscriptions();
    }

    public Vector getFileChannelClients() {
        return clients;
    }

    /**
     * Returns the first client whose getID equals id, else null, which getFrame and getInputStream
     * pass on.
     */
    private FileChannelClient getClient(int id) {
        for (int i = 0; i < clients.size(); i++) {
            FileChannelClient cli = (FileChannelClient) clients.elementAt(i);
            if (cli.getID() == id)
                return cli;
        }
        return null;
    }

    public WebFrame getFrame(int id, String url) {
        FileChannelClient cli = getClient(id);
        return cli == null ? null : cli.getFrame(url);
    }

    public InputStream getInputStream(int id, WebFrame f) {
        FileChannelClient cli = getClient(id);
        return cli == null ? null : cli.getInputStream(f);
    }
}
