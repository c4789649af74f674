/*
 * Non-modal help dialog with a read-only text area of fixed help text and a Dismiss button that
 * hides and disposes the dialog.
 */
package inria.apps.caster.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HelpWindow extends Dialog implements ActionListener {
    Button dismiss;

    public HelpWindow(Frame frame) {
	super(frame, "Caster Help", false);
	setLayout(new BorderLayout());
	TextArea text = new TextArea("", 0, 0, TextArea.SCROLLBARS_NONE);
	text.setEditable(false);
	add("North", text);
	dismiss = new Button("Dismiss");
	add("South", dismiss);
	dismiss.addActionListener(this);
	text.append("WebCaster-2.4b9 - Copyright Example Labs, France, 1997/1998.\n");
	text.append("\n");
	text.append("For more help information, please go to\n");
	text.append("\n");
	text.append("   http://docs.example/doc/index.html\n");
	text.append("\n");
	text.append("Bugs and suggestions could be sent to support@mail.example\n");
    }

    public void actionPerformed(ActionEvent evt) {
	// Only the Dismiss button is wired to this listener. The identity check still guards against
	// any other source.
	if (!(evt.getSource() instanceof Button))
	    return;
	Button src = (Button)evt.getSource();
	if (src == dismiss) {
	    setVisible(false);
	    dispose();
	}
    }

    /**
     * Fixed margins of 30 pixels at the top and 10 on the other sides, whatever the platform's
     * frame decorations are.
     */
    public Insets getInsets() {
	return new Insets(30, 10, 10, 10);
    }
}
