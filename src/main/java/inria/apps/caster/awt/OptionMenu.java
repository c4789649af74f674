/*
 * Options menu with three checkbox items: local channels only, tree view, and channel filter. The
 * tree view tick starts from the shared CasterConfig. Toggling the first two forwards the new
 * state to the GUI. Tree view is also written to the system properties as "true" or "false".
 */
package inria.apps.caster.awt;

import inria.apps.caster.CasterConfig;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

public class OptionMenu extends Menu implements ItemListener {
    GUI parent;
    CheckboxMenuItem lc;
    CheckboxMenuItem tree;
    CheckboxMenuItem filter;
    CasterConfig config;

    public OptionMenu(GUI parent) {
	super("Options");
	this.parent = parent;
	// Needs GUI.mainObj already set when this menu is built. The GUI constructor assigns it before
	// initialize creates the menu bar.
	config = (this.parent.mainObj).getConfig();
	
	lc = new CheckboxMenuItem("Only show local channels");
	lc.addItemListener(this);
	add(lc);

	addSeparator();
	tree = new CheckboxMenuItem("Tree View");
	tree.addItemListener(this);
	add(tree);
	if (config.treeView) {
	    tree.setState(true);
	} else {
	    tree.setState(false);
	}

	addSeparator();
	filter = new CheckboxMenuItem("Channel Filter");
	filter.addItemListener(this);
	add(filter);
    }

    public void itemStateChanged(ItemEvent evt) {
	if (!(evt.getSource() instanceof CheckboxMenuItem))
	    return;
	CheckboxMenuItem src = (CheckboxMenuItem)evt.getSource();
	
	if (src == lc) {
	    parent.showChannels(src.getState());
	} else if (src == tree) {
	    parent.treeView(evt.getStateChange() == ItemEvent.SELECTED);
	    Hashtable prop = System.getProperties();
	    // The checkbox state is read after the GUI call, and it matches the event's
	    // SELECTED/DESELECTED value.
	    if (tree.getState()) {
		prop.put("treeView", "true");
	    } else {
		prop.put("treeView", "false");
	    }
	}
    }
}
