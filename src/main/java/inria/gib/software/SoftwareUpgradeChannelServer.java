package inria.gib.software;

import inria.gib.file.FileChannelServer;
import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpRegistry;

/**
 * A file channel publishing the files of a software version: its index
 * carries the version number. The files are signed when the channel names
 * a signer.
 */
public class SoftwareUpgradeChannelServer extends FileChannelServer {

    public SoftwareUpgradeChannelServer() {
        super();
    }

    /**
     * The version is kept at the top of the index.
     */
    public int getCurrentVersion() {
        initialize();
        MidpAttribute a = index.getAttribute(MidpRegistry.VersionAttribute);
        return a == null ? 0 : a.intValue();
    }

    public void setCurrentVersion(int v) {
        initialize();
        MidpAttribute a = new MidpAttribute(MidpRegistry.VersionAttribute);
        a.setValue(v);
        synchronized (index) {
            index.removeAttribute(MidpRegistry.VersionAttribute);
            index.insertAttributeAt(a, 0);
        }
        saveIndex();
        sendIndex();
    }
}
