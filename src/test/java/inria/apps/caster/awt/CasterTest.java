/*
 * Starts the caster in this JVM and drives it through its GUI, with a ChannelClientManager of the
 * same JVM as the receiver of what it announces and publishes. start writes a config file into a
 * temporary home, points user.home at it, calls Caster.main and takes the GUI frame from the open
 * frames. The tests run in name order and share the static gui, cm and confFile, so channels,
 * views and settings left by one test are still there in the next. The helpers press listeners on
 * the event thread, read the status bar, look up heard channels and read private fields by
 * reflection; stop shuts both managers down.
 */
package inria.apps.caster.awt;

import static org.junit.Assert.*;
import static inria.apps.Helpers.*;

import inria.apps.caster.Caster;
import inria.awt.Label3D;
import inria.awt.MessageDialog;
import inria.awt.StatusBar;
import inria.awt.TreeViewer;
import inria.gib.awt.ItemProperties;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelClientManager;
import inria.gib.channel.ChannelServerManager;
import inria.gib.file.FileChannelClient;
import inria.gib.file.FileChannelServer;
import inria.gib.software.SoftwareUpgradeChannelClient;
import inria.gib.software.SoftwareUpgradeChannelServer;
import inria.util.Logger;
import inria.util.Tree;
import inria.www.WebPool;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The caster started by its main, driven through its GUI, with a channel
 * client as receiver (run inside scripts/netns, with a display).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CasterTest {

    /**
     * The caster's frame, found once in start; its mainObj gives the config and the server
     * manager.
     */
    static GUI gui;
    static ChannelClientManager cm;
    static File confFile;

    /**
     * invokeAndWait runs the listener on the event dispatch thread and returns only when it has
     * finished, so the status and view can be checked right after; the command string is empty, so
     * only src tells the events apart.
     */
    static void press(ActionListener l, Object src) throws Exception {
        EventQueue.invokeAndWait(() -> l.actionPerformed(new ActionEvent(src, ActionEvent.ACTION_PERFORMED, "")));
    }

    /**
     * Depth first, this is the first Label3D inside the first StatusBar of the GUI; a missing
     * StatusBar or Label3D ends in a NullPointerException, not null.
     */
    static String status() {
        return find(find(gui, StatusBar.class), Label3D.class).getText();
    }

    /**
     * A linear scan of the receiver's channels by exact name, returning the first match or null;
     * waitFor polls it until an announcement has arrived.
     */
    static Channel heard(String name) {
        for (Object o : cm.getChannels())
            if (name.equals(((Channel) o).getName()))
                return (Channel) o;
        return null;
    }

    /**
     * getDeclaredField sees only fields declared by k itself, so k must be the declaring class,
     * which is why interval below is read through SapManager.class.
     */
    static Object field(Class k, Object o, String name) throws Exception {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static ChannelServerManager manager() {
        return gui.mainObj.getChannelManager();
    }

    /**
     * The first MessageDialog that is showing and has exactly this title, or null while none is
     * up.
     */
    static Window dialog(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof MessageDialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
                return w;
        return null;
    }

    /**
     * Depth-first search for a node whose toString equals name; it stops at the first hit, and a
     * node whose children() is null counts as a leaf.
     */
    static boolean shows(Tree t, String name) {
        boolean found = name.equals(t.toString());
        for (int i = 0; !found && t.children() != null && i < t.children().size(); i++)
            found = shows((Tree) t.children().elementAt(i), name);
        return found;
    }

    @BeforeClass
    public static void start() throws Exception {
        // The config, the lock and the published files all go under a fresh temporary home, so
        // each run starts with no earlier state.
        String home = Files.createTempDirectory("caster").toString();
        confFile = new File(home, ".webcanal/caster/config");
        confFile.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(confFile);
        // With announcements 90 s apart, a periodic one cannot fall inside a test's 30 s limit, so
        // the tests can see only announcements made at once; treeView=true is checked by
        // configFileReachesTheCaster.
        out.write("announceChannelInterval=90\nindexInterval=7\ntreeView=true\n".getBytes());
        out.close();
        // Set before main so the caster reads the config written above.
        System.setProperty("user.home", home);
        Caster.main(new String[0]);
        // If several GUI frames were open, the last one listed would be kept.
        for (Frame f : Frame.getFrames())
            if (f instanceof GUI)
                gui = (GUI) f;
        // rhome ends with a separator, so rhome + "http" names a folder inside it.
        String rhome = Files.createTempDirectory("rcv").toString() + File.separator;
        cm = new ChannelClientManager(new WebPool(rhome + "http"), rhome);
        cm.start();
    }

    @AfterClass
    public static void stop() {
        cm.stop();
        // Logger's redirect and trace are static, so they are reset for whatever runs next in this
        // JVM.
        manager().stop();
        gui.dispose();
        Logger.redirect(null);
        Logger.setTrace(false);
    }

    @Test
    public void configFileReachesTheCaster() throws Exception {
        assertTrue(gui.mainObj.getConfig().treeView);
    }

    @Test(timeout = 30000)
    public void secondStartStopsOnTheLock() throws Exception {
        // A second caster in a JVM of its own, with the same temporary home, must exit with status
        // 1 and say that one is already running.
        String out = run(new File(System.getProperty("user.home")), 1, "inria.apps.caster.Caster");
        assertTrue(out, out.contains("already running"));
    }

    @Test(timeout = 30000)
    public void createThenModifyAnnounces() throws Exception {
        gui.setViewMode(GUI.CreateMode);
        ChannelEditor ed = find(gui, ChannelEditor.class);
        ed.channame.setValue("Created");
        // 70000 is above the highest port, 65535, so OK is refused: the status names the error and
        // the view stays CreateMode.
        ed.port.setValue("70000");
        press(ed, ed.ok);
        assertEquals("bad port value - out of range", status());
        assertEquals(GUI.CreateMode, gui.getViewMode());
        ed.port.setValue("40123");
        press(ed, ed.ok);
        assertEquals(GUI.ListMode, gui.getViewMode());
        assertEquals("channel creation successful", status());
        // The channel is announced at creation; its publisher must be this JVM's user.fullname
        // property.
        waitFor("announce", () -> heard("Created") != null);
        assertEquals(System.getProperty("user.fullname"), heard("Created").getPublisher());

        // well before the next announcement (90 s)
        ed.editChannel(ed.currentChan);
        // The modified channel must be heard under its new name within waitFor's 10 s, well before
        // the 90 s announcement.
        ed.channame.setValue("Modified");
        press(ed, ed.ok);
        assertEquals("channel modified", status());
        waitFor("modify", () -> heard("Modified") != null);
    }

    @Test(timeout = 30000)
    public void publishShowPropertiesDelete() throws Exception {
        // This channel is made through the manager, not the editor, and the receiver subscribes to
        // it so that published files can be seen arriving.
        FileChannelServer srv = manager().newFileChannelServer();
        srv.setName("Published");
        manager().createChannel(srv);
        waitFor("announce", () -> heard("Published") != null);
        final FileChannelClient cli = cm.subscribe(heard("Published"));
        gui.setViewMode(GUI.ListMode);
        List chans = find(find(gui, inria.gib.awt.ChannelSelector.class), List.class);
        // The row chosen is the channel's index in the manager's channel list.
        chans.select(manager().getChannels().indexOf(srv));
        gui.setViewMode(GUI.PublishMode);
        assertEquals(GUI.PublishMode, gui.getViewMode());

        File doc = new File(System.getProperty("user.home"), "doc.txt");
        Files.write(doc.toPath(), "hello".getBytes());
        final String url = "file:" + doc.getPath();
        ChannelPublisher pub = find(gui, ChannelPublisher.class);
        gui.treeView(false);
        pub.addURL.setValue(url);
        // The URL in addURL is published through an event whose source is a new TextField, not the
        // ok button; the receiver must then cache it and the status must report it done.
        press(pub, new TextField());
        waitFor("received", () -> cli.isCached(url));
        // the caster is the handler of its channels
        waitFor("status", () -> ("Published: " + url + " done").equals(status()));

        MenuBar1 mb = (MenuBar1) gui.getMenuBar();
        pub.listToSend.select(0);
        // With the first row of listToSend selected, View > Properties must show an ItemProperties
        // window.
        press(mb.viewMenu, mb.viewMenu.properties);
        boolean shown = false;
        for (Window w : Window.getWindows())
            shown |= w instanceof ItemProperties && w.isShowing();
        assertTrue(shown);

        // Edit > Delete unpublishes the selected URL: the receiver's table of contents empties and
        // the server keeps no URL.
        press(mb.editMenu, mb.editMenu.delete);
        waitFor("unpublished", () -> cli.getTOC(false).size() == 0);
        assertEquals(0, srv.getURLs().size());

        // a URL added in the tree view shows in the tree at once
        gui.treeView(true);
        File leaf = new File(System.getProperty("user.home"), "leaf.txt");
        Files.write(leaf.toPath(), "leaf".getBytes());
        pub.addURL.setValue("file:" + leaf.getPath());
        press(pub, new TextField());
        // The TreeViewer's private tree is read by reflection and searched right away, with no
        // wait.
        assertTrue(shows((Tree) field(TreeViewer.class, pub.tree, "tree"), "leaf.txt"));
    }

    @Test(timeout = 30000)
    public void errorOpensItsDialog() throws Exception {
        gui.setViewMode(GUI.ListMode);
        // The dialog is disposed afterwards so that no error dialog is left open for the later
        // tests.
        gui.showError("disk full");
        waitFor("error dialog", () -> dialog("Caster Error") != null);
        dialog("Caster Error").dispose();
    }

    @Test(timeout = 30000)
    public void configureAppliesAndSaves() throws Exception {
        gui.setViewMode(GUI.ConfigMode);
        ConfigPanel cp = find(gui, ConfigPanel.class);
        cp.userName.setValue("Jane Doe");
        cp.announceIntv.setValue("75");
        cp.publishIntv.setValue("11");
        // "many" is not an integer, so OK is refused and the view stays ConfigMode until a number
        // is given.
        cp.memCacheSize.setValue("many");
        press(cp, cp.ok);
        assertEquals("bad number - not an integer", status());
        assertEquals(GUI.ConfigMode, gui.getViewMode());
        cp.memCacheSize.setValue("4");
        press(cp, cp.ok);
        assertEquals(GUI.ListMode, gui.getViewMode());

        // An announce interval of 75 s is held as 75000 ms by the manager.
        assertEquals(75000, field(inria.net.sap.SapManager.class, manager(), "interval"));
        Object sc = field(ChannelServerManager.class, manager(), "config");
        // The publish interval reaches the session config's indexInterval, which start had set to
        // 7.
        assertEquals(11, field(inria.gib.file.SessionConfig.class, sc, "indexInterval"));
        Properties saved = new Properties();
        saved.load(new FileInputStream(confFile));
        assertEquals("Jane Doe", saved.getProperty("user.fullname"));
        // The memory cache size entered as 4 is saved as 4000, while the announce interval is
        // saved in seconds as entered.
        assertEquals("4000", saved.getProperty("memCacheSize"));
        assertEquals("75", saved.getProperty("announceChannelInterval"));
    }

    @Test(timeout = 30000)
    public void localFilterAndDeleteHeardChannel() throws Exception {
        String other = Files.createTempDirectory("other").toString() + File.separator;
        // A second server manager with a directory of its own announces "Remote", which the caster
        // lists as a channel heard from elsewhere.
        ChannelServerManager sm = new ChannelServerManager(other);
        sm.start();
        try {
            FileChannelServer remote = sm.newFileChannelServer();
            remote.setName("Remote");
            sm.createChannel(remote);
            gui.setViewMode(GUI.ListMode);
            final List chans = find(find(gui, inria.gib.awt.ChannelSelector.class), List.class);
            waitFor("heard", () -> java.util.Arrays.asList(chans.getItems()).contains("Remote"));

            MenuBar1 mb = (MenuBar1) gui.getMenuBar();
            // setState on this AWT checkbox item fires no ItemEvent, so the handler is called by
            // hand.
            mb.optMenu.lc.setState(true);
            mb.optMenu.itemStateChanged(new java.awt.event.ItemEvent(mb.optMenu.lc,
                java.awt.event.ItemEvent.ITEM_STATE_CHANGED, mb.optMenu.lc, java.awt.event.ItemEvent.SELECTED));
            assertFalse(java.util.Arrays.asList(chans.getItems()).contains("Remote"));
            mb.optMenu.lc.setState(false);
            // The local filter is switched off again and the list redrawn, so "Remote" can be
            // selected below.
            gui.showChannels(false);

            chans.select(java.util.Arrays.asList(chans.getItems()).indexOf("Remote"));
            // Deleting a heard channel removes it from the list and from the caster's manager.
            press(mb.editMenu, mb.editMenu.delete);
            assertFalse(java.util.Arrays.asList(chans.getItems()).contains("Remote"));
            for (Object o : manager().getChannels())
                assertNotEquals("Remote", ((Channel) o).getName());
        } finally {
            // The extra manager is stopped even when an assertion fails.
            sm.stop();
        }
    }

    @Test(timeout = 30000)
    public void softwareChannelTakesTheVersion() throws Exception {
        // The upgrade client joins the same group and port the editor is given below, starting at
        // version 249.
        SoftwareUpgradeChannelClient cli = new SoftwareUpgradeChannelClient();
        cli.setAddress("224.3.4.222");
        cli.setPort(24820);
        cli.setTopCachePath(System.getProperty("user.home") + File.separator);
        cli.setLocalVersion(249);
        cli.join();
        gui.setViewMode(GUI.CreateMode);
        ChannelEditor ed = find(gui, ChannelEditor.class);
        ed.channame.setValue("Update");
        ed.group.setValue("224.3.4.222");
        ed.port.setValue("24820");
        // The Software category makes the editor create a SoftwareUpgradeChannelServer, checked
        // just after.
        ed.category.setChoice("Software");
        press(ed, ed.ok);
        // the editor goes on with the channel the manager runs
        Object srv = ed.currentChan;
        assertTrue(srv instanceof SoftwareUpgradeChannelServer);
        // The editor keeps the very instance the manager holds, not a copy.
        assertSame(srv, manager().getChannels().elementAt(manager().getChannels().indexOf(srv)));

        List chans = find(find(gui, inria.gib.awt.ChannelSelector.class), List.class);
        chans.select(manager().getChannels().indexOf(srv));
        gui.setViewMode(GUI.PublishMode);
        ChannelPublisher pub = find(gui, ChannelPublisher.class);
        File jar = new File(System.getProperty("user.home"), "pkg/lib/webcanal.jar");
        jar.getParentFile().mkdirs();
        Files.write(jar.toPath(), "new".getBytes());
        gui.treeView(false);
        pub.addURL.setValue("file:" + jar.getPath());
        pub.version.setValue("300");
        press(pub, new TextField());
        // Publishing the jar with version 300 must bring the client's current version from 249 to
        // 300.
        waitFor("version", () -> cli.getCurrentVersion() == 300);
        cli.leave();
    }
}
