package inria.apps.tuner.awt;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Automatic software update, tree view and embedded objects, each a checkbox that starts from the
 * configuration.
 */
public class OptionMenu extends Menu implements ItemListener {
    GUI parent;
    CheckboxMenuItem update;
    CheckboxMenuItem tree;
    CheckboxMenuItem embedded;

    public OptionMenu(GUI parent) {
	super("Options");
	this.parent = parent;
	update = new CheckboxMenuItem("Automatic Software Update",
				      parent.mainObj.autoUpdate());
	update.addItemListener(this);
	add(update);
	addSeparator();
	tree = new CheckboxMenuItem("Tree View", parent.mainObj.getConfig().treeView);
	tree.addItemListener(this);
	add(tree);
	embedded = new CheckboxMenuItem("Display Embedded Objects",
					parent.mainObj.getConfig().displayEmbedded);
	embedded.addItemListener(this);
	add(embedded);
    }

    /**
     * Sets the update checkbox without acting on it, e.g. when enabling failed.
     */
    public void enableUpdate(boolean b) {
	update.setState(b);
    }

    public void itemStateChanged(ItemEvent evt) {
	CheckboxMenuItem src = (CheckboxMenuItem)evt.getSource();
	if (src == update)
	    parent.setAutoUpdate(update.getState());
	else if (src == tree) {
	    parent.treeView(tree.getState());
	    // kept as the system property that the config file saves at exit
	    System.getProperties().put("treeView", tree.getState() ? "true" : "false");
	}
	else if (src == embedded)
	    parent.displayEmbedded(embedded.getState());
    }
}
