/*
 * Panel holding a fixed row or column of AWT labels, one per string given at construction, each of
 * which can be changed later by its index.
 */
package inria.awt;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;

public class LabelSet extends Panel
{
  public static final int HORIZONTAL = 1;
  public static final int VERTICAL = 2;

  Font font;
  Label [] labels;

  public LabelSet(String [] strings,
		  int orientation,
		  int align)
  { GridBagLayout gb = new GridBagLayout();
    setLayout(gb);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0;
    gbc.weighty = 0;
    // Any orientation other than HORIZONTAL, including VERTICAL, uses REMAINDER, so each label
    // ends its row and the labels stack. HORIZONTAL uses RELATIVE instead, so the labels do not
    // end the row.
    if (orientation == HORIZONTAL)
      gbc.gridwidth=GridBagConstraints.RELATIVE;
    else
      gbc.gridwidth=GridBagConstraints.REMAINDER;
    int n = strings.length;
    labels = new Label[n];
    for (int i=0; i<n; i++)
    {
      // align is passed straight to the Label constructor, so it takes the Label alignment
      // constants.
      labels[i] = new Label(strings[i], align);
      gb.setConstraints(labels[i],gbc);
      add(labels[i]);
    }
  }

  public LabelSet(String [] strings,
		  int orientation,
		  int align,
		  Font font)
  { this(strings, orientation, align);
    // The font is set on the panel after the labels are added. Labels that have no font of their
    // own take it from this panel.
    setFont(font);
  }

  public void setText(int line, String text)
  { if (line >= labels.length) return;
    labels[line].setText(text);
  }

}
