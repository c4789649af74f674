package inria.apps.caster.awt;

import inria.awt.AttributeEditor;
import inria.awt.FontSet;
import inria.awt.IconLabel;
import inria.gib.channel.ChannelServerManager;
import inria.gib.file.FileChannelServer;
import inria.gib.software.SoftwareUpgradeChannelServer;
import inria.www.HttpReplyHeader;
import inria.www.WebFrame;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * The panel where the URLs of a channel are published, listed and removed.
 */
public class ChannelPublisher
    extends Panel
    implements MouseListener, ActionListener
{
    /**
     * Used to resolve a channel logo to a cached file or to the default logo.
     */
    ChannelServerManager chanman;

    GUI parent;

    IconLabel title;

    AttributeEditor addURL;
    AttributeEditor version;

    Panel switchable;
    CardLayout switchLayout;
    List listToSend;

    TreeDisplayer tree;

    Panel buttons;
    Button browse;
    Button update;

    /**
     * Stays null until setChannel gets a non-null channel; updateList does nothing while it is
     * null.
     */
    FileChannelServer curChan;

    /**
     * Selects the visible card; updateList refreshes only the visible one.
     */
    boolean treeView = false;

    public ChannelPublisher(GUI parent, ChannelServerManager chanman)
    {
	this.parent = parent;
	this.chanman = chanman;
 
	GridBagLayout layout = new GridBagLayout();
	setLayout(layout);
	
	GridBagConstraints c = new GridBagConstraints();
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;
	c.weighty = 0.0;
	
	// add the title bar
	title = new IconLabel("No name");
	// REMAINDER ends the row, so the title spans the full width alone.
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.insets = new Insets(0, 0, 6, 0);
	layout.setConstraints(title, c);
	add(title);

	// add the dynamically switchable main panel
	switchable = new Panel();
	switchLayout = new CardLayout();
	switchable.setLayout(switchLayout);
	// Only the card panel gets vertical weight, so it takes all extra height.
	c.weighty = 1.0;
	c.insets = new Insets(0, 0, 10, 0);
	layout.setConstraints(switchable, c);
	add(switchable);
	
	// add the buttons
	buttons = new Panel();
	buttons.setLayout(new FlowLayout());
	c.weightx = 0.0;
	c.weighty = 0.0;
	c.insets= new Insets(0, 0, 0, 0);
	// Buttons, version and addURL share one row; the REMAINDER on addURL closes it.
	c.gridwidth = 1;
	layout.setConstraints(buttons, c);
	add(buttons);

	// add the version number for upgrade channels
	version = new AttributeEditor("Version:", "", 6);
	version.addActionListener(this);
	c.weightx = 0.2;
	c.gridwidth = 1;
	layout.setConstraints(version, c);
	add(version);

	// add the add URL text field
	addURL = new AttributeEditor("Add URL:","", 20);
	addURL.addActionListener(this);
	c.weightx = 1.0;
	c.gridwidth = GridBagConstraints.REMAINDER;
	layout.setConstraints(addURL, c);
	add(addURL);

	// add the button	
	browse = new Button("Browse...");
	browse.setFont(FontSet.getSmallBoldFont());
	browse.addActionListener(this);
	buttons.add(browse);
	update = new Button("Update");
	update.setFont(FontSet.getSmallBoldFont());
	update.addActionListener(this);
	buttons.add(update);
	
	// finally, init the card layout
	initCards();
    }
    //-------------------------------------------------------------------------

    private void initCards()
    {
	listToSend = new List();
	listToSend.setFont(FontSet.getSmallFont());
	// The card names "list" and "tree" must match the names passed to show.
	switchable.add(listToSend, "list");
	tree = new TreeDisplayer();
	tree.setFont(FontSet.getSmallFont());
	switchable.add(tree, "tree");

	// init the display mode, depending on the config object
	treeView = parent.mainObj.getConfig().treeView;
	if (treeView)
	    switchLayout.show(switchable, "tree");
	else
	    switchLayout.show(switchable, "list");
    }
    //-------------------------------------------------------------------------

    /** Setter for the view type (list or tree) */
    public void treeView(boolean b)
    {
	// Only swaps the visible card; contents are not reloaded, so call updateList to refresh the
	// newly shown view.
	if (treeView != b) {
	    treeView = b;
	    if (treeView)
		switchLayout.show(switchable, "tree");
	    else
		switchLayout.show(switchable, "list");
	}
    }
    //-------------------------------------------------------------------------

    public void setChannel(FileChannelServer chan)
    {
	// A null channel or the channel already shown is ignored, so the previous channel stays
	// displayed.
	if (curChan != chan) {
	    if (chan != null) {
		curChan = chan;

		// update the title bar
		if (curChan.getName() != null)
		    title.setLabel(curChan.getName());
		else 
		    title.setLabel("");
		String iconLoc = null;
		if (curChan.getLogo() != null)
		    iconLoc = chanman.getCacheFile(curChan.getLogo());
		// Falls back to the default logo when the channel has no logo or getCacheFile returns
		// null.
		if (iconLoc == null)
		    iconLoc = chanman.getDefaultLogo();
		title.setIcon(iconLoc);
                
		// init the version number field (hide it if not upgrade chan)
		if (curChan instanceof SoftwareUpgradeChannelServer) {
		    // Only upgrade channels carry a version; for others the field is hidden and setVersion
		    // ignores it.
		    version.setVisible(true);
		    version.setValue(Integer.toString(((SoftwareUpgradeChannelServer)curChan).getCurrentVersion()));
		} else {
		    version.setVisible(false);
		}

		// update the list
		updateList();
	    }
	}
    }
    //-------------------------------------------------------------------------

    public void updateList()
    {
	if (curChan != null) {
	    if (treeView) {
		tree.setChannel(curChan);
	    } else {
		listToSend.removeAll();
		displayList(curChan.getURLs());
	    }
	}
    }
    //-------------------------------------------------------------------------

    private void displayList(Vector urls)
    {
	String element;
	// Every element is cast to String, so the URL vector must hold only Strings.
	for (int i = 0; i < urls.size(); i++) {
	    element = (String)urls.elementAt(i);
	    listToSend.add(element);
	}
    }
    //-------------------------------------------------------------------------

    public Insets getInsets() 
    {
	// 4 pixels above and 2 on the other sides between the border and the contents.
	return new Insets(4, 2, 2, 2);
    }
    //-------------------------------------------------------------------------

    // event handlers --------------------------------------------------------
    // don't need to use most of these
    
    public void mouseClicked(MouseEvent e) { }
    public void mousePressed(MouseEvent e) { }
    public void mouseReleased(MouseEvent e) { }
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }
    
    public void actionPerformed(ActionEvent e)
    {
	if (e.getSource() instanceof Button) {
	    if (e.getSource() == browse)
		browse();
	    else if (e.getSource() == update)
		updateItems();
	} else if (e.getSource() instanceof TextField) {
	    // return pressed in one of the text fields
	    checkAddURL(addURL.getValue());
	    // Return in either field runs both steps. checkAddURL returns at once when addURL is
	    // empty, so Return in the version field alone only applies the version.
	    setVersion();
	}
    }
    //-------------------------------------------------------------------------

    void setVersion()
    {
	// Also returns when no channel is set, since instanceof is false for null.
	if (!(curChan instanceof SoftwareUpgradeChannelServer))
	    return;
	SoftwareUpgradeChannelServer suc =
	    (SoftwareUpgradeChannelServer)curChan;
	try {
	    int v = Integer.parseInt(version.getValue());
	    suc.setCurrentVersion(v);
	} catch (NumberFormatException e) {
	    // A non-integer leaves the channel's version unchanged.
	    parent.showStatus("bad version number - should be integer");
	}
    }
    //-------------------------------------------------------------------------

    /**
     * Browsing for a local file to publish. Note the pop-up is
     * a File Dialog, so the URL has to be rebuilt by hand 
     */
    private void browse()
    {
	FileDialog dialog = new FileDialog(parent, "Publish a local file",
					   FileDialog.LOAD);
	dialog.setDirectory(parent.fileDialogDir);
	dialog.pack();
	// FileDialog is modal, so this blocks until the user picks a file or cancels; getFile is null
	// on cancel.
	dialog.show();
	if (dialog.getFile() != null && dialog.getFile().length() > 0) {
	    // The directory is remembered only after a successful pick. The path is joined directly,
	    // e.g. "file:" + "/tmp/" + "a.html" gives "file:/tmp/a.html".
	    parent.fileDialogDir = dialog.getDirectory();
	    String localFile =  parent.fileDialogDir + dialog.getFile();
	    checkAddURL("file:" + localFile);       
	}
    }
    //-------------------------------------------------------------------------

    /** Updates every published URL of the channel, then refreshes the UI */
    private void updateItems()
    {
	// There is no null check, so a channel must be set before Update is pressed.
	Vector items = curChan.getURLs();
	for (int i = 0; i < items.size(); i++) {
	    String url = (String)items.elementAt(i);
	    curChan.update(url);
	}
	updateList();
    }
    //-------------------------------------------------------------------------

    public void undo()
    {
    }
    //-------------------------------------------------------------------------

    public void deleteSelected()
    {
	if (treeView) {
	    String u = tree.getSelectedURL();
	    if (u != null) {		
		curChan.unpublish(u);
		tree.updateIndex();
	    }
	} else {
	    // A negative index means no selection, and nothing is unpublished.
	    int selectedItem = listToSend.getSelectedIndex();
	    if (selectedItem >= 0) {
		// Unpublish uses the selected text, then the row is removed by index; both refer to the
		// same entry.
		curChan.unpublish(listToSend.getSelectedItem());
		listToSend.remove(selectedItem);
	    }
	}
    }
    //-------------------------------------------------------------------------

    /*
      Fetches the given URL and publishes it on the current channel.
      The URL is used as returned by the fetch, without any stripping.
    */
    private void checkAddURL(String str)
    {
	// Empty input, such as Return on a blank field, does nothing.
	if (str == null || str.length() == 0)
	    return;

	// A null header means the fetch failed; the typed text is then kept so it can be corrected.
	HttpReplyHeader head = curChan.fetch(str);
	if (head != null) {
	    // check the URL is not already in list
	    String urls[] = listToSend.getItems();
	    for (int i = 0; i < urls.length; i++) {
		// The URL returned by the fetch is compared, not the typed text. A matching row is
		// removed, so a re-added URL moves to the top instead of appearing twice.
		if (urls[i].equals(head.getURL())) {
		    listToSend.remove(i);
		    break;
		}
	    }
	    // published first, so the tree rebuilt below holds the new URL
	    curChan.publish(head.getURL());
	    if (treeView) {
		tree.updateIndex();
	    } else {
		// add the new URL to the top of the list
		listToSend.add(head.getURL(), 0);
	    }
	    // The field is cleared only on success.
	    addURL.setValue("");
	} else {
	    parent.showStatus("bad URL"); 
	} 	
    }
    //-------------------------------------------------------------------------

    public FileChannelServer getChannel()
    {
	return curChan;
    }
    //-------------------------------------------------------------------------

    public WebFrame getSelected()
    {
	String url = null;
	if (treeView) {
	    url = tree.getSelectedURL();
	} else {
	    if (listToSend.getSelectedIndex() >= 0) 
		url = listToSend.getSelectedItem();
	}	
	// Null when nothing is selected in the visible view; otherwise the frame is looked up by URL.
	if (url == null)
	    return null;
	return curChan.getFrame(url);
    }
    //-------------------------------------------------------------------------
}
