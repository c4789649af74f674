/*
 * Shows one of several panels at a time through a CardLayout, with tab buttons painted directly on
 * this panel above the card area and an icon component at the right of that row. addCard records
 * each tab's text and rectangle, growing the arrays when full; a click on an enabled tab calls
 * switchCard, which lets the optional CardEventListener veto, shows the card, repaints and reports
 * the new index. The tab row is sized from the icon when the panel is placed at the top and from
 * two text lines otherwise, and showStatus turns the icon's animation on or off.
 */
package inria.awt;

import inria.util.Utilities;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

public class CardPanel extends BorderedPanel implements MouseListener {

  /**
   * Parallel arrays indexed by tab; count tabs are in use, and current is the shown tab, or -1
   * before any switch.
   */
  CardChoice[] choices;
  Panel[] cards;
  int count;
  int increments = 4;
  int current = -1;
  Panel cardPanel;
  CardLayout layout;
  int iconHeight = 40;
  int iconWidth = 50;
  int choiceHeight = iconHeight + 4;
  int buttonHeight, buttonY;
  int hspace = 8;
  CardEventListener listener;
  AnimatedIcon1 icon;
  String fixIcon = "canal.gif";
  String animation = "canala1.gif";
  boolean isTop = true;

  public CardPanel(int number, URL url) {
    this(number, url, true);
  }

  public CardPanel(int number, CardEventListener l) {
    this(number, null, true);
    listener = l;
  }

  public CardPanel(int number, boolean position) {
    this(number, null, position);
  }

  /**
   * number is only the starting capacity. buttonY puts the tabs at the bottom of the tab row: with
   * a 13-pixel line height buttonHeight is 26, and at the top choiceHeight is 44, so tabs span y
   * 18 to 44.
   */
  private CardPanel(int number, URL url, boolean position) {
    super(NoBorder);
    isTop = position;
    setFont(FontSet.getSmallBoldFont());
    cards = new Panel[number];
    choices = new CardChoice[number];
    FontMetrics fm = getFontMetrics(getFont());
    buttonHeight = 2 * fm.getHeight();
    if ( isTop ) {
      choiceHeight = iconHeight + 4;
    } else {
      choiceHeight = buttonHeight + 4;
    }
    buttonY = choiceHeight - buttonHeight;
    layout = new CardLayout();
    cardPanel = new Panel();
    cardPanel.setLayout(layout);

    GridBagLayout wlay = new GridBagLayout();
    setLayout(wlay);
    GridBagConstraints wc = new GridBagConstraints();

    wc.gridwidth = GridBagConstraints.REMAINDER;
    wc.weightx = 0.0 ;
    wc.weighty = 0.0 ;
    wc.ipadx = iconWidth;
    icon = new AnimatedIcon1(iconWidth, iconHeight, true);

    if ( isTop ) {
      // Images are looked up under the images directory of the application.home system property.
      String path = System.getProperty("application.home");
      String imagepath =
        Utilities.convertPathname(path + "/images/");
      icon.setSource(imagepath + fixIcon);
      icon.animate(false);
      wc.ipady = iconHeight - 8;
    } else {
      wc.ipady = buttonHeight - 8;
    }
    wc.anchor = GridBagConstraints.EAST;

    wlay.setConstraints(icon, wc);
    add(icon);
    wc.fill = GridBagConstraints.BOTH;
    wc.weightx = 1.0;
    wc.weighty = 1.0;
    wc.insets = new Insets(8, 8, 8, 8);

    wlay.setConstraints(cardPanel, wc);
    add(cardPanel);

    addMouseListener(this);
  }

  public void setCardEventListener(CardEventListener l) {
    listener = l;
  }

  /**
   * Paints the tabs, then the card frame whose top edge meets the tabs' bottom, then a 2-pixel bar
   * in the background color over that edge under the current tab, and finally the child
   * components.
   */
  public void paint(Graphics g) {
    // Paint card choices:
    paintChoice(g);

    // Paint card frame:

    Dimension size = getSize();
    g.setColor(getBackground());

    int frameTop = buttonY + buttonHeight;
    int height = size.height - frameTop - 1;

    if (isTop) {
      g.draw3DRect(1, frameTop, size.width - 2, height, true);
    } else {
      g.draw3DRect(1, frameTop, size.width - 4, height, false);
    }

    // Paint active current card:

    if (current != -1) {
      g.fillRect(choices[current].x + 1,
                 choices[current].y + choices[current].h,
                 choices[current].w - 1, 2);
    }

    super.paint(g);
  }

  private void paintChoice(Graphics g) {
    for (int i = 0; i < count; i++) {
      // Current tab text is white, enabled tabs black, disabled ones gray; text starts hspace
      // pixels inside the tab.
      if (i == current) {
        g.setColor(Color.white);
      } else if (choices[i].state) {
        g.setColor(Color.black);
      } else {
        g.setColor(Color.gray);
      }
      g.drawString(choices[i].text,
                   choices[i].x + hspace,
                   choices[i].y + choices[i].h/2 + 4);

      // Put white border on the upper/left part of the button for 3D:

      g.setColor(getBackground());
      g.draw3DRect(choices[i].x,
                   choices[i].y,
                   choices[i].w-1,
                   choices[i].h,
                   true);
    }
  }

  /**
   * Tabs run left to right from x 4, each its text width plus 16 pixels wide: texts 40 and 30
   * pixels wide give tabs at x 4 and x 60. Returns the new tab's index.
   */
  public int addCard(Panel panel, String name) {
    expand();

    choices[count] = new CardChoice();
    choices[count].text = name;
    choices[count].state = true;

    if (count == 0) {
      choices[count].x = 4;
    } else {
      choices[count].x = choices[count - 1].x + choices[count - 1].w;
    }

    FontMetrics fm = getFontMetrics(getFont());
    choices[count].w = fm.stringWidth(name) + 2 * hspace;
    choices[count].y = buttonY;
    choices[count].h = buttonHeight;
    cards[count] = panel;

    // A panel already added under another tab is not added to the CardLayout again; the new tab
    // reuses that tab's text as its key, so both tabs show one card.
    int i = 0;
    while (i < count && choices[i].card != panel) {
      i++;
    }

    if (i < count) {
      choices[count].tag = choices[i].text;
    } else {
      choices[count].tag = choices[count].text;
      cardPanel.add(panel, choices[count].text);
    }

    choices[count].card = panel;
    return count++;
  }

  public void setState(int index, boolean state) {
    if (index < count && index >= 0) {
      choices[index].state = state;
    }
  }

  /**
   * Expects a non-negative index; one at or past count is ignored, and listener.switched runs only
   * after the card is shown.
   */
  public void switchCard(int index) {
    if (index < count) {
      if (listener == null || listener.switchable(index)) {
        current = index;
        layout.show(cardPanel, choices[current].tag);
        repaint();
        if (listener != null) {
          listener.switched(current);
        }
      }
    }
  }

  /**
   * Grows both arrays together by increments once count reaches capacity, copying entries so
   * existing indexes stay valid.
   */
  private void expand() {
    if (count == cards.length) {
      int newSize = cards.length + increments;
      Panel[] newCards = new Panel[newSize];
      CardChoice[] newChoices = new CardChoice[newSize];
      for (int i = 0; i < count; i++) {
        newCards[i] = cards[i];
        newChoices[i] = choices[i];
      }
      cards = newCards;
      choices = newChoices;
    }
  }

  public void showStatus(boolean on) {
    if (icon != null) {
      icon.animate(on);
    }
  }

  /**
   * Takes the first enabled tab containing the click; a click on the current tab changes nothing.
   */
  public void mouseClicked( MouseEvent evt ) {
    // Find the button clicked:

    int index = -1;
    for (int i = 0; i < count; i++) {
      if (choices[i].state
          && choices[i].inside(evt.getX(), evt.getY()) ) {
        index = i;
        break;
      }
    }

    if (index != -1 && index != current) {
      // Switch card panel:
      switchCard(index);
    }
  }

  public void mousePressed( MouseEvent evt ) {}
  public void mouseReleased( MouseEvent evt ) {}
  public void mouseEntered( MouseEvent evt ) {}
  public void mouseExited( MouseEvent evt ) {}

}
