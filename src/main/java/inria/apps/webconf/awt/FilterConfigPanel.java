/*
 * Edits the list of content types that must not be sent. update() copies the config's denylist
 * Vector into the on-screen List. The Add, Delete and Clear buttons change only that List. ok()
 * then writes the List back into the same Vector in place, so edits stay local until ok() is
 * called.
 */
package inria.apps.webconf.awt;

import inria.awt.InputDialog;

import java.awt.Button;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class FilterConfigPanel extends Panel implements ActionListener {
    GUI parent;
    List list;
    Button add, delete, clear;
    Panel dummy;
    
    public FilterConfigPanel(GUI parent) {
	GridBagLayout gb;
	GridBagConstraints gbc;

	this.parent = parent;
	gb = new GridBagLayout();
	setLayout(gb);
	gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1;
	gbc.insets = new Insets(6, 6, 0, 6);
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	Label label = new Label("Don't send the following content types:");
	gbc.weighty = 0;
	gb.setConstraints(label, gbc);
	add(label);
	// The list shows 8 rows and gets weighty 1, so it takes all extra height while the label and
	// the button row keep their preferred height.
	list = new List(8);
	gbc.weighty = 1;
	gbc.insets = new Insets(0, 6, 0, 6);
	gb.setConstraints(list, gbc);
	add(list);

	// The font is set on the panel itself, so children without a font of their own inherit it.
	setFont(GUI.smallFont);
	Container panel = new Panel();
	panel.setLayout(new FlowLayout());
	add = new Button("Add");
	add.addActionListener(this);
	panel.add(add);
	delete = new Button("Delete");
	delete.addActionListener(this);
	panel.add(delete);
	clear = new Button("Clear");
	clear.addActionListener(this);
	panel.add(clear);

	// weighty goes back to 0 so the button row does not stretch vertically.
	gbc.weighty = 0;
	gb.setConstraints(panel, gbc);
	add(panel);
    }

    public void actionPerformed(ActionEvent ev) {
	Object src = ev.getSource();
	if (src == delete) {
	    String str = null;
	    str = list.getSelectedItem();
	    if (str != null) {
		// List.remove(String) drops the first entry equal to the text, so with duplicate entries
		// the first copy goes, not necessarily the selected row.
		list.remove(str);
	    }
	    // else missing selection
	} else if (src == add) {
	    InputDialog dialog;

	    dialog = new InputDialog(parent, "Add a deny",
				     "Specify a content type:");
	    dialog.setFont(GUI.smallFont);
	    parent.placePopWindow(dialog);

	    // A cancelled, null or empty input adds nothing. New types go in at index 0, so the newest
	    // entry is listed first.
	    if (dialog.isOK() && dialog.getInput() != null &&
		dialog.getInput().length() > 0) {
		list.add(dialog.getInput(), 0);
	    }

	    dialog.dispose();
	} else if (src == clear) {
	    list.removeAll();
	}
    }

    public void update() {
	if (list.getItemCount() > 0)
	    list.removeAll();

	// The list has already been emptied, so a null denylist leaves it blank.
	Vector deny = parent.mainObj.getConfig().denylist;
	if (deny == null)
	    return;

	String str;
	for (int i = 0; i < deny.size(); i ++) {
	    str = (String) deny.elementAt(i);
	    list.add(str);
	}
    }

    public boolean ok() {
	// With a null denylist the edits are dropped and true is still returned. Otherwise the shared
	// Vector is emptied and refilled, so every holder of that reference sees the new entries. The
	// method never returns false.
	Vector deny = parent.mainObj.getConfig().denylist;
	if (deny == null)
	    return true;

	deny.removeAllElements();
	String[] items = list.getItems();
	for (int i = 0; i < items.length; i ++)
	    deny.addElement(items[i]);

	return true;
    }
}
