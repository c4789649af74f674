package inria.net.http;

/**
 * HttpHandler: the application side of an HttpServer.
 */
public interface HttpHandler {

    /**
     * An ordinary request. The socket is still open: the handler writes
     * the reply and closes it. The server does not wait for it.
     */
    public void handleOpenDocument(Request r);

    /**
     * An applet has connected; it already counts in hasAppletConnected().
     */
    public void handleAppletConnection(AppletConnection c);
}
