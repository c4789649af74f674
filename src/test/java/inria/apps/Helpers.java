package inria.apps;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the program tests share: the component search, a bounded wait, a program in a JVM of its own. */
public class Helpers {

    public interface Cond { boolean ok() throws Exception; }

    /** waits up to 10 s */
    public static void waitFor(String what, Cond c) throws Exception {
	for (int i = 0; i < 100 && !c.ok(); i++)
	    Thread.sleep(100);
	assertTrue("timeout: " + what, c.ok());
    }

    /** the first component of class k inside c, depth first */
    public static <T> T find(Container c, Class<T> k) {
	for (Component x : c.getComponents()) {
	    T t = k.isInstance(x) ? k.cast(x) : x instanceof Container ? find((Container) x, k) : null;
	    if (t != null)
		return t;
	}
	return null;
    }

    public static ProcessBuilder jvm(File home, String cp, String main, String... args) {
	List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
	    "-cp", cp, "-Duser.home=" + home, main));
	cmd.addAll(Arrays.asList(args));
	return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    /** runs main in a JVM of its own that must stop at once with status rc; returns its output */
    public static String run(File home, int rc, String main, String... args) throws Exception {
	Process p = jvm(home, System.getProperty("java.class.path"), main, args).start();
	boolean done = p.waitFor(20, TimeUnit.SECONDS);
	if (!done)
	    p.destroy();
	assertTrue("still running", done);
	String out = new String(p.getInputStream().readAllBytes());
	assertEquals(out, rc, p.exitValue());
	return out;
    }
}
