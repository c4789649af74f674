/*
 * Finds the application's archive by walking the class path, then lets the user join a
 * software-upgrade channel with a fixed group address, port, scope, signer and key reference, and
 * installs any newer package when the application quits. The constructor runs probe, which sets
 * installdir and updatable; enable builds, subscribes and joins the channel only when updatable is
 * true, and disable leaves it. While joined, channel events are passed to the parent, and one
 * event type offers a restart when a newer version is seen. quit calls install before leave,
 * because install reads the package and its frames from the channel. Each replaced file is first
 * copied to a ".old" file.
 */
package inria.apps.webconf;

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

/**
 * enabling/disabling the automatic software update channel is controlled by this class.
 */
public class AutoUpdate implements ChannelEventHandler {

  /**
   * Supplies the window used for dialogs, the running version number, status and error display,
   * and quit.
   */
  private WebConf parent;

  /**
   * An IPv4 multicast group address (224.x); together with port and ttl it configures the channel
   * in enable.
   */
  public static final String address  = "224.3.4.220";
  public static final int    port     = 24816;
  public static final int    ttl      = 127;
  public static final String signer   = "webcanal";
  public static final String keyRef   =
    "uri:http://updates.example/pubkey.txt";

  /**
   * Relative to installdir when checked and installed; findTopDir also searches package file names
   * for it.
   */
  public static final String archive = "lib/webcanal.jar";

  /**
   * Null while disabled; set by enable and cleared by disable or by a failed subscribe.
   */
  private SoftwareUpgradeChannelClient	  chan;
  private boolean			  updatable = false;
  /**
   * Ends with a separator, one level above the class-path entry where the archive was found, so
   * installdir + archive names the archive itself.
   */
  private String			  installdir;

  public AutoUpdate(WebConf parent) {
    this.parent = parent;
    probe();
  }

  public boolean enable() {
    
    // The channel is never created unless probe found a writable archive; showNotUpdatable explains
    // which check failed.
    if (!updatable) {
      showNotUpdatable();
      return false;
    }

    // A channel left over from an earlier enable (for example after a failed join) is reused
    // without being configured again.
    if (chan == null) {
      chan = new SoftwareUpgradeChannelClient();
      try {
	chan.setAddress(address);
      } catch (UnknownHostException e) {
	Logger.error(this, "bad channel address - " + address);
	// Cleared so that the next enable builds the channel again.
	chan = null;
	return false;
      }
      chan.setTopCachePath(WebConf.getApplicationHome());
      chan.setPort(port);
      chan.setScope(ttl);
      chan.setBandwidth(64);
      chan.setEventHandler(this);
      chan.setSignerID(signer);
      chan.setEncryptionKey(keyRef);
      chan.setLocalVersion(parent.getVersionNumber());
    }

    try {
      chan.subscribe();
    }
    catch (ChannelException e) {
      Logger.error(this, "failed to subscribe software update channel", e);
      // A subscribe failure with a cached public key file prompts for key registration; the
      // channel is discarded either way, but OK returns true and Dismiss returns false.
      if (chan.getPublicKeyCacheFile() != null) {
	if (askKeyRegistration()) {
	  chan = null;
	  return true;
	}
      }
      chan = null;
      return false;
    }

    try {
      chan.join();
    }
    catch (ChannelException e) {
      Logger.error(this, "failed to join software update channel", e);
      // Unlike a subscribe failure, chan stays set, so the next enable reuses it and subscribes
      // again.
      return false;
    }

    return true;
  }

  public void disable() {
    if (chan != null) {
      chan.leave();
      // Nulling lets a later enable build a fresh channel.
      chan = null;
    }
  }

  protected void showNotUpdatable() {
    MessageDialog dialog;
    dialog = new MessageDialog(parent.wui,
			       "Software Update",
			       4, 40
			       );
    dialog.append("Could not enable automatic software update:\n");
    // A null installdir means no class-path entry led to the archive; otherwise the archive was
    // found but is not writable.
    if (installdir == null) {
      dialog.append("the archive file " +
		    Utilities.convertPathname(archive) +
		    " not found.");
    }
    else {
      dialog.append("you have no write permission on the archive file\n");
      dialog.append(Utilities.convertPathname(installdir + archive));
    }
    parent.wui.placePopWindow(dialog);
  }

  protected boolean askKeyRegistration() {
    AckDialog   dialog;

    dialog = new AckDialog(parent.wui,
			   "Software Update",
			   8, 60
			   );
    dialog.append("To enable automatic software update, you must register the public key for\n");
    dialog.append("webcanal. Please run the following commands and restart the application,\n\n");
    dialog.append("  javakey -c webcanal true\n");
    dialog.append("  javakey -ik webcanal " +
		  chan.getPublicKeyCacheFile() + "\n\n");
    dialog.append("If you don't want automatic software update, click on the Dismiss button.");
    parent.wui.placePopWindow(dialog);
    return dialog.isOK();
  }

  protected boolean askRestart() {
    AckDialog   dialog;

    dialog = new AckDialog(parent.wui,
			   "Software Update",
			   4, 40
			   );
    dialog.append("The current application has been updated. Click on OK\n");
    dialog.append("to immediately exit and start the new version. Click on\n");
    dialog.append("Dismiss to start it later.");
    parent.wui.placePopWindow(dialog);
    return dialog.isOK();
  }

  /**
   * Does nothing unless a channel is active; install must run before leave because it reads the
   * package from chan.
   */
  public void quit() {
    if (chan != null) {
      install();
      chan.leave();
    }
  }

  /**
   * Example with ":" as separator: entry "/opt/wc/lib/app.jar" is a file, so pn becomes
   * "/opt/wc/lib", installdir "/opt/wc/lib/../" and the archive is checked at
   * "/opt/wc/lib/../lib/webcanal.jar".
   */
  protected void probe() {
    String classpath;
    int    start = 0, end;

    // locate the installation directory from the class path

    classpath = System.getProperty("java.class.path");
    do {
      end = classpath.indexOf(File.pathSeparator, start);
      // With no separator left, the rest of the string is the last entry; if start has already
      // reached the end, the search stops.
      if (end < 0) {
	if (start < classpath.length()) {
	  end = classpath.length();
	}
	else {
	  break;
	}
      }
      String pn = classpath.substring(start, end);
      File   f = new File(pn);
      if (!f.exists()) {
	if (end < classpath.length()) {
	  start = end + 1;
	  continue;
	}
	else {
	  break;
	}
      }
      if (!f.isDirectory()) {
	// a bare file name has no parent: its directory is the current one
	pn = f.getParent() != null ? f.getParent() : ".";
      }
      // Avoids a doubled separator when the entry already ends with one.
      if (pn.endsWith(File.separator)) {
	installdir = pn + ".." + File.separator;
      }
      else {
	installdir = pn + File.separator + ".." + File.separator;
      }
      f = new File(Utilities.convertPathname(installdir + archive));
      if (!f.exists()) {
	// installdir stays null unless some entry holds the archive, and showNotUpdatable relies on
	// that.
	installdir = null;
	if (end < classpath.length()) {
	  start = end + 1;
	  continue;
	}
	else {
	  break;
	}
      }
      // The first entry whose archive exists ends the search even when it is not writable, leaving
      // updatable false.
      if (f.canWrite()) {
	updatable = true;
      }
      break;
    } while (true);
    if (installdir != null) {
      installdir = Utilities.shortPathname(installdir);
    }
  }

  public SoftwareUpgradeChannelClient getChannel() {
    return chan;
  }

  //
  // ChannelEventHandler stuff...
  //

  public void showStatus(Channel c, String msg) {
    parent.showStatus(msg);
  }

  public void showError(String[] errors) {
    parent.showError(errors);
  }

  public void showBusyStatus(Channel c, int flags) {
    parent.showBusyStatus(c, flags);
  }

  /**
   * Only type 5 is handled: if the channel's current version is above the running one and the user
   * clicks OK, the parent quits.
   */
  public void processChannelEvent(Channel c, int type) {
    switch (type) {
    case 5:
      if (chan.getCurrentVersion() > parent.getVersionNumber()) {
	if (askRestart()) {
	  parent.quit();
	}
      }
      break;
    }
  }

  public void processResource(Channel c, Object o, MidpEntity e) {}

  protected void install() {
    String[]    files;
    int		n;
    String      path;
    WebFrame	wf;
    InputStream is;
    String		topdir;
    int			topdirlen;

    // we have a new version of ourself
    // we replace dir + archive by the new one

    if (chan.getCurrentVersion() <= parent.getVersionNumber()) {
      return;
    }
    // Does nothing unless the channel reports a newer version and a package whose names include
    // the archive path.
    files = chan.getPackage();
    if ((files == null) || (files[0] == null)) {
      return;
    }
    // For a package name "pkg/lib/webcanal.jar", topdir is "pkg/", so "pkg/lib/other.jar" is
    // written to installdir + "lib/other.jar".
    topdir = findTopDir(files);
    if (topdir == null) {
      return;
    }
    topdirlen = topdir.length();
    for (n = 0; n < files.length; n++) {
      if (!files[n].startsWith(topdir)) {
	continue;
      }
      path = Utilities.convertPathname(installdir + files[n].substring(topdirlen));
      // Names whose canonical path leaves installdir, such as ones containing "..", are logged and
      // skipped.
      if (!isWithin(Utilities.convertPathname(installdir), path)) {
	Logger.error(this, "file outside installation directory - " + files[n]);
	continue;
      }
      // we start by copying the original file to be safe...
      try {
	// A failed backup, for example of a file that does not exist yet, is only logged and the
	// replacement still goes ahead.
	copy(new FileInputStream(path),
	     new FileOutputStream(path+".old")
	     );
      }
      catch (IOException e) {
	Logger.error(this, "failed to save file", e);
      }

      // then we replace it...
      wf = chan.getFrame(files[n]);
      is = chan.getInputStream(wf);
      // A missing stream ends the whole install; files already replaced stay replaced and the
      // final message is not logged.
      if (is == null) {
	return;
      }
      try {
	new File(path).getParentFile().mkdirs();
	copy(is, new FileOutputStream(path));
      }
      catch (IOException e) {
	Logger.error(this, "failed to install file", e);
      }
      
    }
    Logger.error(this, "installed the new version " + chan.getCurrentVersion());
  }

  private boolean isWithin(String base, String path) {
    try {
      String b = new File(base).getCanonicalPath();
      String p = new File(path).getCanonicalPath();
      // The trailing separator keeps "/a/bc" from matching base "/a/b"; a canonicalization error
      // counts as outside.
      if (!b.endsWith(File.separator)) {
	b = b + File.separator;
      }
      return p.startsWith(b);
    }
    catch (IOException e) {
      return false;
    }
  }

  protected String findTopDir(String[] files) {
    int n;

    for (n = 0; n < files.length; n++) {
      // The first package name containing the archive path decides topdir; lastIndexOf picks its
      // last occurrence within that name.
      int index = files[n].lastIndexOf(archive);
      if (index >= 0) {
	return files[n].substring(0, index);
      }
    }
    return null;
  }

  /**
   * Both streams are closed only after the input reaches its end.
   */
  protected void copy(InputStream is, OutputStream os) throws IOException {
    byte[] buf;
    int    n;
    buf = new byte[1024];
    while ((n = is.read(buf, 0, buf.length)) != -1) {
      os.write(buf, 0, n);
    }
    is.close();
    os.close();
  }

}
