/*
 * One checkbox per entry of ChannelRegistry.category. update() checks every box and then unchecks
 * those named in channelFilter. ok() joins the labels of the unchecked boxes back into the config
 * field and the system property of the same name.
 */
package inria.apps.tuner.awt;

import inria.awt.FontSet;
import inria.gib.channel.ChannelRegistry;

import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.util.StringTokenizer;

/**
 * The channel categories the Channels tab shows, one checkbox each. The unchecked ones are kept
 * in the config as `channelFilter', comma separated.
 */
public class FilterConfigPanel extends Panel {
    GUI parent;
    Checkbox boxes[];
    Panel dummy;

    public FilterConfigPanel(GUI parent) {
	this.parent = parent;
	GridBagLayout g = new GridBagLayout();
	setLayout(g);
	GridBagConstraints c = new GridBagConstraints();
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.insets = new Insets(6, 0, 0, 0);
	Label l = new Label("Show Channels of Category:");
	l.setFont(FontSet.getSmallBoldFont());
	g.setConstraints(l, c);
	add(l);
	c.insets = new Insets(0, 10, 0, 0);
	c.gridwidth = 1;
	// Two boxes per row: with five categories, boxes 1 and 3 end their rows and box 4, the last,
	// ends the third row alone.
	String cats[] = ChannelRegistry.category;
	boxes = new Checkbox[cats.length];
	for (int i = 0; i < cats.length; i++) {
	    boxes[i] = new Checkbox(cats[i]);
	    boxes[i].setFont(FontSet.getSmallFont());
	    c.gridwidth = (i % 2 == 1 || i == cats.length-1) ?
		GridBagConstraints.REMAINDER : 1;
	    g.setConstraints(boxes[i], c);
	    add(boxes[i]);
	}
	// The empty panel with weighty 1 takes the spare height, so the boxes stay at the top.
	dummy = new Panel();
	c.weighty = 1.0;
	c.gridwidth = GridBagConstraints.REMAINDER;
	g.setConstraints(dummy, c);
	add(dummy);
	update();
    }

    public void update() {
	String filter = parent.mainObj.getConfig().channelFilter;
	for (int i = 0; i < boxes.length; i++)
	    boxes[i].setState(true);
	// An empty filter leaves every box checked; names that match no label are ignored.
	StringTokenizer st = new StringTokenizer(filter, ",");
	while (st.hasMoreTokens()) {
	    String cat = st.nextToken();
	    for (int i = 0; i < boxes.length; i++) {
		if (boxes[i].getLabel().equals(cat))
		    boxes[i].setState(false);
	    }
	}
    }

    public boolean ok() {
	// For example, unchecked boxes labeled A and C give "A,C", with no leading or trailing comma.
	StringBuffer filter = new StringBuffer();
	for (int i = 0; i < boxes.length; i++) {
	    if (boxes[i].getState())
		continue;
	    if (filter.length() > 0)
		filter.append(',');
	    filter.append(boxes[i].getLabel());
	}
	parent.mainObj.getConfig().channelFilter = filter.toString();
	System.getProperties().put("channelFilter", filter.toString());
	return true;
    }
}
