/*
 * Configuration area of the tuner window. A CardPanel holds the user, channel-filter, cache and
 * HTTP pages, with a row of OK, Defaults and Dismiss buttons underneath. viewMode records the
 * visible page, whether it was chosen through setViewMode or reported by the card panel through
 * switched. The button actions, refreshWindow and undo all act on that page. OK returns to the
 * list view only when the page accepts its changes; Dismiss returns at once.
 */
package inria.apps.tuner.awt;

import inria.awt.CardEventListener;
import inria.awt.CardPanel;
import inria.awt.FontSet;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Also listens for card events, so a page change made inside the CardPanel updates viewMode.
 */
public class ConfigPanel extends Panel implements ActionListener, CardEventListener {

    GUI parent;

    CardPanel switchable;                // The switchable panels

    Panel      buttons;                   // The bottom buttons

    Button     ok;
    Button     dismiss;
    Button     defaults;

   
    //
    // The different viewable panels
    //
 
    public final static int UserMode       = 0;
    public final static int FilterMode     = 1;
    public final static int FilterMode2    = 2;
    public final static int CacheMode      = 3;
    public final static int HttpMode       = 4;

    /**
     * Sizes both the cards array and the CardPanel, one slot per mode constant.
     */
    private static final int NumberOfModes = 5;

    //
    // Current panel indicator 
    //

    private int viewMode = -1;

    /**
     * Maps a mode constant to the index that CardPanel.addCard returned for its page.
     */
    int cards[];                           // To store the panel id

    UserConfigPanel uc;                   // Various panel pointers
    FilterConfigPanel filter;
    CacheConfigPanel  cachep; 
    HttpConfigPanel   http;     


    public ConfigPanel(GUI parent) {
         this.parent = parent;

         switchable = new CardPanel(NumberOfModes, false);
         // Must run before setViewMode, which reads cards[mode]. Because viewMode starts at -1,
         // the first setViewMode call always switches cards.
         initCards();
         setViewMode(FilterMode);

         GridBagLayout unigrid = new GridBagLayout();
         this.setLayout(unigrid);
         GridBagConstraints c = new GridBagConstraints();
         c.fill = GridBagConstraints.BOTH;
         c.weightx = 1.0; c.weighty = 1.0;
         // The cards and the button row each fill a full row.
         c.gridwidth = GridBagConstraints.REMAINDER;

         // weightx and weighty of 1.0 give the cards all the spare space in both directions.
         unigrid.setConstraints(switchable, c);
         add(switchable);

         // Create bottom buttons.

         buttons = new Panel();
         buttons.setFont(FontSet.getSmallBoldFont());
         FlowLayout gl = new FlowLayout();
         buttons.setLayout(gl);

         // With weighty 0 the button row keeps its preferred height, and the 8-pixel top inset
         // separates it from the cards.
         c.weighty = 0.0;
         c.insets = new Insets(8, 0, 0, 0);
         unigrid.setConstraints(buttons, c);         
         add(buttons);

         ok = new Button("  OK  ");
         ok.addActionListener(this);
         buttons.add(ok);

         defaults = new Button("Defaults");
         defaults.addActionListener(this);
         buttons.add(defaults);

         dismiss = new Button("Dismiss");
         dismiss.addActionListener(this);
         buttons.add(dismiss);

    }

    private void initCards() {
         cards = new int[NumberOfModes];
         
         // Create the user panel

         uc = new UserConfigPanel(parent);
         cards[UserMode] = switchable.addCard(uc, "User");

         // Create the Filter panel

         filter = new FilterConfigPanel(parent);
         cards[FilterMode] = switchable.addCard(filter, "Channel Filters");
         
         cachep = new CacheConfigPanel(parent);
         cards[CacheMode] = switchable.addCard(cachep, "Cache");

         http = new HttpConfigPanel(parent);
         cards[HttpMode] = switchable.addCard(http, "HTTP");


         // The listener is set only after all pages have been added.
         switchable.setCardEventListener(this);
    }

    /**
     * Every card switch is allowed; no page can block leaving it.
     */
    public boolean switchable(int destIndex) {
         return true;
    }

    /**
     * Reverse lookup from card index to mode. If no mode matches, viewMode is left unchanged.
     */
    public void switched(int destIndex) {
         for (int i = 0; i < NumberOfModes; i++) {
              if (destIndex == cards[i]) {
                  viewMode = i;
                  return;
              }
         }
    }

    /**
     * Switching to the current mode does nothing, and modes of 5 or more are ignored. mode must
     * not be negative, because it indexes cards.
     */
    public void setViewMode(int mode) {
        if (viewMode == mode)
            return;

        if (mode < NumberOfModes) {
            switchable.switchCard(cards[mode]);
            viewMode = mode;
        }
    }

    /**
     * Reloads the visible page from the stored settings. The HTTP page is not reloaded here, while
     * undo does reload it.
     */
    public void refreshWindow() {
        // Update the presented window
        switch (viewMode) {
            case UserMode:
              uc.update();
              break;
            case FilterMode:
              filter.update();
              break;
            case CacheMode:
              cachep.update();
              break; 
            case HttpMode:
              break;
        }
    }

    /**
     * Matches the source by identity against the three buttons; other sources are ignored.
     */
    public void actionPerformed(ActionEvent e){
         if (e.getSource() instanceof Button) {
             if (e.getSource() == ok) {
                 ok();
             } 

             else if (e.getSource() == dismiss)
                 dismiss();
             else if (e.getSource() == defaults)
                 defaults();
         }
    }

    /**
     * go stays false when viewMode matches no page, for example while it is still -1, so the panel
     * stays open. A page's ok() returning false keeps the user on the page to correct it.
     */
    private void ok() {

        boolean go = false;

        // Save the changes made.

        switch (viewMode) {
            case UserMode:
                 go = uc.ok();
                 break;
            case FilterMode:
                 go = filter.ok();
                 break;
            case CacheMode:
                 go = cachep.ok();
                 break;
            case HttpMode:
                 go = http.ok();
                 break;
        }

        // Return to the main panel only if the changes were accepted.

        if (go) 
            parent.setViewMode(GUI.ListMode);
    }

    /**
     * Leaves without calling any page's ok(), so edits are not saved.
     */
    private void dismiss() {
        // Go back to the main panel:
         parent.setViewMode(GUI.ListMode);
    }

    /**
     * Reloads the visible page from the stored settings.
     */
    public void undo() {

        // Update the various panels with original settings

        switch (viewMode) {
            case UserMode:
                 uc.update();
                 break;
            case FilterMode:
                 filter.update();
                 break;
            case CacheMode:
                 cachep.update();
                break;
            case HttpMode:
                 http.update();
                 break;
        }
    }

    /**
     * Defaults only reloads the stored settings of the visible page, the same as undo.
     */
    private void defaults() {
        undo();
    }
}
