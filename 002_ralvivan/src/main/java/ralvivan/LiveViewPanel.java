package ralvivan;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Paints the live view image transformed into the panel, adding the touch-AF marker, grid and
 * focus bracketing points. It also maps mouse positions back to image coordinates.
 */
public class LiveViewPanel extends JPanel
{
  private RalviVan mAppl;
  public void setAppl(RalviVan appl)
  {
    mAppl=appl;
  }
  private Color mBgColor;
  private BufferedImage mImg;
  private boolean mIsLiveView = false;
  private boolean mIsMaintainAspectRatio = false;
  /**
   * The mouse mapping uses these values until paint has seen an image.
   */
  private int mImgWidth = 640;  // initiale Bildgröße, bis ein Bild vorliegt
  private int mImgHeight = 424;
  private double mTouchAfX = -1;
  private double mTouchAfY = -1;
  private int mRot = 0;
  private RalviVan.Settings.GridMode mGridMode = RalviVan.Settings.GridMode.GRID_NONE;
  
  
  public void setImg(BufferedImage img) { mImg=img; }

  public void setIsLiveView(boolean isLiveView)
  {
    mIsLiveView=isLiveView;
  }
  
  public void setIsMaintainAspectRatio(boolean isMaintainAspectRatio)
  {
    mIsMaintainAspectRatio = isMaintainAspectRatio;
  }
  
  public void setBgColor(Color color)
  {
    mBgColor=color;
  }
  
  public void setRot(int rot)
  {
    mRot=rot;
  }
  
  public void setGridMode(RalviVan.Settings.GridMode gridMode)
  {
    mGridMode=gridMode;
  }
  
  public Image getImage() 
  {
    return mImg;
  }

  public int getImgWidth()
  {
    return mImgWidth;
  }
  
  public int getImgHeight()
  {
    return mImgHeight;
  }
  
  public void setTouchAf(double x, double y) 
  {
    mTouchAfX=x;
    mTouchAfY=y; 
    repaint();
  }
  
  public void setTouchAfX(double x) 
  {
    mTouchAfX=x;
    repaint();
  }
  
  public void setTouchAfY(double y) 
  {
    mTouchAfY=y;
    repaint();
  }

  private Boolean mIsTouchAf = false;
  public void setIsTouchAf(Boolean isTouchAf)
  {
    mIsTouchAf=isTouchAf;
    // Switching touch AF off restores the cursor saved when the pointer last entered the image.
    if (!isTouchAf)
    {
      setCursor(mOldCursor);
    }
    
  }
  
  // Merkt, ob sich die Maus zuletzt innerhalb des Bildes befand
  private Boolean mIsMouseInImgOld = false;  
  public void setIsMouseInImgOld(boolean isMouseInImg)
  {
    mIsMouseInImgOld=isMouseInImg;
  }

  // Defines the bracketing mode start and end point    
  private double mBrktModeSx = -1;
  private double mBrktModeSy = -1;
  public void setFcBrktStartPoint(double sx, double sy)
  {
    mBrktModeSx = sx;
    mBrktModeSy = sy;
  }
  
  private double mBrktModeEx = -1;
  private double mBrktModeEy = -1;
  public void setFcBrktEndPoint(double ex, double ey)
  {
    mBrktModeEx = ex;
    mBrktModeEy = ey;
  }
  
  // Defines the automatically generated focus point number
  private int mBrktModeNum = -1;
  public void setFcBrktPicNum(int num)
  {
    mBrktModeNum=num;
  }  
  
  
  @Override
  public void paint (Graphics gfx)
  {
    Graphics2D g2d = (Graphics2D) gfx;
    
    int width = getWidth();
    int height = getHeight();
    
    g2d.setColor (mBgColor);
    g2d.fillRect (0, 0, width, height);
    
    // Only the background is drawn while live view is off or no image is set. mTransform then
    // keeps its last value.
    if (!mIsLiveView || mImg==null) return;

    
    int imgWidth = mImg.getWidth (this);
    int imgHeight = mImg.getHeight (this);
    
    // Update internal width/height if its available
    if (imgWidth != -1) mImgWidth=imgWidth;
    if (imgHeight != -1) mImgHeight=imgHeight;

    // Invert a copy of the source image if requested, so a repaint without a new image inverts
    // the original again and not the inverted one. A custom type cannot be made anew, so such a
    // copy gets plain RGB.
    BufferedImage img = mImg;
    if (mAppl.getSettings().mIsLvInverted)
    {
      img = new BufferedImage(imgWidth, imgHeight,
          mImg.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : mImg.getType());
      mAppl.getLookupOp().filter(mImg, img);
    }

    // get transform in mTransform
    Rectangle dstRect = mAppl.calcTransform (imgWidth, imgHeight, width, height, mRot, mIsMaintainAspectRatio, mTransform);

    // Draw the transformed image
    g2d.drawImage (img, mTransform, this);

    // The markers use the mTransform that calcTransform filled above, so they must be drawn after
    // it. moveMouse and panelPixelToImgPercents also rely on the transform from the last paint.
    if (mIsTouchAf) showTouchAf(g2d, imgWidth, imgHeight);

    if (mGridMode != RalviVan.Settings.GridMode.GRID_NONE)
      mAppl.paintGrid (g2d, dstRect);
                
    if (mBrktModeNum > 0)
      paintFocusBracketingCrosses(g2d, imgWidth, imgHeight) ;
    

  }
  
  /**
   * The touch-AF position is in percent of the image. In a 640 x 424 image, 50 and 50 give pixel
   * (320, 212), which is then mapped to the panel.
   */
  private void showTouchAf(Graphics2D g2d, int imgWidth, int imgHeight)
  {    
    // Image-Coordinates, currently defined in percentage (firstly multiplied by 100, so use a double)        
    int imgX = (int)(imgWidth * mTouchAfX/100.0);
    int imgY = (int)(imgHeight * mTouchAfY/100.0);

    mSrcPoint.x=imgX;
    mSrcPoint.y=imgY;
    mTransform.transform(mSrcPoint, mDstPoint);
    int dstX = mDstPoint.x;int dstY = mDstPoint.y;

    // draw a white and black cross, so crossing colors every time
    int af_size = 12;
    // A white outline around the black lines keeps the cross visible on both light and dark areas.
    // Each arm reaches 12 pixels from the centre.
    g2d.setColor(Color.WHITE);
    g2d.drawRect(dstX-af_size - 1, dstY-1, af_size*2 + 2, 2);
    g2d.drawRect(dstX-1, dstY-af_size - 1, 2, af_size*2 + 2);
    g2d.setColor(Color.BLACK);
    g2d.drawLine(dstX-af_size, dstY, dstX+af_size, dstY);
    g2d.drawLine(dstX, dstY-af_size, dstX, dstY+af_size);
  }

  private void paintFocusBracketingCrosses(Graphics2D g2d, int imgWidth, int imgHeight) 
  {
    // Image-Coordinates, currently defined in percentage (firstly multiplied by 100, so use a double)      
    double sx = imgWidth*mBrktModeSx/100.0;
    double sy = imgHeight*mBrktModeSy/100.0;
    double ex = imgWidth*mBrktModeEx/100.0;
    double ey = imgHeight*mBrktModeEy/100.0;
    
    // Points are spaced evenly and include both ends. 5 points use 4 steps, at 0, 25, 50, 75 and
    // 100 percent of the way. A single point avoids a division by zero.
    double maxNum = mBrktModeNum;

    double dx = ex-sx;
    double dy = ey-sy;

    // a single point stays at the start point
    double steps = (maxNum > 1) ? maxNum-1 : 1;
      
    for(int i=0; i<maxNum; i++)
    {
      double x = sx + (i*dx)/steps;
      double y = sy + (i*dy)/steps;
         
      mSrcPoint.x=(int)x;
      mSrcPoint.y=(int)y;
      mTransform.transform(mSrcPoint, mDstPoint);
      int dstX = mDstPoint.x;
      int dstY = mDstPoint.y;

      // draw a white and black cross, so crossing colors every time
      int af_size = 4;
      g2d.setColor(Color.WHITE);
      g2d.drawRect(dstX-af_size - 1, dstY-1, af_size*2 + 2, 2);
      g2d.drawRect(dstX-1, dstY-af_size - 1, 2, af_size*2 + 2);
      g2d.setColor(Color.BLACK);
      g2d.drawLine(dstX-af_size, dstY, dstX+af_size, dstY);
      g2d.drawLine(dstX, dstY-af_size, dstX, dstY+af_size);
    }
  }



  /**
   * Scratch points shared by all mapping methods. Each call overwrites them, so a result must be
   * read right after the call.
   */
  private final Point mSrcPoint = new Point();
  private final Point mDstPoint = new Point();
  private final Point mInPoint = new Point();
  private final Point mOutPoint = new Point();  
  private final AffineTransform mTransform = new AffineTransform();
  private Cursor mOldCursor;
  
  /**
   * Does nothing unless touch AF is on. The cursor changes only when the pointer crosses the image
   * edge, and the current cursor is saved before the crosshair is shown.
   */
  public void moveMouse(int x, int y)
  {
    if (!mIsTouchAf) return;

    panelPointToImgPoint(x, y);
    x = mOutPoint.x;
    y = mOutPoint.y;

    Boolean isMouseInImg = (x>=0) && (x<mImgWidth) && (y>=0) && (y<mImgHeight);

    if (isMouseInImg)
    {
      if (!mIsMouseInImgOld)
      {
        mOldCursor=getCursor();
        setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        mIsMouseInImgOld = true;
      }
    } 
    else
    {
      if (mIsMouseInImgOld)
      {
        // Restore mouse cursor to old cursor
        setCursor(mOldCursor);
        mIsMouseInImgOld = false;
      }
    }
  }
  
  /**
   * The result is left in mOutPoint. If the transform cannot be inverted, the error is logged and
   * mOutPoint keeps its previous value.
   */
  private void panelPointToImgPoint(int x, int y) 
  {
    AffineTransform invTransform; 
    try
    {
      invTransform = mTransform.createInverse();
      mInPoint.x = x; mInPoint.y = y;
      
      
      invTransform.transform(mInPoint, mOutPoint);
    } 
    catch (NoninvertibleTransformException ex)
    {
      Log.logMsg(Log.Type.ERR, "mTransform could not be inverted!");
    }
  }

  
  // Get Image Percentage Coordinates out of panel coordinates
  public void panelPixelToImgPercents(int x, int y, Point2D.Double dp)
  {
    // A point mapping to pixel 160 of a 640-wide image gives 25.0 percent, the inverse of the
    // scaling in showTouchAf.
    panelPointToImgPoint(x, y);
    x = mOutPoint.x;
    y = mOutPoint.y;
    
    // Image positions, currently defined in percentage (firstly multiplied by 100, 
    // so use a double to get better interim results)
    dp.x = 100d * x / mImgWidth;
    dp.y = 100d * y / mImgHeight;
  }

}
