/*
 * Starts the tuner in this JVM through Starter.main and drives it through its GUI and its local
 * HTTP server, while a ChannelServerManager of the same JVM announces and publishes to it. start
 * writes a config with a free local port, a Sports filter, a cache size of 3000 and the list view,
 * then creates the channels "Scores" (Sports) and "Tuned" (Test). The tests run in name order and
 * build on each other: a subscribes to Tuned and receives two files, b reads the pages, c runs a
 * separate tuner twice through Run, d acts on items and the channel, and e changes the settings.
 * All of them share the static gui, tuner, pm, srv, home, port and URLs.
 */
package inria.apps.tuner.awt;

import static org.junit.Assert.*;
import static inria.apps.Helpers.*;

import inria.apps.tuner.Starter;
import inria.apps.tuner.Tuner;
import inria.awt.MessageDialog;
import inria.gib.awt.ChannelTOC;
import inria.gib.awt.ItemProperties;
import inria.gib.channel.ChannelServerManager;
import inria.gib.file.FileChannelClient;
import inria.gib.file.FileChannelServer;
import inria.util.Logger;

import java.awt.Checkbox;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tuner started by its main, a channel published by a ChannelServerManager of this JVM, the
 * browser pages read over HTTP and the menu actions taken through the GUI (inside scripts/netns).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TunerTest {
    static GUI gui;
    static Tuner tuner;
    static ChannelServerManager pm;
    static FileChannelServer srv;
    static File home, cdir;
    static String urlA, urlB;
    static int port;

    /**
     * The text of the first Label inside the StatusPanel, depth first.
     */
    static String status() {
	return find(find(gui, StatusPanel.class), Label.class).getText();
    }

    /**
     * The first showing window of class k, or null if none is up.
     */
    static <T extends Window> T shown(Class<T> k) {
	for (Window w : Window.getWindows())
	    if (k.isInstance(w) && w.isShowing())
		return k.cast(w);
	return null;
    }

    /**
     * The first file channel client; only one channel is ever subscribed at a time, so this is
     * Tuned here and Later inside Run.
     */
    static FileChannelClient client() {
	return (FileChannelClient) tuner.getChannelManager().getFileChannelClients().elementAt(0);
    }

    /**
     * A raw HTTP/1.0 GET to the tuner's local port, read until the server closes; the result holds
     * the status line and headers as well as the body, and a read stalls for at most 5 s.
     */
    static String get(String path) throws Exception {
	Socket s = new Socket("127.0.0.1", port);
	s.setSoTimeout(5000);
	s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
	String r = new String(s.getInputStream().readAllBytes());
	s.close();
	return r;
    }

    @BeforeClass
    public static void start() throws Exception {
	home = Files.createTempDirectory("tuner").toFile();
	cdir = new File(home, ".webcanal/client");
	cdir.mkdirs();
	// Binding port 0 gives a port that is free now; it is released so the tuner can listen on it.
	ServerSocket ss = new ServerSocket(0);
	port = ss.getLocalPort();
	ss.close();
	Files.write(new File(cdir, "config").toPath(),
		    ("localport=" + port + "\nchannelFilter=Sports\nmemCacheSize=3000\ntreeView=false\n").getBytes());
	System.setProperty("user.home", home.getPath());
	Starter.main(new String[0]);
	// Only a showing GUI frame is taken as the tuner's.
	for (Frame f : Frame.getFrames())
	    if (f instanceof GUI && f.isShowing())
		gui = (GUI) f;
	tuner = gui.mainObj;

	File a = new File(home, "a.html"), b = new File(home, "b.txt");
	// The title holds "&", which the pages must escape.
	Files.write(a.toPath(), "<html><head><title>A & B</title></head><body>Hello A</body></html>".getBytes());
	Files.write(b.toPath(), "plain B\n".getBytes());
	urlA = "file:" + a.getPath();
	urlB = "file:" + b.getPath();
	pm = new ChannelServerManager(Files.createTempDirectory("pub") + File.separator);
	pm.start();
	// "Scores" exists only to be hidden by the Sports filter.
	FileChannelServer sports = pm.newFileChannelServer();
	sports.setName("Scores");
	sports.setCategory("Sports");
	pm.createChannel(sports);
	srv = pm.newFileChannelServer();
	srv.setName("Tuned");
	srv.setCategory("Test");
	pm.createChannel(srv);
    }

    @AfterClass
    public static void stop() {
	pm.stop();
	tuner.getChannelManager().stop();
	gui.dispose();
	Logger.redirect(null);
    }

    @Test(timeout = 30000)
    public void a_subscribeReceive() throws Exception {
	List chans = find(find(gui, FileChannelSelector.class), List.class);
	waitFor("announce", () -> Arrays.asList(chans.getItems()).contains("Tuned"));
	// the Sports category is filtered out by the config file
	assertFalse(Arrays.asList(chans.getItems()).contains("Scores"));
	gui.setViewMode(GUI.ListMode);
	// With nothing selected, subscribe only asks for a selection through the status bar.
	gui.subscribe();
	assertEquals("select a channel to subscribe", status());
	int i = Arrays.asList(chans.getItems()).indexOf("Tuned");
	chans.select(i);
	gui.subscribe();
	assertEquals("Tuned: subscribed", status());
	// A subscribed channel gets "  (subscribed)" after its name in the list and is written to the
	// subscriptions file.
	assertEquals("Tuned  (subscribed)", chans.getItem(i));
	assertTrue(Files.readString(new File(cdir, "subscriptions").toPath()).contains("Tuned"));

	srv.fetch(urlA);
	srv.publish(urlA);
	srv.fetch(urlB);
	srv.publish(urlB);
	waitFor("received", () -> client().isCached(urlA) && client().isCached(urlB));

	gui.setViewMode(GUI.SubscribedMode);
	find(find(gui, SubscribedList.class), List.class).select(0);
	gui.refreshWindow();
	// The table of contents shows the HTML file by its title and the plain text file by its URL.
	assertEquals(Arrays.asList("A & B", urlB), Arrays.asList(find(gui, ChannelTOC.class).getItems()));
	gui.setViewMode(GUI.CheckNewMode);
	// CheckNew lists the channel and then its new items, each indented by four spaces.
	assertEquals(Arrays.asList("Tuned", "    A & B", "    " + urlB),
		     Arrays.asList(find(find(gui, NewList.class), List.class).getItems()));
    }

    @Test(timeout = 30000)
    public void b_browserPages() throws Exception {
	// The root page is a frameset that loads info.html, and info.html names the local port.
	assertTrue(get("/").contains("<FRAME scrolling=auto SRC=\"/info.html\""));
	assertTrue(get("/info.html").contains(":" + port + "/. "));
	// getTmpURL gives the local URL under which the tuner serves the cached frame; all.html and
	// new.html must link to it.
	String tmp = tuner.getTmpURL(client(), client().getFrame(urlA));
	// the page escapes the title and names the document by its local URL
	String link = "<a href=\"" + tmp + "\">A &amp; B</a>";
	assertTrue(get("/all.html").contains(link));
	assertTrue(get("/new.html").contains(link));
	String doc = get(tmp);
	assertTrue(doc, doc.startsWith("HTTP/1.0 200"));
	assertTrue(doc, doc.endsWith("<body>Hello A</body></html>"));
	// an ID that is not a number finds nothing
	assertFalse(get("/%x/|" + urlA).contains("Hello A"));
    }

    /** A tuner in a JVM of its own: on its first run it subscribes to the channel "Later" and waits for the
     * file, on the next it only looks for it; then it exits through the File menu's action. */
    public static class Run {
	/**
	 * Inside the child JVM the static fields are the child's own; the lines "started" and
	 * "subscribed" are the cues that run acts on, and the url property names the file to wait for.
	 */
	public static void main(String[] args) throws Exception {
	    Starter.main(args);
	    for (Frame f : Frame.getFrames())
		if (f instanceof GUI) {
		    gui = (GUI) f;
		    tuner = gui.mainObj;
		}
	    // No file channel client right after start means that no subscription was restored from a
	    // previous run.
	    if (tuner.getChannelManager().getFileChannelClients().size() == 0) {
		System.out.println("started");
		List chans = find(find(gui, FileChannelSelector.class), List.class);
		waitFor("announce", () -> Arrays.asList(chans.getItems()).contains("Later"));
		chans.select(Arrays.asList(chans.getItems()).indexOf("Later"));
		gui.subscribe();
		System.out.println("subscribed");
		waitFor("received", () -> client().isCached(System.getProperty("url")));
	    }
	    System.out.println(client().getName() + " " + client().isCached(System.getProperty("url")));
	    gui.quit();
	}
    }

    /**
     * Starts Run with user.home and the working directory both h, the class path cp followed by
     * this one, then reads the output until the child closes it, answering its cues on the way.
     */
    static String run(File h, String cp) throws Exception {
	ProcessBuilder pb = jvm(h, cp + System.getProperty("java.class.path"), Run.class.getName());
	// Index 1 puts the option right after the java executable, before -cp and the main class,
	// where JVM options must go.
	pb.command().add(1, "-Durl=" + urlB);
	pb.directory(h);
	Process p = pb.start();
	InputStream in = p.getInputStream();
	StringBuffer out = new StringBuffer();
	// Later is made now but created only on "started", so its announcement comes while the child
	// listens; urlB is published only after "subscribed".
	FileChannelServer later = pm.newFileChannelServer();
	later.setName("Later");
	for (int c; (c = in.read()) >= 0; ) {
	    out.append((char) c);
	    // a channel announced while the tuner listens
	    if (out.toString().endsWith("started\n"))
		pm.createChannel(later);
	    if (out.toString().endsWith("subscribed\n")) {
		later.fetch(urlB);
		later.publish(urlB);
	    }
	}
	assertTrue(p.waitFor(20, TimeUnit.SECONDS));
	// On failure the message is the child's whole output.
	assertEquals(out.toString(), 0, p.exitValue());
	return out.toString();
    }

    @Test(timeout = 30000)
    public void c_restartKeepsAndExitSaves() throws Exception {
	File h = Files.createTempDirectory("tuner").toFile();
	File conf = new File(h, ".webcanal/client/config");
	conf.getParentFile().mkdirs();
	ServerSocket ss = new ServerSocket(0);
	// The child gets a port of its own, apart from the tuner of this JVM.
	Files.write(conf.toPath(), ("localport=" + ss.getLocalPort() + "\n").getBytes());
	ss.close();
	String out = run(h, "");
	// The first run subscribes, waits for the file and prints "Later true" before quitting.
	assertTrue(out, out.endsWith("started\nsubscribed\nLater true\n"));
	// the config file existed, so only the exit wrote the default settings into it
	assertTrue(Files.readString(conf.toPath()).contains("autoUpdate=false"));
	// started from a folder whose jar the class path names without a directory
	new JarOutputStream(new FileOutputStream(new File(h, "webcanal.jar"))).close();
	// The second run restores its subscription, so it prints only the last line; the class path
	// starts with an empty webcanal.jar named without a directory, found in h as the working
	// directory.
	assertEquals("Later true\n", run(h, "webcanal.jar" + File.pathSeparator));
    }

    static void clickTo(TreeDisplayer t, String leaf) {
	// Rows are taken as the font height plus 2 pixels, so with a font height of 13 row 2 is
	// pressed at y 31, at x 5.
	int h = t.getFontMetrics(t.getFont()).getHeight() + 2;
	// Up to 20 rows are pressed in turn until the selected node's text equals leaf.
	for (int r = 0; r < 20 && (t.getSelected() == null || !leaf.equals(t.getSelected().toString())); r++) {
	    for (int k = 0; k < 2; k++) {
		t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, 5, r * h + 1, 1, false));
		// A node of type 0 that is still closed after a press is pressed once more; otherwise the
		// next row is tried, which may now belong to a newly opened child.
		if (t.getSelected() == null || t.getSelected().getType() != 0 || t.getSelected().isOpen())
		    break;
	    }
	}
    }

    @Test(timeout = 30000)
    public void d_itemActions() throws Exception {
	gui.setViewMode(GUI.SubscribedMode);
	gui.treeView(true);
	// tree view: the item is found from its path below the channel node
	clickTo(find(gui, TreeDisplayer.class), "a.html");
	gui.showProperties();
	ItemProperties ip = shown(ItemProperties.class);
	assertNotNull(ip);
	// Component 1 of the properties window is the label with the item's URL.
	assertEquals(urlA, ((Label) ip.getComponent(1)).getText());
	ip.dispose();
	// Save As takes the item selected in the tree too
	new Thread(gui::saveAs).start();
	waitFor("dialog", () -> shown(FileDialog.class) != null);
	FileDialog fd = shown(FileDialog.class);
	fd.setDirectory(home + File.separator);
	fd.setFile("tree.html");
	fd.setVisible(false);
	File tree = new File(home, "tree.html");
	waitFor("saved", () -> tree.exists() && Files.readString(tree.toPath()).contains("Hello A"));
	// Only a.html, the node selected in the tree, is deleted; b.txt stays cached.
	gui.delete();
	assertFalse(client().isCached(urlA));
	assertTrue(client().isCached(urlB));

	gui.treeView(false);
	ChannelTOC toc = find(gui, ChannelTOC.class);
	// After a.html has gone, row 0 of the table of contents is b.txt.
	toc.select(0);
	File saved = new File(home, "saved.txt");
	gui.save(client(), toc.getSelectedFrame(), saved.getPath());
	assertEquals("plain B\n", Files.readString(saved.toPath()));
	gui.delete();
	assertFalse(client().isCached(urlB));
	assertEquals(0, toc.getItemCount());

	srv.publish(urlA);
	waitFor("received again", () -> client().isCached(urlA));
	// Clearing the cache empties both the client's table of contents and the list shown.
	gui.clearCache();
	assertEquals(0, client().getTOC(true).size());
	assertEquals(0, toc.getItemCount());

	// tree view: Clear Cache and Unsubscribe take the channel selected in the tree, not the list's
	srv.publish(urlA);
	waitFor("received a third time", () -> client().isCached(urlA));
	// The list selection is cleared, so the channel can only come from the tree.
	find(find(gui, SubscribedList.class), List.class).deselect(0);
	gui.treeView(true);
	clickTo(find(gui, TreeDisplayer.class), "Tuned");
	gui.clearCache();
	assertEquals(0, client().getTOC(true).size());
	// Subscribe on a subscribed channel unsubscribes it: no client remains and the subscriptions
	// file no longer names Tuned.
	gui.subscribe();
	assertEquals(0, tuner.getChannelManager().getFileChannelClients().size());
	assertFalse(Files.readString(new File(cdir, "subscriptions").toPath()).contains("Tuned"));
	gui.clearCache();	// the tree still holds the node of the channel left
	assertEquals("select a subscribed channel", status());
    }

    @Test
    public void e_configure() throws Exception {
	gui.setViewMode(GUI.ConfigMode);
	UserConfigPanel u = find(gui, UserConfigPanel.class);
	// An empty user name is refused with a message dialog, which is closed before going on.
	u.userName.setValue("");
	assertFalse(u.ok());
	MessageDialog d = shown(MessageDialog.class);
	assertNotNull(d);
	d.dispose();
	u.userName.setValue("Ann");
	assertTrue(u.ok());
	assertEquals("Ann", System.getProperty("user.fullname"));

	CacheConfigPanel c = find(gui, CacheConfigPanel.class);
	// The cache size is shown in thousands: 3000 from the config reads "3", and 7 is stored as
	// "7000".
	assertEquals("3", c.memCacheSize.getValue());
	c.memCacheSize.setValue("x");
	assertFalse(c.ok());
	assertEquals("bad number - not an integer", status());
	c.memCacheSize.setValue("7");
	assertTrue(c.ok());
	assertEquals("7000", System.getProperty("memCacheSize"));

	HttpConfigPanel http = find(gui, HttpConfigPanel.class);
	// Both an out-of-range value and a non-integer are refused, each with its own status message.
	http.localport.setValue("70000");
	assertFalse(http.ok());
	assertEquals("bad port number - out of range", status());
	http.localport.setValue("abc");
	assertFalse(http.ok());
	assertEquals("bad port number - not an integer", status());
	http.localport.setValue("8300");
	assertTrue(http.ok());
	assertEquals("8300", System.getProperty("localport"));
	ConfigPanel cp = find(gui, ConfigPanel.class);
	cp.setViewMode(ConfigPanel.HttpMode);
	http.localport.setValue("9000");
	// Defaults brings back the last accepted port, 8300, not the 9000 typed afterwards.
	cp.actionPerformed(new ActionEvent(cp.defaults, ActionEvent.ACTION_PERFORMED, ""));
	assertEquals("8300", http.localport.getValue());

	FilterConfigPanel f = find(gui, FilterConfigPanel.class);
	// After update, every box is checked except Sports, the filtered category.
	f.update();
	for (Checkbox b : f.boxes)
	    assertEquals(b.getLabel(), !b.getLabel().equals("Sports"), b.getState());
	f.boxes[f.boxes.length - 1].setState(false);
	// Unchecking the last box adds its category to the filter, giving "Sports,Test", so Tuned
	// drops out of the channel list.
	assertTrue(f.ok());
	assertEquals("Sports,Test", System.getProperty("channelFilter"));
	gui.setViewMode(GUI.ListMode);
	assertFalse(Arrays.asList(find(find(gui, FileChannelSelector.class), List.class).getItems()).contains("Tuned"));
    }
}
