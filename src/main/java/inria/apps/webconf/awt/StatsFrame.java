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

/**
 * This class generates a frame showing the channel statistics, with one
 * card for the conference channel, one for the talk channel and one for
 * the software update channel.
 * The talk and update cards are only available once the corresponding
 * channel exists. The conference card is the default one.
 */

public class StatsFrame extends Frame implements ActionListener, CardEventListener
{
	GUI parent;
	CardPanel switchable;
	Panel buttons;
	Button close;

	// Constant Values (static) of the different windows available to choose from.
	protected final static int ConfMode = 0;                     
	protected final static int ChatMode = 1;
	protected final static int UpgradeMode = 2;
        
	/**
	 * Must equal the number of mode constants, since cards[] is sized by it.
	 */
	private final static int NumberOfModes = 3;

	/**
	 * -1 means no card is shown yet, so the first setViewMode(ConfMode) is not skipped by its
	 * equality test.
	 */
	private int viewMode = -1;
	int cards[];
	ConferenceStatsPanel conf;
	ChatStatsPanel chat;
        UpgradeStatsPanel upgrade;

	public StatsFrame(GUI parent)
	{
		super ("WebConf Stats");
		this.parent = parent;
		setBackground(Color.lightGray);
		setFont(GUI.smallFont);
		Container cp = new BorderedPanel();
		add(cp);
		// "switchable" contains the views of each panel that can be obtained. 
		switchable = new CardPanel(NumberOfModes, false);
		initCards();
		GridBagLayout gb = new GridBagLayout();
		cp.setLayout(gb);
	       	// The card panel fills the available space
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(4, 2, 0, 2);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(switchable, gbc);
		cp.add(switchable);
		// The buttons are added below the cards
		buttons = new Panel();
		buttons.setLayout(new FlowLayout());
		gbc.weighty = 0.0;
		gbc.insets = new Insets(4, 0, 4, 0);
		gb.setConstraints(buttons, gbc);
		cp.add(buttons);
		// The only button is "close". See actionPerformed().
		close = new Button("Close");
		close.setFont(FontSet.getSmallFont());
		close.addActionListener(this);
		buttons.add(close);
		// The setViewMode sets the first default view to be displayed
		setViewMode(ConfMode);
	}

	private void initCards()
	{
		cards = new int[NumberOfModes];
		conf = new ConferenceStatsPanel();
		// Each panel is added as a card with its title; the returned
		// card index is kept for switching to it later.
		cards[ConfMode] = switchable.addCard(conf, "Conference");
		chat = new ChatStatsPanel();
		cards[ChatMode] = switchable.addCard(chat, "Talk");
                upgrade = new UpgradeStatsPanel();
		cards[UpgradeMode] = switchable.addCard(upgrade, "Update");
		switchable.setCardEventListener(this);
	}

	/* Tells whether the given card can be selected: the talk card
	 only when the talk is initialized. */
	public boolean switchable(int card)
	{
		// Only the talk card depends on a condition here; the update card is enabled or disabled
		// in updateStates().
		if (card == ChatMode && !parent.isTalkInitialized())
			return false;
		else
			return true;
	}

	public void switched(int card)
	{		
		// Attach the channel matching the selected card
		switch (card) {
			case ConfMode:
				conf.setChannel(parent.mainObj.getConferenceChannel());
				break;
			case ChatMode:
				chat.setChannel(parent.mainObj.getChatChannel());
				break;
                        case UpgradeMode:
                                upgrade.setChannel(parent.mainObj.getUpdateChannel());
                                break;                       
		}
	this.viewMode = card;
	refreshWindow();
	}

	public void setViewMode(int mode)
	{                
		if (viewMode == mode)
			return;
		                      
		// Values of NumberOfModes or more are ignored and viewMode keeps its value.
		if (mode < NumberOfModes)
		{
			switchable.switchCard(cards[mode]);
			this.viewMode = mode;
		}                              
	}

	// Refreshes the statistics of the current card
	public void refreshWindow()
	{
		// Any other value, including the initial -1, refreshes nothing.
		switch (viewMode) {
			case ConfMode:
				conf.refresh();
				break;
			case ChatMode:
				chat.refresh();
				break;
                        case UpgradeMode:
                                upgrade.refresh();
                                break;
		}
	}
       
	// If the "close" button is pressed, the window is hidden
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() instanceof Button)
		{
			Button b = (Button)(evt.getSource());
			if (b == close)
			{   
				// Only hidden; the frame and its panels are kept for the next show.
				setVisible(false);
			}
		}
	}
       
	public void updateStates()
	{
		// the talk card is enabled only when the talk is initialized;
		// otherwise fall back to the conference card
		if (parent.isTalkInitialized()){
			   switchable.setState(ChatMode, true);
                }else{
                      switchable.setState(ChatMode, false);
		      // Moves off a card that has just been disabled, so viewMode never points at an
		      // unavailable card.
		      if (viewMode == ChatMode)
                         setViewMode(ConfMode);
                }
                // the update card is enabled only when an update channel exists
                if (parent.mainObj.getUpdateChannel()!=null){
                    switchable.setState(UpgradeMode, true);
                }else{
                    switchable.setState(UpgradeMode, false);
                    if(viewMode == UpgradeMode)
                        setViewMode(ConfMode);
                }
                switchable.repaint();
        }
}
