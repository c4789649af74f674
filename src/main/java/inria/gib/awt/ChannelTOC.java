package inria.gib.awt;

import inria.gib.file.FileChannel;
import inria.www.WebFrame;

import java.awt.List;
import java.util.Vector;

/**
 * The table of contents of one file channel: a row per item, titled by the document's title or
 * else its URL. List rows and the items vector share their indices.
 */
public class ChannelTOC extends List {

    private FileChannel chan;
    private Vector items = new Vector();

    public ChannelTOC() {
	super();
    }

    public void setChannel(FileChannel chan) {
	this.chan = chan;
    }

    /**
     * Reloads the rows from the channel's TOC; embedded objects only when asked.
     */
    public synchronized void update(boolean withEmbedded) {
	clearTOC();
	if (chan == null)
	    return;
	Vector toc = chan.getTOC(withEmbedded);
	if (toc == null)
	    return;
	for (int i = 0; i < toc.size(); i++) {
	    WebFrame item = (WebFrame)toc.elementAt(i);
	    items.addElement(item);
	    if (item.title() != null)
		add(item.title());
	    else
		add(item.getURL());
	}
    }

    public synchronized void clearTOC() {
	items.removeAllElements();
	removeAll();
    }

    /**
     * Returns null when no row is selected.
     */
    public synchronized WebFrame getSelectedFrame() {
	int i = getSelectedIndex();
	if (i < 0 || i >= items.size())
	    return null;
	return (WebFrame)items.elementAt(i);
    }
}
