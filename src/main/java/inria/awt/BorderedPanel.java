/*
 * Panel that paints its own 3D border, chosen by one of four int constants, and an optional title
 * drawn over the border's top edge. getInsets returns a settable Insets, 2 pixels on each side by
 * default, that layouts use to keep children off the border.
 */
package inria.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Toolkit;

// Panel with border

public class BorderedPanel extends Panel {

  public static final int NoBorder = 0;
  public static final int Raised = 1;
  public static final int Sunken = 2;
  public static final int Grooved = 3;

  /**
   * Static and reassigned by every constructor, so all panels share one title font.
   */
  static Font titlefont;
  String title;

  Insets insets;

  int border = Raised;
  /**
   * Half the title's line height, so sunken and grooved borders run through the middle of the
   * title; stays 0 without a title.
   */
  int borderY;

  public BorderedPanel() {
    this(Raised);
  }

  public BorderedPanel(int type) {
    this(type, null);
  }

  public BorderedPanel(int type, String title) {
    insets = new Insets(2, 2, 2, 2);
    border = type;
    titlefont = FontSet.getSmallBoldFont();
    this.title = title;
    if (title != null) {
      FontMetrics fm =
        Toolkit.getDefaultToolkit().getFontMetrics(titlefont);
      borderY = fm.getHeight() / 2;
    }
  }

  public void paint(Graphics g) {
    if (border != NoBorder) {
      Dimension size = getSize();
      g.setColor(getBackground());
      // Raised, or any unknown value, draws a raised rectangle at the panel's very edge.
      switch(border) {
        case Sunken:
          g.draw3DRect(1, borderY, size.width-2, size.height-borderY-1, false);
          break;
        case Grooved:
          g.draw3DRect(1, borderY, size.width-2, size.height-borderY-1, false);
          g.draw3DRect(2, borderY+1, size.width-4, size.height-borderY-3, true);
          break;
        default:
          g.draw3DRect(0, 0, size.width-1, size.height-1, true);
          break;
      }
    }

    if (title != null) {
      FontMetrics fm =
        Toolkit.getDefaultToolkit().getFontMetrics(titlefont);
      int len = fm.stringWidth(title);

      // Clears a 6-pixel strip of the border line from x 20, 12 pixels wider than the title, then
      // draws the text from x 26, leaving 6 pixels of gap on each side.
      g.clearRect(20, borderY, len + 12, 6);
      g.setColor(Color.black);
      g.drawString(title, 26, 4+borderY);
    }
  }

  public void setBorderType(int type) {
    border = type;
  }

  public void setInsets(Insets insets) {
    this.insets = insets;
  }

  public Insets getInsets() {
    return insets;
  }

}
