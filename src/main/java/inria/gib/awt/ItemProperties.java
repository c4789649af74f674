/*
 * Builds a two-column grid of name and value labels, one addLine call per property, on the shared
 * constraints c. A Dismiss button closes and disposes the dialog. The constructor neither sizes
 * nor shows the window.
 */
package inria.gib.awt;

import inria.awt.FontSet;
import inria.gib.file.FileChannel;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A modeless window with the properties of one item of a channel: URL, title, type, length,
 * dates, sender and signature.
 */
public class ItemProperties extends Dialog implements ActionListener {

    private GridBagLayout g;
    private GridBagConstraints c;
    private Button dismiss;

    public ItemProperties(Frame owner, FileChannel chan, WebFrame item) {
	// The false flag makes the dialog modeless.
	super(owner, "Properties - "+chan.getName(), false);
	g = new GridBagLayout();
	setLayout(g);
	c = new GridBagConstraints();
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(1, 4, 1, 4);

	addLine("URL:", item.getURL());
	addLine("Title:", item.title());
	addLine("Type:", item.getContentType());
	// A length of zero or less is shown as unknown.
	addLine("Length:", item.getContentLength() > 0 ?
		Integer.toString(item.getContentLength()) : "unknown");
	addLine("Last Modified:", date(item.getLastModified()));
	addLine("Sent:", date(item.lastSendTime()));
	addLine("Received:", date(item.lastReceiveTime()));
	// A missing sender passes null, which addLine shows as an empty label.
	addLine("Sender:", item.getSource() != null ? item.getSource().toString() : null);
	addLine("Signature:", item.getSignature() != null ? "signed" : "none");
	addLine("Embedded:", item.embedded ? "yes" : "no");

	dismiss = new Button("Dismiss");
	dismiss.addActionListener(this);
	// NONE keeps the button at its natural size; the larger top inset sets it apart from the rows.
	c.fill = GridBagConstraints.NONE;
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.insets = new Insets(8, 4, 4, 4);
	g.setConstraints(dismiss, c);
	add(dismiss);
    }

    private void addLine(String name, String value) {
	Label l = new Label(name);
	l.setFont(FontSet.getSmallBoldFont());
	// The name column gets no extra width, so any spare width goes to the values.
	c.weightx = 0.0;
	// RELATIVE puts the name next to last in its row, and the REMAINDER below ends the row with
	// the value.
	c.gridwidth = GridBagConstraints.RELATIVE;
	g.setConstraints(l, c);
	add(l);
	// A null value gives an empty label.
	l = new Label(value == null ? "" : value);
	l.setFont(FontSet.getSmallFont());
	c.weightx = 1.0;
	c.gridwidth = GridBagConstraints.REMAINDER;
	g.setConstraints(l, c);
	add(l);
    }

    /**
     * 0 means the date is not known.
     */
    private static String date(long t) {
	return t == 0 ? "unknown" : Utilities.shortDate(t);
    }

    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == dismiss) {
	    // Hiding comes first, then dispose releases the window's native resources.
	    setVisible(false);
	    dispose();
	}
    }
}
