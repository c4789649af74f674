/*
 * Row made of a small Icon followed by a left-aligned text label that takes the remaining width,
 * laid out with a GridBagLayout inside a bordered panel.
 */
package inria.awt;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;

public class IconLabel extends BorderedPanel
{
  Label lab;
  Icon icon;

  public IconLabel()
  {
    // Defaults: a 60 by 30 icon area and no border.
    this(60,30,NoBorder);
  }

  public IconLabel(int ipadx, int ipady, int borderType)
    {
      super(borderType);
      setFont(FontSet.getSmallBoldFont());

      lab = new Label();
      lab.setAlignment(Label.LEFT);
      // ipadx and ipady serve both as the icon's maximum image size and as the grid padding of its
      // cell, with the height padding reduced by 10.
      icon = new Icon(ipadx,ipady,false);

      GridBagLayout gb = new GridBagLayout();
      setLayout(gb);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;
      gbc.ipadx = ipadx;
      gbc.ipady = ipady-10;
      // RELATIVE makes the icon the next-to-last cell of the row, so the label, with REMAINDER,
      // closes that row and takes all extra width.
      gbc.gridwidth=GridBagConstraints.RELATIVE;
      gb.setConstraints(icon,gbc);
      add(icon);

      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.ipadx = 0; gbc.ipady = 0;
      gbc.gridwidth=GridBagConstraints.REMAINDER;
      gb.setConstraints(lab,gbc);
      add(lab);   
    }

  public IconLabel(String text)
    {
      this();
      setText(text);
    }

  public void setIcon(String imageName)
    {
      icon.setSource(imageName);
    }

  public void setLabel(String labelstr)
    {
      lab.setText(labelstr);
    }

  /**
   * Same as setLabel: both only change the label's text.
   */
  public void setText(String labelstr)
    {
      lab.setText(labelstr);
    }
}
