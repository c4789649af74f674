/*
 * Lays out a right-aligned bold label beside a text field that stretches across the rest of the
 * row, for editing one named string. The label is padded out to a common pixel width so stacked
 * editors line up, and setFont applies one font to the panel, label and field.
 */
package inria.awt;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

public class AttributeEditor extends BorderedPanel {

  Label attrName;
  TextField input;

  static int width = 60;

  public AttributeEditor(String name) {
    this(name, "", width);
  }

  /**
   * Builds with no border. If align exceeds the name's measured width, the difference becomes
   * ipadx: a 35-pixel name with align 60 gets 25 pixels of padding.
   */
  public AttributeEditor(String name, int align) {
    super(NoBorder);
    attrName = new Label(name, Label.RIGHT);
    attrName.setFont(labelfont);
    FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(labelfont);
    int len = fm.stringWidth(name);
    input = new TextField();
    input.setFont(FontSet.getSmallFont());

    GridBagLayout wlay = new GridBagLayout();
    setLayout(wlay);
    GridBagConstraints wc = new GridBagConstraints();
    wc.fill = GridBagConstraints.NONE;
    wc.weightx = 0.0;
    if (align - len > 0) {
      wc.ipadx = align - len;
    }
    wc.gridwidth = GridBagConstraints.RELATIVE;
    wlay.setConstraints(attrName, wc);
    add(attrName);
    wc.fill = GridBagConstraints.HORIZONTAL;
    wc.weightx = 1.0;
    wc.ipadx = 0;
    wc.gridwidth = GridBagConstraints.REMAINDER;
    wlay.setConstraints(input, wc);
    add(input);
  }

  public AttributeEditor(String name, String value, int align) {
    this(name, align);
    setValue(value);
  }

  /**
   * Initialized before the constructor body runs, so the label can be measured with it there.
   */
  Font labelfont = FontSet.getSmallBoldFont();
  Font valfont;

  public void setLabel(String name) {
    attrName.setText(name);
  }

  public void setLabelAlignment(int align) {
    attrName.setAlignment(align);
  }

  public void setValue(String value) {
    input.setText(value);
  }

  public void setFont(Font font) {
    super.setFont(font);
    attrName.setFont(font);
    input.setFont(font);
  }

  public void setEditable(boolean set) {
    input.setEditable(set);
  }

  public String getValue() {
    return input.getText();
  }

  /**
   * A null listener is ignored; the field fires its listeners when Enter is pressed.
   */
  public void addActionListener(ActionListener l) {
    if (l != null) {
      input.addActionListener(l);
    }
  }

}
