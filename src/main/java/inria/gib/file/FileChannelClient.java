package inria.gib.file;

import inria.gib.channel.Channel;
import inria.gib.channel.ChannelException;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpFileSession;
import inria.gib.midp.MidpPacket;
import inria.net.lrmp.LrmpStats;
import inria.net.sap.SapException;
import inria.www.WebFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/**
 * The receiving side of a file channel.
 */
public class FileChannelClient extends FileChannel {

    protected RadioSession session;

    public FileChannelClient() {
        super();
    }

    /**
     * A client of an announced channel.
     */
    public FileChannelClient(Channel desc) {
        super();
        initialize(desc);
    }

    public FileChannelClient(BufferedReader in) throws IOException, SapException {
        super(in);
    }

    /**
     * Prepares the cache. A channel naming a signer gets its signatures
     * verified with the signer's key.
     */
    public void subscribe() throws ChannelException {
        initialize();
        if (getSignerID() != null) {
            wpool.setSigner(getSignerID());
            if (!wpool.isSignerOK())
                throw new ChannelException("unknown signer - " + getSignerID());
        }
    }

    public void join() throws ChannelException {
        if (session != null)
            return;
        initialize();
        try {
            session = (RadioSession) joinSession(new RadioSession(wpool, this, config));
        } catch (MidpException e) {
            throw new ChannelException(e.toString());
        }
    }

    public void leave() {
        if (session != null) {
            session.leave();
            session = null;
        }
        super.leave();
    }

    /**
     * @return the cached frames received after since
     */
    public Vector getTOC(boolean withEmbedded, long since) {
        Vector toc = getTOC(withEmbedded);
        for (int i = toc.size() - 1; i >= 0; i--)
            if (((WebFrame) toc.elementAt(i)).lastReceiveTime() <= since)
                toc.removeElementAt(i);
        return toc;
    }

    public LrmpStats getLrmpStats() {
        if (session == null)
            return null;
        return session.getLrmpStats();
    }

    /**
     * The index of the channel: new files are added, unpublished ones
     * are dropped. It is saved with the cache, at leave.
     */
    public void processIndex(MidpAttributeList al, MidpEntity from) {
        if (session == null)
            return;
        synchronized (index) {
            session.mergeIndex(index, al);
        }
    }

    public void fetchResources(MidpAttributeList al, MidpEntity from) {
        if (session != null)
            session.sendRequest(al, MidpPacket.FetchPacket);
    }

    public void processResource(Object res, MidpEntity from) {
        WebFrame f = (WebFrame) res;
        f.embedded = !MidpFileSession.getURLs(index).contains(f.getURL());
        super.processResource(res, from);
    }
}
