package inria.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * An Icon that shows a busy animation (a ring of dots turning over the image) while
 * animate(true). It also works with no image.
 */
public class AnimatedIcon1 extends Icon implements Runnable {

  static final int dots = 8;
  Thread anim;
  int frame;

  public AnimatedIcon1(int maxWidth, int maxHeight, boolean border) {
    super(maxWidth, maxHeight, border);
  }

  public synchronized void animate(boolean on) {
    if (on && anim == null) {
      anim = new Thread(this, "AnimatedIcon1");
      anim.setDaemon(true);
      anim.start();
    } else if (!on && anim != null) {
      anim = null;
      repaint();
    }
  }

  public void run() {
    Thread me = Thread.currentThread();
    while (anim == me) {
      frame = (frame + 1) % dots;
      repaint();
      try {
        Thread.sleep(150);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  public void update(Graphics g) {
    paint(g);
  }

  public void paint(Graphics g) {
    Dimension d = getSize();
    int r = Math.min(d.width, d.height) / 2 - 4;
    int cx = d.width / 2, cy = d.height / 2;
    if (anim == null) {
      // clear the dots of a stopped animation, then draw the image over it
      g.clearRect(cx - r - 3, cy - r - 3, 2 * r + 6, 2 * r + 6);
      super.paint(g);
      return;
    }
    super.paint(g);
    for (int i = 0; i < dots; i++) {
      double a = 2 * Math.PI * i / dots;
      int x = cx + (int)(r * Math.cos(a));
      int y = cy + (int)(r * Math.sin(a));
      g.setColor(i == frame ? Color.red : Color.gray);
      g.fillOval(x - 2, y - 2, 5, 5);
    }
  }
}
