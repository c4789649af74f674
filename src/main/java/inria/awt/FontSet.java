/*
 * Hands out shared fonts in three point sizes, 12, 11 and 10, each plain and bold, all in one
 * family that starts as Dialog. Each font is built on first request and cached in a static field;
 * setFontName empties the cache so later requests build fonts in the new family, while fonts
 * already handed out keep the old one. getFont and getBoldFont map a size to one of the six, and
 * main shows every installed family in the three plain sizes.
 */
package inria.awt;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.PrintStream;

public class FontSet {

  /*
   * Returns a font useful for the current graphic device:
   */

  static private Font big = null;
  static private Font bigBold = null;
  /**
   * Point sizes of the three tiers; getFont and getBoldFont match requested sizes against these
   * exactly.
   */
  static private int bigSize = 12;
  static private Font mediumBold = null;
  static private Font medium = null;
  static private int mediumSize = 11;
  static private Font small = null;
  static private Font smallBold = null;
  static private int smallSize = 10;
  static private String fontName = "Dialog";

  static public void setFontName(String name) {
    fontName = name;
    big = null;
    bigBold = null;
    medium = null;
    mediumBold = null;
    small = null;
    smallBold = null;
  }

  static public Font getBigFont() {
    if (big == null) {
      big = new Font(fontName, Font.PLAIN, bigSize);
    }
    return big;
  }

  static public Font getBigBoldFont() {
    if (bigBold == null) {
      bigBold = new Font(fontName, Font.BOLD, bigSize);
    }
    return bigBold;
  }

  static public Font getMediumFont() {
    if (medium == null) {
      medium = new Font(fontName, Font.PLAIN, mediumSize);
    }
    return medium;
  }

  static public Font getMediumBoldFont() {
    if (mediumBold == null) {
      mediumBold = new Font(fontName, Font.BOLD, mediumSize);
    }
    return mediumBold;
  }

  static public Font getSmallFont() {
    if (small == null) {
      small = new Font(fontName, Font.PLAIN, smallSize);
    }
    return small;
  }

  static public Font getSmallBoldFont() {
    if (smallBold == null) {
      smallBold = new Font(fontName, Font.BOLD, smallSize);
    }
    return smallBold;
  }

  // These methods are for convenience:

  static public Font getTitleFont() {
    // Titles and body text both use the 11-point tier.
    return getMediumBoldFont();
  }

  static public Font getTextFont() {
    return getMediumFont();
  }

  // Get font and bold font of a given size:

  static public Font getFont(int size) {
    // Only the three exact sizes match: 11 gives the medium font, while 14 gives null, which
    // callers must handle.
    if (size == bigSize) {
      return getBigFont();
    } else if (size == mediumSize) {
      return getMediumFont();
    } else if (size == smallSize) {
      return getSmallFont();
    } else {
      return null;
    }
  }

  static public Font getBoldFont(int size) {
    if (size == bigSize) {
      return getBigBoldFont();
    } else if (size == mediumSize) {
      return getMediumBoldFont();
    } else if (size == smallSize) {
      return getSmallBoldFont();
    } else {
      return null;
    }
  }

  static public void printFonts(PrintStream os) {
    // Prints the toolkit's font family names one per line after a header.
    String[] list = Toolkit.getDefaultToolkit().getFontList();
    os.println("Available fonts:");
    for(int i = 0; i < list.length; i++) {
      os.println(list[i]);
    }
  }

  // Debug facility to test alternative fonts:

  static public void main(String[] args) {

    // Debug window: one row per installed family holds its name and a sample in the big, medium
    // and small plain fonts.
    Frame top = new Frame("Font List");
    GridBagLayout wlay = new GridBagLayout();
    top.setLayout(wlay);
    GridBagConstraints wc = new GridBagConstraints();
    wc.fill = GridBagConstraints.BOTH;
    wc.weighty = 0.0;
    wc.weightx= 0.0;

    String[] list = Toolkit.getDefaultToolkit().getFontList();

    String hello = "Hello World!";

    for(int i = 0; i < list.length; i++) {
      // Switching the family on each row makes the getters below build fresh fonts; the cache is
      // left set to the last family listed.
      setFontName(list[i]);
      Label ll = new Label(list[i]);
      wc.gridwidth = GridBagConstraints.RELATIVE;
      wlay.setConstraints(ll, wc);
      top.add(ll);

      Label l2 = new Label(hello);
      l2.setFont(getBigFont());
      wc.gridwidth = GridBagConstraints.RELATIVE;
      wlay.setConstraints(l2, wc);
      top.add(l2);

      Label l3 = new Label(hello);
      l3.setFont(getMediumFont());
      wc.gridwidth = GridBagConstraints.RELATIVE;
      wlay.setConstraints(l3, wc);
      top.add(l3);

      Label l4 = new Label(hello);
      l4.setFont(getSmallFont());
      wc.gridwidth = GridBagConstraints.REMAINDER;
      wlay.setConstraints(l4, wc);
      top.add(l4);
    }

    // pack lays out the labels, then setSize fixes the window at 400 by 300.
    top.pack();
    top.setSize(400, 300);
    top.show();

  }

}
