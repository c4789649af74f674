/*
 * Tests the static Logger. When redirected to a sink, trace and debug output is dropped until its
 * flag is set, while errors, fatal messages, status and busy pass unconditionally in the test.
 * Without a sink, errors and fatal messages go to standard error and the error log file, and trace
 * goes only to standard output.
 */
package inria.util;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

public class LoggerTest {

    /**
     * Prefixes each kind of call with its own letter so the checks can tell them apart.
     */
    static class Sink implements LoggerInterface {
	StringBuffer sb = new StringBuffer();
	public void error(String s) { sb.append("E:" + s + "\n"); }
	public void trace(String s) { sb.append("T:" + s + "\n"); }
	public void status(String s) { sb.append("S:" + s + "\n"); }
	public void showBusy(int p) { sb.append("B:" + p + "\n"); }
    }

    @After
    public void reset() {
	Logger.redirect(null);
	Logger.setErrorLogFile(null);
	Logger.setTrace(false);
	Logger.setDebug(false);
    }

    @Test
    public void routesToSinkByFlags() {
	Sink s = new Sink();
	Logger.redirect(s);
	Logger.trace(this, "off");
	Logger.debug(this, "off");
	// Logging with an object and an exception yields an error line naming the class, the message
	// and the exception's text.
	Logger.error(this, "bad", new IOException("io"));
	Logger.fatal("dead");
	Logger.setTrace(true);
	Logger.trace("on");
	// Debug stays off with trace on: the two flags are independent.
	Logger.debug(this, "still off");
	Logger.setDebug(true);
	Logger.debug(this, "dbg");
	Logger.status("st");
	Logger.busy(-1);
	String out = s.sb.toString();
	assertFalse(out.contains("off"));
	assertTrue(out.contains("E:") && out.contains("LoggerTest: bad") && out.contains("io"));
	assertTrue(out.contains("E:") && out.contains("dead"));
	assertTrue(out.contains("T:on\n") && out.contains("dbg") && out.contains("S:st\n"));
	assertTrue(out.contains("B:-1\n"));
    }

    @Test
    public void consoleAndErrorFile() throws IOException {
	File f = File.createTempFile("errlog", null);
	// Only the unique path is kept, so the logger starts the file afresh.
	f.delete();
	Logger.setErrorLogFile(f.getPath());
	PrintStream out = System.out, err = System.err;
	ByteArrayOutputStream bo = new ByteArrayOutputStream(), be = new ByteArrayOutputStream();
	System.setOut(new PrintStream(bo));
	System.setErr(new PrintStream(be));
	try {
	    Logger.error("one");
	    Logger.setTrace(true);
	    Logger.trace("tr");
	    Logger.fatal(this, "two");
	} finally {
	    // Restored in finally so a failure cannot leave the test runner writing into the buffers.
	    System.setOut(out);
	    System.setErr(err);
	}
	assertTrue(be.toString().contains("one") && be.toString().contains("two"));
	assertTrue(bo.toString().contains("tr") && !bo.toString().contains("one"));
	String log = new String(Files.readAllBytes(f.toPath()));
	// The error file keeps errors and fatal messages but not trace.
	assertTrue(log.contains("one") && log.contains("two") && !log.contains("tr"));
	f.delete();
    }
}
