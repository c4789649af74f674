/*
 * Bordered status strip with no layout manager. From left to right it holds a percentage meter it
 * draws itself, a sunken Label3D for text and, when the rcv.gif resource is found, a small Icon
 * marker at the right end. On each resize the meter height becomes the bar height minus 8 and its
 * width four times that, and the text label and marker are placed around it. paint draws the meter
 * before the superclass paints. drawMeter(int) redraws at once, but only when the percentage
 * changes. setMarker swaps the marker between two images.
 */
package inria.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.net.URL;

public class StatusBar extends BorderedPanel implements ComponentListener
{
  String content;
  /**
   * Meter height and width used until the first resize sets them from the bar's height.
   */
  int mh = 10;
  int mw = mh*4;
  /**
   * -1 means no progress yet. Any value of 0 or below draws an empty meter with no figure.
   */
  int percent = -1;
  Color meterBg;
  Color hightlight;
  int txtY = 8;
  int meterTxtX = 20;
  Icon marker;
  Label3D text;

  public StatusBar()
  {
    addComponentListener(this);
    // No layout manager, so the children are placed only by reshape when the bar is resized.
    setLayout(null);
    hightlight = Color.lightGray.darker();
    text = new Label3D();
    text.setBorderType(Sunken);
    add(text);
    URL url = getClass().getResource("rcv.gif");
    // Without the resource, no marker is created and setMarker does nothing.
    if (url != null)
    { marker = new Icon(20,20,false);
      marker.setSource(url);
      add(marker);
    }
  }

  public void setMarker(boolean isCaster)
  { if (isCaster)
    { if (marker != null)
      { URL url = getClass().getResource("caster.gif");
        if (url != null) marker.setSource(url);
      }
    }
    else
      if (marker != null)
      { URL url = getClass().getResource("rcv.gif");
        if (url != null) marker.setSource(url);
      }
  }

  public String getText()
  { return content;
  }

  @Override
  public void paint(Graphics g)
  {
    // Unless setMeterBackground was called first, the meter's empty part takes the bar's
    // background colour, fixed at the first paint.
    if (meterBg == null)
    	meterBg = getBackground();
    drawMeter(g);
    super.paint(g);
  }

  public void setMeterBackground(Color color)
  {
    meterBg = color;
  }

  public void drawMeter(int pcent)
  {
    // An unchanged value costs no drawing.
    if (pcent == percent) return;
    percent = pcent;
    // getGraphics gives null when the bar is not displayable. The new value is still stored and
    // appears at the next paint.
    Graphics g = getGraphics();
    if (g != null)
    { drawMeter(g);
      g.dispose();
    }
  }

  public void drawText(String txt)
  { content = txt;
    text.setText(txt);
  }

  protected void drawMeter(Graphics g)
  {
    if (percent > 0)
    {
      // Filled length in pixels. Example: percent 50 with mw 40 gives 20 pixels of highlight and
      // 20 of background. percent 1 gives 0, so the else branch draws an empty meter.
      int l_pos = percent*mw/100;
      if (l_pos > 0)
      {
        g.setColor(hightlight);
        g.fillRect(7, 4, l_pos, mh-1);
        g.setColor(meterBg);
        g.fillRect(7+l_pos, 4, mw-l_pos, mh-1);
      }
    else
      {
        g.setColor(meterBg);
        g.fillRect(7, 4, mw-1, mh-1);
      }
    }
    else
    {
      g.setColor(meterBg);
      g.fillRect(7, 4, mw-1, mh-1);
    }
    g.setColor(getBackground());
    // Sunken frame drawn one pixel outside the filled area, which starts at (7,4).
    g.draw3DRect(6, 3, mw, mh, false);
    if (percent > 0)
    {
      g.setColor(Color.white);
      g.drawString(Integer.toString(percent)+"%", meterTxtX, txtY);
    }
  }

  @Override
  public Dimension getPreferredSize()
  {
    int fontHeight = getFontMetrics(getFont()).getHeight();
    // Fixed preferred width of 100, and a height of the font height plus 12.
    return new Dimension(100, fontHeight+12);
  }

  protected void reshape()
    {
      Dimension d = getSize();
      // Example: height 24 gives mh 16, mw 64 and meterTxtX 28. With font height 14, txtY = (24 +
      // 7) / 2 = 15.
      mh = d.height - 8;
      mw = mh*4;
      txtY = (d.height +
	      (getFontMetrics(getFont()).getHeight()/2)) /2;
      if (txtY > d.height) txtY = d.height;
      meterTxtX = mw/2-4;

      if (marker != null)
	{
	  // A 23 by 20 marker at the right edge. With width 300 and mw 64, the text label runs from 74
	  // to 272 and the marker starts at 276. Without a marker, the text extends to 296.
	  marker.setBounds(d.width - 24, 1, 23,20);
	  text.setBounds(mw+10,3, d.width-mw-38, mh+1);
	}
      else
	{
	  text.setBounds(mw+10,3, d.width-mw - 14, mh+1);
	}
    }

  public void componentResized(ComponentEvent e)
    {
    reshape();
  }
   public void componentMoved(ComponentEvent e)
    {
    }

  /**
   * Recomputes the same meter metrics as reshape but does not move the children.
   */
  public void componentShown(ComponentEvent e)
    {
      Dimension d = getSize();
      mh = d.height - 8;
      mw = mh*4;
      txtY = (d.height +
	      (getFontMetrics(getFont()).getHeight()/2)) /2;
      if (txtY > d.height) txtY = d.height;
      meterTxtX = mw/2-4;
    }
   public void componentHidden(ComponentEvent e)
    {
    }

}
