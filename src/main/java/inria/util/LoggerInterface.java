package inria.util;

/**
 * A sink for the Logger output, set with Logger.redirect().
 */
public interface LoggerInterface {
    public void error(String s);
    public void trace(String s);
    public void status(String s);
    public void showBusy(int percent);
}
