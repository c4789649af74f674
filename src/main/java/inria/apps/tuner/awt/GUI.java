/*
 * Runs the tuner's main window: a frame with a four-card panel (channel list, subscribed channels,
 * what's new, configuration) above a status line. Menu actions are dispatched on the current view
 * mode. The subscribed card holds a list view and a tree view in an inner CardLayout, and many
 * actions branch on the config flag treeView to pick one. Channel-manager callbacks only set
 * fields (updateToc, errMsg, stopAnim), and a shared timer, re-registered on every run, applies
 * them later by refreshing the view, popping an error dialog or ending the busy display.
 */
package inria.apps.tuner.awt;

import inria.apps.tuner.Tuner;
import inria.awt.CardEventListener;
import inria.awt.CardPanel;
import inria.awt.FontSet;
import inria.awt.MessageDialog;
import inria.gib.awt.ItemProperties;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelManager;
import inria.gib.file.FileChannel;
import inria.gib.file.FileChannelClient;
import inria.net.sap.SapEventHandler;
import inria.net.sap.SapSession;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.util.Tree;
import inria.www.WebFrame;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public class GUI extends Frame
	implements EventHandler, SapEventHandler, CardEventListener {

  private MenuBar1		mb;

  /**
   * Set in initialize from the local host name, and null when that lookup fails; the constructor
   * puts it in the title.
   */
  private static String		myName;
  private StatusPanel	statusPanel;
  private CardPanel	switchable;
  private MessageDialog		errDialog;

  private FileChannelSelector	dirp;
  private NewList		newp;
  private ConfigPanel		configp;
  private Panel    subsPanel;
	private CardLayout  subsLayout;
	private SubscribedList		subscribedp;
	private TreeDisplayer   tree;
  public Tuner		mainObj;

  /**
   * Shared by every GUI; the first constructor starts it as a daemon if it is not running yet.
   */
  private static EventManager	timer = null;
  
	/**
	 * Handle of the last timer registration, which quit recalls and showBusy checks before
	 * registering another.
	 */
	private Object				event;
  private int			changes;
  /**
   * Set by showError; the timer handler turns it into a dialog and clears it.
   */
  private String		errMsg[];

  public static final int	ListMode = 0;
  public static final int	SubscribedMode = 1;
  public static final int	CheckNewMode = 2;
  public static final int	ConfigMode = 3;
  /**
   * Sizes cards and bounds the codes that setViewMode accepts.
   */
  private final static int	NumberOfModes = 4;

  /**
   * Starts at -1 so the first setViewMode(ListMode) is not skipped by its equality check.
   */
  private int viewMode = -1;
  /**
   * Maps each mode constant to the index addCard returned; switched() searches it the other way.
   */
  int		cards[];

  public int    updateInterval = 5000;
  private boolean	stopAnim = false;
  public String fileDialogDir;

  /**
   * Raised by processResource and cleared by the timer handler once the subscribed card has been
   * redrawn.
   */
  boolean       updateToc = false;
	LoggerCatcher logger;

  public GUI(Tuner m) {
    mainObj = m;
    // Must come before setTitle, because initialize is what sets myName.
    initialize();
    setTitle("WebTuner-2.4b9@"+myName);
    setBackground(Color.lightGray);
    if (timer == null) {
	timer = EventManager.shared();
      if (!timer.isAlive()) {
        timer.setDaemon(true);
	timer.start();
      }
    }
	// First timer run; each later run is registered by handleTimerEvent itself.
	event = timer.registerTimer(updateInterval, this,
	  null);

    // Lets the channel manager deliver its callbacks to this window.
    mainObj.getChannelManager().setEventHandler(this);
    fileDialogDir = System.getProperty("application.home");
    // Starting directory for the save dialog; saveAs then keeps the directory last chosen.
    if (fileDialogDir == null)
      fileDialogDir = System.getProperty("application.userhome");
	// The LoggerCatcher constructor redirects Logger output to its console.
	logger = new LoggerCatcher(this);
  }

  private void initialize() {
    mb = new MenuBar1(this);
    setMenuBar(mb);

    GridBagLayout	g = new GridBagLayout();
    setLayout(g);

    GridBagConstraints	c = new GridBagConstraints();
	// No listener yet; initCards attaches it at the end, once cards holds every index that
	// switched() looks up.
	switchable = new CardPanel(NumberOfModes,
				  (CardEventListener)null);
    // The card panel takes all spare space in both directions.
    c.fill  = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.ipadx = 0;
    c.ipady = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    g.setConstraints(switchable, c);
		this.add(switchable);

    // The status line stretches only sideways, with 10 pixels of extra height.
    c.fill  = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    c.weighty = 0.0;
    c.ipady = 10;
    c.gridwidth = GridBagConstraints.REMAINDER;
    statusPanel = new StatusPanel();
    statusPanel.setFont(FontSet.getSmallFont());
    g.setConstraints(statusPanel, c);
    add(statusPanel);

    myName = getMyName();

    //init cards
    initCards();

    // Since viewMode is -1 here, this always switches to the channel list card.
    setViewMode(ListMode);
  }

  private void initCards() {
    //init cards
    cards = new int[NumberOfModes];
    dirp = new FileChannelSelector(this, mainObj.getChannelManager());
    cards[ListMode] = switchable.addCard(this.dirp, "Channels");
		subsPanel = new Panel();
    cards[SubscribedMode] = switchable.addCard(subsPanel, "Subscribed");
		// The inner layout shows either the "list" or the "tree" component; treeView() switches it
		// later.
		subsLayout = new CardLayout();
		subsPanel.setLayout(subsLayout);
			subscribedp = new SubscribedList(mainObj.getChannelManager());
		subsPanel.add(subscribedp, "list");
			tree = new TreeDisplayer(mainObj.getChannelManager());
			tree.setFont(FontSet.getTextFont());
		subsPanel.add(tree, "tree");
		if (mainObj.getConfig().treeView)
			subsLayout.show(subsPanel, "tree");
		else
			subsLayout.show(subsPanel, "list");
    newp = new NewList(this, mainObj.getChannelManager());
    cards[CheckNewMode] = switchable.addCard(newp, "What's New");
    this.configp = new ConfigPanel(this);
    cards[ConfigMode] = switchable.addCard(configp, "Configure");
    switchable.setCardEventListener(this);
  }

  public ChannelManager getChannelManager() {
    return mainObj.getChannelManager();
  }

  /**
   * Turning busy on takes effect at once, but turning it off only raises stopAnim, and the timer
   * handler clears the display on its next run.
   */
  public void showBusy(boolean busy) {
	if (busy) {
	  switchable.showStatus(busy);
	  stopAnim = false;
	}
	else {
	  stopAnim = true;
	  if (event == null)
			event = timer.registerTimer(500L, this, null);
	}
  }

  public void showStatus(String s) {
    statusPanel.setText(s);
  }

  public void resetMarker() {
    statusPanel.setHaveItems(false);
  }

  public void showError(String msg[]) {
    errMsg = msg;
  }

  public void showAttendees(int nb) {
    changes |= nb;
  }

  /**
   * Logs the failure and returns null rather than throwing.
   */
  private static String getMyName() {
    String	myName = null;
    try {
      myName = InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
	Logger.error("failed to get local host name - " +
			e.getMessage());
    }
    return myName;
  }

  public void quit() {
    // Cancels the pending timer before handing shutdown to Tuner.
    if (event != null)
        timer.recallTimer(event);
    mainObj.quit();
  }

  public int getViewMode() { return viewMode; }

  /**
   * Lets the card panel switch to any card.
   */
  public boolean switchable(
	int toIndex
    ) {
	return true;
  }

  /**
   * Called by the card panel after a switch. It finds the mode whose card index matches and leaves
   * viewMode unchanged if none does, then refreshes the menu and the new card and clears the
   * status line.
   */
  public void switched(
	int toIndex
    ) {
	for (int i = 0; i < NumberOfModes; i++) {
	    if (toIndex == cards[i]) {
		viewMode = i;
		break;
	    }
	}
    mb.refresh();
    refreshWindow();
    showStatus(null);
  }

  public void setViewMode(int modeCode) {
    if (viewMode == modeCode)
	return;
    // Codes of NumberOfModes or more are ignored.
    if (modeCode < NumberOfModes) {
	    switchable.switchCard(cards[modeCode]);
      viewMode = modeCode;
    }
  }

  /**
   * Redraws only the card of the current mode; the subscribed card uses whichever view treeView
   * selects.
   */
  public void refreshWindow() {
    switch (viewMode) {
      case GUI.ListMode:
        dirp.showChannels();
        break;
			case GUI.SubscribedMode:
				if (mainObj.getConfig().treeView) {
					tree.updateList();
					tree.showSubscribedList();
				}
				else {
				  subscribedp.showSubscribedList();
      		subscribedp.updateToc(mainObj.getConfig().displayEmbedded);
      		subscribedp.updateToc();
				}
        break;
      case GUI.CheckNewMode:
        newp.showNewList();
        break;
      case GUI.ConfigMode:
        configp.refreshWindow();
        break;
      default:
        break;
    }
  }

  /**
   * Acts only while the subscribed card is shown. The tree view is always rebuilt, but the list
   * view only when cl is its selected channel.
   */
  public void updateToc(Channel cl) {
    if (viewMode == GUI.SubscribedMode) {
			if (mainObj.getConfig().treeView) {
        tree.updateList();
        tree.showSubscribedList();
			}
			else {
				if (cl == subscribedp.getSelectedChannel())
					subscribedp.updateToc();
			}
    }
  }

  /**
   * Applies deferred work. Redraws the subscribed card if updateToc was raised, shows a pending
   * error, and ends the busy display, then registers its next run after updateInterval.
   */
  public void handleTimerEvent(Object context, long now) {
	switch (viewMode) {
	  case GUI.SubscribedMode:
		if (updateToc) {
		 	refreshWindow();
		 	updateToc = false;
		 }
	  break;
	}
		
      if (errMsg != null) {
	  // While an error dialog is still visible errMsg is kept, so it appears on a later run once
	  // that dialog is closed.
	  if (errDialog == null || !errDialog.isVisible()) {
		errDialog = new MessageDialog(this,
					      "Tuner Error", errMsg);
		placePopWindow(errDialog);
		errMsg = null;
	  }
      }
    if (stopAnim) {
      switchable.showStatus(false);
      stopAnim = false;
    }
	event = timer.registerTimer(updateInterval, this,null);
  }

  public void handleNewSession(SapSession session) {
	// SAP sessions are cast to Channel and put into, or taken out of, the channel selector; they
	// are ignored while the selector does not exist.
	if (dirp != null)
      dirp.add((Channel)session);
  }

  public void handleDeletion(SapSession session) {
	if (dirp != null)
	    dirp.remove((Channel)session);
  }

  public void handleModification(SapSession session,
		    int info) {}

  /**
   * In list mode it subscribes the selected channel. In subscribed mode the same action
   * unsubscribes: through subscribedp in list view, or through the channel manager followed by a
   * redraw in tree view. oops stays 1, giving the hint, only in list mode without a selection or
   * in any other mode.
   */
  public void subscribe() {
    int		oops = 1;
    FileChannelClient cli;
    switch (viewMode) {
      case GUI.ListMode:
        Channel chan = dirp.getSelectedChannel();
        if (chan != null) {
	  dirp.subscribeSelected();
	  oops = 0;
			}
			break;
		  case GUI.SubscribedMode:
	  if (!mainObj.getConfig().treeView)
	    subscribedp.unsubscribeSelected();
	  else if ((cli = selectedChannel()) != null) {
	    mainObj.getChannelManager().unsubscribe(cli);
	    refreshWindow();
	  }
	  oops = 0;
	break;
    }
    if (oops != 0) 
      showStatus("select a channel to subscribe");
  }

	/**
	 * Works only in subscribed mode; selectedChannel covers both views, and the list view's
	 * contents are cleared either way.
	 */
	public void clearCache() {
		int oops = 1;
			switch (viewMode) {
			case GUI.SubscribedMode:
				FileChannelClient cli = selectedChannel();
				if (cli != null) {
					cli.clearCache();
					subscribedp.clearToc();
					oops = 0;
				}
				break;
			}
			if (oops != 0)
				showStatus("select a subscribed channel");
	}

  public void undo() {
	switch (viewMode) {
	  case GUI.ConfigMode:
		configp.undo();
		break;
	}
  }

  /**
   * In list mode, entries that are FileChannelClient instances are not removed and give "nothing
   * to delete". Subscribed mode hands off to deleteResource and never shows that message.
   */
  public void delete() {
    Channel	chan;
    int oops = 1;
    switch (viewMode) {
      case GUI.ListMode:
        chan = dirp.getSelectedChannel();
        if (chan == null || (chan instanceof FileChannelClient))
	  break;
        mainObj.getChannelManager().removeChannel(chan);
		dirp.showChannels(false);
	oops = 0;
	break;
      case GUI.SubscribedMode:
        oops = 0;
				deleteResource();
      default:
	break;
    }
    if (oops != 0)
      showStatus("nothing to delete");
  }

  /**
   * Only marks the status panel and raises updateToc; the redraw waits for the timer.
   */
  public void processResource(Channel chan, WebFrame frame) {
    statusPanel.setHaveItems(true);
    updateToc = true;
  }

  public void saveAs() {
    FileChannelClient	cl;
    WebFrame		article;
    int	oops = 1;

    switch (viewMode) {
      case GUI.SubscribedMode:
        // In tree view an empty path means the channel node itself or nothing is selected, so
        // there is no article to save.
        if (mainObj.getConfig().treeView) {
	  // The item selected in the tree.
	  StringBuffer path = new StringBuffer();
	  Tree curr = selectedPath(path);
	  if (path.length() == 0)
	    break;
	  cl = (FileChannelClient)curr.getNode();
	  article = cl.getFrame(path.toString());
	  if (article == null)
	    break;
        } else {
        cl = subscribedp.getSelectedChannel();
        if (cl == null) {
	  break;
        } 
        article = subscribedp.getSelectedObject();
	if (article == null)
	  break;
        }
	FileDialog	saveDlg = new FileDialog(this, "Save an article", FileDialog.SAVE);
	saveDlg.setDirectory(fileDialogDir);
	saveDlg.pack();
	saveDlg.show();
	// Stored before the cancel check, so the next dialog opens where this one was left.
	fileDialogDir = saveDlg.getDirectory();
	if (saveDlg.getFile() == null ||
		saveDlg.getFile().length() <= 0)
	  break;
	fileDialogDir = saveDlg.getDirectory();
	save(cl, article, fileDialogDir+saveDlg.getFile());
	oops = 0;
	break;
      default:
	break;
    }
    if (oops != 0)
      showStatus("nothing to save");
  }

  /**
   * Copies the article's stream to the end into the file. Returns silently when there is no stream.
   */
  protected void save(FileChannelClient cli, WebFrame article, String filename) {
	InputStream input = mainObj.getChannelManager().getInputStream(cli.getID(),
										article);
	if (input == null)
	  return;
	
	OutputStream	output;
	try {
	  output = new FileOutputStream(filename);
	} catch (IOException e) {
	  showStatus("failed to create out file - "+e);
	  try { input.close(); } catch (IOException e2) {}
	  return;
	}

	// Copies in 512-byte blocks. On a read or write error both streams are closed, the error is
	// shown and the status is not cleared.
	byte[] buf = new byte[512];
	int n;
	try {
	  while ((n = input.read(buf)) != -1)
	    output.write(buf, 0, n);
	} catch (IOException e) {
	  showStatus("save error - "+e);
	  try { input.close(); output.close(); } catch (IOException e2) {}
	  return;
	}
	try {
	  input.close();
	  output.close();
	} catch (IOException e) {
	  showStatus("failed to close to file - "+e);
	  return;
	}
	showStatus("");
  }

  public void displayEmbedded(boolean f) {
	// Writes the config flag, then redraws the current card with it.
	mainObj.getConfig().displayEmbedded = f;
	refreshWindow();
  }

  public void treeView(boolean b) {
	// Does nothing when the view is unchanged; otherwise it flips the inner layout of the
	// subscribed card and redraws.
	if (mainObj.getConfig().treeView == b)
		return;
	mainObj.getConfig().treeView = b;
	if (mainObj.getConfig().treeView)
		subsLayout.show(subsPanel, "tree");
	else
		subsLayout.show(subsPanel, "list");
	refreshWindow();
  }
  
  /**
   * Fills path with the path of the item selected in the tree and returns its channel node, or
   * null when nothing is selected.
   */
  private Tree selectedPath(StringBuffer path) {
	Tree curr = tree.getSelected();
	Tree prev = null;
	// Climbs until curr is a child of the root, putting each label in front with "/" between
	// labels. For example, item "b" under "a" under channel C gives "b", then "a/b", and returns
	// C. A label ending in "/" gets no extra separator.
	while (curr != null && curr.getParent() != null &&
		 curr.getParent().getParent() != null) {
		prev = curr;
		curr = curr.getParent();
		if (!prev.toString().endsWith("/") &&
			!path.toString().startsWith("/") && path.length() > 0)
			path.insert(0, "/");
		path.insert(0, prev.toString());
		}
	return curr;
  }

  /**
   * The subscribed channel selected: in tree view the channel of the tree's selection, while it is
   * still subscribed.
   */
  private FileChannelClient selectedChannel() {
	if (!mainObj.getConfig().treeView)
	  return subscribedp.getSelectedChannel();
	Tree curr = selectedPath(new StringBuffer());
	// Rejects a tree node that is not among the manager's channel clients.
	if (curr == null || !mainObj.getChannelManager().getFileChannelClients().contains(curr.getNode()))
	  return null;
	return (FileChannelClient)curr.getNode();
  }

  /**
   * Opens an ItemProperties window for the selected item, only in subscribed mode and only when
   * both a channel and an item are selected.
   */
  public void showProperties() {
    if (viewMode != GUI.SubscribedMode)
	return;
  	WebFrame		item;
  	FileChannel	cli;
	if (mainObj.getConfig().treeView) {
		StringBuffer path = new StringBuffer();
		Tree curr = selectedPath(path);
		if (curr == null)
		  return;
		cli = (FileChannelClient)curr.getNode();
		item = cli.getFrame(path.toString());
	  if (item == null)
		  return;
	}
	else {
		cli = subscribedp.getSelectedChannel();
		if (cli == null) {
		  return;
		}
		item = subscribedp.getSelectedObject();
		if (item == null)
		  return;
	}
	placePopWindow(new ItemProperties(this, cli, item));
  }

  protected void deleteResource() {
		if (mainObj.getConfig().treeView) {
			StringBuffer path = new StringBuffer();
			Tree curr = selectedPath(path);
			if (curr == null)
			  return;
			FileChannelClient	cli = (FileChannelClient)curr.getNode();
			// In tree view a channel node alone (empty path) or an uncached path removes nothing.
			if (path.length() > 0 && cli.isCached(path.toString())) {
		  	cli.removeFromCache(path.toString());
		  	refreshWindow();
		  	}
			return;
		}
		else {
			FileChannelClient	cli = subscribedp.getSelectedChannel();
			if (cli == null)
				return;
			WebFrame			item = subscribedp.getSelectedObject();
			if (item == null)
				return;
			// In list view the item is dropped from the cache by its URL and the list is
			// refreshed.
			cli.removeFromCache(item.getURL());
			subscribedp.updateToc();
		}
  }

  public void sort() {
	
  }

  /**
   * Opens w at the frame's top-left corner, clamped to at least (20, 20) so it is not placed at
   * the very screen edge.
   */
  public void placePopWindow(Window w) {
    Rectangle	r = getBounds();
	if (r.x < 20) r.x = 20;
	if (r.y < 20) r.y = 20;
    w.setLocation(r.x, r.y);
    w.pack();
    w.show();

  }

  public void setAutoUpdate(boolean b) {
    mainObj.setAutoUpdate(b);
  }

  public void updateAutoUpdateButton(boolean stat) {
    mb.enableUpdate(stat);
  }

  public void showConsole(boolean stat) {
    logger.showConsole(stat);
  }
}
