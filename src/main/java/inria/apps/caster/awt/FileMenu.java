/*
 * Builds the File menu with a Save As item (shortcut S) and an Exit item (shortcut E), then routes
 * their clicks back to the owning GUI frame.
 */
package inria.apps.caster.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FileMenu extends Menu implements ActionListener {
    GUI parent;
    MenuItem quit;
    MenuItem saveAs;

    public FileMenu(GUI parent) {
	super("File");
	this.parent = parent;
	saveAs = new MenuItem("Save As...", new MenuShortcut('S'));
	saveAs.addActionListener(this);
	add(saveAs);
	addSeparator();
	quit = new MenuItem("Exit", new MenuShortcut('E'));
	quit.addActionListener(this);
	add(quit);
    }

    public void actionPerformed(ActionEvent evt) {
	// The menu listens to both of its items, so it tells them apart by comparing the event source
	// against the stored item references. A matching item calls the GUI's quit or saveAs, and any
	// other source is ignored.
	if (!(evt.getSource() instanceof MenuItem))
	    return;
	MenuItem src = (MenuItem)evt.getSource();
	if (src == quit)
	    parent.quit();
	else if (src == saveAs)
	    parent.saveAs();
    }
}
