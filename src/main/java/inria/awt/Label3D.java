/*
 * Bordered panel that draws one string in black itself, four pixels from the left and roughly
 * centred vertically, then calls the superclass paint, so whatever that draws lands on top.
 */
package inria.awt;

import java.awt.Color;
import java.awt.Graphics;

public class Label3D extends BorderedPanel
{
  String content;

  public Label3D()
  {
    super();
  }

  public Label3D(String text)
  { super();
    content = text;
  }

  public void setText(String text)
  {
    content = text;
    repaint();
  }

  public String getText()
  {
    return content;
  }

  @Override
  public void paint(Graphics g)
  {
    g.setColor(Color.black);
    // Baseline is the average of the panel height and half the font height. Example: height 20 and
    // font height 14 give (20 + 7) / 2 = 13. The value is capped at the panel height.
    int yPos = (getSize().height +
		(getFontMetrics(getFont()).getHeight()/2)) /2;
    if (yPos > getSize().height) yPos = getSize().height;
    if (content != null) g.drawString(content, 4, yPos);
     super.paint(g);
  }

}
