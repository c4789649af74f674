/*
 * Runs the tuner application. The constructor takes a lock for the home directory and port, builds
 * the HTTP cache, the channel client manager and a local HTTP server, shows the AWT window, starts
 * both services and then applies the auto-update setting. Channel callbacks pass news to the
 * window and, in display mode 1, also to the HTTP server. Browser requests go to HttpResponder.
 * Documents are addressed by temporary URLs of the form "/%<channel id>/|<url>", which getFrame
 * parses, remembering the channel so that later bare names and getInputStream resolve against it.
 * quit undoes this setup in order and exits.
 */
package inria.apps.tuner;

import inria.apps.tuner.awt.GUI;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelClientManager;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.file.FileChannelClient;
import inria.gib.midp.MidpEntity;
import inria.net.http.AppletConnection;
import inria.net.http.HttpHandler;
import inria.net.http.HttpServer;
import inria.net.http.Request;
import inria.util.Locker;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.HtmlGenerator;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class Tuner implements HttpHandler, ChannelEventHandler {
    /**
     * WebTuner Application.
     *
     * Channel client with a local HTTP interface for WWW browsers
     */

    public final static String version = "WebTuner-2.4b9";
    public final static int versionNumber = 249;

    /**
     * Appended directly to wconfig.homedir, so homedir is expected to end with a path separator;
     * the lock-file message and the error log build their paths the same way.
     */
    private static String httpCacheDir = "http";

    /**
     * Static, and set once in the constructor before HttpResponder.initialize is called.
     */
    public static long startTime;

    private Locker lock;
    public  GUI wui;

    private ChannelClientManager chanman; // channel clients

    private HttpServer bserver; // local WWW interface

    private WebPool httpCache;

    private TunerConfig wconfig;

    // constant for URL
    public final static String tmpURLPrefix = "/%";

    /**
     * Channel id taken from the last temporary URL that getFrame parsed; 0 means no channel has
     * been chosen yet. getFrame and getInputStream share this value across requests.
     */
    public int curViewedChannel;

    // Automatic updating

    AutoUpdate autoUpdate;

    Tuner(TunerConfig config)
    {
        wconfig = config;
        // The lock is keyed on the home directory, the name "tuner" and the local port.
        lock = new Locker(wconfig.homedir, "tuner", wconfig.localport); 
        // Set before the HttpServer is created, because Request keeps the port in a static field.
        Request.localport = wconfig.localport;

        // A held lock stops startup with exit status 1 before any cache, manager or server is
        // created.
        if (lock.locked()) {
            System.out.println("failed to start - a webtuner is already running or last time you exited");
            System.out.println("improperly. If you are really sure no webtuner is running, please restart");
            System.out.println("after removing the lock file:");
            System.out.println(wconfig.homedir + lock.getLockFile());
            System.exit(1);
            return;
         }
        lock.lock();

        // Initialize the Http cache

    	String cachepath = Utilities.convertPathname(wconfig.homedir + Tuner.httpCacheDir);
    	httpCache = new WebPool(cachepath);
    	startTime = System.currentTimeMillis();
    	// Called before bserver exists, so the responder is set up before any browser request can
    	// arrive.
    	HttpResponder.initialize(this);

    	// Initialize the ChannelClientManager

        try {
            chanman = new ChannelClientManager(httpCache, wconfig.homedir);
        } catch (Exception e) {
            Logger.fatal(this, "failed to create channel manager - " + e);
        } 

        // Initialize the http interface to WWW browser
    
        bserver = new HttpServer(this, wconfig.localport);
	    // The handler is registered before chanman.start(), so no channel event is lost.
	    chanman.setChannelEventHandler(this);

        // Create and start the user interface

        wui = new GUI(this); 
    	wui.pack();
    	wui.setSize(460, 400);
    	wui.show();

        // Start the channel manager and the web server

        chanman.start();
        bserver.start();

        // Enable log file
        
        if (wconfig.errlog) {
            Logger.setErrorLogFile(wconfig.homedir + "errlog");
        }
        
        // Created after the GUI because setAutoUpdate may call wui.updateAutoUpdateButton when
        // enabling fails.
        autoUpdate = new AutoUpdate(this);
        setAutoUpdate(wconfig.autoUpdate);

    }
    
    public int getVersionNumber() {
        return versionNumber;
    }

    public ChannelClientManager getChannelManager() {
        return chanman;
    }

    public WebPool getHttpCache() {
        return httpCache;
    }

    public String getApplicationName() {
        return version;
    }

    public String getApplicationHome() {
        return wconfig.homedir;
    }

    public TunerConfig getConfig() {
        return wconfig;
    }

    public void setHttpAllow(int rule) {
        bserver.setHttpAllow(rule);
    }
    
    public boolean autoUpdate() {
    	return wconfig.autoUpdate;
    }
    
    /**
     * Enabling can be refused. If AutoUpdate.enable() returns false, the stored flag becomes false
     * and the GUI button is reset. Disabling always stores false and calls disable().
     */
    public void setAutoUpdate(boolean value) {
    	if (value) {
    	    if (autoUpdate.enable()) {
                wconfig.autoUpdate = true;
            }
            else {
                wconfig.autoUpdate = false;
                wui.updateAutoUpdateButton(false);
            }
    	}
    	else {
    	    wconfig.autoUpdate = value;
            autoUpdate.disable();
    	}
    }
     
    /**
     * Shuts down in a fixed order: release the lock, save the auto-update flag, stop auto-update,
     * the channel manager and the HTTP server, then exit with status 0. The flag is written into
     * the JVM system properties, so Starter.saveConfig receives all of them, not only this key.
     */
    public void quit() { 
        if (lock != null)
            lock.release();

        // Save the auto update setting

        Properties props = System.getProperties();
        
        if (wconfig.autoUpdate)
            props.put("autoUpdate", "true"); 
        else
            props.put("autoUpdate", "false");         

        Starter.saveConfig(props);

        if (autoUpdate != null) {
            autoUpdate.quit();
        }

        if (chanman != null) {
            chanman.stop();
        }
           
        bserver.terminate();

        System.exit(0);
    }

    public void showStatus(String message) {
        if (wui != null) {
    	    wui.showStatus(message);
    	}
    }

    public void showStatusInApplet(String message) {
        bserver.showMessage(message);
    }

    public void showError(String message[]) {
        if (wui != null) {
            wui.showError(message);
        }
    }

    public void showAttendees(int ns) {
    	if (wui != null) {
	        wui.showAttendees(ns);
        }
    }

    /**
     * The resource object must be a WebFrame. Embedded frames are skipped. For the others, display
     * mode 1 sends the temporary URL and a "channel: url" status line to the HTTP server, and the
     * window is told whenever it exists.
     */
    public void processResource(Channel chan, Object o, MidpEntity meta) {
        WebFrame b = (WebFrame) o;
        if (!b.embedded) {
            String status = chan.getName() + ": " + b.getURL();
            if (wconfig.displayMode == 1) {
                bserver.showDocument(getTmpURL(chan, b));
                bserver.showMessage(status);
            }
            if (wui != null) {
                wui.processResource(chan, b);
            }
        }
    }

    public void showBusyStatus(Channel chan, int count) {
        if (wui != null) {
            wui.showBusy(count > 0);
        }
    }

    /**
     * Requires wui to be set; there is no null check here.
     */
    public void showStatus(Channel b, String status) {
        wui.showStatus(b.getName() + ": " + status);
    }

    /**
     * Only event code 6 (cache cleaned) is handled: it posts a status line and refreshes that
     * channel's table of contents. All other codes are ignored.
     */
    public void processChannelEvent(Channel channel, int event) {
	    switch (event) {
          case 6: // cache cleaned
	    if (wui != null) {
	    	wui.showStatus(channel.getName() + ": cache is cleaned");
	    	wui.updateToc(channel);
	    }
	    break;
        }
    }

    public void handleAppletConnection(AppletConnection conn) {
    }

    /**
     * Each request gets a new HttpResponder.
     */
    public void handleOpenDocument(Request request)
    {
        new HttpResponder(this).reply(request);
    }

    /**
     * newListSince is a span in milliseconds counted back from now. For example, 86400000 lists
     * what arrived in the last day. A result of exactly 0 would fall into the "all documents"
     * branch of getDocList.
     */
    public HtmlGenerator getNewList() {
        return getDocList(System.currentTimeMillis() - wconfig.newListSince);
    }

    public HtmlGenerator getAllList() {
        return getDocList(0);
    }

    /**
     * Builds an HTML page with one section for each file channel client that has entries. A since
     * value of 0 selects the unfiltered table of contents and the "All documents" header. Each
     * entry links to its temporary URL and is labelled with its title, or with its URL when there
     * is no title.
     */
    private HtmlGenerator getDocList(long since) {
        HtmlGenerator hg = new HtmlGenerator();
	    if (since != 0) {
            hg.appendHeader("New documents received since " + Utilities.shortDateWithWeekday(since));
	    } else { 
            hg.appendHeader("All documents received");
	    }
        Vector clients = chanman.getFileChannelClients();
        for (int i =0; i < clients.size(); i++) {
            FileChannelClient client = (FileChannelClient)clients.elementAt(i);
            Vector toc = (since  != 0) ? client.getTOC(wconfig.displayEmbedded, since) : 
						 client.getTOC(wconfig.displayEmbedded);
            // Clients with a null or empty table of contents get no heading at all.
            if (toc == null || toc.size() == 0) {
		    continue;
	    }
            hg.append("<p><h4>" + escapeHtml(client.getName()) + "</h4>");
            hg.append("<ul>");
            for (int j = 0; j < toc.size(); j++) {
                WebFrame b = (WebFrame)toc.elementAt(j);
                // The href is escaped as well, so a quote inside a URL cannot end the attribute
                // early.
                hg.append("<li> <a href=\"" + escapeHtml(getTmpURL(client,b)) + "\">");
                if (b.title() != null) {
                    hg.append(escapeHtml(b.title()) + "</a>");
                } else {
                    hg.append(escapeHtml(b.getURL())  + "</a>");
                }
            }
            hg.append("</ul>");
        }
        hg.appendTail();
        return hg;
    }

    /**
     * Null prints as "null" because of String.valueOf. "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeHtml(String s) {
        s = String.valueOf(s);
        // The initial capacity is only the input length; the buffer grows when entities are added.
        StringBuffer sb = new StringBuffer(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
              case '<': sb.append("&lt;"); break;
              case '>': sb.append("&gt;"); break;
              case '&': sb.append("&amp;"); break;
              case '"': sb.append("&quot;"); break;
              case '\'': sb.append("&#39;"); break;
              default: sb.append(c);
            }
        }
        return sb.toString();
    }


    public String getTmpURL(Channel channel, WebFrame b) {
        return tmpURLPrefix + Long.toString(channel.getID() & 0xffffffffL) +
              '/' + '|' + b.getURL();
    }

    public WebFrame getFrame(String fileName) {
        Logger.trace(this, "GET " + curViewedChannel);
        if (fileName.startsWith(tmpURLPrefix)) {
            int i = fileName.indexOf("/|", 2);
            if (i > 0) {
                try {
                    curViewedChannel = (int)Long.parseLong(fileName.substring(2, i));
		} catch (NumberFormatException e) {
                    curViewedChannel =0;
		    return null;
		}
                return chanman.getFrame(curViewedChannel, fileName.substring(i+2));
            }
        } else {
	    if (curViewedChannel != 0 ) {
                return chanman.getFrame(curViewedChannel, fileName);
	    }
        }
        return null;
    }

    /**
     * Reads from the channel chosen by the last getFrame call, so it has to follow getFrame for
     * the same frame.
     */
    public InputStream getInputStream(WebFrame b) {
        return chanman.getInputStream(curViewedChannel, b);
    }


}
