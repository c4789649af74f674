package inria.gib.software;

import inria.gib.channel.ChannelException;
import inria.gib.file.FileChannelClient;
import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpFileSession;
import inria.gib.midp.MidpRegistry;
import inria.www.WebFrame;

import java.util.Vector;

/**
 * The client of a software upgrade channel: it raises the channel event 5
 * once all the signed files of a version newer than the running one are
 * received.
 */
public class SoftwareUpgradeChannelClient extends FileChannelClient {

    protected int localVersion;
    protected int currentVersion;
    private String keyFile;
    private boolean notified;

    public SoftwareUpgradeChannelClient() {
        super();
    }

    /**
     * @param v version of the running program
     */
    public void setLocalVersion(int v) {
        localVersion = v;
    }

    /**
     * @return the newest version seen on the channel, else the local one
     */
    public int getCurrentVersion() {
        return currentVersion > localVersion ? currentVersion : localVersion;
    }

    /**
     * @return the local copy of the public key named by the channel key
     *         reference (uri:...), null if it could not be fetched
     */
    public String getPublicKeyCacheFile() {
        return keyFile;
    }

    /**
     * Checks that the signer is known. When it is not, the public key file
     * is fetched so that the user can register it.
     */
    public void subscribe() throws ChannelException {
        try {
            super.subscribe();
        } catch (ChannelException e) {
            String k = getEncryptionKey();
            if (keyFile == null && k != null && k.startsWith("uri:")) {
                WebFrame f = wpool.fetch(k.substring(4), null, true);
                if (f != null)
                    keyFile = wpool.getCacheFile(f.getURL());
            }
            throw e;
        }
    }

    /**
     * @return the URLs of the files of the newest version, null when they
     *         are not all received
     */
    public String[] getPackage() {
        if (session == null || index == null || currentVersion <= localVersion)
            return null;
        Vector urls;
        synchronized (index) {
            if (!session.isComplete(index))
                return null;
            urls = MidpFileSession.getURLs(index);
        }
        if (urls.size() == 0)
            return null;
        String[] files = new String[urls.size()];
        urls.copyInto(files);
        return files;
    }

    public void processIndex(MidpAttributeList al, MidpEntity from) {
        MidpAttribute a = al.getAttribute(MidpRegistry.VersionAttribute);
        if (a != null && a.intValue() > currentVersion) {
            currentVersion = a.intValue();
            notified = false;
        }
        super.processIndex(al, from);
        checkPackage();
    }

    public void processResource(Object res, MidpEntity from) {
        super.processResource(res, from);
        checkPackage();
    }

    private void checkPackage() {
        if (notified || handler == null || getPackage() == null)
            return;
        notified = true;
        handler.processChannelEvent(this, 5);
    }
}
