/*
 * Shows one image in a panel, scaled down to fit a maximum width and height while keeping its
 * aspect ratio, and centred with an optional raised 3D border. Setting a source clears the loaded
 * flag and repaints. The next paint blocks on a MediaTracker until the image arrives, works out
 * the scaled size and offset, and draws the image once into an off-screen buffer that later paints
 * reuse. A null source marks the icon loaded with no buffer, so paint only clears the panel.
 */
package inria.awt;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.net.URL;

public class Icon extends Panel
{
  protected Image image; 
  /**
   * Off-screen copy already scaled to imgWidth by imgHeight; null until the first successful load,
   * and reset when the source is cleared.
   */
  Image offScrImage;
  protected int maxWidth;
  protected int maxHeight;
  /**
   * Top-left offset that centres the image in the panel, never less than 2 so the border drawn two
   * pixels outside still fits.
   */
  protected int x, y;
  protected int imgWidth, imgHeight;
  protected boolean border = true;
  /**
   * False means the next paint must load and rescale the image; set again by every call to
   * setSource.
   */
  protected boolean loaded = false;
  protected Graphics gc;

  /*
    @arg maxWidth, maxHeight : dimensions are enforced by scaling if image is larger than the icon's bounds.
    @arg border : draws a 3D border around the image if true.
  */
  public Icon(int maxWidth, int maxHeight, boolean border)
    {
      super();
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
      this.border = border;
    }

  public void setSource(String fileName)
    {
      if (fileName != null)
	{
	  image = Toolkit.getDefaultToolkit().getImage(fileName);
	  loaded = false;
	}
      else
	{
	  image = null;
          offScrImage = null;
	  loaded = true;
	}
      repaint();
    }

  public void setSource(URL url)
    {
      if (url != null)
        {
	  image = Toolkit.getDefaultToolkit().getImage(url);
	  loaded = false;
        }
      else
        {
	  image = null;
          offScrImage = null;
	  loaded = true;
        }
      repaint();
    }

  @Override
  public void paint(Graphics g)
    {
      if (!loaded)
	{
          // If loading fails or is interrupted the image is dropped and nothing is painted, and
          // loaded stays false.
          if (!waitForLoad(image))
          {
            image = null;
            return;
          }
          loaded = true;
          // if we enter this condition, we know that the image size
          // is known and ready, ie. image.getWidth(ImgObs) doesn't
          // return -1 any more.
          offScrImage = createImage(imgWidth, imgHeight);
          gc = offScrImage.getGraphics();
          gc.drawImage(image,0,0,imgWidth, imgHeight,this);
          gc.dispose();
        }
        paintImage(g, offScrImage);
      }

  protected void paintImage(Graphics g, Image image)
    {
      if (image == null)
	{
	  // No image: the whole panel is cleared to the background.
	  g.clearRect(0,0,getSize().width, getSize().height);
	  return;
	}
      g.drawImage(image,x,y, imgWidth, imgHeight, this);
      if (border)
        {
	  g.setColor(getBackground());
	  // Border width is the panel width less both margins plus 2, capped at the panel width.
	  // Example: panel 100 wide, image 60, so x = 20 and w = 62, which spans from x-2 to the
	  // image's right edge.
	  int w = getSize().width-2*x+2;
          if (w >= getSize().width) w = getSize().width;
          int h = getSize().height-2*y+2;
          if (h >= getSize().height) h=getSize().height;
	  g.draw3DRect(x-2,y-2,w,h, true);
        }
    }

  // Returns true if the image loaded without error.
  private boolean waitForLoad(Image image)
    {
      if (image == null) return false;

      boolean success = false;

      MediaTracker mt = new MediaTracker(this);
      mt.addImage(image,0);
      try {
	// Blocks the calling thread, here the painting thread, until the image finishes loading or
	// fails.
	mt.waitForID(0);
      } catch (InterruptedException e) {
	// Returns false before any size is computed, so the old imgWidth and imgHeight stay as they
	// were.
	return success;
      }
      success = !mt.isErrorID(0);
      mt.removeImage(image,0);

      imgWidth = image.getWidth(null);
      imgHeight = image.getHeight(null);
      if (imgWidth > maxWidth) imgWidth = maxWidth;
      if (imgHeight > maxHeight) imgHeight = maxHeight;
      // Each dimension is clamped first, then the width is rebuilt from the clamped height and the
      // true ratio. If that is still too wide, the height is derived from the maximum width
      // instead. Example with max 60x30: a 300x50 image gives ratio 6, width 180, which is more
      // than 60, so the result is 60x10. A 100x200 image gives ratio 0.5, so the result is 15x30.
      double ratio = (double) image.getWidth(null) / (double) image.getHeight(null);
      imgWidth = (int) (ratio * imgHeight);
      if (imgWidth > maxWidth)
        {
          imgWidth = maxWidth;
	  imgHeight = (int) (imgWidth / ratio);
        }

      x = (getSize().width - imgWidth) / 2;
      y = (getSize().height - imgHeight) / 2;
      if (x < 2) x = 2;
      if (y < 2) y = 2;
      return success;
    }

}
