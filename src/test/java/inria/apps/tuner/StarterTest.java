/*
 * Runs the tuner's Starter in a JVM of its own for each case, with user.home a new
 * TemporaryFolder, and checks its exit status and output. The cases cover the command-line
 * options, a non-integer in the config file and a lock file already in place; home() creates the
 * tuner's config folder.
 */
package inria.apps.tuner;

import static org.junit.Assert.*;

import inria.apps.Helpers;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command line and the checks made before the window opens, each in a JVM of its own. */
public class StarterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private String run(int rc, String... args) throws Exception {
	return Helpers.run(tmp.getRoot(), rc, "inria.apps.tuner.Starter", args);
    }

    private File home() {
	File home = new File(tmp.getRoot(), ".webcanal/client");
	home.mkdirs();
	return home;
    }

    @Test public void options() throws Exception {
	// -version prints the version and exits 0; -help, an unknown option and a stray argument print
	// the usage and exit 1.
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
