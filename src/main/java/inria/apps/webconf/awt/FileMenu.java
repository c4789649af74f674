/*
 * File menu of the main frame for saving the participant list and the talk window and for
 * quitting. Each "Save As" entry asks for a path with a save dialog opened in the application
 * home, hands the path to GUI, remembers it and enables the matching plain "Save" entry. A later
 * "Save" rewrites that remembered file without asking again, and Exit delegates to GUI.quit.
 */
package inria.apps.webconf.awt;

import inria.apps.webconf.WebConf;

import java.awt.FileDialog;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

/**
 * Class for "file" menu of the main frame.
 */

public class FileMenu extends Menu implements ActionListener {

    GUI parent;

    MenuItem saveAttendee, saveAttendeeAs;
    MenuItem saveTalk, saveTalkAs;
    MenuItem quit;

    /**
     * Paths chosen by the last successful Save As; null until then.
     */
    String listFile, talkFile;

    public FileMenu(GUI parent) {
	super("File");
	
	this.parent = parent;

 	saveAttendee = new MenuItem("Save Participant List");
 	saveAttendee.addActionListener(this);
	// Disabled until a Save As has picked a file name.
	saveAttendee.setEnabled(false);
 	add(saveAttendee);

	MenuShortcut msSaveList = new MenuShortcut(KeyEvent.VK_P);
	saveAttendeeAs = new MenuItem("Save Participant List As...", msSaveList);
	saveAttendeeAs.addActionListener(this);
  	add(saveAttendeeAs);

	addSeparator();

 	saveTalk = new MenuItem("Save Talk");
 	saveTalk.addActionListener(this);
	saveTalk.setEnabled(false);
 	add(saveTalk);

	MenuShortcut msSaveTalk = new MenuShortcut(KeyEvent.VK_T);
	saveTalkAs = new MenuItem("Save Talk As...", msSaveTalk);
 	saveTalkAs.addActionListener(this);
 	add(saveTalkAs);

	addSeparator(); 

	MenuShortcut msQuit = new MenuShortcut(KeyEvent.VK_E);
	quit = new MenuItem("Exit", msQuit);
	quit.addActionListener(this);
	add(quit);
    }
    
    public void actionPerformed(ActionEvent e) {
	if (e.getSource() instanceof MenuItem) {
	    MenuItem i = (MenuItem)e.getSource();
	    // Compared by identity against the items created in the constructor; any other source is
	    // ignored.
	    if (i == saveAttendee)
		saveAttendee();
	    else if (i == saveAttendeeAs)
		saveAttendeeAs();
	    else if (i == saveTalk)
		saveTalk();
	    else if (i == saveTalkAs)
		saveTalkAs();
	    else if (i == quit)
		parent.quit();
	}
    }

    public void saveAttendeeAs() {
	FileDialog fd = new FileDialog(parent, "Save list of participants", 
				       FileDialog.SAVE);
	fd.setDirectory(WebConf.getApplicationHome());
	fd.pack(); fd.setVisible(true);
	// getFile is null when the dialog is cancelled, leaving the remembered path and the Save item
	// unchanged.
	if (fd.getFile() == null) 
	    return;
	// Full path formed by joining the chosen directory and file name.
	String f = fd.getDirectory() + fd.getFile();
	parent.saveAttendeeList(f);
	// Stored after the save so that plain Save reuses this path.
	listFile = f;
	saveAttendee.setEnabled(true);
    }

    public void saveTalkAs() {
	FileDialog fd = new FileDialog(parent, "Save talk window", 
				       FileDialog.SAVE);
	fd.setDirectory(WebConf.getApplicationHome());
	fd.pack(); fd.setVisible(true);
	if (fd.getFile() == null) 
	    return;
	String f = fd.getDirectory() + fd.getFile();
	parent.saveTalk(f);
	talkFile = f;
	saveTalk.setEnabled(true);
    }

    public void saveAttendee() {
	// Covers calls made before any Save As, since the method is public even though the menu item
	// is disabled until then.
	if (listFile != null)
	    parent.saveAttendeeList(listFile);
	else
	    parent.showStatus("no file name specified");
    }

    public void saveTalk() {
	if (talkFile != null)
	    parent.saveTalk(talkFile);
	else
	    parent.showStatus("no file name specified");
    }
}
