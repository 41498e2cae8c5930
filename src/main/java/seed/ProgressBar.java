/*
 * Draws a framed box whose highlighted fill is fill/full of the inner width. progress stores the
 * values and repaints at once through getGraphics, but only when the fill is zero, complete or
 * changed; a zero fill clears the old bar first. paint redraws the frame and draws the bar only
 * while filling is set.
 */
package seed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;

public class ProgressBar extends Component {
  boolean filling = false;
  int fill = 0;
  int full = 0;
  protected static final int DX = 2;
  protected static final int DY = 1;
  Dimension preferredSize = new Dimension(100, 16);

  void clear(Graphics pG) {
    Dimension ds = getSize();
    int stx = ds.width - DX - DY;
    int sty = ds.height - DY - DY;
    pG.setColor(getBackground());
    pG.fillRect(DX, DY, stx, sty);
    pG.setColor(SystemColor.control);
    pG.drawRect(DX, DY, stx, sty);
  }

  public void done() {
    filling = false;
  }

  public Dimension getPreferredSize() {
    return preferredSize;
  }

  public synchronized void paint(Graphics pG) {
    clear(pG);
    if (filling)
      paintProgress(pG);
  }

  synchronized void paintProgress() {
    Graphics g = getGraphics();
    if (g != null) {
      // a restarted progress clears the old bar first
      if (fill == 0)
        clear(g);
      paintProgress(g);
      g.dispose();
    }
  }

  private void paintProgress(Graphics pG) {
    Dimension ds = getSize();
    int stx = ds.width - DX - DY;
    int sty = ds.height - DY - DY;
    // With width 100, stx is 97 and filler 91; fill 500 of 1000 draws 45 pixels, and full 0 draws
    // the whole 91.
    int filler = stx - 4 - 2;
    if (full != 0)
      filler = filler * fill / full;
    pG.setColor(SystemColor.textHighlight);
    pG.fillRect(4 + DX, 3 + DY, filler, sty - 6);
  }

  /**
   * should be called in the thread
   * @param pFill
   * @param pFull
   */
  public void progress(int pFill, int pFull) {
    if (pFill == 0 || pFill == pFull || pFill != fill) {
      if (pFill > pFull)
        pFill = pFull;
      fill = pFill;
      full = pFull;
      paintProgress();
    }
  }

}
