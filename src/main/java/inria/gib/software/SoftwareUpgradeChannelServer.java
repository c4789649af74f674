package inria.gib.software;

import inria.gib.file.FileChannelServer;
import inria.gib.midp.MidpAttribute;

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
        MidpAttribute a = index.getAttribute(0x4009);
        return a == null ? 0 : a.intValue();
    }

    public void setCurrentVersion(int v) {
        initialize();
        MidpAttribute a = new MidpAttribute(0x4009);
        a.setValue(v);
        synchronized (index) {
            index.removeAttribute(0x4009);
            index.insertAttributeAt(a, 0);
        }
        saveIndex();
        sendIndex();
    }
}
