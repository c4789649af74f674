/*
 * One tab of a CardPanel: label, CardLayout key, card, enabled flag, and a click rectangle whose
 * edges count as inside.
 */
package inria.awt;

import java.awt.Panel;

class CardChoice {

  public String text;
  public String tag;
  public Panel card;
  public boolean state;
  public int x, y, w, h;

  public boolean inside(int mx, int my) {
    if (mx < x || mx > (x + w) || my < y || my > (y + h)) {
      return false;
    } else {
      return true;
    }
  }

}
