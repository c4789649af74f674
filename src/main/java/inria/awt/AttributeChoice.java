/*
 * Builds one row pairing a right-aligned bold label with a Choice and, optionally, a small text
 * field that is editable only while the reserved specItem entry is selected. Both user selection,
 * through itemStateChanged, and setChoice keep the field in step, locking and emptying it on any
 * other entry, and getSpecified reads its text back.
 */
package inria.awt;

import java.awt.Choice;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class AttributeChoice extends Panel implements ItemListener {

  public static String specItem = "specified";

  Label attrName;
  Choice choice;
  TextField spec;

  static int width = 60;

  public AttributeChoice(String name) {
    this(name, width, false);
  }

  /**
   * align is a pixel width for the label column: a name measuring 40 pixels with align 60 gets
   * ipadx 20, so rows built with the same align start their choices at one x; a name wider than
   * align gets no padding.
   */
  public AttributeChoice(String name, int align, boolean spec) {
    attrName = new Label(name, Label.RIGHT);
    attrName.setFont(labelfont);
    FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(labelfont);
    int len = fm.stringWidth(name);
    choice = new Choice();
    choice.setFont(FontSet.getSmallFont());

    GridBagLayout wlay = new GridBagLayout();
    setLayout(wlay);
    GridBagConstraints wc = new GridBagConstraints();
    wc.fill = GridBagConstraints.NONE;
    wc.weightx = 0.0;
    if (align - len > 0) {
      wc.ipadx = align - len;
    }
    wc.gridwidth = 1;
    wlay.setConstraints(attrName, wc);
    add(attrName);
    wc.fill = GridBagConstraints.HORIZONTAL;
    wc.ipadx = 0;

    // With a text field, the field takes the spare width after a 4-pixel gap on its left;
    // otherwise the choice itself stretches to fill the row.
    if (spec) {
      wc.gridwidth = 1;
      wlay.setConstraints(choice, wc);
      add(choice);
      choice.addItemListener(this);
      choice.addItem(specItem);
      this.spec = new TextField(4);
      this.spec.setFont(FontSet.getSmallFont());
      this.spec.setEditable(false);
      wc.weightx = 1.0;
      wc.insets = new Insets(0,4,0,0);
      wc.gridwidth = GridBagConstraints.REMAINDER;
      wlay.setConstraints(this.spec, wc);
      add(this.spec);
    } else {
      wc.weightx = 1.0;
      wc.gridwidth = GridBagConstraints.REMAINDER;
      wlay.setConstraints(choice, wc);
      add(choice);
    }
  }

  /**
   * Field initializers run before the constructor body, so the constructor can already measure the
   * label with this font.
   */
  Font labelfont = FontSet.getSmallBoldFont();
  Font valfont;

  public void setLabel(String name) {
    attrName.setText(name);
  }

  public void addChoice(String item) {
    choice.add(item);
  }

  public void addChoice(String item, int pos) {
    choice.insert(item, pos);
  }

  /**
   * Choice.select fires no ItemEvent, so the text field is updated here as well; an index out of
   * range makes select throw.
   */
  public void setChoice(int index) {
    choice.select(index);

    if (spec != null) {
      if (choice.getSelectedItem().equals(specItem)) {
        spec.setEditable(true);
      } else {
        spec.setEditable(false);
        spec.setText("");
      }
    }
  }

  public void setChoice(String item) {
    choice.select(item);

    if (spec != null) {
      if (choice.getSelectedItem().equals(specItem)) {
        spec.setEditable(true);
      } else {
        spec.setEditable(false);
        spec.setText("");
      }
    }
  }

  public String getChoice() {
    return choice.getSelectedItem();
  }

  public boolean isSpecified() {
    return choice.getSelectedItem().equals(specItem);
  }

  public String getSpecified() {
    if (spec != null) {
      return spec.getText();
    } else {
      return null;
    }
  }

  public void setSpecified(String value) {
    if (spec != null ) {
      spec.setText(value);
    }
  }

  /**
   * Choosing specItem unlocks the field; any other item locks it and empties it.
   */
  public void itemStateChanged(ItemEvent e) {
    if (spec == null) return;

    if (e.getItem() instanceof String) {
      String item = (String) e.getItem();
      if (item.equals(specItem)) {
        spec.setEditable(true);
      } else {
        spec.setEditable(false);
        spec.setText("");
      }
    }
  }

}
