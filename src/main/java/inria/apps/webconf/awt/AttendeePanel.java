package inria.apps.webconf.awt;

import inria.net.rtp.RTPSender;
import inria.net.rtp.RTPSource;

import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Enumeration;

/**
 * Attendee sub-panel. Hosts two panels: one for the list per se,
 * another for the information about one attendee.
 */
public class AttendeePanel
    extends Panel
    implements ComponentListener {

    /** parent reference */
    private GUI parent;
    /** Display panels */
    private AttendeeList listp;
    private AttendeeInfo infop;
    /** Width of the information panel, in pixels */
    static int infopW = 200;
    /** "auto" reference */
    private RTPSource whoami;
    /** Current selected ID */
    private int currentID;

    public AttendeePanel(GUI gui) {
	parent = gui;

	setLayout(null);
	
	listp = new AttendeeList(this);
	add(listp);
	infop = new AttendeeInfo();
	add(infop);
	addComponentListener(this);
    }

    /** Just to obtain access to the main internal object */
    public int activeReceivers() {
	return parent.mainObj.activeReceivers();
    }

    /** Call/redirection */
    public void updateAttendees(Enumeration current) {
	listp.updateAttendees(current);
    }

    /** Call/redirection */
    public void updateStatus(Enumeration current) {
	listp.updateStatus(current);
    }

    /** Called when one wants to redisplay the tables' contents */
    public void updateInfo(int id) {
	// Refreshes only when the selection actually changes.
	if (currentID != id) {
	    currentID = id;
	    updateInfo();
	}
    }

    /** Call/redirection */
    public RTPSource getAttendee(int ssrc) {
	return parent.mainObj.getAttendee(ssrc);
    }

    /** Updates the right panel when it is necessary. */
    public void updateInfo() {
	// An id of 0 means nothing is selected yet, so the local source is shown.
	if (whoami == null) whoami = parent.mainObj.whoami();
	if (currentID  == 0) currentID = whoami.getID();

	RTPSource attendee =
	    parent.mainObj.getAttendee(currentID);

	// status 3: gone
	if (attendee == null || attendee.getStatus() == RTPSource.Gone) {
	    // Unknown or gone attendees fall back to the local source.
	    currentID = whoami.getID();
	    attendee = whoami;
	}

	// Must run before the fields are overwritten, because erasing redraws the old text in the
	// background colour.
	infop.undraw();
	if (attendee.getName() != null) infop.name = attendee.getName();
	else infop.name = attendee.getCName();
	infop.cname = attendee.getCName();
	infop.email = attendee.getEmail();
	// With no email, the cname is shown in its place.
	if (infop.email == null)
	    infop.email = attendee.getCName();
	infop.cname = attendee.getCName();	
	infop.tool = attendee.getTool();
	infop.rtt = attendee.getRoundTrip();
	infop.NACKs = attendee.getNACKs();
	infop.lostRate = attendee.getLossRate();

	if (attendee instanceof RTPSender) {
	    RTPSender sender = (RTPSender) attendee;
	    // setSender runs first so the sender-only labels match the values drawn afterwards.
	    if (sender.timeForData() > 0) { // sent at least once
		infop.setSender(true);
		infop.lts = sender.timeForData();
		infop.packets = sender.packets();
		infop.bytes = sender.bytes();
		infop.duplicated = sender.duplicates();
		infop.repaired = sender.repairs();
		infop.rate = sender.rate();
	    } else infop.setSender(false);
	} else infop.setSender(false);

	infop.draw();
	infop.repaint();
    }
    
    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentResized(ComponentEvent e) {
	int w = getSize().width;
	int h = getSize().height;

	// When the panel is no wider than infopW, the list takes the full width and the information
	// panel keeps its earlier bounds.
	if (w > infopW) {
	    listp.setBounds(0, 0, w - infopW, h);
	    infop.setBounds(w - infopW, 0, infopW, h);
	} else listp.setBounds(0, 0, w, h);


	listp.updateAttendees();
    }

    public void componentShown(ComponentEvent e) {
    }
}
