package inria.util;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Static logger. Errors and fatal errors are always printed; traces and debug messages only when
 * their flag is on. Output goes to the LoggerInterface given to redirect(), or to the console.
 * Errors are also appended to the error log file when one is set. fatal() does not exit.
 */
public class Logger {
    public static boolean debug = false;
    public static boolean trace = false;

    private static LoggerInterface out = null;
    private static String errorLogFile = null;
    private static Object lock = new Object();

    public static void setDebug(boolean b) { debug = b; }

    public static void setTrace(boolean b) { trace = b; }

    public static void redirect(LoggerInterface li) { out = li; }

    public static void setErrorLogFile(String path) { errorLogFile = path; }

    public static void error(String s) { printError("error: " + s); }

    public static void error(Object who, String s) { printError("error: " + name(who) + s); }

    public static void error(String s, Throwable e) { printError("error: " + s + " - " + e); }

    public static void error(Object who, String s, Throwable e) {
	printError("error: " + name(who) + s + " - " + e);
    }

    public static void fatal(String s) { printError("fatal: " + s); }

    public static void fatal(Object who, String s) { printError("fatal: " + name(who) + s); }

    public static void debug(Object who, String s) {
	if (debug)
	    printTrace("debug: " + name(who) + s);
    }

    public static void trace(Object who, String s) {
	if (trace)
	    printTrace(name(who) + s);
    }

    public static void trace(String s) {
	if (trace)
	    printTrace(s);
    }

    // Without a sink, a status line is printed as a trace.
    public static void status(String s) {
	LoggerInterface li = out;
	if (li != null)
	    li.status(s);
	else if (trace)
	    printTrace(s);
    }

    public static void busy(int percent) {
	LoggerInterface li = out;
	if (li != null)
	    li.showBusy(percent);
    }

    private static String name(Object who) {
	if (who == null)
	    return "";
	String n = who.getClass().getName();
	return n.substring(n.lastIndexOf('.') + 1) + ": ";
    }

    private static void printTrace(String s) {
	LoggerInterface li = out;
	if (li != null)
	    li.trace(s);
	else
	    System.out.println(s);
    }

    private static void printError(String s) {
	LoggerInterface li = out;
	if (li != null)
	    li.error(s);
	else
	    System.err.println(s);
	String file = errorLogFile;
	if (file == null)
	    return;
	synchronized (lock) {
	    try {
		FileWriter w = new FileWriter(file, true);
		w.write(s + System.getProperty("line.separator"));
		w.close();
	    } catch (IOException e) {
		System.err.println("error: cannot write to " + file + " - " + e);
	    }
	}
    }
}
