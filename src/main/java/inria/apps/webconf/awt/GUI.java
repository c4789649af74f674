/*
 * Main window of the conference client: an attendee panel, a chat area that starts hidden, a
 * "Document:" line that starts hidden, a status bar and five menus. A shared EventManager timer
 * drives the display. handleTimerEvent re-registers itself every updateInterval ms, refreshes the
 * attendee panel only when the changes flag is set, and shows any queued error. Hiding the window
 * cancels the pending timer, and showing it starts the cycle again. Most commands are passed on to
 * mainObj.
 */
package inria.apps.webconf.awt;

import inria.apps.chat.Chat;
import inria.apps.webconf.WebConf;
import inria.awt.AttributeEditor;
import inria.awt.BorderedPanel;
import inria.awt.FontSet;
import inria.awt.InputDialog;
import inria.awt.MessageDialog;
import inria.awt.SimpleAckDialog;
import inria.awt.StatusBar;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.MenuBar;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.net.InetAddress;
import java.util.Enumeration;

/**
 * WebConf GUI
 */

public class GUI extends Frame implements EventHandler, ComponentListener,
					  ActionListener{
     
    // Name of the local host.
    private static String myName;

    // Panel to display other attendees.
    private AttendeePanel attendeePanel;
    // Status bar
    private StatusBar statusBar;
    // Window to display information about other hosts and the current host.
    private StatsFrame stats;
    // Simple error dialog
    private MessageDialog errDialog;
    /**
     * Document line; pressing Enter in its text field sends the value through mainObj.send in
     * actionPerformed.
     */
    AttributeEditor location;
    
    public WebConf mainObj;
    
    /**
     * Static, so every window shares one timer thread, which is started at most once.
     */
    private static EventManager timer = null;
    /**
     * Handle of the pending timer registration, or null when none is pending; componentShown
     * restarts the refresh cycle only when this is null.
     */
    private Object event;
    /**
     * Set to 1 to ask for an attendee panel refresh on the next tick; the tick resets it to 0.
     */
    private int changes;
    /**
     * Error lines waiting for the next tick to show them; a newer call to showError replaces lines
     * not yet shown.
     */
    private String[] errMsg;

    Chat mtalkui;

    // Font used
    public static Font boldFont, smallFont, normalFont;
    
    // Menu
    FileMenu fileMenu;
    ViewMenu viewMenu;
    OptionMenu optMenu;
    CacheMenu cacheMenu;
    HelpMenu helpMenu;

    // View mode
    public final static int ListMode = 1;
    public final static int TalkMode = 2;
    public final static int InfoMode = 3;
    
    private int viewMode = -1;
    // Time interval to update display
    // in milliseconds
    public int updateInterval = 5000;

    LoggerCatcher logger;

    /**
     * Lines of the confirmation dialog shown by enableSend.
     */
    static String[] enableSendMsg = new String[] {
	"If you are a receiver in a session for broadcast of slides,",
	"please don't enable send. Otherwise you risk to disturb other",
	"participants. Do you still want to enable send?"
    };

    public GUI(WebConf mainObj) {
	this.mainObj = mainObj;

	// The font name is fixed before createMenuBar reads the small, bold and title fonts.
	if (FontSet.getSmallFont() == null)
	    FontSet.setFontName("Helvetica");

	// initialize must run before the title is built, because it sets myName. If the host lookup
	// fails, myName is null and StringBuffer appends the text "null".
	initialize();

	setTitle(new StringBuffer("WebConf-2.4b9@").append(myName).toString());
	setBackground(Color.lightGray);
        	
	if (timer == null) {
	    timer = EventManager.shared();
	    if (!timer.isAlive()) {
		// Daemon, so the timer thread alone does not keep the JVM running.
		timer.setDaemon(true);
		timer.start();
	    }
	}

	addComponentListener(this);

	logger = new LoggerCatcher(this);

	// Makes the first tick fill the attendee panel.
	changes = 1;
    }

    private void createMenuBar() {
	MenuBar mBar = new MenuBar();
	mBar.setFont(FontSet.getTitleFont());

	// These static fonts are set here, before initialize builds the chat and status bar that use
	// smallFont.
	boldFont = FontSet.getSmallBoldFont();
	smallFont = FontSet.getSmallFont();
	normalFont = new Font("Helvetica", Font.PLAIN, 12);
	
	fileMenu = new FileMenu(this);
	mBar.add(fileMenu);
	
	viewMenu = new ViewMenu(this);
	mBar.add(viewMenu);
	
	optMenu = new OptionMenu(this);
	mBar.add(optMenu);

	cacheMenu = new CacheMenu(this);
	mBar.add(cacheMenu);
	
	HelpMenu me = new HelpMenu(this);
	mBar.add(me);
	mBar.setHelpMenu(me);
	
	setMenuBar(mBar);
	
	// Replaces the title font set above, so the menu bar ends up with the medium font.
	mBar.setFont(FontSet.getMediumFont());
    }
    
    private void initialize() {
	createMenuBar();
	
	GridBagLayout gb = new GridBagLayout();
	setLayout(gb);
	GridBagConstraints gbc = new GridBagConstraints();

	attendeePanel = new AttendeePanel(this);
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1;
	gbc.weighty = 1;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gb.setConstraints(attendeePanel, gbc);
	add(attendeePanel);

	// The chat starts hidden and without a channel; showTalk attaches the channel the first time
	// the chat is shown.
	mtalkui = new Chat(false);
	mtalkui.setVisible(false);
	mtalkui.setFont(smallFont);
	
	gbc.weightx = 1;
	gbc.weighty = 0;
	gb.setConstraints(mtalkui, gbc);
	add(mtalkui);

	// The document line and the status bar fill only horizontally and take no extra height.
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1;
	gbc.weighty = 0;
	gbc.ipadx = 0;
	location = new AttributeEditor("Document:");
	location.setVisible(false);
	location.setFont(FontSet.getSmallFont());
	location.setEditable(false);
	location.setLabelAlignment(Label.CENTER);
	location.setBorderType(BorderedPanel.Raised);
	gb.setConstraints(location, gbc);
	add(location);
	location.addActionListener(this);

	statusBar = new StatusBar();
	statusBar.setFont(FontSet.getSmallFont());
	gb.setConstraints(statusBar, gbc);
	add(statusBar);
   
	myName = getMyName();
    }

    public void showStatus(String msg) {
	statusBar.drawText(msg);
    }

    public void drawMeter(int percentage) {
	statusBar.drawMeter(percentage);
    }

    public void setLocation(String loc) {
	location.setValue(loc);
    }

    public void showError(String[] msg) {
	// This only queues the message; the next timer tick opens the dialog.
	errMsg = msg;
    }

    /**
     * stayTime is not used; the call only flags a refresh for the next tick.
     */
    public void showAttendees(int stayTime) {
	changes = 1;
    }
    
    public void displayCache() {
	mainObj.displayCache();
    }

    public void displayCacheOfSession() {
	mainObj.displayCacheOfSession();
    }

    public void displayMostRecent() {
	mainObj.displayMostRecent();
    }

    private static String getMyName() {
	String myName = null;
	try {
	    InetAddress inetAddress = InetAddress.getLocalHost();
	    myName = inetAddress.getHostName();
	}
	catch (Exception e) {
	    Logger.error(new StringBuffer("Exception ").append(e).toString());
	}
	// Null when the local host name cannot be resolved; the exception is logged.
	return myName;
    }
    
    public void quit() {
	if (event != null)
	    timer.recallTimer(event);
	mainObj.quit();
    }

    public boolean isTalkInitialized() {
	if (mtalkui.getPayload() == null)
	    return false;
	return true;
    }

    public void showTalk(boolean show) {
	// Nothing happens when the visibility is already as requested, which avoids a needless pack
	// and repositioning.
	if (show == mtalkui.isVisible())
	    return;

	mtalkui.setVisible(show);
	if (show && mtalkui.getPayload() == null) {
	    mtalkui.setChannel(mainObj.getChatChannel());
	}
	
	// pack resizes the frame to fit the shown or hidden chat. The position is then clamped to at
	// least 20 px from the top-left; for example (5, 100) becomes (20, 100).
	pack();
	Point pt = getLocation();
	boolean setFlag = false;
	if (pt.x < 20) {
	    pt.x = 20;
	    setFlag = true;
	}
	if (pt.y < 20) {
	    pt.y = 20;
	    setFlag = true;
	}
	if (setFlag)
	    setLocation(pt);
	if (mtalkui.isVisible())
	    showStatus("type ENTER to send a message");
	else showStatus("");

	if (stats != null)
	    stats.updateStates();
    }

    public void showLocation(boolean yes) {
	location.setVisible(yes);
	pack();
    }
    
    public void showSessInfo() {
	// The stats window is created once at 330 by 330 and reused afterwards.
	if (stats == null) {
	    stats = new StatsFrame(this);
	    stats.pack();
	    stats.setSize(330, 330);
	}

	stats.setVisible(true);
	stats.updateStates();
	stats.refreshWindow();
    }

    public void handleTimerEvent(Object who, long when) {
	// The flag is copied and cleared before the refresh, so a showAttendees call during the
	// refresh triggers another refresh on the next tick.
	int changes = this.changes; this.changes = 0;
	Enumeration list = mainObj.getAttendees();
	if (changes > 0) {
	    attendeePanel.updateAttendees(list);
	    attendeePanel.updateStatus(list);
	    attendeePanel.updateInfo();
	}
	
	if (stats != null && stats.isVisible())
	    stats.refreshWindow();

	// At most one error dialog is open at a time. While one is visible, the message stays queued
	// for a later tick.
	if (errMsg != null &&
	    (errDialog == null || !errDialog.isVisible())) {
	    errDialog = new MessageDialog(this, "WebConf Error", errMsg);
	    placePopWindow(errDialog);
	    errMsg = null;
	}
	
	// The cycle continues only because each tick registers the next one; the handle is kept so
	// hiding the window or quitting can cancel it.
	event = timer.registerTimer(updateInterval, this, null);
    }

    protected void enableSend() {
	SimpleAckDialog dialog;
	dialog = new SimpleAckDialog(this, "Enable send", enableSendMsg);
	placePopWindow(dialog);
	// If the user declines, the option menu's send item is switched back off.
	if (dialog.isOK())
	    mainObj.enableSend();
	else
	    optMenu.enableSend(false);

	dialog.dispose();
    }

    public void sendEnabled() {
	// The document line is editable only while sending is enabled.
	statusBar.setMarker(true);
	location.setEditable(true);
    }
    
    protected void disableSend() {
	// The status marker is cleared before the main object is asked to stop sending.
	statusBar.setMarker(false);
	mainObj.disableSend();
    }

    public void sendDisabled() {
	statusBar.drawText("Send disabled");
	location.setEditable(false);
    }

    public boolean isSendEnabled() {
	return mainObj.isSendEnabled();
    }
    
    public void clearCache() {
	SimpleAckDialog dialog;

	dialog = new SimpleAckDialog(this, "Clear cache",
				     "Do you really want to clear cache?");
	placePopWindow(dialog);

	if (dialog.isOK())
	    mainObj.clearCache();

	dialog.dispose();
    }

    public void removeFromCache() {
	InputDialog dialog;

	dialog = new InputDialog(this, "Delete cache",
				 "Delete cached URLs starting with:");
	dialog.setInput("http://");
	placePopWindow(dialog);

	// Only null is rejected, so an empty field is passed on as an empty prefix.
	if (dialog.isOK() && dialog.getInput() != null)
	    mainObj.removeFromCache(dialog.getInput());

	dialog.dispose();
    }

    public void placePopWindow(Window dialog) {
	// The dialog opens at the frame's top-left corner, clamped to at least (20, 20); for example a
	// frame at (-5, 300) gives (20, 300).
	Rectangle bounds = getBounds();

	if (bounds.x < 20)
	    bounds.x = 20;
	if (bounds.y < 20)
	    bounds.y = 20;

	dialog.setLocation(bounds.x, bounds.y);
	dialog.pack();
	dialog.show();
    }

    public void saveAttendeeList(String fName) {
	mainObj.saveMemList(fName);
    }

    public void saveTalk(String fName) {
	mtalkui.save(fName);
    }

    public void refreshWindow() {
	attendeePanel.updateAttendees(mainObj.getAttendees());
	attendeePanel.updateInfo();

	if (stats != null)
	    stats.refreshWindow();
    }

    public void componentHidden(ComponentEvent evt) {
	// The handle is cleared so componentShown knows to restart the cycle.
	if (event != null) {
	    timer.recallTimer(event);
	    event = null;
	}
    }

    public void componentMoved(ComponentEvent evt) {
    }

    public void componentResized(ComponentEvent evt) {
    }

    public void componentShown(ComponentEvent evt) {
	// Runs a tick at once, which refreshes the display and registers the next tick.
	if (event == null)
	    handleTimerEvent(null, 0);
    }

    public void actionPerformed(ActionEvent evt) {
	// The event comes from a component inside the AttributeEditor, so its parent is compared with
	// location.
	if (((Component) evt.getSource()).getParent() == location)
	    mainObj.send(location.getValue());
    }

    public void setAutoUpdate(boolean yes) {
	mainObj.setAutoUpdate(yes);

	// The stats window is updated so its display follows the new auto-update setting.
	if (stats != null)
	    stats.updateStates();
    }
    
    public void updateAutoUpdateButton(boolean on) {
	optMenu.enableUpdate(on);
    }

    public void showConsole(boolean on) {
	logger.showConsole(on);
    }
}
