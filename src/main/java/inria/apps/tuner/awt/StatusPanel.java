package inria.apps.tuner.awt;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;

/**
 * Status line with a marker at the right that tells new items were received since the marker
 * was last cleared.
 */
public class StatusPanel extends Panel {
    private Label text;
    private Label marker;

    public StatusPanel() {
	setLayout(new BorderLayout(4, 0));
	text = new Label("");
	add(text, BorderLayout.CENTER);
	marker = new Label("", Label.RIGHT);
	add(marker, BorderLayout.EAST);
    }

    public void setFont(Font f) {
	super.setFont(f);
	text.setFont(f);
	marker.setFont(f);
    }

    /**
     * null clears the line.
     */
    public void setText(String s) {
	text.setText(s == null ? "" : s);
    }

    public void setHaveItems(boolean b) {
	marker.setText(b ? "new items" : "");
	validate();
    }
}
