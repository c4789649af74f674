/*
 * Main application window: six tabs share one CardPanel (channel list, publish, create, modify,
 * configure, statistics), with a status bar below them. The constructor builds the menu bar and
 * the cards, then attaches itself to the channel manager and to the shared EventManager timer.
 * Menu commands such as undo, delete, saveAs and showProperties act according to the current
 * viewMode. A tab change first passes the switchable veto, then switched records the new mode and
 * refreshes that panel. Pending error dialogs, stopping the busy animation and periodic statistics
 * refreshes all share the single timer registration held in event, and handleTimerEvent services
 * them.
 */
package inria.apps.caster.awt;

import inria.apps.caster.Caster;
import inria.awt.CardEventListener;
import inria.awt.CardPanel;
import inria.awt.FontSet;
import inria.awt.MessageDialog;
import inria.awt.StatusBar;
import inria.gib.awt.ChannelSelector;
import inria.gib.awt.ItemProperties;
import inria.gib.channel.Channel;
import inria.gib.file.FileChannelServer;
import inria.net.sap.SapEventHandler;
import inria.net.sap.SapSession;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.www.WebFrame;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

public class GUI extends Frame
    implements EventHandler, SapEventHandler, CardEventListener {

    private static String myName;
    private StatusBar statusBar;
    private CardPanel switchable;
    private MessageDialog errDialog;
    private ChannelSelector dirp;
    private ChannelEditor editor;
    private ChannelPublisher publisher;
    private ChannelStatPanel cstat;
    private ConfigPanel configp;
    public Caster mainObj;
    /**
     * Static, so every GUI shares one timer thread. It is fetched and started only on the first
     * construction.
     */
    private static EventManager timer = null;
    /**
     * Handle of the single outstanding timer registration, or null when none is pending. Every
     * scheduler checks it before registering, so at most one callback is queued at a time.
     */
    private Object event;
    // accumulated change flags, it's a bitmap
    private int changes;
    private String errMsg;
    
    public static final int ListMode = 0;
    public static final int PublishMode = 1;
    public static final int CreateMode = 2;
    public static final int EditMode = 3;
    public static final int ConfigMode = 4;
    public static final int StatMode = 5;
    private static final int NumberOfModes = 6;
    /**
     * Starts at -1 so that the first setViewMode(ListMode) call is not skipped by its equality
     * check.
     */
    private int viewMode = -1;
    /**
     * Maps each mode constant to the card index that addCard returned for it. switched searches it
     * backwards, from card index to mode.
     */
    int[] cards;
    private MenuBar1 mb;

    // default update interval: 5 seconds
    public int updateInterval = 5000;

    /**
     * Non-null only while saveAs has a dialog open. It blocks a second save from starting.
     */
    FileDialog fileDialog;
    public String fileDialogDir;

    /**
     * Set when busy ends. The next timer tick clears it and hides the status animation.
     */
    private boolean stopAnim = false;

    LoggerCatcher logger;

    public GUI(Caster caster) {
	super();
	mainObj = caster;
	// initialize must run before setTitle, because initialize is what sets myName.
	initialize();
	setTitle("WebCaster-2.4b9@"+myName);
	setBackground(Color.lightGray);
	if (timer == null) {
	    timer = EventManager.shared();
	    // A thread can be started only once, so an already running shared manager is left alone
	    // rather than started again.
	    if (!timer.isAlive()) {
		timer.setDaemon(true);
		timer.start();
	    }
	}
	mainObj.getChannelManager().setEventHandler(this);
	
	// get the application home first
	fileDialogDir = System.getProperty("application.home");
	// Falls back to the user home property when application.home is unset. Both may be null, in
	// which case the file dialog opens with no preset directory.
	if (fileDialogDir == null) {
	    fileDialogDir = System.getProperty("application.userhome");
	}

	// catch all the messages
	logger = new LoggerCatcher(this);
    }

    private void initialize() {
	mb = new MenuBar1(this);
	setMenuBar(mb);
	
	GridBagLayout gbl = new GridBagLayout();
	setLayout(gbl);
	GridBagConstraints gbc = new GridBagConstraints();
	
	// The panel starts with no listener. The frame registers itself only at the end of initCards,
	// so any callback can index a fully filled cards array.
	switchable = new CardPanel(NumberOfModes, (CardEventListener)null);
	switchable.setFont(FontSet.getSmallBoldFont());
	
	// First row: the card panel fills the frame and takes all spare space in both directions.
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.ipadx = 0;
	gbc.ipady = 0;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbl.setConstraints(switchable, gbc);
	add(switchable);

	// Second row: the status bar stretches only horizontally, and weighty 0 keeps its height
	// fixed.
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	gbc.weighty = 0;
	gbc.gridwidth = GridBagConstraints.REMAINDER;

	statusBar = new StatusBar();
	statusBar.setFont(FontSet.getSmallFont());
	statusBar.setMarker(true);
	gbl.setConstraints(statusBar, gbc);
	add(statusBar);

	myName = getMyName();
	
	initCards();
	setViewMode(ListMode);
    }

    private void initCards() {
	
	cards = new int[NumberOfModes];

	dirp = new ChannelSelector(mainObj.getChannelManager());
	cards[ListMode] = switchable.addCard(dirp, "Channels");
	
	editor = new ChannelEditor(this, mainObj.getChannelManager());
	// Create and Modify add the same editor component twice. Their distinct card indices let
	// switched tell the two modes apart, and refreshWindow then puts the editor into create or
	// edit state.
	cards[CreateMode] = switchable.addCard(editor, "Create");
	cards[EditMode] = switchable.addCard(editor, "Modify");

	publisher = new ChannelPublisher(this, mainObj.getChannelManager());
	cards[PublishMode] = switchable.addCard(publisher, "Publish");

	cstat = new ChannelStatPanel(mainObj.getChannelManager());
	cards[StatMode] = switchable.addCard(cstat, "Statistics");

	configp = new ConfigPanel(this);
	cards[ConfigMode] = switchable.addCard(configp, "Configure");

	switchable.setCardEventListener(this);
    }

    /**
     * Showing busy takes effect at once. Hiding is deferred: it sets stopAnim and reuses any
     * pending timer, so the indicator may stay up until that timer fires, which can be up to
     * updateInterval away in statistics mode.
     */
    public void showBusy(boolean state) {
	if (state) {
	    switchable.showStatus(state);
	    stopAnim = false;
	} else {
	    stopAnim = true;
	    if (event == null)
		event = timer.registerTimer(500, this, null);
	}
    }

    public void showStatus(String msg) {
	statusBar.drawText(msg);
    }

    public void drawMeter(int percent) {
	statusBar.drawMeter(percent);
    }

    /**
     * Only the latest message is kept. Two calls before the tick leave only the second one to be
     * shown. The dialog is opened later from handleTimerEvent, not here.
     */
    public void showError(String msg) {
	errMsg = msg;
	if (event == null)
	    event = timer.registerTimer(500, this, null);
    }

    public void showAttendees(int qty) {
	changes |= qty;
    }

    /**
     * Returns null when the local host lookup throws, after logging the exception.
     */
    private static String getMyName() {
	String name = null;
	try {
	    InetAddress myAddr = InetAddress.getLocalHost();
	    name = myAddr.getHostName();
	} catch (Exception e) {
	    Logger.error("Exception "+e);
	}
	return name;
    }

    public void quit() {
	setVisible(false);
	dispose();
	// Recalling the pending timer stops handleTimerEvent from touching panels of a disposed frame.
	if (event != null)
	    timer.recallTimer(event);
	mainObj.quit();
    }

    public int getViewMode() {
	return viewMode;
    }
    
    /**
     * Veto hook for CardPanel. Modify (unless the editor is in EDIT_MODE), Publish and Statistics need a
     * FileChannelServer selected. Otherwise it posts a status message and refuses.
     */
    public boolean switchable(int card) {
	// For example, with nothing selected (null fails instanceof) or with a remote channel
	// selected, the Publish tab is refused and the status bar explains why. Tabs other than the
	// three listed always pass.
	if ((card == cards[EditMode] && editor.getMode() != ChannelEditor.EDIT_MODE)
	    || card == cards[PublishMode] || card == cards[StatMode]) {
	    // only switchable when a local owned channel is selected
	    final Channel channel = dirp.getSelectedChannel();
	    if (channel instanceof FileChannelServer)
		return true;
	    showStatus("select a local owned channel first");
	    return false;
	}
	return true;
    }    

    /**
     * Intercept the card switch and update some status of the
     * frame.
     * @param card - the index of the card being switched to.
     */
    public void switched(int card) {

	// Linear search from card index back to mode. An unknown index leaves viewMode unchanged, but
	// the menus and panel are still refreshed.
	for (int i = 0; i < NumberOfModes; i++) {
	    if (card == cards[i]) {
		viewMode = i;
		break;
	    }
	}
	mb.refresh();
	refreshWindow();
	showStatus("");
    }

    public void setViewMode(int mode) {
	if (viewMode == mode)
	    return;
	// Mode values of NumberOfModes or more are ignored. A negative value would throw
	// ArrayIndexOutOfBoundsException on cards.
	if (mode < NumberOfModes) {
	    switchable.switchCard(cards[mode]);
	    viewMode = mode;
	}
    }

    public void refreshWindow() {
	switch(viewMode) {
	case ListMode:
	    dirp.showChannels();
	    break;
	// The cast depends on switchable letting this tab open through the card panel only when a
	// FileChannelServer is selected.
	case PublishMode:
	    // show the currently selected channel in the publisher panel
	    publisher.setChannel((FileChannelServer)dirp.getSelectedChannel());
	    break;
	case CreateMode:
	    editor.createNewChannel();
	    break;
	case EditMode:
	    Object sel = dirp.getSelectedChannel();
	    if (sel != null) {
		editor.editChannel((FileChannelServer)sel);
	    }
	    break;
	case ConfigMode:
	    configp.update();
	    break;
	case StatMode:
	    sel = dirp.getSelectedChannel();
	    cstat.updateTitle((FileChannelServer)sel);
	    cstat.updateStats((FileChannelServer)sel);
	    // Starts the statistics refresh loop that handleTimerEvent keeps alive while this mode
	    // stays selected.
	    startTimer();
	    break;
	default:
	    break;
	}
    }

    private void startTimer() {
	// If an error or busy timer already holds the slot, nothing new is registered. The loop
	// resumes with the full interval when that tick reaches handleTimerEvent in StatMode.
	if (event == null) {
	    event = timer.registerTimer(updateInterval, this, null);
	}
    }

    /**
     * a heart beat-like event synthesized with an internal timer.
     */
    public void handleTimerEvent(Object src, long t) {
	// Cleared first so that startTimer, showError and showBusy can register again during or after
	// this tick.
	event = null;

	if (errMsg != null) {
	    // While an earlier error dialog is still visible, errMsg is kept and retried on a later
	    // tick, once that dialog has closed.
	    if ((errDialog == null || !errDialog.isVisible())) {
		errDialog = new MessageDialog(this, "Caster Error", errMsg);
		placePopWindow(errDialog);
		errMsg = null;
	    }
	}

	// Each statistics tick re-registers itself, giving a refresh every updateInterval ms (5000 by
	// default). Leaving StatMode ends the loop at the next tick.
	if (viewMode == StatMode) {
	    // update statistics
	    Channel sel = dirp.getSelectedChannel();
	    cstat.updateStats((FileChannelServer)sel);

	    // restart the timer
	    startTimer();
	}
	
	if (stopAnim) {
	    switchable.showStatus(false);
	    stopAnim = false;
	}
    }

    /**
     * Caching of channel is being removed.
     */
    public void clearCache() {
    }

    /**
     * Caching of channel has been removed.
     */
    public void reallyClearCache() {
    }

    /**
     * Caching of certain URL is being removed.
     */
    public void removeFromCache() {
    }

    /**
     * Caching of certain URL has been removed.
     */
    public void reallyRemoveFromCache(String url) {
    }

    /**
     * reimplementation of SapEventHandler interface.
     */
    public void handleNewSession(SapSession session) {
	// Sessions that arrive before the channel selector exists are dropped. The cast assumes that
	// every session delivered here is a Channel.
	if (dirp != null)
	    dirp.add((Channel)session);
    }

    public void handleDeletion(SapSession session) {
	if (dirp != null)
	    dirp.remove((Channel)session);
    }

    public void handleModification(SapSession session, int type) {
    }

    public void undo() {
	// Create and Modify share one editor, so both undo through it. List and Statistics have
	// nothing to undo.
	switch (viewMode) {
	case PublishMode:
	    publisher.undo();
	    break;
	case CreateMode:
	case EditMode:
	    editor.undo();
	    break;
	case ConfigMode:
	    configp.undo();
	    break;
	default:
	    break;
	}
    }

    /**
     * In list mode the whole selected channel is removed through the channel manager. In publish
     * mode only the selected item inside the channel is deleted.
     */
    public void delete() {
	switch (viewMode) {
	case ListMode:
	    Channel sel = dirp.getSelectedChannel();
	    if (sel != null)
		mainObj.getChannelManager().removeChannel(sel);
	    break;
	case PublishMode:
	    publisher.deleteSelected();
	    break;
	default:
	    break;
	}
    }

    public void showChannels(boolean all) {
	dirp.showChannels(all);
    }

    public void saveAs() {
	// The field is non-null only while a save is in progress, so a second Save As cannot open
	// another dialog.
	if (fileDialog != null) {
	    showStatus("a file dialog is already open");
	    return;
	}
	switch (viewMode) {
	case StatMode:
	    // statistics saving
	    fileDialog = new FileDialog(this, "Save statistics", FileDialog.SAVE);
	    fileDialog.setDirectory(fileDialogDir);
	    fileDialog.pack();
	    // AWT file dialogs are modal, so this call blocks until the user closes it. getFile then
	    // returns null on cancel, and nothing is written.
	    fileDialog.setVisible(true);
	    if (fileDialog.getFile() != null) {
		String dest = fileDialog.getDirectory()+fileDialog.getFile();
		try {
		    OutputStream out = new FileOutputStream(dest);
		    cstat.save(out);
		    out.close();
		} catch (IOException e) {
		    showStatus("failed to save stats - "+e);
		}
	    }
	    break;
	default:
	    showStatus("nothing to save");
	    break;
	}
	// Resetting the field lets the next Save As proceed, whichever branch ran.
	fileDialog = null;
    }

    public void treeView(boolean state) {
	// Acts only on a real change: it updates the shared config, tells the publisher, and re-lists
	// only when the publisher tab is showing.
	if (mainObj.getConfig().treeView != state) {
	    mainObj.getConfig().treeView = state;
	    publisher.treeView(state);
	    if (viewMode == PublishMode)
		publisher.updateList();
	}
    }

    /**
     * Opens a properties dialog only in publish mode, and only when both a channel and an item
     * within it are selected. Otherwise it does nothing.
     */
    public void showProperties() {
	if (viewMode != PublishMode)
	    return;
	// find the current publisher
	FileChannelServer channel = publisher.getChannel();
	if (channel == null)
	    return;
	WebFrame frame = publisher.getSelected();
	if (frame == null)
	    return;
	placePopWindow(new ItemProperties(this, channel, frame));
    }

    /**
     * A dialog window that wants to be displayed right under the main
     * window is called with this.
     * @param dlg the window to be displayed.
     */
    public void placePopWindow(Window dlg) {
	// Places the dialog at the frame's top-left corner, moved in to at least (20, 20). For
	// example, a frame at (-5, 300) puts the dialog at (20, 300).
	Rectangle r = getBounds();
	if (r.x < 20) r.x = 20;
	if (r.y < 20) r.y = 20;
	dlg.setLocation(r.x, r.y);
	dlg.pack();
	dlg.show();
    }

    public void showConsole(boolean state) {
	logger.showConsole(state);
    }
}
