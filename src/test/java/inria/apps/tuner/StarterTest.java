package inria.apps.tuner;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command line and the checks made before the window opens, each in a JVM of its own. */
public class StarterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private String run(int rc, String... args) throws Exception {
	List<String> cmd = new ArrayList<String>(Arrays.asList(
	    System.getProperty("java.home") + "/bin/java", "-Duser.home=" + tmp.getRoot(),
	    "-cp", System.getProperty("java.class.path"), "inria.apps.tuner.Starter"));
	cmd.addAll(Arrays.asList(args));
	Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
	String out = new String(p.getInputStream().readAllBytes());
	assertTrue(p.waitFor(20, TimeUnit.SECONDS));
	assertEquals(out, rc, p.exitValue());
	return out;
    }

    private File home() {
	File home = new File(tmp.getRoot(), ".webcanal/client");
	home.mkdirs();
	return home;
    }

    @Test public void options() throws Exception {
	assertEquals("WebTuner-2.4b9", run(0, "-version").trim());
	assertTrue(run(1, "-help").startsWith("usage: java inria.apps.tuner.Starter [options]"));
	assertTrue(run(1, "-x").startsWith("unknown option: [-x]\nusage:"));
	assertTrue(run(1, "extra").startsWith("usage:"));
    }

    @Test public void badIntegerInConfigStops() throws Exception {
	FileOutputStream out = new FileOutputStream(new File(home(), "config"));
	out.write("localport=eighty\n".getBytes());
	out.close();
	assertTrue(run(1).startsWith("bad integer in config file "));
    }

    @Test public void lockStopsSecondStart() throws Exception {
	new File(home(), "tuner.8265.lock").createNewFile();
	String out = run(1);
	assertTrue(out, out.contains("failed to start - a webtuner is already running"));
	assertTrue(out, out.contains("tuner.8265.lock"));
	// the config was written before the lock was looked at
	assertTrue(new File(home(), "config").exists());
    }
}
