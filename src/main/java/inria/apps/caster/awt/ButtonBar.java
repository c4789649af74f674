/*
 * A grey, left-aligned strip of title-font buttons that switches the parent GUI between its views.
 * Clicks on the channel, create, edit and publish buttons reach actionPerformed, which maps the
 * clicked button to a GUI view-mode constant and hands it to parent.setViewMode.
 * setButtonHighlight reads the mode back from the parent and paints the matching button white and
 * the rest black, so it has to be called after a mode change for the highlight to follow.
 */
package inria.apps.caster.awt;

import inria.awt.FontSet;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This panel contains the buttons at the top of the main window of Cast GUI.
 */
public class ButtonBar extends Panel  implements ActionListener {

    /**
     * GUI whose view mode the buttons set and from which the highlight reads the current mode.
     */
    GUI parent;

    Button dir;
    Button create;
    Button edit;
    Button publish;
    Button config;
    boolean created = false;

    public ButtonBar(GUI parent) {
	this.parent = parent;

	setBackground(new Color(0xB0, 0xB0, 0xB0));

	FlowLayout layout = new FlowLayout();
	layout.setAlignment(FlowLayout.LEFT);
	setLayout(layout);

	setFont(FontSet.getTitleFont());

	dir = new Button("Channels");
	dir.addActionListener(this);
	add(dir);

	create = new Button("Create");
	create.addActionListener(this);
	add(create);

	edit = new Button("Edit");
	edit.addActionListener(this);
	add(edit);

	publish = new Button("Publish");
	publish.addActionListener(this);
	add(publish);

	config = new Button("Configure");
	config.addActionListener(this);
	add(config);
    }

    /**
     * No space above or below the buttons, 8 pixels on the left and 10 on the right.
     */
    public Insets getInsets() {
	return new Insets(0,8,0,10);
    }

    /**
     * Resets button labels.
     */
    private void setButtons() {
	// Picks the edit button's label from the created flag: Edit when true, Create when false.
	if (created) {
	    edit.setLabel("Edit");
	}
	else {
	    edit.setLabel("Create");
	}
    }

    public void actionPerformed(ActionEvent ev) {
	// Compares the source by identity with the stored buttons; the first match sets its mode and
	// returns.
	if (ev.getSource() instanceof Button) {
	    Button b = (Button)ev.getSource();
	    if (b==dir) {
		parent.setViewMode(GUI.ListMode);
		return;
	    }
	    if (b==edit) {
		parent.setViewMode(GUI.EditMode);
		return;
	    }
	    if (b==create) {
		parent.setViewMode(GUI.CreateMode);
		return;
	    }
	    if (b ==publish) {
		parent.setViewMode(GUI.PublishMode);
	    }
	}
    }

    public void setButtonHighlight() {
	// A mode matching none of the four checks leaves every button color unchanged.
	if (parent.getViewMode()==GUI.ListMode) {
	    dir.setForeground(Color.white);
	    create.setForeground(Color.black);
	    edit.setForeground(Color.black);
	    publish.setForeground(Color.black);
	    return;
	}
	if (parent.getViewMode()==GUI.CreateMode) {
	    dir.setForeground(Color.black);
	    create.setForeground(Color.white);
	    edit.setForeground(Color.black);
	    publish.setForeground(Color.black);
	    return;
	}
	if (parent.getViewMode()==GUI.EditMode) {
	    dir.setForeground(Color.black);
	    create.setForeground(Color.black);
	    edit.setForeground(Color.white);
	    publish.setForeground(Color.black);
	    return;
	}
	if (parent.getViewMode()==GUI.PublishMode) {
	    dir.setForeground(Color.black);
	    create.setForeground(Color.black);
	    edit.setForeground(Color.black);
	    publish.setForeground(Color.white);
	    return;
	}
    }
}
