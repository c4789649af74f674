package inria.apps.webconf;

import static org.junit.Assert.*;
import static inria.apps.Helpers.*;

import inria.awt.MessageDialog;
import inria.gib.software.SoftwareUpgradeChannelServer;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * WebConf with automatic update on, in a JVM of its own whose dialogs Run answers with OK; a
 * package published on the update channel by this JVM (run inside scripts/netns, with a display).
 */
public class AutoUpdateTest {
    static SoftwareUpgradeChannelServer srv;

    public static class Run {
	public static void main(String[] args) throws Exception {
	    WebConf.main(args);
	    for (Frame f : Frame.getFrames())
		if (f instanceof inria.apps.webconf.awt.GUI)
		    System.out.println("started " + ((inria.apps.webconf.awt.GUI) f).mainObj.autoUpdate());
	    for (int i = 0; i < 200; i++, Thread.sleep(100))
		for (Window w : Window.getWindows())
		    if (w instanceof Dialog && w.isShowing()) {
			// a modal dialog hidden before its show() waits would never return
			Thread.sleep(500);
			System.out.println(find(w, TextArea.class).getText());
			EventQueue.invokeAndWait(() -> ((ActionListener) w).actionPerformed(
			    new ActionEvent(find(w, Button.class), ActionEvent.ACTION_PERFORMED, "")));
			if (w instanceof MessageDialog)
			    System.exit(0);
		    }
	    System.exit(3);
	}
    }

    static File file(File dir, String name, String text) throws Exception {
	File f = new File(dir, name);
	f.getParentFile().mkdirs();
	Files.write(f.toPath(), text.getBytes());
	return f;
    }

    static String run(File home, String cp, String... vm) throws Exception {
	ProcessBuilder pb = jvm(home, cp + File.pathSeparator + System.getProperty("java.class.path"),
	    Run.class.getName(), "-C", "up", "239.7.7.60/42500/1");
	pb.command().addAll(1, java.util.Arrays.asList(vm));
	pb.directory(home);
	Process p = pb.start();
	InputStream in = p.getInputStream();
	StringBuffer out = new StringBuffer();
	for (int c; (c = in.read()) >= 0; ) {
	    out.append((char) c);
	    if (out.toString().endsWith("started true\n"))
		publish(home);
	}
	assertTrue(p.waitFor(20, TimeUnit.SECONDS));
	if (srv != null)
	    srv.leave();
	srv = null;
	assertEquals(out.toString(), 0, p.exitValue());
	return out.toString();
    }

    /** a signed package of a newer version: the archive, a file to replace and a new one under pkg/ */
    static void publish(File dir) throws Exception {
	srv = new SoftwareUpgradeChannelServer();
	srv.setAddress(AutoUpdate.address);
	srv.setPort(AutoUpdate.port);
	srv.setScope(1);
	srv.setSignerID(AutoUpdate.signer);
	srv.setBandwidth(1000);
	srv.setTopCachePath(dir + "/srv/");
	srv.join();
	for (String n : new String[] {"pkg/lib/webcanal.jar", "pkg/bin/run", "pkg/doc/NEWS.txt"}) {
	    String url = "file:" + file(dir, n, "new " + n).getPath();
	    srv.fetch(url);
	    srv.publish(url);
	}
	// as the caster does: the version goes out once the package is published
	srv.setCurrentVersion(WebConf.versionNumber + 1);
    }

    @Test(timeout = 40000)
    public void newerPackageIsInstalledOnExit() throws Exception {
	File home = WebConfTest.home(WebConfTest.freePort(), true), inst = new File(home, "inst");
	file(inst, "lib/webcanal.jar", "old jar");
	file(inst, "bin/run", "old run");
	String ks = home + "/ks";
	assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
	    "-alias", AutoUpdate.signer, "-dname", "CN=x", "-keyalg", "EC", "-keystore", ks, "-storepass", "secret")
	    .inheritIO().start().waitFor());
	System.setProperty("inria.security.keystore", ks);
	System.setProperty("inria.security.storepass", "secret");
	try {
	    // the class path entry inst/bin leads to inst/lib/webcanal.jar
	    String out = run(home, inst + "/bin", "-Dinria.security.keystore=" + ks, "-Dinria.security.storepass=secret");
	    assertTrue(out, out.contains("The current application has been updated."));
	} finally {
	    System.clearProperty("inria.security.keystore");
	    System.clearProperty("inria.security.storepass");
	}
	assertEquals("new pkg/lib/webcanal.jar", Files.readString(new File(inst, "lib/webcanal.jar").toPath()));
	assertEquals("old jar", Files.readString(new File(inst, "lib/webcanal.jar.old").toPath()));
	assertEquals("new pkg/bin/run", Files.readString(new File(inst, "bin/run").toPath()));
	assertEquals("old run", Files.readString(new File(inst, "bin/run.old").toPath()));
	// in a directory the install directory did not have
	assertEquals("new pkg/doc/NEWS.txt", Files.readString(new File(inst, "doc/NEWS.txt").toPath()));
    }

    @Test
    public void copyReadsToTheEnd() throws Exception {
	// a stream that has nothing at hand between its two parts
	java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
	new AutoUpdate(null).copy(new java.io.SequenceInputStream(new java.io.ByteArrayInputStream("new ".getBytes()),
	    new java.io.ByteArrayInputStream("jar".getBytes())), out);
	assertEquals("new jar", out.toString());
    }

    @Test(timeout = 30000)
    public void withoutTheArchiveItRefuses() throws Exception {
	File home = WebConfTest.home(WebConfTest.freePort(), true);
	// a class path entry that is a bare file name, run from its directory
	file(home, "wc.jar", "");
	String out = run(home, "wc.jar");
	assertTrue(out, out.endsWith("started false\nCould not enable automatic software update:\n"
				     + "the archive file lib/webcanal.jar not found.\n"));
    }
}
