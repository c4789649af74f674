/*
 * Shows a non-modal help dialog with fixed text in a read-only scrolling area, and a Dismiss
 * button that hides and disposes it. The local address it prints is built from the localhost.name
 * and localport system properties; HttpConfigPanel.ok updates localport.
 */
package inria.apps.tuner.awt;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HelpWindow extends Dialog
	implements ActionListener {

	Button		dismiss;

	public HelpWindow(Frame parent) {
		super(parent, "Tuner Help", false);
		GridBagLayout	g = new GridBagLayout();
		this.setLayout(g);
		GridBagConstraints	c = new GridBagConstraints();

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// Holds 15 rows of 60 columns and has only a vertical scrollbar.
		TextArea msgs = new TextArea("", 15, 60,
			 				  TextArea.SCROLLBARS_VERTICAL_ONLY);
		msgs.setEditable(false);
		msgs.append("WebTuner-2.4b9 - Copyright Example Institute, 1997/1998.\n\n");
		msgs.append("To receive information, one should explicitly subscribe to the channels\n");
		msgs.append("of interest.\n\n");
		msgs.append("To view received information, please use a Web browser and load \n");
		msgs.append("http://"+System.getProperty("localhost.name")+":"+
				System.getProperty("localport")+"/.\n\n");
		msgs.append("For more help information, please go to\n\n");
		msgs.append("   http://docs.example/doc/index.html\n\n");
		msgs.append("Bugs and suggestions could be sent to feedback@mail.example\n");

		dismiss = new Button("Dismiss");
		dismiss.addActionListener(this);
		c.gridwidth = GridBagConstraints.REMAINDER;
		g.setConstraints(msgs, c);
		add(msgs);
		// The button gets no vertical weight, so the text area takes all spare height.
		c.weighty = 0.0;
		g.setConstraints(dismiss, c);
		add(dismiss);
	}

	public void actionPerformed(ActionEvent event) {
	  // Dismiss is the only button added, so a click on it closes the dialog.
	  if (event.getSource() instanceof Button) {
		if (event.getSource() == dismiss) {
			setVisible(false);
			dispose();
		}
	  }
	}

	/**
	 * A fixed 30-pixel top margin and 10 pixels on the other sides, whatever the window
	 * decorations are.
	 */
	public Insets getInsets() {
		return new Insets(30, 10, 10, 10);
	}
}
