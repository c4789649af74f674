package inria.net.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * AppletConnection: the kept socket of one connected applet. The server
 * pushes commands on it: a byte, 'D' (show a document of this server in
 * the applet's window) or 'M' (show a status message), then the text in
 * DataOutput UTF form. The applet sends nothing after its request; its
 * end of stream closes the connection.
 */
public class AppletConnection implements Runnable {

    static final int DOCUMENT = 'D';
    static final int MESSAGE = 'M';

    private HttpServer server;
    private Socket sock;
    private DataOutputStream out;

    AppletConnection(HttpServer server, Socket s) throws IOException {
	this.server = server;
	sock = s;
	out = new DataOutputStream(s.getOutputStream());
    }

    void start() {
	Thread t = new Thread(this);
	t.setName(getClass().getName());
	t.setDaemon(true);
	t.start();
    }

    /** waits for the applet to go away */
    public void run() {
	try {
	    InputStream in = sock.getInputStream();
	    while (in.read() >= 0)
		;
	} catch (IOException e) {
	}
	close();
    }

    synchronized void send(int cmd, String text) {
	try {
	    out.writeByte(cmd);
	    out.writeUTF(text);
	    out.flush();
	} catch (IOException e) {
	    close();
	}
    }

    void close() {
	server.removeApplet(this);
	try {
	    sock.close();
	} catch (IOException e) {
	}
    }
}
