package inria.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A horizontal etched line between the sections of a form.
 */
public class PanelSeparator extends Canvas {

  public Dimension getPreferredSize() {
    return new Dimension(10, 10);
  }

  public void paint(Graphics g) {
    Dimension d = getSize();
    int y = d.height / 2 - 1;
    g.setColor(Color.gray);
    g.drawLine(0, y, d.width - 1, y);
    g.setColor(Color.white);
    g.drawLine(0, y + 1, d.width - 1, y + 1);
  }
}
