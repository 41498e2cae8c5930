/*
 * Draws a splash panel: the image named in the setup, centered, or fixed fallback text when no
 * image is available. The constructor and sizeUpdated take the size from splash.xs and splash.ys
 * (default 147 by 190); update reloads the image from the home directory and repacks the frame
 * when that size changed.
 */
package seed;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.io.File;
import java.util.Properties;

public class Splash extends Canvas {

	Image img;
	Dimension imgSize;
	Dimension like, wanted;
	Font font;

	String loaderText; // shown if no splash.

	Properties setup;

	public Splash(Properties setup) {
	  this.setup = setup;
	  this.loaderText = this.setup.getProperty("splash.title", "Loader");

	  setup(
    Integer.parseInt(this.setup.getProperty("splash.xs", "147")), 
    Integer.parseInt(this.setup.getProperty("splash.ys", "190"))); 
	}

	/**
	 * Four pixels larger than the configured size, leaving a two-pixel margin round a centered
	 * image.
	 */
	public Dimension getPreferredSize() { return like; }

	public synchronized void paint(Graphics g) {

		Dimension dim = getSize();
		g.setColor(getBackground());
		g.fillRect(0,0, dim.width - 1,dim.height - 1);

		boolean noImage = true;
		if(img != null) {
		  int w = img.getWidth(this);
		  int h = img.getHeight(this);

		  // Either dimension is -1 until the image has loaded; text is drawn meanwhile, and the
		  // canvas, as image observer, repaints as data arrives.
		  if(w != -1 && h != -1) {
		    imgSize.width = w;
		    imgSize.height = h;
		    noImage = false;
		  }
		}

		if(noImage) {
			if(font == null) {
			  font = new Font("serif", Font.BOLD, 14);
			}
			g.setColor( SystemColor.controlShadow);
			g.setFont( font);
			g.drawString( "AndNow", 20, 70);
			g.drawString( loaderText, 40, 140);

		} else {
      // Halving the free space centers the image: a 151x194 canvas and a 147x190 image give x = y
      // = 2.
      int x = (dim.width - imgSize.width) >> 1;
      int y = (dim.height - imgSize.height) >> 1;
			g.drawImage(img, x, y, this);

			g.setColor( SystemColor.control);
      g.drawRect( x, y, imgSize.width - 1, imgSize.height - 1);
		}
	}

  void setup(int width, int height) {
    wanted = new Dimension(width, height);
    imgSize = new Dimension(width, height);
    like = new Dimension(width + 4, height + 4);
  }

  boolean sizeUpdated() {
    int xs = Integer.parseInt(setup.getProperty("splash.xs", "147"));
    int ys = Integer.parseInt(setup.getProperty("splash.ys", "190"));
    if(xs == wanted.width && ys == wanted.height) return false;
    setup(xs, ys);
    return true;
  }

  /** Reload the splash image, packing the seed's frame if the size changed.
   */
  public void update() {
    update(Main.getSeed().getFrame());
  }

  /** Reload the splash image from the home directory.
   * The frame is packed if the configured size changed.
   */
  public void update(Frame frame) {

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		String imageName = setup.getProperty("splash.img", "splash.jpg");
		String imageFile = setup.getProperty("home") + File.separator + imageName;

		File file = new File(imageFile);
		// Cleared first, so a missing file makes paint show text; the size is rechecked only when
		// the file exists.
		img = null;
		if(file.exists()) {
  		img = toolkit.getImage(imageFile);
      if(sizeUpdated()) frame.pack();
		}

    repaint();
	}
}
