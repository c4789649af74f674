/*
 * Keeps the installed webcanal archive up to date from a signed software upgrade channel. At
 * construction it searches the class path for the archive, and updates are allowed only when the
 * archive is there and writable. enable builds and subscribes the channel client, then joins. A
 * failed subscription can lead to a dialog with public key registration steps. When the channel
 * reports a new version, the user may restart through the parent. quit installs any newer package
 * into the install directory before leaving.
 */
package inria.apps.tuner;

import inria.awt.AckDialog;
import inria.awt.MessageDialog;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.channel.ChannelException;
import inria.gib.midp.MidpEntity;
import inria.gib.software.SoftwareUpgradeChannelClient;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;

public class AutoUpdate implements ChannelEventHandler {

    // references to the parent window.
    private Tuner parent;

    // Channel parameters.
    public static final String address = "224.3.4.220";
    /**
     * Port and scope passed to the channel client in enable, together with the address above.
     */
    public static final int port = 24816;
    public static final int ttl = 127;

    // Signer authentication parameters.
    public static final String signer = "webcanal";
    /**
     * Signer name and key reference given to setSignerID and setEncryptionKey.
     */
    public static final String keyRef = "uri:http://updates.example/pubkey.txt";

    // jar file name, relative to the install root directory.
    public static final String archive = "lib/webcanal.jar";

    /**
     * Channel client; null until enable builds it, and reset to null by disable or by a bad
     * address.
     */
    private SoftwareUpgradeChannelClient chan;

    // true if the webcanal archive is updatable.
    private boolean updatable = false;

    // the path of the install root directory.
    private String installdir;


    /**
     * Creates an auto update manager.
     */
    public AutoUpdate(Tuner parent) {
        // probe runs once here, so updatable and installdir reflect the class path at construction
        // time.
        this.parent = parent;
        probe();
    }

    /**
     * Enables automatic software update.
     */
    public boolean enable() {
        // An archive that was not found or is not writable only produces an information dialog.
        if (!this.updatable) {
            showNotUpdatable();
            return false;
        }

        // The client is configured once and reused by later enable calls; disable drops it, so the
        // next enable builds a new one.
        if (this.chan == null) {
            this.chan = new SoftwareUpgradeChannelClient();
            try {
                this.chan.setAddress(this.address);
            } catch (UnknownHostException uhe) {
                Logger.error(this, "bad channel address - "+this.address);
                this.chan = null;
                return false;
            }

            // Downloaded data is cached under the parent's application home, and the local version
            // lets the channel compare it with the published one.
            this.chan.setTopCachePath(this.parent.getApplicationHome());
            this.chan.setPort(this.port);
            this.chan.setScope(this.ttl);
            this.chan.setBandwidth(64);
            this.chan.setEventHandler(this);

            this.chan.setSignerID(this.signer);
            this.chan.setEncryptionKey(this.keyRef);
            this.chan.setLocalVersion(this.parent.getVersionNumber());
        }

        try {
            // Subscribe must succeed before join is attempted.
            this.chan.subscribe();

        } catch (ChannelException ce) {
            Logger.error(this, "failed to subscribe software update channel", ce);
            // Without a cached public key file the failure ends enable; with one, the result is
            // whatever the registration dialog reports, and join is not attempted.
            if (this.chan.getPublicKeyCacheFile() == null) {
                return false;
            }

            if (!askKeyRegistration()) {
                return false;
            }

            return true;
        }

        // Reached only after a successful subscribe; the join result decides the return value.
        try {
            this.chan.join();
            return true;

        } catch (ChannelException ce) {
            Logger.error(this, "failed to join software update channel", ce);
            return false;
        }
    }

    /**
     * Disables automatic software update.
     */
    public void disable() {
	// Leaves and drops the client, so a later enable starts over with a fresh one.
	if (this.chan != null) {
	    this.chan.leave();
	    this.chan = null;
	}
    }

    /**
     * Displays an information window if software update is disabled.
     */
    protected void showNotUpdatable() {
        MessageDialog dialog = new MessageDialog(this.parent.wui, "Software Update",
                                                 4, 40);
        dialog.append("Could not enable automatic software update:\n");
        // A null installdir means no class path entry led to the archive; otherwise probe found it
        // but it is not writable.
        if (this.installdir == null) {
            dialog.append("the archive file "+Utilities.convertPathname(this.archive)
                          +" not found.");
        } else {
            dialog.append("you have no write permission on the archive file\n");
            dialog.append(Utilities.convertPathname(this.installdir+this.archive));
        }
        this.parent.wui.placePopWindow(dialog);
    }

    /**
     * Displays an information for installing the public key.
     */
    protected boolean askKeyRegistration() {
        AckDialog dialog = new AckDialog(this.parent.wui, "Software Update",
                                         8, 60);
        dialog.append("To enable automatic software update, you must register the public key for\n");
        dialog.append("webcanal. Please run the following commands and restart the application,\n\n");
        dialog.append("  javakey -c webcanal true\n");
        dialog.append("  javakey -ik webcanal");
        // The command text includes the local path of the cached public key file.
        dialog.append(" "+this.chan.getPublicKeyCacheFile()+"\n\n");
        dialog.append("If you don't want automatic update, click on the Dismiss button.");
        this.parent.wui.placePopWindow(dialog);
        // The answer is read as soon as placePopWindow returns.
        return dialog.isOK();
    }

    /**
     * Displays an information dialog asking the user to restart the application
     * for the new version.
     */
    protected boolean askRestart() {
        AckDialog dialog = new AckDialog(this.parent.wui, "Software Update",
                                         4, 40);
	dialog.append("The current application has been updated. Do you want to\n");
        dialog.append("immediately exit and restart the application to use the\n");
        dialog.append("new version? Otherwise you can restart it at some later time.");
        this.parent.wui.placePopWindow(dialog);
        return dialog.isOK();
    }

    /**
     * Leaves the update channel after installing a new version.
     */
    public void quit() {
        // install runs before leave, so the received package is still read from the channel; with
        // no client, nothing happens.
        if (this.chan != null) {
            this.install();
            this.chan.leave();
        }
    }

    /**
     * Examines the CLASSPATH to find the webcanal archive file.
     */
    protected void probe() {
        // Splits the class path on File.pathSeparator; when no separator is left, the last entry
        // runs to the end of the string, and an empty tail ends the scan.
        String classpath = System.getProperty("java.class.path");
        int pos = 0, end;
        while (true) {
            end = classpath.indexOf(File.pathSeparator, pos);
            if (end < 0) {
                if (pos < classpath.length()) {
                    end = classpath.length();
                } else {
                    break;
                }
            }

            String entry = classpath.substring(pos, end);
            File f = new File(entry);
            if (f.exists()) {
                // A jar named without a directory is in the working directory.
                if (!f.isDirectory()) {
                    // Entry paths that name a jar are replaced by its parent directory, and by "."
                    // when the jar has no directory part.
                    entry = (f.getParent() != null) ? f.getParent() : ".";
                }

                // The install root is taken as the parent of that directory; for a jar at
                // /opt/w/lib/webcanal.jar it becomes /opt/w/lib/../, and the archive is checked at
                // /opt/w/lib/../lib/webcanal.jar.
                if (entry.endsWith(File.separator)) {
                    installdir = entry+".."+File.separator;
                } else {
                    installdir = entry+File.separator+".."+File.separator;
                }

                // The first entry whose root holds the archive stops the scan; updatable is set
                // only if that file is also writable.
                f = new File(Utilities.convertPathname(installdir+this.archive));
                if (f.exists()) {
                    if (f.canWrite()) {
                        this.updatable = true;
                    }
                    break;
                }
                // A root without the archive is cleared, so a leftover value never points to a
                // directory where the archive was not found.
                installdir = null;
            }

            // Moves past the separator, or stops once the last entry has been examined.
            if (end < classpath.length()) {
                pos = end+1;
            } else {
                break;
            }
        }
        // The root found keeps its "..", and is only passed through Utilities.shortPathname.
        if (installdir != null) {
            installdir = Utilities.shortPathname(installdir);
        }
    }

    public void showStatus(Channel c, String msg) {
        this.parent.showStatus(msg);
    }

    public void showError(String[] msg) {
        this.parent.showError(msg);
    }

    public void showBusyStatus(Channel c, int period) {}

    public void processChannelEvent(Channel c, int event) {
        switch (event) {
        // Only event code 5 is acted on; a positive answer makes the parent quit.
        case 5:
            // a new version has been received
            if (askRestart()) {
                this.parent.quit();
            }
        }
    }

    public void processResource(Channel c, Object resource, MidpEntity sender) {}

    /**
     * Installs the new version in the current installation directory.
     */
    protected void install() {

        // The new version is not available.
        if (this.chan.getCurrentVersion() <= this.parent.getVersionNumber()) {
            // Nothing is installed unless the channel's version is strictly greater than the
            // running one.
            return;
        }

        // A null package list, or one whose first entry is null, installs nothing.
        String[] files = this.chan.getPackage();
        if (files == null || files[0] == null) {
            return;
        }

        // The package root is the prefix before the archive path in the first file that contains
        // it; without one nothing is installed.
        String top = findTopDir(files);
        if (top == null) {
            return;
        }

        // Each package file under the root has that root stripped and is mapped under installdir,
        // so with root "pkg/" the file "pkg/bin/run" goes to installdir + "bin/run"; files outside
        // the root are skipped.
        int topSize = top.length();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].startsWith(top)) {
                continue;
            }

            String installPath
                = Utilities.convertPathname(this.installdir
                                            +files[i].substring(topSize));

            // Target paths whose canonical form leaves the install directory are skipped and
            // logged.
            if (!isUnderInstallDir(installPath)) {
                Logger.error(this, "skipped file outside the install directory - "
                             +files[i]);
                continue;
            }

            // The current file is first copied to a ".old" sibling; if no file exists there yet,
            // the error is logged and installation goes on.
            try {
                copy(new FileInputStream(installPath),
                     new FileOutputStream(installPath+".old"));

            } catch (IOException ioe) {
                Logger.error(this, "failed to save file", ioe);
            }

            WebFrame frame = this.chan.getFrame(files[i]);
            InputStream is = this.chan.getInputStream(frame);
            // A file with no input stream stops the whole installation; files already written stay
            // in place and the final log line is not reached.
            if (is == null) {
                return;
            }

            try {
                // Missing parent directories are created before the new content is written.
                new File(installPath).getParentFile().mkdirs();
                copy(is, new FileOutputStream(installPath));

            } catch (IOException ioe) {
                Logger.error(this, "failed to install file", ioe);
            }
        }
        // The completion message is logged through Logger.error.
        Logger.error(this, "installed the new version "
                     +this.chan.getCurrentVersion());
    }

    /**
     * Tells whether a path resolves to a location inside the install directory.
     */
    private boolean isUnderInstallDir(String path) {
        try {
            // The base is made canonical and ends with a separator, so /opt/w does not accept
            // /opt/w2/x; an IOException rejects the path.
            String base = new File(Utilities.convertPathname(this.installdir))
                .getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base+File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Finds the top directory of the new package to install.
     */
    protected String findTopDir(String[] files) {
        for (int i = 0; i < files.length; i++) {
            // lastIndexOf picks the final occurrence, so for "a/lib/webcanal.jar" the root is
            // "a/".
            int pos = files[i].lastIndexOf(this.archive);
            if (pos >= 0) {
                return files[i].substring(0, pos);
            }
        }

        return null;
    }

    /**
     * Copies files.
     */
    protected void copy(InputStream is, OutputStream os) throws IOException {
        // Copying goes on until the end of the input. Both streams are closed, also on an error.
        byte[] buf = new byte[1024];
        // Copies in 1024-byte blocks until read returns -1.
        int size;
        try {
            while ((size = is.read(buf, 0, buf.length)) != -1) {
                os.write(buf, 0, size);
            }
        } finally {
            // Both streams are closed in finally, so the caller never has to close them, whether
            // or not the copy succeeds.
            is.close();
            os.close();
        }
    }
}
