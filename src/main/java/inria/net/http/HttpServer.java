package inria.net.http;

import inria.util.Logger;
import inria.util.Utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * HttpServer: the small HTTP/1.0 server for the user's browser. Each
 * accepted connection is checked against the access rule, its request is
 * read and handed, socket open, to the handler; an applet's connection is
 * kept to push documents and messages to it.
 */
public class HttpServer implements Runnable {

    private HttpHandler handler;
    private ServerSocket ssock;
    /** 1 local host only, 2 local site, 3 anywhere */
    private int allow = 3;
    private Vector applets = new Vector();

    /** binds the port at once, so that an applet can contact us soon */
    public HttpServer(HttpHandler h, int port) {
	handler = h;
	try {
	    ssock = new ServerSocket(port);
	} catch (IOException e) {
	    Logger.fatal(this, "cannot open HTTP port " + port + " - " + e);
	}
    }

    public void setHttpAllow(int rule) {
	allow = rule;
    }

    public void start() {
	if (ssock == null)
	    return;
	Thread thread = new Thread(this);
	thread.setName(getClass().getName());
	thread.setDaemon(true);
	thread.start();
    }

    public void run() {
	while (true) {
	    Socket s;
	    try {
		s = ssock.accept();
	    } catch (IOException e) {
		if (!ssock.isClosed())
		    Logger.error(this, "accept failed", e);
		return;
	    }
	    if (!allowed(s.getInetAddress())) {
		Logger.trace(this, "connection refused from " +
				s.getInetAddress().getHostAddress());
		try {
		    s.close();
		} catch (IOException e) {
		}
		continue;
	    }
	    final Socket cs = s;
	    Thread t = new Thread() {
		public void run() {
		    serve(cs);
		}
	    };
	    t.setDaemon(true);
	    t.start();
	}
    }

    /** reads the request of one connection and hands it on */
    private void serve(Socket s) {
	Request r;
	try {
	    s.setSoTimeout(60000);
	    r = new Request(s);
	    s.setSoTimeout(0);
	} catch (Exception e) {
	    Logger.error(this, "bad request from " +
				s.getInetAddress().getHostAddress(), e);
	    try {
		s.close();
	    } catch (IOException x) {
	    }
	    return;
	}
	if (Request.APPLET.equals(r.method)) {
	    AppletConnection c;
	    try {
		c = new AppletConnection(this, s);
	    } catch (IOException e) {
		Logger.error(this, "applet connection failed", e);
		return;
	    }
	    applets.addElement(c);
	    c.start();
	    handler.handleAppletConnection(c);
	}
	else
	    handler.handleOpenDocument(r);
    }

    /** the access rule */
    boolean allowed(InetAddress a) {
	if (allow >= 3 || a.isLoopbackAddress() ||
		a.equals(Utilities.getLocalHost()))
	    return true;
	if (allow != 2)
	    return false;
	// local site: on a network of one of our interfaces
	try {
	    Enumeration e = NetworkInterface.getNetworkInterfaces();
	    while (e.hasMoreElements()) {
		NetworkInterface ni = (NetworkInterface)e.nextElement();
		for (InterfaceAddress ia : ni.getInterfaceAddresses())
		    if (sameNetwork(a.getAddress(),
			ia.getAddress().getAddress(), ia.getNetworkPrefixLength()))
			return true;
	    }
	} catch (IOException e) {
	    Logger.error(this, "cannot list the interfaces", e);
	}
	return false;
    }

    private static boolean sameNetwork(byte a[], byte b[], int bits) {
	if (a.length != b.length)
	    return false;
	for (int i = 0; i < a.length && bits > 0; i++, bits -= 8) {
	    int mask = bits >= 8 ? 0xff : (0xff00 >> bits) & 0xff;
	    if (((a[i] ^ b[i]) & mask) != 0)
		return false;
	}
	return true;
    }

    /** closes the server and the applet connections */
    public void terminate() {
	if (ssock != null) {
	    try {
		ssock.close();
	    } catch (IOException e) {
	    }
	}
	Vector v = (Vector)applets.clone();
	for (int i = 0; i < v.size(); i++)
	    ((AppletConnection)v.elementAt(i)).close();
    }

    /** shows the path of this server in the window of every applet */
    public void showDocument(String path) {
	push(AppletConnection.DOCUMENT, path);
    }

    /** shows a status text in every applet */
    public void showMessage(String text) {
	push(AppletConnection.MESSAGE, text);
    }

    private void push(int cmd, String text) {
	Vector v = (Vector)applets.clone();
	for (int i = 0; i < v.size(); i++)
	    ((AppletConnection)v.elementAt(i)).send(cmd, text);
    }

    public boolean hasAppletConnected() {
	return applets.size() > 0;
    }

    void removeApplet(AppletConnection c) {
	applets.removeElement(c);
    }
}
