/*
 * Configuration window that stacks four settings panels (user, filters, sender, HTTP) in a
 * CardPanel with OK and Dismiss buttons below. Card ids returned by addCard are stored per mode in
 * cards, and the switched callback maps a selected card back to its mode so viewMode follows user
 * clicks. OK asks each panel in turn to accept its input and, at the first refusal, shows that
 * panel and keeps the window open; Dismiss just hides it. update pushes current settings into all
 * four panels, refreshWindow only into the visible user, filter or HTTP panel.
 */
package inria.apps.webconf.awt;

import inria.awt.BorderedPanel;
import inria.awt.CardEventListener;
import inria.awt.CardPanel;
import inria.awt.FontSet;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ConfigFrame extends Frame implements ActionListener, CardEventListener {

    GUI parent;

    CardPanel switchable;
    Panel buttons;
    Button ok, dismiss;

    /**
     * Mode numbers index the cards array; they are not the card ids themselves.
     */
    public final static int UserMode = 0;
    public final static int FilterMode = 1;
    public final static int SenderMode = 2;
    public final static int HttpMode = 3;

    private final static int NumberOfModes = 4;

    /**
     * Starts at -1 so the first setViewMode call is never skipped as a repeat.
     */
    private int viewMode = -1;

    /**
     * Card id for each mode, filled in initCards.
     */
    int[] cards;
    UserConfigPanel uc;
    FilterConfigPanel filter;
    SenderConfigPanel sender;
    HttpConfigPanel http;

    public ConfigFrame(GUI master) {
	super("WebConf Config");

	setBackground(Color.lightGray);

	parent = master;

	Container p = new BorderedPanel();
	add(p);
	
	switchable = new CardPanel(NumberOfModes, false);
	initCards();

	// Selects the User card before layout, so the frame opens on it.
	setViewMode(UserMode);

	GridBagLayout gbl = new GridBagLayout();
	p.setLayout(gbl);
	GridBagConstraints c = new GridBagConstraints();

	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0; c.weighty = 1.0;
	c.insets = new Insets(4, 2, 0, 2);
	c.gridwidth = GridBagConstraints.REMAINDER;
	gbl.setConstraints(switchable, c);
	p.add(switchable);

	buttons = new Panel();
	buttons.setLayout(new FlowLayout());
	c.weighty = 0.0;
	c.insets = new Insets(4, 0, 4, 0);
	gbl.setConstraints(buttons, c);
	p.add(buttons);

	ok = new Button("  OK  ");
	ok.setFont(FontSet.getSmallFont());
 	ok.addActionListener(this);
 	buttons.add(ok);
	dismiss = new Button("Dismiss");
	dismiss.setFont(FontSet.getSmallFont());
 	dismiss.addActionListener(this);
	buttons.add(dismiss);

	pack();
	
	// Overrides the packed size with a fixed 340 by 320 before the frame is shown.
	setSize(340, 320);
	show();
    }
    
    private void initCards() {
	cards = new int[NumberOfModes];
	
	uc = new UserConfigPanel(parent);
	// Cards are added in an order different from the mode numbers, which is why the returned ids
	// are kept in cards instead of assumed.
	cards[UserMode] = switchable.addCard(uc, "User");

	http = new HttpConfigPanel(parent);
	cards[HttpMode] = switchable.addCard(http, "HTTP");

	sender = new SenderConfigPanel(parent);
	cards[SenderMode] = switchable.addCard(sender, "Sender");

	filter = new FilterConfigPanel(parent);
	cards[FilterMode] = switchable.addCard(filter, "Filters");
 
	switchable.setCardEventListener(this);
    }

    // CardEventListener implementation
    public boolean switchable(int card) {
	// Every card switch is allowed.
	return true;
    }

    public void switched(int card) {
	// Linear search of cards; an id matching no mode leaves viewMode unchanged.
	for (int i = 0; i < NumberOfModes; i++) {
	    if (card == cards[i]) {
		viewMode = i;
		return;
	    }
	}
    }

    public void setViewMode(int mode) {
	// Returns early when the mode is already showing; viewMode stays in step with clicks because
	// switched also sets it.
	if (viewMode == mode)
	    return;
	if (mode < NumberOfModes) {
	    switchable.switchCard(cards[mode]);
	    viewMode = mode;
	}
    }	

    public void refreshWindow() {
	// SenderMode has no case, so nothing is refreshed while the Sender card is showing.
	switch (viewMode) {
	case UserMode:
	    uc.update();
	    break;
	case FilterMode:
	    filter.update();
	    break;
	case HttpMode:
	    http.update();
	    break;
	}
    }

    public void actionPerformed(ActionEvent e) {
	if (e.getSource() instanceof Button) {
	    if (e.getSource() == ok)
		ok();
	    else if (e.getSource() == dismiss)
		dismiss();
	}
    }

    private void ok() {
	// Panels are checked in User, Filter, Sender, HTTP order, and the frame stays visible until
	// all four accept.
	if (!uc.ok()) {
	    setViewMode(UserMode);
	    return;
	}
	if (!filter.ok()) {
	    setViewMode(FilterMode);
	    return;
	}
	if (!sender.ok()) {
	    setViewMode(SenderMode);
	    return;
	}
	if (!http.ok()) {
	    setViewMode(HttpMode);
	    return;
	}
	setVisible(false);
    }
	
    private void dismiss() {
	setVisible(false);
    }

    public void undo() {
    }

    public void update() {
	uc.update();
	filter.update();
	http.update();
	sender.update();
    }
}
