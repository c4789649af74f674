package inria.net.http;

/**
 * HttpException: a malformed request or URL.
 */
public class HttpException extends Exception {

    public HttpException(String msg) {
	super(msg);
    }
}
