package inria.apps.webconf.awt;

import inria.awt.BorderedPanel;
import inria.net.rtp.RTPSource;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Attendee list panel. One can deduct what it does from the instance
 * fields.
 */
public class AttendeeList
    extends BorderedPanel
    implements MouseListener    
{

    /**
     * entries holds the display slots in screen order; sorted holds the sources in name order.
     */
    private Vector entries; // AttendeeEntry
    private AttendeePanel parent;
    private Vector sorted; // RTPSource
    private Cursor handCur; 
    private Cursor defCur;

    public AttendeeList(AttendeePanel parent) {
	this.parent = parent;

	// things are sorted according to their name or canonical name
	entries = new Vector();
	sorted = new Vector();

	handCur = new Cursor(Cursor.HAND_CURSOR);
	defCur = new Cursor(Cursor.DEFAULT_CURSOR);

	setLayout(null);
	addMouseListener(this);
    }

    /**
     * Fast painting method. Rectangle measures are explicitly given
     * here and names are displayed.
     */
    public void paint(Graphics g) {
	// After the entries are painted, everything below the last entry and to the right of its
	// column is cleared, removing leftovers from a larger earlier layout.
	AttendeeEntry lastEntry = null;
	for (int i = 0; i < entries.size(); i++) {
	    lastEntry = (AttendeeEntry) entries.elementAt(i);
	    lastEntry.paint(g);
	}
	if (lastEntry != null) {
	    int w = lastEntry.x + 1;
	    int h = lastEntry.y + lastEntry.height;
	    g.clearRect(w, h, 
			getSize().width - w,
			getSize().height - h);
	}
	super.paint(g);
    }

    /**
     * Receives change in the attendee set: sorts the given sources
     * and redisplays the list.
     * @param current Current RTPSource instances.
     */
    public void updateAttendees(Enumeration current) {
	if (current == null) return;
	sort(current);

	updateAttendees();
    }

    /**
     * Redisplay the table, laying the entries out in columns.
     */
    public void updateAttendees() {
	// Layout needs a displayed panel. Until then nothing is placed.
	Graphics g;
	if (sorted.size() == 0 || (g = getGraphics()) == null) return;
	g.dispose();

	// one slot more than the number of active receivers
	int listSize = 1 + parent.activeReceivers();
	// get associated font
        FontMetrics fm = getFontMetrics(getFont());
	// close boundary
	int boundedWidth = 2;
	int boundedHeight = 2;
	// overlap between border to display
	int borderOverlap = 1;
	// preferable size according to the font metric
	int preferableHeight = fm.getHeight() + 2 * boundedHeight;
	
	int ySubEltsSize = getSize().height - 2 * boundedHeight;
	// Rows per column come from the panel height: a font height of 13 gives 17-pixel slots, and a
	// height of 200 gives 196 / 16 = 12 rows. With listSize 25, that makes 1 + 24 / 12 = 3
	// columns.
	int yBoundCount = ySubEltsSize / (preferableHeight - borderOverlap);
	
	// protection routines in case the panel was not realized.
	if (yBoundCount <= 0) yBoundCount = 1;
	
	// calculate the exact number of columns that should be displayed
	int xBoundCount = 1 + (listSize - 1) / yBoundCount;
	int xSubEltsSize = getSize().width - 2 * boundedWidth;
	int width = xSubEltsSize / xBoundCount + borderOverlap;

	Enumeration enu = sorted.elements();
        int index = 0;
	int subPanelPosX = 0;
	int subPanelPosY = 0;
	AttendeeEntry entry;
	// the number of entries.
	int entriesSize = entries.size();

	while (enu.hasMoreElements()) {
	    // Gone sources are skipped without advancing index, so no gap is left in the columns.
	    RTPSource source = (RTPSource) enu.nextElement();
	    // status 3: gone
	    if (source.getStatus() == RTPSource.Gone)
		continue;

	    entry = new AttendeeEntry(source.getID());
 
	    // Existing slots are reused by position and all their fields overwritten. Only missing
	    // slots are created.
	    if (index < entriesSize)  {
		entry = (AttendeeEntry) entries.elementAt(index);
 		entry.id = source.getID();
	    } else { // or add a new sender to the list of panels
		entry = new AttendeeEntry(source.getID());
		entries.addElement(entry);
	    }
	    // The column is index / rows and the row is index % rows. Steps of width-1 and
	    // preferableHeight-1 make adjacent borders overlap by one pixel.
	    subPanelPosX = boundedWidth + (index / yBoundCount) *
		(width - 1);
	    subPanelPosY = boundedHeight + 
		(index % yBoundCount) * (preferableHeight - 1);
	    entry.x = subPanelPosX;
	    entry.y = subPanelPosY;
	    entry.name = source.getName();
	    if (entry.name == null)
		entry.name = source.getCName();
	    entry.width = width;
	    entry.height = preferableHeight;
	    entry.status = source.getStatus();
	    index++;
	}

	// we delete useless elements if necessary.
	for (int i = entriesSize - 1; i >= index; i--)
	    entries.removeElementAt(i);
	    
	repaint();
    }

    /**
     * Sort elements. Uses a dichotomic search. Note that everything
     * is case-insensitive and that comparison uses the name field
     * only if it happens to be not a null string.
     */
    private Vector sort(Enumeration current) {
	// Rebuilt from scratch on each call. The key is the lower-cased name, or the cname when the
	// name is null.
	if (sorted.size() > 0)
	    sorted.removeAllElements();
	// for all elements
	while (current.hasMoreElements()) {
	    RTPSource source2add = (RTPSource) current.nextElement();
	    String name2add = "";
	    if (source2add.getName() != null)
		name2add = source2add.getName().toLowerCase();
	    else name2add = source2add.getCName().toLowerCase();
	    // FIXME: add a two field comparison -> status + name.
	    int pos = 0;
	    int cmpRes = 0;
	    String nameToCmp = "";
	    RTPSource nameToCmpSrc = null;

	    // funny dichotomic search
	    int min = 0;
	    // Binary insertion: everything before min sorts below the key and everything from max on
	    // sorts above it. An equal key is inserted before the existing match.
	    for (int max = sorted.size(); max - min > 0; ) {
		pos = (min + max) >> 1;
		nameToCmpSrc = (RTPSource) sorted.elementAt(pos);
		if (nameToCmpSrc.getName() != null)
		    nameToCmp = nameToCmpSrc.getName().toLowerCase();
		else nameToCmp = nameToCmpSrc.getCName().toLowerCase();
		cmpRes = name2add.compareTo(nameToCmp);
		if (cmpRes > 0) min = pos + 1;
		else if (cmpRes < 0) max = pos;
		else {
		    min = pos;
		    break;
		}		    
	    }
	    sorted.insertElementAt(source2add, min);
	}
	return sorted;
    }

    /**
     * Only entries whose name or status changed are repainted. Unknown or gone sources keep their
     * previous look.
     */
    public void updateStatus(Enumeration current) {
	for (int i = 0; i < entries.size(); i++) {
	    AttendeeEntry entry = (AttendeeEntry) entries.elementAt(i);
	    RTPSource attendee = parent.getAttendee(entry.id);
	    // status 3: gone
	    if (attendee == null || attendee.getStatus() == RTPSource.Gone)
		continue;
	    String name = attendee.getName();
	    if (name == null)
		name = attendee.getCName();
	    boolean modif = false;
	    if (!name.equals(entry.getName())) {
		entry.setName(name);
		modif = true;
	    }
	    if (attendee.getStatus() != entry.status) {
		entry.status = attendee.getStatus();
		modif = true;
	    }
	    if (modif)
		entry.paint(getGraphics());
	}
    }

    /**
     * Matches by id. An id with no slot is ignored.
     */
    public void updateAttendee(RTPSource c) {
	RTPSource current = null;
	for (int i = 0; i < entries.size(); i++) {
	    AttendeeEntry entry = (AttendeeEntry) entries.elementAt(i);
	    if (entry.id == c.getID()) {
		String name = c.getName();
		if (name == null)
		    name = c.getCName();
		entry.setName(name);
		entry.status = c.getStatus();
		entry.paint(getGraphics());
		return;
	    }
	}
    }

    /**
     * Entries are checked in list order, so on a shared border the earlier entry wins.
     */
    public void mouseClicked(MouseEvent me) {
	for (int i = 0; i < entries.size(); i++) {
	    AttendeeEntry entry = (AttendeeEntry) entries.elementAt(i);
	    if (entry.inside(me.getX(), me.getY())) {
		parent.updateInfo(entry.id);
		return;
	    }
	}
    }

    public void mouseEntered(MouseEvent me) {
	setCursor(handCur);
    }

    public void mouseExited(MouseEvent me) {
	setCursor(defCur);
    }

    public void mousePressed(MouseEvent me) {
    }

    public void mouseReleased(MouseEvent me) {
    }
}
