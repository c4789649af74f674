/*
 * Reads a list file of URLs, loads each one over HTTP or from a local file into the WebPool cache
 * together with its nested resources, and records the URL of every loaded frame. start then runs a
 * background thread that sends these cached frames through WebConf, one by one and over and over,
 * while receivers are connected. initialize must run before start, because run reads the list that
 * setup fills. Both setup and run do nothing when sending is disabled in the configuration.
 */
package inria.apps.webconf;

import inria.net.http.HttpException;
import inria.net.http.Request;
import inria.util.Logger;
import inria.www.HttpLoader;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * This class makes WebConf load a list of URLs, including their
 * nested resources, and send them repeatedly to the active receivers.
 */

public class Automate implements Runnable {

  /**
   * Provides the active receiver count, the send queue size and send.
   */
  private WebConf		sserver;
  private WebPool		wpool;
  private WebConfConfig	wconfig;
  private Thread		thread;

  Automate(WebConfConfig wconfig, WebConf sserver, WebPool wpool) {
    this.wconfig = wconfig;
    this.sserver = sserver;
    this.wpool   = wpool;
  }

  /**
   * Frame URLs in load order, each page followed by its nested resources; run cycles through them.
   */
  private Vector urls = new Vector();

  /**
   * initialize automate, including parsing of the list file
   */
  public void initialize(String fname) {
    BufferedReader		br;
    String		line;
    Vector		vurls;

    // Clearing lets a second initialize replace the list instead of extending it.
    urls.removeAllElements();
    try {
      br = new BufferedReader(new FileReader(fname));
    }
    catch (IOException e) {
      Logger.fatal(this, "list file doesn't exist " + fname);
      return;
    }
    vurls = new Vector();
    try {
      do {
	line = br.readLine();
	if (line == null) {
	  break;
	}
	// Only empty lines are skipped; lines are not trimmed.
	if (line.length() == 0) {
	  continue;
	}
	vurls.addElement(line);
      } while (true);
    }
    catch (IOException e) {
      Logger.fatal(this, "failed to read list file " + e);
    }
    try { br.close(); } catch (IOException e) {}
    // An empty list is only logged; setup then adds nothing.
    if (vurls.size() <= 0) {
      Logger.fatal(this, "null url list");
    }
    setup(vurls);
  }

  private void setup(Vector v) {
    Request	r;
    WebFrame	wf;
    int		n;
    String	url;

    if (!wconfig.sendEnable) {
      Logger.fatal(this, "send not enabled");
      return;
    }
    for (n = 0; n < v.size(); n++) {
      url = (String) v.elementAt(n);
      try {
	r = new Request(url);
      } catch (HttpException e) {
	Logger.fatal(this, e.toString());
	continue;
      }

      // An unsupported type is only logged; neither loader runs, so an uncached URL ends as
      // "failed to load" and is skipped, while a cached one is still used.
      if ((r.getType() != 1) && (r.getType() != 3)) {
	Logger.fatal(this, "not supported url " + url);
      }
      String wfu = r.getURLString();
      wf = null;
      if (!wpool.isCached(wfu)) {
	if (r.getType() == 1) {
	  wf = loadURL(wfu);
	}
	else if (r.getType() == 3) {
	  wf = loadFile(wfu, r.getFile());
	}
	if (wf == null) {
	  Logger.fatal(this, "failed to load " + wfu);
	  continue;
	}
      }
      else {
	wf = wpool.lookupCached(wfu);
      }

      // do not add WebConf Client to the list
      if ((wf.title() == null) || !wf.title().equals("WebConf Client")) {
	// The frame's own URL is stored, which after a redirect can differ from the listed one.
	urls.addElement(wf.getURL());
	Vector cl = wf.nested();
	if ((cl != null) && cl.size() > 0) {
	  // Recursing casts each nested element to String, so nested() must return URL strings.
	  setup(cl);
	}
      }
    }
  }

  public void start() {
    if (thread == null) {
      thread = new Thread(this);
      thread.setName(getClass().getName());
      thread.start();
    }
  }

  public void terminate() {
    // Nulling the thread lets start create a new one.
    if (thread != null) {
      thread.stop();
      thread = null;
    }
  }

  /**
   * Synchronized because wait requires the monitor; the waits are timed polls, since no notify
   * appears in this class.
   */
  public synchronized void run() {
    WebFrame	wf;
    String	url;
    int		n;

    if (!wconfig.sendEnable) {
      Logger.fatal(this, "send not enabled");
      return;
    }
    do {
      // With no receivers it waits ten seconds and checks again; an interrupt is logged and the
      // pass runs anyway.
      if (sserver.activeReceivers() <= 0) {
	try {
	  wait(10000); // check every 10s if any receiver connected
	  continue;
	} catch (InterruptedException e) {Logger.error(this, "send interrupted");}
      }

      for (n = 0; n < urls.size(); n++) {

	// A pass is abandoned when the receivers leave, and the outer loop goes back to waiting.
	if (sserver.activeReceivers() <= 0) {
	  break;
	}
	if (!wconfig.sendEnable) {
	  return;
	}

	// Waits at least two seconds before each send and keeps waiting until the send queue is empty;
	// an interrupt ends the wait early.
	do {
	  try {
	    wait(2000);
	  } catch (InterruptedException e) {Logger.error(this, "send interrupted"); break;}
	} while (sserver.sendQueueSize() != 0);

	url = (String) urls.elementAt(n);

	wf = wpool.lookupCached(url);

	sserver.send(wf);
      }
    } while (true);
  }

  private WebFrame loadURL(String url) {
    InputStream 	is;
    WebFrame	wf;
    OutputStream	os;
    int		n;
    byte[]		buf;
    URLConnection	uc;

    wf = wpool.lookupTmp(url);

    Logger.trace(this, "load " + wf.getURL());
    
    try {
      uc = HttpLoader.open(new URL(wf.getURL()));
      is = uc.getInputStream();
    }
    catch (MalformedURLException e) {
      Logger.error(this, "bad URL " + wf.getURL());
      wpool.failed(wf);
      return null;
    }
    catch (IOException e) {
      Logger.error(this, "remote get error " + e);
      wpool.failed(wf);
      return null;
    }
    
    if (is == null) {
      wpool.failed(wf);
      return null;
    }

    buf = new byte[1024];

    // A redirect to a URL not starting with "file" is loaded again under the final URL and that
    // frame is returned; a "file" target is stored under the original URL.
    if (!url.equals(uc.getURL().toExternalForm())) {
      String newurl = uc.getURL().toExternalForm();
      if (!newurl.startsWith("file")) {
	return loadURL(newurl);
      }
    }

    wf.fixHeader(uc);
    wpool.initializeOutput(wf);
    os = wf.outputStream();
    if (os == null) {
      wpool.failed(wf);
      return null;
    }
    try {
      do {
	n = is.read(buf, 0, buf.length);
	// A read that returns zero or less ends the copy.
	if (n <= 0) {
	  break;
	}
	os.write(buf, 0, n);
      }
      while (true);
    }
    catch (IOException e) {
      Logger.error(this, "load URL error " + e);
      wpool.failed(wf);
      return null;
    }
    wpool.complete(wf);
    return wf;
  }

  /**
   * Same flow as loadURL, but reads a local file and builds the header from the file name.
   */
  private WebFrame loadFile(String url, String fname) {
    InputStream 	is;
    WebFrame	wf;
    OutputStream	os;
    int		n;
    byte[]		buf;

    wf = wpool.lookupTmp(url);

    Logger.trace(this, "load file " + fname);
    
    try {
      is = new FileInputStream(fname);
    }
    catch (IOException e) {
      Logger.error(this, "failed to open file " + e);
      wpool.failed(wf);
      return null;
    }
    
    if (is == null) {
      wpool.failed(wf);
      return null;
    }

    buf = new byte[1024];

    wf.fixHeader(fname);
    wpool.initializeOutput(wf);
    os = wf.outputStream();
    if (os == null) {
      wpool.failed(wf);
      return null;
    }
    try {
      do {
	n = is.read(buf, 0, buf.length);
	if (n <= 0) {
	  break;
	}
	os.write(buf, 0, n);
      }
      while (true);
    }
    catch (IOException e) {
      Logger.error(this, "load URL error " + e);
      wpool.failed(wf);
      return null;
    }
    wpool.complete(wf);
    return wf;
  }

}
