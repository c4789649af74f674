/*
 * Runs a desktop tool that joins a multicast conference channel to broadcast Web pages, and acts
 * as the local HTTP proxy, cache and page server for a browser applet. main parses the command
 * line into a WebConfConfig and hands it to the constructor. The constructor merges that config
 * with a properties file under the user's home, takes a lock so a second copy exits, starts the
 * shared timer, GUI and HttpServer, joins the channel and derives a chat group from it. Frames
 * passed to send, and frames received through processResource, are shown at once or after a delay
 * through scheduleShow and handleTimerEvent; sent frames are also multicast once sending is
 * enabled and the filters pass. The fields event and toShow hold the single pending delayed
 * display, and quit saves the config and releases the lock before exiting.
 */
package inria.apps.webconf;

import inria.apps.webconf.awt.GUI;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.channel.ChannelException;
import inria.gib.chat.ChatChannel;
import inria.gib.conference.ConferenceChannel;
import inria.gib.midp.MidpEntity;
import inria.gib.software.SoftwareUpgradeChannelClient;
import inria.net.http.AppletConnection;
import inria.net.http.HttpHandler;
import inria.net.http.HttpServer;
import inria.net.http.Request;
import inria.net.lrmpRtp.LrmpStats;
import inria.net.rtp.RTPSource;
import inria.net.sap.SapMedia;
import inria.net.sap.SapSession;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Locker;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.HttpReplyHeader;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * WebConf: broadcasts Web contents in an RTP session
 *   this tool also plays the role of the local HTTP proxy and cache manager
 */
public class WebConf 
implements EventHandler, ChannelEventHandler, HttpHandler { 
  /**
   * Used as the tool name prefix, as the application name and in the header of the saved
   * properties file.
   */
  public final static String version = "WebConf-2.4b9";
  public final static int versionNumber = 249;
  public final static int majorVersion = 2;
  public final static int minorVersion = 49;

  private final static String ENV_HOME = "user.home";
  /**
   * Relative to the user's home until initialize rewrites it as an absolute, platform-converted
   * path; the lock, error log, config file and channel cache all live under it, so nothing may
   * read it before initialize runs.
   */
  public static String apphome = ".webcanal/conf/";
  private static String configFile = "config";
  /**
   * Set only after the lock is taken, then logged as the start time.
   */
  public static long startTime = 0;
  public static InetAddress localHost = null;

  public GUI wui;		// the graphical user interface
  private Locker lock;	// prevent the tool from being started twice
  private HttpServer server;	// local HTTP server for the applet
  private WebPool wpool;	// the local cache
  private Automate autosender;
  private ConferenceChannel channel;
  private ChatChannel talk;
  private WebConfConfig wconfig;
  /**
   * Static and shared by every instance: it is obtained once, started as a daemon thread if it is
   * not already alive, and stopped in quit.
   */
  private static EventManager timer = null;
  /**
   * Handle returned by registerTimer for the one pending delayed display; it is recalled before a
   * new one is registered and whenever a document is shown directly.
   */
  private Object event;
  /**
   * URL the pending timer will display. showDocument clears it, so a timer that fires after a
   * direct display shows nothing.
   */
  private String toShow;
  /**
   * Delay in milliseconds before showing the top page of a frame that arrived as an embedded
   * object, so that its siblings can arrive first.
   */
  private int showDelay = 8000; // this is not user-changeable for now...

  AutoUpdate autoUpdate;

  static { localHost = Utilities.getLocalHost(); }

  WebConf(WebConfConfig wconfig) {
    this.wconfig = wconfig;
    this.wconfig.toolName = version + "/" +
    System.getProperty("os.name") + "-" + 
    System.getProperty("os.version");
    // Must come first: it fixes apphome and loads the saved properties into wconfig, and the lock,
    // error log, server port and channel below all read those values.
    initialize();

    InternalDocs.searchApplet();

    // If the lock is already held, the tool prints the lock file path and exits with status 1
    // without touching the channel.
    lock = new Locker(apphome, "conf", wconfig.localport);
    Request.localport = wconfig.localport;
    if ( lock.locked() ) {
      System.out.println("failed to start - a webconf is already running"+
			" or last time you exited");
      System.out.println("improperly. If you are really sure no"+
			" webconf is running, please restart\n" +
			"after removing the lock file:\n" + apphome + lock.getLockFile());
      System.exit(1);
      return;
    }
    lock.lock();

    // The shared timer is made a daemon before start so it never keeps the JVM alive on its own.
    if (timer == null) {
      timer = EventManager.shared();
      if (! timer.isAlive()) {
	timer.setDaemon(true);
	timer.start();
      }
    }

    startTime = System.currentTimeMillis();
    Logger.setErrorLogFile(apphome + "errlog");
    Logger.error(version +" started at " + Utilities.localDate(startTime));

    wui = new GUI(this);

    // before we display the GUI, start the cache server 
    // so that the applet can contact us right away
    server = new HttpServer(this, wconfig.localport);

    // A null or empty session name becomes "no name" on the channel.
    channel = new ConferenceChannel(wconfig);
    if (wconfig.sess.getName() == null || wconfig.sess.getName().length() == 0)
      channel.setName("no name");
    else channel.setName(wconfig.sess.getName());

    channel.setEventHandler(this);
    channel.setTopCachePath(apphome);

    SapMedia webMedium = wconfig.webMedium;
    channel.setProtocol("MIDP/LRMP-RTP");
    channel.setAddress(webMedium.getAddress());
    channel.setPort(webMedium.getPort());
    channel.setScope(webMedium.getTTL());
    channel.setBandwidth(wconfig.bandwidth);
    // A failed join ends the process with status 1, so wpool is only read from a channel that
    // joined.
    try { channel.join(); }
    catch (ChannelException e) {
      System.out.println("failed to join the channel");
      System.out.println(e.toString());
      System.exit(1);
    }
    wpool = channel.getCacheManager();

    SapMedia talkMedium = wconfig.talkMedium;
    try { talkMedium.setAddress(getTalkAddress(webMedium.getAddress())); }
    catch (UnknownHostException e) {
      Logger.fatal(this, "failed to set talk group address " + e);
    }
    talkMedium.setPort( webMedium.getPort() + 2 );
    talkMedium.setTTL(webMedium.getTTL());
    talkMedium.setBandwidth(wconfig.bandwidth);

    wui.pack();
    wui.setSize(380, 300);
    wui.setVisible(true);

    server.setHttpAllow(wconfig.httpAllow);
    // The server is created before the GUI but started only after the GUI is visible and the HTTP
    // access level is set.
    server.start();

    // enableSend loads and starts the list, here or when send is enabled from the menu.
    if (wconfig.listfile != null)
      autosender = new Automate(wconfig, this, wpool);
    // With -send given, enableSend also loads and starts the automatic URL list when one was
    // configured.
    if (wconfig.sendEnable) enableSend();

    // AutoUpdate exists only for a multicast web group; setAutoUpdate copes with it being null.
    if (webMedium.getAddress().isMulticastAddress())
      autoUpdate = new AutoUpdate(this);
    setAutoUpdate(wconfig.autoUpdate);

    wui.showStatus("INRIA " + version);
  }

  public int getVersionNumber() { return versionNumber; }

  // the talk group uses the web group address with the last byte shifted by 2
  protected String getTalkAddress(InetAddress addr) {
    if (! addr.isMulticastAddress()) return addr.getHostName();
    byte[] bytes = addr.getAddress();
    int last = 0xff & (int) bytes[bytes.length-1];
    if (last < 254) last+=2;
    else last-=2;
    last = (0xff & last);
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < bytes.length-1; i++) {
      buf.append(0xff & bytes[i]);
      buf.append('.');
    }
    buf.append(last & 0xff);
    return buf.toString();
  }

  /**
   * Builds the absolute apphome, creates it if missing, then merges defaults, ~/.RTPdefaults, the
   * values already in wconfig and the saved config file into the system properties, and finally
   * copies the merged values back into wconfig.
   */
  private void initialize() {
    File f;
    String p = System.getProperty(ENV_HOME);
    if (p.endsWith(File.separator)) apphome = Utilities.convertPathname(p + apphome);
    else apphome = Utilities.convertPathname(p + File.separator + apphome);	

    f = new File(apphome);
    if (! f.exists()) {
      f.mkdirs();
      System.out.println("webcanal created " + apphome);
    }

    // System properties serve as defaults behind this table, so lookups fall back to them, but
    // saving writes only the entries put into the table itself.
    Properties config = new Properties(System.getProperties());
    loadRTPDefaults(config);
    // A bandwidth of 0 is stored as 64 in the defaults.
    config.put("bandwidth", Integer.toString(wconfig.bandwidth > 0 ? wconfig.bandwidth : 64));
    config.put("sendEmbeddedOjects", "true");
    // Stored in seconds and read back in milliseconds: 30000 ms is written as "30" and restored as
    // 30000.
    config.put("embeddedUpdateTime", Integer.toString(wconfig.embeddedUpdateTime/1000));
    config.put("memCacheSize", Integer.toString(wconfig.memCacheSize));
    config.put("diskCacheSize", Integer.toString(wconfig.diskCacheSize));
    config.put("localport", Integer.toString(wconfig.localport));
    config.put("proxySet", "false");
    config.put("proxyHost", "your.proxy.host");
    config.put("proxyPort", "80");
    if (wconfig.autoUpdate) config.put("autoUpdate", "true");
    else config.put("autoUpdate", "false");	
    // Codes map to names 1 to localHost and 2 to localSite; any other code is written as anywhere
    // and reads back as 3.
    if (wconfig.httpAllow == 1) config.put("httpAllow", "localHost");
    else if (wconfig.httpAllow == 2) config.put("httpAllow", "localSite");
    else config.put("httpAllow", "anywhere");
    config.put("sendBuffSize", Integer.toString(wconfig.sendCacheSize));
    config.put("rcvBuffSize", Integer.toString(wconfig.rcvCacheSize));
    if (wconfig.reportFailure) config.put("reportFailure", "true");
    else config.put("reportFailure", "false");

    // A missing file is created from the defaults just built; an existing file is loaded over
    // them, so saved values win over the defaults but not over the fallbacks for user.rtpname and
    // user.email that follow.
    f = new File(apphome, configFile);
    try {
      if (! f.exists()) {
	FileOutputStream out = new FileOutputStream(f);
	config.save(out, version +" properties");
	System.out.println("created " + apphome + configFile);
	out.close();
      } 
      else {
	FileInputStream in = new FileInputStream(f);
	config.load(in);
	in.close();
      }
    }
    catch (IOException e) {
      System.out.println("config file error");
    }

    if (config.getProperty("user.rtpname") == null) {
      config.put("user.rtpname", System.getProperty("user.name"));
    }
    if (config.getProperty("user.email") == null) {
      config.put("user.email", System.getProperty("user.name") +"@"+
	  localHost.getHostName());
    }

    // From here on, System.getProperty returns the merged table, which the reads below and
    // saveConfig depend on.
    System.setProperties(config);

    wconfig.localport = Integer.parseInt(System.getProperty("localport")); 
    // The saved bandwidth is used only when none was given: with -b 128, wconfig keeps 128
    // whatever the file says.
    if (wconfig.bandwidth==0)
      wconfig.bandwidth =         
        Integer.parseInt(System.getProperty("bandwidth"));
    if (System.getProperty("sendEmbeddedOjects").equalsIgnoreCase("true"))
      wconfig.sendEmbeddedObjects=true;
    else wconfig.sendEmbeddedObjects=false;	

    if (System.getProperty("autoUpdate").equalsIgnoreCase("true"))
      wconfig.autoUpdate=true;
    else wconfig.autoUpdate=false;

    if (System.getProperty("httpAllow").equals("localHost"))
      wconfig.httpAllow=1;
    else if (System.getProperty("httpAllow").equals("localSite"))
      wconfig.httpAllow=2;
    else wconfig.httpAllow=3;

    wconfig.localRoot = System.getProperty("localRoot"); // no default

    if (System.getProperty("embeddedUpdateTime")!=null)
      wconfig.embeddedUpdateTime=Integer.parseInt(System.getProperty("embeddedUpdateTime"))*1000;	

    wconfig.sendCacheSize=Integer.parseInt(System.getProperty("sendBuffSize"));

    wconfig.rcvCacheSize=Integer.parseInt(System.getProperty("rcvBuffSize"));

    if (System.getProperty("reportFailure").equalsIgnoreCase("true"))
      wconfig.reportFailure=true;
    else wconfig.reportFailure=false;

    // Frames whose content type is in this list are never multicast by send, though they are still
    // displayed.
    wconfig.addDeny("application/postscript");
    wconfig.addDeny("application/x-tar");
    wconfig.addDeny("application/x-gtar");
    wconfig.addDeny("application/x-shar");
    wconfig.addDeny("application/zip");
    wconfig.addDeny("application/mac-binhex40");
    wconfig.addDeny("image/x-xbitmap");
    wconfig.addDeny("image/x-xpixmap");
    wconfig.addDeny("image/x-xwindowdump");
    wconfig.addDeny("audio/basic");
    wconfig.addDeny("audio/x-aiff");
    wconfig.addDeny("audio/x-wav");
    wconfig.addDeny("audio/x-sf");
    wconfig.addDeny("video/mpeg");
    wconfig.addDeny("video/quicktime");
    wconfig.addDeny("video/x-msvideo");
    wconfig.addDeny("video/x-sgi-movie");
  }

  /**
   * Reads ~/.RTPdefaults and takes only the "*rtpName:" and "*rtpEmail:" lines into user.rtpname
   * and user.email. A missing or unreadable file is logged, and the defaults are used.
   */
  private void loadRTPDefaults(Properties config) {
    String home = config.getProperty(ENV_HOME);
    String rtpDef = Utilities.convertPathname(home + "/.RTPdefaults");
    try {
      FileReader file =  new FileReader(rtpDef);
      String line;
      String value;
      BufferedReader br = new BufferedReader(file);
      while (true) {
	line = br.readLine();
	if (line == null) { br.close(); return; }
	// The value is the trimmed text after the first space, so "*rtpName: Some One" gives "Some
	// One"; a line with no space yields the whole line.
	value = line.substring(line.indexOf(" ")+1, line.length()).trim();
	if (line.startsWith("*rtpName:"))
	  config.put("user.rtpname", value);
	else
	  if (line.startsWith("*rtpEmail:")) config.put("user.email", value);
      }
    }
    catch (IOException e ) {
      Logger.error("read file error "+rtpDef);
    }
  }

  /**
   * Writes the current system properties, which initialize replaced with the merged table, after
   * refreshing the autoUpdate, localport, localRoot and httpAllow entries from wconfig.
   */
  public void saveConfig() {
    Properties config = System.getProperties();

    if (wconfig.autoUpdate) config.put("autoUpdate", "true");
    else config.put("autoUpdate", "false");

    config.put("localport", Integer.toString(wconfig.localport));
    if (wconfig.localRoot != null) 
      config.put("localRoot", wconfig.localRoot);

    if (wconfig.httpAllow == 1) config.put("httpAllow", "localHost");
    else if (wconfig.httpAllow == 2) config.put("httpAllow", "localSite");
    else config.put("httpAllow", "anywhere");

    // The config file is overwritten in full; failures are logged and do not stop the caller.
    File f = new File(apphome, configFile);
    try {
      FileOutputStream out =  new FileOutputStream(f);
      config.save(out, version +" properties");
      out.close();
    }
    catch (Exception e) {
      Logger.error(this, "failed to save config", e);
    }
  }

  /** called when an applet connects to this server */
  public void handleAppletConnection(AppletConnection conn) {
    // show the last received document
    showLastDocument();
  }

  public void handleOpenDocument(Request r) {
    // HttpResponder receives this instance through a static setter before every reply.
    HttpResponder.setParent(this);
    new HttpResponder().reply(r);
  }

  public String getApplicationName() { return version; }
  public static String getApplicationHome() { return apphome; }
  public ConferenceChannel getConferenceChannel() { return channel; }

  public SoftwareUpgradeChannelClient getUpdateChannel() {
    // Null when the web group is not multicast, since autoUpdate is then never created.
    if (autoUpdate != null) return autoUpdate.getChannel();
    else return null;
  }

  /**
   * Creates the chat channel on first use from the talk medium set up in the constructor. join is
   * tried on every call, and a failure is logged while the channel is still returned.
   */
  public ChatChannel getChatChannel() {
    if (talk == null) {
      talk = new ChatChannel();
      talk.setAddress(wconfig.talkMedium.getAddress());
      talk.setPort(wconfig.talkMedium.getPort());
      talk.setScope(wconfig.talkMedium.getTTL());
    }
    try { talk.join(); }
    catch (ChannelException e) {
      Logger.error(this, "failed to join the chat channel", e);
    }
    return talk;
  }

  public WebConfConfig getConfig() { return wconfig; }
  public int sendQueueSize() { return channel.getOutQueueSize(); }

  public int activeReceivers() {
    // -1: do not count the sender
    return channel.getReceiverCount()-1;
  }
  /**
   * Sets the flag, the channel and the GUI state, then either loads and starts the URL list or
   * tells the user to point the browser proxy at this host and port.
   */
  public void enableSend() {
    wconfig.sendEnable=true;
    channel.enableSend();
    wui.sendEnabled();
    if (autosender != null) {
      autosender.initialize(wconfig.listfile);
      autosender.start();
    } else
      showStatus("please set HTTP proxy to " + localHost.getHostName() + ":" + wconfig.localport + " in the browser");
  }
  /**
   * Clears the flag so send stops before anything reaches the channel, and stops the automatic
   * sender when there is one.
   */
  public void disableSend() {
    wconfig.sendEnable=false;
    channel.disableSend();
    wui.sendDisabled();
    if (autosender != null) autosender.terminate();
  }
  public boolean isSendEnabled() { return wconfig.sendEnable; }

  public void initUserInfo() { 
    channel.initUserInfo();
  }

  public void setHttpAllow(int httpAllow) { 
    server.setHttpAllow(httpAllow); 
  }

  public boolean autoUpdate() { return wconfig.autoUpdate; }

  /**
   * If enabling fails, the config flag and the GUI button are both turned back off, so the saved
   * setting matches what is running.
   */
  public void setAutoUpdate(boolean enable) {
    // Without a multicast web group autoUpdate stays null: only the button is turned back off.
    if (autoUpdate == null) {
      wui.updateAutoUpdateButton(false);
      return;
    }
    if (enable) {
      if (autoUpdate.enable()) wconfig.autoUpdate = true;
      else {
	wconfig.autoUpdate = false;
	wui.updateAutoUpdateButton(false);
      }
    } else {
      wconfig.autoUpdate = enable;
      autoUpdate.disable();
    }
  }

  /**
   * The config is saved and the lock released before the channels and server shut down and the
   * process exits with status 0.
   */
  public void quit() {
    saveConfig();
    if (timer != null) timer.stopEventManager();
    if (lock != null) lock.release();
    if (autoUpdate != null) autoUpdate.quit();
    channel.leave();
    if (talk != null) talk.leave();
    if (autosender != null) autosender.terminate();
    server.terminate();
    System.exit(0);
  }

 /**
  * sends a document and its nested objects
  */
  public void send(String url) {
    // Does nothing unless sending is enabled. Each URL is taken from the cache, or else fetched,
    // and a URL that yields nothing is skipped.
    if (! wconfig.sendEnable) return;
    WebFrame res = wpool.lookupCached(url);
    if (res == null)
      res = wpool.fetch(url, null, true, true);

    if (res != null) {
      send(res);
      Vector nested = res.nested();
      if (nested != null) {
	int n = nested.size();
	// Nested objects are walked from last to first, and each is marked embedded before it is sent.
	for (int i=n-1; i>=0; i--) {
	  url = (String) nested.elementAt(i);
	  res = wpool.lookupCached(url);
	  if (res == null)
	    res = wpool.fetch(url, null, true, true);
	  if (res != null) {
	    res.embedded = true;
	    send(res);
	  }
	}
      }
    }
  }

  /**
   * Displays the frame, then multicasts it if every filter below passes. Frames titled "WebConf
   * Client" are dropped before either step.
   */
  public void send(WebFrame frame) {
    if (frame.title() != null && frame.title().equals("WebConf Client")) {
      return;
    }
    String url = frame.getURL();
    WebFrame parent = HttpResponder.parentFrame(url);
    if (parent != null) {
      frame.embedded = true;
      // Climbs from the immediate parent to the first ancestor that is not embedded, or to the
      // last one HttpResponder knows, and schedules that page rather than the object itself.
      while (parent.embedded) {
	WebFrame grandParent = HttpResponder.parentFrame(parent.getURL());
	if (grandParent==null) break; 
	parent = grandParent;
      }
      scheduleShow(parent.getURL(), showDelay);
    } 
    else {
      frame.embedded = false;
      // Only a top-level HTML frame is shown at once and put in the location field; other
      // top-level types are not displayed.
      if (frame.getContentType().startsWith("text/html")) {
	  showDocument(url);
	  setLocation(url);
      }
    }

    // Display happens even with sending disabled; every check from here on only decides whether to
    // multicast.
    if (! wconfig.sendEnable) return;

    // Status codes of 300 and above are not sent.
    if (frame.getStatus() >= 300) return;

    if (wconfig.denylist.contains(frame.getContentType())) return;

    // A maxsize of zero or less turns the size limit off.
    if (wconfig.maxsize > 0 && frame.getContentLength() > wconfig.maxsize) return;

    // A count of 1 or less means only this sender is present, so there is no one to send to.
    if (channel.getReceiverCount() <= 1) return;

    channel.send(frame);
  }

  /**
   * Runs on the shared timer when a scheduleShow delay expires.
   */
  public void handleTimerEvent(Object source, long time) {
    // we should not be sending anything here
    event = null;
    if (toShow != null) showDocument(toShow);
  }

  /**
   * Writes one tab-separated line per attendee: name or CNAME, email or CNAME, unsigned ID with
   * the CNAME host, and status. An empty or null converted path writes nothing, and I/O errors are
   * logged.
   */
  public void saveMemList(String path) {
    String s = Utilities.convertPathname(path);
    if (s == null || s.length() == 0) return;
    Enumeration members = channel.getAttendees();
    try {
      OutputStream out = new FileOutputStream(s);
      while (members.hasMoreElements()) {
        RTPSource m = (RTPSource) members.nextElement();
        StringBuffer buf = new StringBuffer();

	if (m.getName() != null && m.getName().length() > 0)
	  buf.append(m.getName());
	else
	  buf.append(m.getCName());
	buf.append("\t");
	if (m.getEmail() != null && m.getEmail().length() > 0)
	  buf.append(m.getEmail());
	else
	  buf.append(m.getCName());
	buf.append("\t");
        // Masked to print as unsigned, so an ID of -1 prints as 4294967295.
        buf.append(m.getID() & 0xFFFFFFFFL);
	// For CNAME "user@hostA" this appends "/hostA"; a CNAME with no '@', or one starting with it,
	// is appended whole.
	int p = m.getCName().indexOf('@');
	if (p > 0) buf.append("/" + m.getCName().substring(p+1));
        else buf.append("/" + m.getCName());
	buf.append("\t");
	if (m.getStatus() == RTPSource.Active) buf.append("active");
	else if (m.getStatus() == RTPSource.BeingLost) buf.append("lost");
	else if (m.getStatus() == RTPSource.Gone) buf.append("gone");
	else if (m.getStatus() == RTPSource.Sending) buf.append("sending");
	else buf.append(Integer.toString(m.getStatus()));
        buf.append("\n");
        byte[] data = buf.toString().getBytes();
        out.write(data, 0, data.length);
      }
      out.close();
    } 
    catch(IOException ioe) {
      Logger.error(this, "failed to save the list of participants " + ioe);
    }
  }

  public void showStatus(String status) {
    if (wui != null) wui.showStatus(status);
  }

  public void showStatus(Channel channel, String status) {
    if (wui != null) wui.showStatus(status);
  }

  public void showError(String[] errors) {
    if (wui != null) wui.showError(errors);
  }

  public void showAttendees(int n) {
    if (wui != null) wui.showAttendees(n);
  }

  // draws the busy meter in the GUI
  public void showBusyStatus(Channel channel, int status) {
    if (wui != null) wui.drawMeter(status);
  }

  private void setLocation(String url) {
    if (wui != null) wui.setLocation(url);
  }

  /**
   * Codes 32, 33 and 34 are passed unchanged to showAttendees; every other code is ignored.
   */
  public void processChannelEvent(Channel channel, int event) {
    switch (event) {
      case 32:
      case 33:
      case 34:
	showAttendees(event);
	break;
    }
  }

  /**
   * Handles a frame arriving from the channel, marking it embedded when the stats know a parent
   * for its URL.
   */
  public void processResource(Channel channel, Object o, MidpEntity r) {
    WebFrame res = (WebFrame) o;
    String url = res.getURL();
    WebFrame parent = this.channel.getStats().parentReceivedFrame(url);
    res.embedded = parent != null;
    // With action 5 the frame's own URL is displayed: at once when nestedInCache is set after
    // checkNested, otherwise after 4000 ms.
    if (res.action == 5) {
      Logger.trace(this, "show "+ url);
      wpool.checkNested(res);
      if (res.nestedInCache) showDocument(url);
      else scheduleShow(url, 4000);
      setLocation(url);
    } 
    else {
      // A frame that is not embedded and has a different action is cached but not displayed.
      if (! res.embedded) return;
      wpool.checkNested(parent);
      boolean scheduled;
      // The delay is needed as soon as any ancestor visited has nestedInCache unset; once it is,
      // checkNested is no longer called for higher ancestors.
      if (parent.nestedInCache) scheduled = false;
      else scheduled = true;
      // Climbs to the first ancestor that is not embedded or to the last one the stats know, and
      // displays that page rather than the received object.
      while (parent.embedded) {
	res = this.channel.getStats().parentReceivedFrame(parent.getURL());
	if (res == null) break;
	parent = res;
	if (! scheduled) {
	  wpool.checkNested(parent);
	  if (! parent.nestedInCache) scheduled = true;
	} 
      }
      if (scheduled) scheduleShow(parent.getURL(), showDelay);
      else showDocument(parent.getURL());
    }
  }

  // shows a document according to the current display mode
  public void showDocument(String url) {
    // Cancels any pending delayed display first; a null URL returns without cancelling anything.
    if (url == null) return;
    if (event != null) timer.recallTimer(event);
    switch (wconfig.displayMode) {
      case WebConfConfig.DisplayDoc : {
        // internal documents are not shown here
        if (url.indexOf("/_InNeR_/") >= 0) break;
        // The URL is passed behind a "/|" prefix, and the status message is the source from
        // getSource, a colon, and the URL.
        server.showDocument("/|" + url);
      	String s = wpool.getSource(url);
      	String state = s + ": " + url;
      	server.showMessage(state);
      	break;
      }
      /* show a special page containing a table of all received docs 
       * when the document is newer than the list (time stamp InternalDocs.listTime)
       */
      case WebConfConfig.DisplayAllList : {
        // The list page is redisplayed only when the document's cache date is later than
        // InternalDocs.listTime.
        if (wpool.getCacheDate(url) > InternalDocs.listTime) {
	      server.showDocument("/_InNeR_/cache.html");
	      server.showMessage("List of all received documents");
        }
        break;
      }	

      case WebConfConfig.DisplaySessionList : 
	if (wpool.getCacheDate(url) > InternalDocs.listTime) {
	  server.showDocument("/_InNeR_/sess_cache.html");
	  server.showMessage("List of received documents in this session");
	}
	break;
    }
    // empty toShow so that the timed event does nothing on expiration
    toShow = null;
  }

  /**
   * Ignored outside DisplayDoc mode. Any pending display is replaced, so only the latest URL
   * shows, after delay milliseconds.
   */
  public void scheduleShow(String url, int delay) {
    // no need to do that if the document is not really shown
    if (wconfig.displayMode != WebConfConfig.DisplayDoc) return;
    if (event != null) timer.recallTimer(event);
    event = timer.registerTimer(delay, this, null);
    toShow = url;
  }

  /**
   * Uses the last received text/html frame, and shows it only if its URL is still in the cache.
   */
  public void showLastDocument() {
      HttpReplyHeader rh = lastReceivedFrame("text/html");
      if (rh != null && wpool.isCached(rh.getURL())) showDocument(rh.getURL());
      else server.showMessage("no new document");
  }

  public RTPSource whoami() {
    // The channel's own entity exposes its RTP source through getLowerLayerReference.
    return (RTPSource) channel.whoami().getLowerLayerReference();
  }

  public SapSession getSession() { return wconfig.sess; }
  public LrmpStats getLrmpStats() { return channel.getLrmpStats(); }
  public Enumeration getAttendees() { return channel.getAttendees(); }
  public RTPSource getAttendee(int n) { return channel.getAttendee(n); }

  /**
   * The display mode is switched even when no applet is connected, so the list appears when one
   * connects later.
   */
  public void displayCache() { 
    wconfig.displayMode = WebConfConfig.DisplayAllList;
    if (server.hasAppletConnected()) {
      server.showDocument("/_InNeR_/cache.html");
      server.showMessage( "List of all received documents");
    } else {
      showStatus("no applet running, load http://" +
	localHost.getHostName() +
	":" + wconfig.localport +
	"/ in your browser");
    }
  }

  public void displayCacheOfSession() {
    wconfig.displayMode = WebConfConfig.DisplaySessionList;
    if (server.hasAppletConnected()) {
      server.showDocument("/_InNeR_/sess_cache.html");
      server.showMessage("List of received documents in this session" );
    } else {
      showStatus("no applet running, load http://" +
    	localHost.getHostName() +
    	":" + wconfig.localport +
      "/ in your browser");
    }
  }

  /**
   * Returns to showing single documents; with an applet connected the last received HTML page is
   * displayed.
   */
  public void displayMostRecent() { 
    wconfig.displayMode = WebConfConfig.DisplayDoc; 
    if (server.hasAppletConnected()) 
    showLastDocument();
     else {
    showStatus("no applet running, load http://" +
	    localHost.getHostName() +
	    ":" + wconfig.localport +
	    "/ in your browser");
    }
  }

  public WebPool getCacheManager() { return wpool; }
  public void clearCache() { wpool.clearCache(); }
  public void removeFromCache(String url) { wpool.clearCache(url); }
  public WebFrame lastReceivedFrame(String contentType) {
   return channel.getStats().lastReceivedFrame(contentType);
  }

  public WebFrame parentReceivedFrame(String url) { 
    return channel.getStats().parentReceivedFrame(url); 
  }

  //////////////////////////////////// command-line and main ///////////////
  private static void usage() {
    PrintStream out = System.out;
    out.println("usage: java inria.apps.webconf.WebConf [options] address/port/ttl");
    out.println("where options include:");
    out.println("-version : print version.");
    out.println("-help    : print usage.");
    out.println("-verbose : run in verbose mode.");
    out.println("-debug   : enable printing debug messages.");
    out.println("-send    : enable sending.");
    out.println("-C name  : session name.");
    out.println("-l file  : list of URLs to send.");
    out.println("-b kbs   : bandwidth (kb/s).");

    System.exit(1);
  }

  private static void fatal(String message) {
    System.out.println("webconf: " + message);
    System.exit(1);
  }

  /**
   * Parses options and the address/port[/ttl] argument into the first SAP medium of the session,
   * checks ranges, then starts the tool.
   */
  public static void main(String[] args) {
    PrintStream out = System.out;
    WebConfConfig wconfig = new WebConfConfig();
    SapSession sess = wconfig.sess;
    // All command-line network settings go into this first medium, which the constructor reads
    // back as the web medium.
    SapMedia sm = (SapMedia)sess.getMedia().firstElement();

    Logger.setDebug(false);
    Logger.setTrace(false);

    // Look for options
    int n = args.length;
    for (int i=0; i<n; ++i) {
      if (args[i].equals("-t")) {
        // -t takes the next argument as the TTL; a missing value prints usage and exits.
        if (++i > n-1) {
          out.println("missing ttl");
          usage();
        } else {
	  try { sm.setTTL(Integer.parseInt(args[i])); }
	  catch (NumberFormatException e) {
	    fatal("invalid ttl - " + args[i]);
	  }
        }
      } else if (args[i].equals("-version")) {
        out.println(WebConf.version);
        System.exit(0);
      } else if (args[i].equals("?") || args[i].equals("-help")) {
			  usage();
      } else if (args[i].equals("-debug")) {
	wconfig.debug = true;
	Logger.setDebug(true);
	out.println("run in debug mode");
      } else if (args[i].equals("-verbose")) {
	wconfig.trace = true;
	Logger.setTrace(true);
      }	else if (args[i].equals("-send")) {
	wconfig.sendEnable = true;
      } else if (args[i].equals("-l")) {
	wconfig.listfile = args[++i];
      } else if (args[i].equals("-b")) {
	wconfig.bandwidth = Integer.parseInt(args[++i]);
      } else if (args[i].equals("-C")) {
        StringBuffer name = new StringBuffer();
        // Collects the following words as the session name, joined by single spaces, until a known
        // option appears; that option is then handled by the outer loop.
        for (++i; i < args.length; ++i) {
          if (args[i].equals("-debug") ||
	      args[i].equals("-version")||
	      args[i].equals("-verbose")||
	      args[i].equals("-t")      ||
              args[i].equals("-l")      ||
              args[i].equals("-b")      ||
	      args[i].equals("-send")   ||
	      args[i].equals("-help")) {
	    --i;
	    break;
	  }
          if ((args[i].indexOf("/") > 0) && (i == args.length-1)) {
            --i;
            break;
          }
          if (name.length() > 0) name.append(" ");
	  name.append(args[i]);
	}
        sess.setName(name.toString());
      } else if (args[i].startsWith("-")) {
	out.println("unknown option: [" + args[i] + "]");
	usage();
	System.exit(1);
      } 
      else {
	int first = args[i].indexOf("/");
	// usage exits, so substring never sees -1.
	if (first < 0) usage();
	
	String dest = args[i].substring(0, first);
	try { sm.setAddress(dest); }
	catch (UnknownHostException e) {
	  fatal("bad dest address - " + dest);
	}
	
	int second = args[i].indexOf("/", first + 1);
	if (second < 0) {
	  String port = args[i].substring(first + 1);
	  try { sm.setPort(Integer.parseInt(port)); }
	  catch (NumberFormatException e) {
            fatal("port is not an integer - " + port);
	  }
	  // The address/port form sets the TTL to 15, replacing any value given earlier with -t.
	  sm.setTTL(15);
	}
	else {
	  String port = args[i].substring(first + 1, second);
	  try { sm.setPort(Integer.parseInt(port)); }
	  catch (NumberFormatException e) {
            fatal("port is not an integer - " + port);
	  }
	  String ttl = args[i].substring(second + 1);
	  try { sm.setTTL(Integer.parseInt(ttl)); }
	  catch (NumberFormatException e) {
	    fatal("ttl is not an integer - " + ttl);
	  }
	}
      }
    }
  
    // Check arguments
    if (sm.getAddress() == null) fatal("missing or bad dest address");
    // Ports outside 1 to 65535 and TTLs outside 1 to 255 end the process through fatal.
    if (sm.getPort() <= 0 || sm.getPort() > 65535)
      fatal("port " + sm.getPort() + " not in range 1 - 65535");
    if (sm.getTTL() <= 0 || sm.getTTL() > 255)
      fatal("ttl " + sm.getTTL() + " not in range 1 - 255");
    
    // main returns after this; the GUI and server started by the constructor keep the tool
    // running.
    new WebConf(wconfig);
  }

}// WebConf
