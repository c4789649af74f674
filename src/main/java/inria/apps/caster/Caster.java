/*
 * Starts a caster from the command line. main reads the options into a CasterConfig. initialize
 * makes the per-user directory and layers the config file over the system properties. The
 * constructor takes the lock, builds the channel server manager and the GUI, and then starts the
 * manager. The one config object is shared by the manager and the GUI, and its numbers go back to
 * the config file through the system properties when quit runs.
 */
package inria.apps.caster;

import inria.apps.caster.awt.GUI;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.channel.ChannelServerManager;
import inria.gib.midp.MidpEntity;
import inria.util.Locker;
import inria.util.Logger;
import inria.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * WebCaster application: creates channels, announces them and publishes
 * files on them. It is the channel event handler of its own channels, so
 * their status and sending progress show in the GUI. Only one instance
 * per home directory may run, enforced by a lock file.
 */
public class Caster implements ChannelEventHandler {

    public final static String version = "WebCaster-2.4b9";

    /**
     * homedir is joined to file names by plain concatenation, as with errlog and the lock file, so
     * the trailing slash is needed.
     */
    private static String appDir = "/.webcanal/caster/";
    private static String configFile = "config";
    /**
     * Set only by the -home option and published as the application.home property.
     */
    private static String installHome = null;

    private Locker lock;
    public GUI wui;
    private ChannelServerManager chanman;
    private CasterConfig config;

    /**
     * The lock is taken first; the manager and the config exist before the
     * GUI, which reads both while it is built; the manager starts last.
     */
    Caster(CasterConfig config) {
	this.config = config;
	lock = new Locker(config.homedir, "caster", 0);
	// A lock that is already present stops startup with status 1 before any manager or window is
	// made.
	if (lock.locked()) {
	    System.out.println("failed to start - a webcaster is already running or last time you exited");
	    System.out.println("improperly. If you are really sure no webcaster is running, please restart");
	    System.out.println("after removing the lock file:");
	    System.out.println(config.homedir + lock.getLockFile());
	    System.exit(1);
	    return;
	}
	lock.lock();

	try {
	    chanman = new ChannelServerManager(config.homedir);
	} catch (Exception e) {
	    Logger.fatal(this, "failed to create channel manager - " + e);
	    // Released before exiting so that the next start is not refused by a stale lock.
	    lock.release();
	    System.exit(1);
	}
	// wui is still null here; the handler methods check it, so any event raised before the GUI
	// exists is dropped.
	chanman.setChannelEventHandler(this);
	setConfig(config);

	wui = new GUI(this);
	wui.pack();
	wui.setSize(560, 520);
	wui.show();

	// Started after the window is shown, so status and progress calls have a GUI to draw on.
	chanman.start();

	if (config.errlog) {
	    Logger.setErrorLogFile(config.homedir + "errlog");
	}
    }

    public ChannelServerManager getChannelManager() {
	return chanman;
    }

    public CasterConfig getConfig() {
	return config;
    }

    /**
     * Hands the intervals and the cache sizes to the channel server manager.
     */
    public void setConfig(CasterConfig c) {
	config = c;
	chanman.setAnnounceInterval(c.announceChannelInterval);
	chanman.setIndexInterval(c.indexInterval);
	chanman.setConfig(c);
    }

    /**
     * Writes the config numbers into the system properties, then saves
     * the config file's own entries.
     */
    public void saveConfig() {
	// After initialize these properties are the myconf table. store writes only its own entries
	// and not its defaults, so the file gets the loaded keys, user.fullname, user.email and these
	// six values, but none of the JVM or application.* properties.
	Properties props = System.getProperties();
	props.put("memCacheSize", Integer.toString(config.memCacheSize));
	props.put("diskCacheSize", Integer.toString(config.diskCacheSize));
	props.put("announceChannelInterval",
		  Integer.toString(config.announceChannelInterval));
	props.put("indexInterval", Integer.toString(config.indexInterval));
	props.put("collectTime", Integer.toString(config.collectTime));
	props.put("treeView", config.treeView ? "true" : "false");
	saveConfig(props, config.homedir);
    }

    private static void saveConfig(Properties props, String dir) {
	File fp = new File(dir, configFile);
	try {
	    FileOutputStream out = new FileOutputStream(fp);
	    props.store(out, version + " properties");
	    out.close();
	} catch (Exception e) {
	    System.out.println("failed to save properties: " + e);
	}
    }

    /**
     * Releases the lock, saves the config, stops the channels (the manager
     * saves them) and exits with status 0.
     */
    public void quit() {
	if (lock != null)
	    lock.release();
	saveConfig();
	if (chanman != null)
	    chanman.stop();
	System.exit(0);
    }

    // ChannelEventHandler

    public void showStatus(Channel chan, String msg) {
	if (wui != null)
	    wui.showStatus(chan.getName() + ": " + msg);
    }

    /**
     * 0 starts a sending, 1..100 is the percentage sent, -1 ends it.
     */
    public void showBusyStatus(Channel chan, int status) {
	if (wui == null)
	    return;
	// Traced: -1 clears the meter and stops the busy sign, 0 turns it on with an empty meter, and
	// 45 draws the meter at 45.
	if (status < 0) {
	    wui.drawMeter(0);
	    wui.showBusy(false);
	} else {
	    wui.showBusy(true);
	    wui.drawMeter(status);
	}
    }

    /**
     * Channel events and received resources are ignored by the caster.
     */
    public void processChannelEvent(Channel chan, int event) {
    }

    public void processResource(Channel chan, Object o, MidpEntity sender) {
    }

    // Start up

    private static int intConfig(Properties p, String key, int value) {
	// getProperty also looks through the defaults chain, so a JVM property with the same key is
	// used when the file lacks it. A missing key is written back with its default so it reaches
	// the saved file. A value such as " 300 " gives 300, and a non-integer throws
	// NumberFormatException up to initialize, which exits.
	String s = p.getProperty(key);
	if (s == null) {
	    p.put(key, Integer.toString(value));
	    return value;
	}
	return Integer.parseInt(s.trim());
    }

    private static boolean boolConfig(Properties p, String key, boolean value) {
	String s = p.getProperty(key);
	if (s == null) {
	    p.put(key, value ? "true" : "false");
	    return value;
	}
	// Any value other than true, ignoring case and spaces, gives false; for example yes gives
	// false.
	return s.trim().equalsIgnoreCase("true");
    }

    /**
     * Makes the home directory, loads the config file into the config
     * object and the system properties, and writes the file when absent.
     */
    static void initialize(CasterConfig config) {
	InetAddress lhost = Utilities.getLocalHost();
	// The host is needed for the localhost.* properties and the default user.email.
	if (lhost == null) {
	    Logger.fatal("can't find local host address");
	    System.exit(1);
	}
	String home = System.getProperty("user.home");
	String app_uhome = Utilities.convertPathname(home + appDir);
	config.homedir = app_uhome;
	File uhome = new File(app_uhome);
	if (!uhome.exists()) { // for the first time
	    uhome.mkdirs();
	    System.out.println("webcanal created " + app_uhome);
	}

	// Three layers: myconf holds the file entries, its defaults are these application properties,
	// and their defaults are the JVM properties, so a file entry wins over both.
	Properties props = new Properties(System.getProperties());
	props.put("application.name", version);
	props.put("application.userhome", app_uhome);
	props.put("localhost.name", lhost.getHostName());
	props.put("localhost.address", lhost.getHostAddress());
	if (installHome != null) {
	    props.put("application.home", installHome);
	}

	Properties myconf = new Properties(props);
	File fp = new File(app_uhome, configFile);
	// Without a file the field defaults are used; an unreadable file exits with status 1.
	if (fp.exists()) {
	    try {
		FileInputStream in = new FileInputStream(fp);
		myconf.load(in);
		in.close();
	    } catch (Exception e) {
		System.out.println("config file error " + e);
		System.exit(1);
	    }
	}
	try {
	    config.memCacheSize = intConfig(myconf, "memCacheSize", config.memCacheSize);
	    config.diskCacheSize = intConfig(myconf, "diskCacheSize", config.diskCacheSize);
	    config.announceChannelInterval = intConfig(myconf, "announceChannelInterval",
						       config.announceChannelInterval);
	    config.indexInterval = intConfig(myconf, "indexInterval", config.indexInterval);
	    config.collectTime = intConfig(myconf, "collectTime", config.collectTime);
	} catch (NumberFormatException e) {
	    System.out.println("bad integer in config file " + app_uhome + configFile);
	    System.exit(1);
	}
	config.treeView = boolConfig(myconf, "treeView", config.treeView);
	if (myconf.getProperty("user.fullname") == null) {
	    myconf.put("user.fullname", myconf.getProperty("user.name"));
	}
	if (myconf.getProperty("user.email") == null) {
	    // For example user name u on host h gives u@h.
	    myconf.put("user.email",
		       myconf.getProperty("user.name") + "@" + lhost.getHostName());
	}
	// Written only on the first run, with every default filled in; later runs rewrite it only
	// through saveConfig.
	if (!fp.exists()) {
	    saveConfig(myconf, app_uhome);
	}
	// From here System.getProperties returns myconf, so later reads and puts, such as those in
	// saveConfig, go to this table.
	System.setProperties(myconf);
    }

    /**
     * Exits with status 1 even when the user asked for -help.
     */
    private static void usage() {
	PrintStream out = System.out;
	out.println("usage: java inria.apps.caster.Caster [options]");
	out.println("where options include:");
	out.println("-version : print version");
	out.println("-help    : print usage");
	out.println("-home dir: webcanal install directory");
	out.println("-debug   : turn on debug mode (default off)");
	out.println("-verbose : turn on verbose mode (default off)");
	out.println("-errlog  : turn off error log (default on)");
	System.exit(1);
    }

    public static void main(String[] args) {
	PrintStream out = System.out;
	CasterConfig config = new CasterConfig();
	Logger.setDebug(false);
	Logger.setTrace(false);
	int i = 0;
	// Options are read left to right. -version exits at once, and -home as the last argument fails
	// its length check and falls to the unknown-option branch.
	while (i < args.length) {
	    if (args[i].equals("-version")) {
		out.println(version);
		System.exit(0);
	    }
	    else if (args[i].equals("?") || args[i].equals("-help")) {
		usage();
	    }
	    else if (args[i].equals("-home") && i + 1 < args.length) {
		i++;
		installHome = args[i];
	    }
	    else if (args[i].equals("-debug")) {
		config.debug = true;
		Logger.setDebug(true);
		out.println("run in debug mode");
	    }
	    else if (args[i].equals("-verbose")) {
		config.trace = true;
		Logger.setTrace(true);
	    }
	    else if (args[i].equals("-errlog")) {
		// Toggles, so giving -errlog twice leaves the log on.
		config.errlog = !(config.errlog);
	    }
	    else if (args[i].startsWith("-")) {
		out.println("unknown option: " + "[" + args[i] + "]");
		usage();
	    }
	    else {
		usage();
	    }
	    i++;
	}
	// initialize must run first, because the constructor reads homedir and the loaded values.
	initialize(config);
	new Caster(config);
    }
}
