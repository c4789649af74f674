/*
 * Starts the tuner from the command line: parses options into a TunerConfig, prepares the per-user
 * directory and configuration, then builds the Tuner. Settings are layered, with file values over
 * the defaults set here and those over the original system properties. Every known key missing
 * from the file gets TunerConfig's default written back, and each key that is present overrides
 * that field. The merged set then becomes the system properties, so the Tuner and InternalDocs
 * read it through System.getProperty.
 */
package inria.apps.tuner;

import inria.util.Logger;
import inria.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Properties;

public class Starter {

    /**
     * Suffix under the user's home; initialize overwrites it with the full path, which saveConfig
     * relies on.
     */
    private static String app_uhome = "/.webcanal/client/";
    private static String configFile = "config";
    private static String installHome = null;

    private static void initialize(TunerConfig tunerConfig) {
	InetAddress lhost = Utilities.getLocalHost();
	if (lhost == null) {
	    Logger.fatal("can't find local host address");
	}
	String home = System.getProperty("user.home");
	// E.g. home "/home/u" gives "/home/u/.webcanal/client/" before convertPathname adapts it.
	app_uhome = Utilities.convertPathname(home + app_uhome);
	tunerConfig.homedir = app_uhome;
	File uhome = new File(app_uhome);
	if (!uhome.exists()) { // for the first time
	    uhome.mkdirs();
	    System.out.println("webcanal created "+app_uhome);
	}

	// define default application level config
	Properties props = new Properties(System.getProperties());
	props.put("application.name","WebTuner-2.4b9");
	props.put("application.userhome", app_uhome);
	props.put("localhost.name", lhost.getHostName());
	props.put("localhost.address", lhost.getHostAddress());

	if (installHome != null) {
	    props.put("application.home", installHome);
	}

	// Values loaded from the file shadow props; keys absent from the file still resolve through
	// the chain.
	Properties myconf = new Properties(props);
	// load config if exists
	File fp = new File(app_uhome, configFile);
	if (fp.exists()) {
	    try {
		FileInputStream in = new FileInputStream(fp);
		myconf.load(in);
		in.close();
	    } catch (Exception e) {
		System.out.println("config file error "+e);
		System.exit(1);
	    }
	}
	try {
	    // Each setting follows one rule: if missing, store the TunerConfig default so it is saved;
	    // otherwise parse the file value into the field.
	    if (myconf.getProperty("memCacheSize") == null) {
		myconf.put("memCacheSize",Integer.toString(tunerConfig.memCacheSize));
	    }
	    else {
		tunerConfig.memCacheSize = 
		    Integer.parseInt(myconf.getProperty("memCacheSize"));
	    }
	    if (myconf.getProperty("diskCacheSize") == null) {
		myconf.put("diskCacheSize",Integer.toString(tunerConfig.diskCacheSize));
	    }
	    else {
		tunerConfig.diskCacheSize = 
		    Integer.parseInt(myconf.getProperty("diskCacheSize"));
	    }
	    if (myconf.getProperty("localport") ==  null) {
		myconf.put("localport",Integer.toString(tunerConfig.localport));
	    }
	    else {
		tunerConfig.localport =
		    Integer.parseInt(myconf.getProperty("localport"));
	    }
	    if (myconf.getProperty("proxySet") ==  null) {
		myconf.put("proxySet","false");
	    }
	    if (myconf.getProperty("proxyHost") ==  null) {
		myconf.put("proxyHost","your.proxy.host");
	    }
	    if (myconf.getProperty("proxyPort") ==  null) {
		myconf.put("proxyPort","80");
	    }
	    // Any value other than "true", ignoring case, means false, e.g. "yes" turns the option
	    // off.
	    if (myconf.getProperty("autoUpdate") ==  null) {
		if (tunerConfig.autoUpdate) {
		    myconf.put("autoUpdate","true");
		}
		else {
		    myconf.put("autoUpdate","false");
		}
	    }
	    else {
		if (myconf.getProperty("autoUpdate").equalsIgnoreCase("true")) {
		    tunerConfig.autoUpdate = true;
		}
		else {
		    tunerConfig.autoUpdate = false;
		}
	    }
	    if (myconf.getProperty("sendBuffSize") == null) {
		myconf.put("sendBuffSize", 
			   Integer.toString(tunerConfig.sendCacheSize));
	    }
	    else {
		tunerConfig.sendCacheSize = 
		    Integer.parseInt(myconf.getProperty("sendBuffSize"));
	    }
	    if (myconf.getProperty("rcvBuffSize") == null) {
		myconf.put("rcvBuffSize",
			   Integer.toString(tunerConfig.rcvCacheSize));
	    }
	    else {
		tunerConfig.rcvCacheSize =  
		    Integer.parseInt(myconf.getProperty("rcvBuffSize"));
	    }
	    if (myconf.getProperty("bandwidth") == null) {
		myconf.put("bandwidth", 
			   Integer.toString(tunerConfig.bandwidth));
	    }
	    else {
		tunerConfig.bandwidth = 
		    Integer.parseInt(myconf.getProperty("bandwidth"));
	    }
	    if (myconf.getProperty("reportFailure") ==  null) {
		if (tunerConfig.reportFailure) {
		    myconf.put("reportFailure","true");
		}
		else {
		    myconf.put("reportFailure","false");
		}
	    }
	    else {
		if (myconf.getProperty("reportFailure").equalsIgnoreCase("true")) {
		    tunerConfig.reportFailure = true;
		}
		else {
		    tunerConfig.reportFailure = false;
		}
	    }
	    // treeView config
	    if (myconf.getProperty("treeView") == null) {
		if (tunerConfig.treeView) {
		    myconf.put("treeView","true");
		}
		else {
		    myconf.put("treeView","false");
		}
	    }
	    else {
		if (myconf.getProperty("treeView").equalsIgnoreCase("true")) {
		    tunerConfig.treeView = true;
		}
		else {
		    tunerConfig.treeView = false;
		}
	    }
	    if (myconf.getProperty("channelFilter") == null) {
		myconf.put("channelFilter", tunerConfig.channelFilter);
	    }
	    else {
		tunerConfig.channelFilter = myconf.getProperty("channelFilter");
	    }
	    // user email config
	    if (myconf.getProperty("user.fullname") == null) {
		// getProperty("user.name") resolves through the defaults to the JVM's login name.
		myconf.put("user.fullname", myconf.getProperty("user.name"));
	    }
	    if (myconf.getProperty("user.email") == null) {
		myconf.put("user.email", 
			   myconf.getProperty("user.name")+
			   "@"+lhost.getHostName());
	    }
	} catch (NumberFormatException e) {
	    System.out.println("bad integer in config file "+
			       app_uhome+configFile);
	    System.exit(1);
	}
	// The file is written only on first run; later-added defaults stay in memory and are not
	// saved.
	if (!fp.exists()) {
	    saveConfig(myconf);
	}
	// Replaces the system properties with the layered set, so later getProperty calls see file
	// values, defaults and original properties.
	System.setProperties(myconf);
    }

    /**
     * Save failures are printed and ignored, so the tuner keeps running without a config file.
     */
    public static void saveConfig(Properties props) {
	File fp = new File(app_uhome, configFile);
	try {
	    props.save(new FileOutputStream(fp), "WebTuner-2.4b9 properties");
	} catch (Exception e) {
	    System.out.println("failed to save properties: "+e);
	    return;
	}
    }

    private static void usage() {
	PrintStream out = System.out;
	out.println("usage: java inria.apps.tuner.Starter [options]");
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
	TunerConfig tunerConfig = new TunerConfig();
	Logger.setDebug(false);
	Logger.setTrace(false);
	// handling some command line options
	int i = 0;
	// Options are handled left to right; "-version" and usage errors exit before any setup.
	while (i<args.length) {
	    if (args[i].equals("-version")) {
		out.println("WebTuner-2.4b9");
		System.exit(0);
	    }
	    else if (args[i].equals("?") || args[i].equals("-help")) {
		usage();
	    }
	    else if (args[i].equals("-home")) {
		// Consumes the next argument as the install directory; a missing one shows usage and
		// exits.
		i++;
		if (i >= args.length) {
		    usage();
		}
		installHome = args[i]; 
	    }
	    else if (args[i].equals("-debug")) {
		tunerConfig.debug = true;
		Logger.setDebug(true);
		out.println("run in debug mode");
	    }
	    else if (args[i].equals("-verbose")) {
		tunerConfig.trace = true;
		Logger.setTrace(true);
	    }
	    else if (args[i].equals("-errlog")) {
		// A toggle, so giving "-errlog" twice restores the original setting.
		tunerConfig.errlog = !(tunerConfig.errlog);
	    }
	    else if (args[i].startsWith("-")) {
		out.println("unknown option: "+"["+args[i]+"]");
		usage();
	    }
	    else {
		usage();
	    }
	    i++;
	}
	// Must precede building the Tuner, which reads the properties and config set here.
	initialize(tunerConfig);
	new Tuner(tunerConfig);
    }
}
