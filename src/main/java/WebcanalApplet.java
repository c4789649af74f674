import java.applet.Applet;
import java.applet.AppletContext;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * WebcanalApplet: the control applet of the mon.html page of the local
 * server. It keeps a connection back to the server that served it and
 * shows what the server pushes (see inria.net.http.AppletConnection):
 * a document of that server in the window named by the "window"
 * parameter, or a status text.
 */
public class WebcanalApplet extends Applet implements Runnable {

    private Socket sock;

    public void start() {
	URL base = getCodeBase();
	try {
	    int port = base.getPort() < 0 ? base.getDefaultPort() : base.getPort();
	    sock = new Socket(base.getHost(), port);
	    OutputStream out = sock.getOutputStream();
	    out.write("APPLET / HTTP/1.0\r\n\r\n".getBytes());
	    out.flush();
	} catch (IOException e) {
	    showStatus("cannot connect to " + base.getHost() + " - " + e);
	    return;
	}
	Thread t = new Thread(this);
	t.setName(getClass().getName());
	t.start();
    }

    public void stop() {
	Socket s = sock;
	sock = null;
	if (s != null) {
	    try {
		s.close();
	    } catch (IOException e) {
	    }
	}
    }

    public void run() {
	Socket s = sock;
	if (s == null)
	    return;
	try {
	    DataInputStream in = new DataInputStream(s.getInputStream());
	    while (true) {
		int cmd = in.readByte();
		String text = in.readUTF();
		if (cmd == 'D') {
		    AppletContext ac = getAppletContext();
		    URL u = new URL(getCodeBase(), text);
		    String window = getParameter("window");
		    if (window != null)
			ac.showDocument(u, window);
		    else
			ac.showDocument(u);
		}
		else if (cmd == 'M')
		    showStatus(text);
	    }
	} catch (IOException e) {
	}
    }
}
