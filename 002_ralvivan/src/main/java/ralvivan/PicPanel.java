/*
 * Paints a BufferedImage scaled and rotated to fit the panel, optionally with a grid over it, and
 * can save an inverted copy as JPEG. setImg stores the image and, while the settings flag
 * mIsTpInverted is on, runs the application's lookup op into mFilteredImg. paint and the histogram
 * use that same flag to choose between the copy and the source. update reruns setImg, so the copy
 * follows a change of the flag or the lookup op. setAppl must be called first, since setImg and
 * paint reach settings and helpers through mAppl.
 */
package ralvivan;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.JPanel;

public class PicPanel extends JPanel
{
  private RalviVan mAppl;
  private BufferedImage mImg;
  // inverted copy of mImg, used for display and saving
  private BufferedImage mFilteredImg;
  private Color mBgColor;
  private boolean mIsMaintainAspectRatio = false;
  // reuse transforms to speed up display
  private final AffineTransform mTransform = new AffineTransform();
  
  private int mRot = 0;
  private RalviVan.Settings.GridMode mGridMode = RalviVan.Settings.GridMode.GRID_NONE;
  
  public void setAppl(RalviVan appl)
  {
    mAppl = appl;
  }
  
  public void setRot(int rot)
  {
    mRot = rot;
    this.repaint();
  }

  public void setGridMode(RalviVan.Settings.GridMode gridMode)
  {
    mGridMode = gridMode;
    this.repaint();
  }

  public void setIsMaintainAspectRatio(boolean enable)
  {
    mIsMaintainAspectRatio = enable;
    this.repaint();
  }

  public void setBgColor(Color col)
  {
    mBgColor = col;
  }

  public BufferedImage getImage()
  {
    return mImg;
  }

  public void setImg(BufferedImage img)
  {
    mImg = img;
    if (mAppl.getSettings().mIsTpInverted)
    {
      // Same size and type as the source, so the lookup op can write into it. A custom type, as
      // some PNG and JPEG files have, cannot be made anew, so such an image gets plain RGB.
      mFilteredImg = new BufferedImage(mImg.getWidth(), mImg.getHeight(),
          mImg.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : mImg.getType());
      mAppl.getLookupOp().filter(mImg, mFilteredImg);
    }
    updateHistogram();
  }

  /**
   * Refreshes the histogram panel only while its dialog is visible and not in live mode; otherwise
   * the call does nothing.
   */
  private void updateHistogram()
  {
    if ((mAppl.getHistogramDlg().isVisible()
        && !mAppl.getHistogramDlg().getIsLiveHistogram()))
    {
      if (mAppl.getSettings().mIsTpInverted)
      {
        mAppl.getHistogramPanel().setImg(mFilteredImg, true);
      } else
      {
        mAppl.getHistogramPanel().setImg(mImg, true);
      }
    }
  }

  public void update()
  {
    setImg(mImg);
    this.repaint();
    updateHistogram();
  }

  @Override
  public void paint(Graphics g)
  {
    Graphics2D g2d = (Graphics2D) g;
    int w1 = this.getWidth();
    int h1 = this.getHeight();
    final int delta = 12;
    // The whole panel is filled with the background colour first, so any area the transformed
    // image leaves uncovered shows mBgColor.
    g2d.setColor(mBgColor);
    g2d.fillRect(0, 0, w1, h1);
    if (mImg != null)
    {
      int w0 = mImg.getWidth(this);
      int h0 = mImg.getHeight(this);
      // mTransform is handed over to be filled and is then used for drawing; the returned
      // rectangle is where paintGrid draws the grid.
      Rectangle r = mAppl.calcTransform(w0, h0, w1, h1, mRot,
          mIsMaintainAspectRatio, mTransform);
      if (mAppl.getSettings().mIsTpInverted)
      {
        g2d.drawImage(mFilteredImg, mTransform, this);
      } else
      {
        g2d.drawImage(mImg, mTransform, this);
      }
      if (mGridMode != RalviVan.Settings.GridMode.GRID_NONE)
        mAppl.paintGrid(g2d, r);
    }
  }

  /**
   * Writes mFilteredImg as JPEG with explicit compression at quality 1.0; next() throws
   * NoSuchElementException if no JPEG writer is registered.
   */
  public void saveInvertedImage(String pathName) throws IOException
  {
    // there should be at least one jpeg writer
    ImageWriter iw = ImageIO.getImageWritersByFormatName("jpg").next();
    File fh = new File(pathName);
    JPEGImageWriteParam param = new JPEGImageWriteParam(null);
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality(1.0f); //0.0 min, max 1.0
    try (FileImageOutputStream out = new FileImageOutputStream(fh))
    {
      iw.setOutput(out);
      iw.write(null, new IIOImage(mFilteredImg, null, null), param);
    } catch (IOException ex)
    {
      // The stream is already closed when this runs. The error is logged and rethrown, and the
      // finally block releases the writer on success and failure alike.
      Logger.getLogger(PicPanel.class.getName()).log(Level.SEVERE, null, ex);
      throw ex;
    } finally
    {
      iw.dispose();
    }
  }

  /**
   * Uses ImageIO's default JPEG settings; an IOException is only logged, so the caller gets no
   * sign of failure.
   */
  public void saveInvertedImageDefaultQuality(String pathName)
  {
    File fh = new File(pathName);
    try
    {
      ImageIO.write(mFilteredImg, "jpg", fh);
    } catch (IOException ex)
    {
      Logger.getLogger(PicPanel.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
}
