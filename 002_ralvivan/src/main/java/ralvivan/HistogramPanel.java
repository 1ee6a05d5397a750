package ralvivan;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows 256-bin histograms of the red, green and blue channels and of their per-bin average for
 * the last image. The vertical scale is a rounded maximum that changes only after repeated
 * deviations or when forced.
 */
public class HistogramPanel extends JPanel
{
  private RalviVan mAppl;
  
  public void setAppl(RalviVan appl)
  {
    mAppl=appl;
  }
  private Color mBgColor;
  public void setBgColor(Color color)
  {
    mBgColor=color;
  }
  
  private BufferedImage mImg;
  private int mImgWidth;
  private int mImgHeight;
  private int mPixelNum;
  private final ColorModel mCm = ColorModel.getRGBdefault();
  
   // Der Benutzer kann einstellen, ob ein Histogramm der roten, grünen, blauen und/oder durchschnittlichen Helligkeitswerte angezeigt werden soll.
  boolean mIsRedHistogram = true;
  public void setIsRedHistogram(boolean enable)
  {
    mIsRedHistogram=enable;
  }
  boolean mIsGreenHistogram = true;  
  public void setIsGreenHistogram(boolean enable)
  {
    mIsGreenHistogram=enable;
  }
  boolean mIsBlueHistogram = true;
  public void setIsBlueHistogram(boolean enable)
  {
    mIsBlueHistogram=enable;
  }
  boolean mIsAveHistogram = true;
  public void setIsAveHistogram(boolean enable)
  {
    mIsAveHistogram=enable;
  }
  
  private final int mRedAr[] = new int[256];
  private final int mGrnAr[]  = new int[256];
  private final int mBluAr[]  = new int[256];
  private final int mAveAr[]  = new int[256];
  private int mMaxRedNum = 0;
  private int mMaxGrnNum = 0;
  private int mMaxBluNum = 0;
  private int mMaxAveNum = 0;
  
  private int mMaxNum = 5000;  // größter Wert aller Histogramme
  private int mCorrMaxNum = 0;  // gerundeter Maximalwert, entspricht dem oberen Rand der Grafik
  private int mCorrMaxNumOld = -1;
  private int mCorrMaxNumCnt = 0;  // Anzahl der Aufrufe, bei denen der gerundete Wert vom bisherigen abwich
  private int mNum = -1;
  private final int mDx = 1;
  private final int mDy = 1;
  private int mMousePosX = 0; // Die Mausposition
  private int mMousePosY = 0;
  private int mRgb;  // Beim Überfahren des Histogramms zeigt die Mausposition den RGB-Wert an
  
  private JLabel mMaxNumLabel;  // Zeigt Maximaler Wert
  public void setMaxNumLabel(JLabel label)
  {
    mMaxNumLabel=label;
  }
  
  public HistogramPanel()
  {
    initComponents();
  }

  /**
   * A null image clears the curves and sets the label to "max". setMaxNumLabel must have been
   * called first, because both paths write to that label.
   */
  public synchronized void setImg(BufferedImage img, boolean force) 
  {
    mImg=img;
    
    if (mImg==null)
    {
      mMaxNumLabel.setText("max");
      repaint();
      return;
    }
    
    // Bild setzen und daraus das Histogramm erstellen
    mImgWidth = img.getWidth();
    mImgHeight = img.getHeight();
    mPixelNum = mImgWidth*mImgHeight;
    
    createHistogram(force);
  }
  
  /**
   * Every call clears and rebuilds all four histograms, so the counts describe only the current
   * image.
   */
  private void createHistogram(boolean force)
  {

    // alle Array-Inhalte initialisieren
    for (int k=0;k<256;k++)
    {
      mAveAr[k]=mBluAr[k]=mGrnAr[k]=mRedAr[k]=0;
    }
    mMaxNum = 0;
    mMaxAveNum = 0;
    mMaxBluNum = 0;
    mMaxGrnNum = 0;
    mMaxRedNum = 0;
    
    // Bild pixelweise abarbeiten
    for (int x=0;x<mImgWidth;x++)
    {
      for (int y=0;y<mImgHeight;y++)
      {
        int rgb = mImg.getRGB(x, y);
        
        int red = mCm.getRed(rgb);
        // Wert in Array entsprechend der Helligkeit (red) inkrementieren
        mRedAr[red]++;
        
        int grn = mCm.getGreen(rgb);
        mGrnAr[grn]++;
        
        int blu = mCm.getBlue(rgb);
        mBluAr[blu]++;
        
        // den max-wert in den Arrays ermitteln
        if (mRedAr[red]>mMaxRedNum) 
        {
          mMaxRedNum = mRedAr[red]; 
          if (mMaxRedNum > mMaxNum)
          {
            mMaxNum = mMaxRedNum;
          }
        }
        if (mGrnAr[grn]>mMaxGrnNum) 
        {
          mMaxGrnNum = mGrnAr[grn];
          if (mMaxGrnNum > mMaxNum)
          {
            mMaxNum = mMaxGrnNum;
          }
        }
        if (mBluAr[blu]>mMaxBluNum) 
        {
          mMaxBluNum = mBluAr[blu]; 
          if (mMaxBluNum > mMaxNum)
          {
            mMaxNum = mMaxBluNum;
          }
        }
      }
    }
    
    // für jede Helligkeit die Durchschnittsfarbe ermitteln
    for (int k=0;k<256;k++)
    {
      // This is an integer average per level: 10, 11 and 13 pixels give 11.
      mAveAr[k] = (mRedAr[k]+mGrnAr[k]+mBluAr[k])/3;
      if (mAveAr[k] > mMaxAveNum )
      {
        mMaxAveNum = mAveAr[k];
        if (mMaxAveNum > mMaxNum)
        {
          mMaxNum = mMaxAveNum;
        }
      }
    }
    
    // mMaxNum auf das nächste Vielfache eines Zehntels der nächsthöheren Zehnerpotenz aufrunden
    int divisor = (int)Math.pow(10.0,Math.ceil(Math.log10(mMaxNum)));
    // At least 1, so a largest count of 1, whose divisor is 1, still ends the loop below.
    int step = Math.max(divisor/10, 1);
    int i=step;
    while (  (i<divisor)  &&  (i<=mMaxNum)  )
    {
      i+=step;
    }
    
    
    int correctedMaxNum = i;
    // The counter is reset only on an update, so the deviations need not be consecutive.
    // mCorrMaxNumOld starts at -1, so the first value always counts as a deviation.
    if (correctedMaxNum != mCorrMaxNumOld)
    {
      mCorrMaxNumCnt++;
    }
    
    // Ein Update wird nur durchgeführt, wenn sich der korrigierte Wert mehr als 10 mal geändert hat oder es erzwungen wird.
    if ( ((mCorrMaxNumCnt > 10 ) && (correctedMaxNum != mCorrMaxNumOld) ) || force)
    {
      // On an update, the readout value is recomputed for the current mouse height so it matches
      // the new scale. The 2 pixels subtracted are the border.
      int height = getHeight();
      height-=2;
      mCorrMaxNum=correctedMaxNum;
      mCorrMaxNumCnt = 0;
      mCorrMaxNumOld = mCorrMaxNum;
      int vPos = mMousePosY-1;
      mNum=-mCorrMaxNum*(vPos-height)/height;  // Wert an der y-Mausposition
    }

    // The label shows the applied scale, which may lag behind the rounded value of this image.
    mMaxNumLabel.setText(String.valueOf(mCorrMaxNum));
    
    repaint();
  }
          
  @Override
  public void paint (Graphics gfx)
  {
    Graphics2D g2d = (Graphics2D) gfx;
    
    int width = getWidth();
    int height = getHeight();
    
    Point mousePoint = getMousePosition();
        
    g2d.setColor (mBgColor);
    // The fill stops one pixel short so the outline drawn next frames it.
    g2d.fillRect (0, 0, width-1, height-1);
    g2d.setColor (Color.BLACK);
    g2d.drawRect (0, 0, width-1, height-1);
    
    // getMousePosition is null while the pointer is outside the panel, so the readout appears only
    // during hover.
    if (mousePoint != null)
    {
      // Werte an der Mausposition oben links anzeigen
      g2d.drawString("("+mRgb+","+mNum+")", 10, 20);
    }
    
    
    if (mImg==null) return;
    
    // Zeichnen der Kurven: 
    // Es wird durch alle Helligkeitsstufen durchgegangen und jeweils eine Linie zur nächsten Helligkeitsstufe gezogen
    if (mIsRedHistogram)
    {
      drawScaledPolygon(g2d, Color.RED, mRedAr, width, height, mCorrMaxNum);
    }
    if (mIsGreenHistogram)
    {
      drawScaledPolygon(g2d, Color.GREEN, mGrnAr, width, height, mCorrMaxNum);
    }
    if (mIsBlueHistogram)
    {
      drawScaledPolygon(g2d, Color.BLUE, mBluAr, width, height, mCorrMaxNum);
    }
    if (mIsAveHistogram)
    {
      drawScaledPolygon(g2d, Color.DARK_GRAY, mAveAr, width, height, mCorrMaxNum);
    }
    
  }
  
  /**
   * Draws the histogram as a polyline inside the one-pixel border. A scale of 0 draws nothing.
   */
  private void drawScaledPolygon(Graphics2D g, Color color, int[] values, int width, int height, int correctedMaxNum)
  {
    // Zeichenbereich ohne Rand
    int viewWidth = width-2;
    int viewHeight = height-2;
        
    if (correctedMaxNum==0) return;
    
    g.setColor (color);

    // A bin equal to the scale reaches the top of the inner area. Integer division truncates: with
    // viewHeight 300, a count of 50 on a scale of 4000 gives 3 pixels.
    int up = (viewHeight * values[0] / correctedMaxNum);
    int x1=    mDx;
    int y1=mDy + viewHeight-up;
    int x2=0;
    int y2=0;
    for (int j=1; j<values.length; j++)
    {
      up = (viewHeight * values[j] / correctedMaxNum);  // Höhe des Histogrammwerts
      // Bins map linearly across the width. With viewWidth 400, bin 0 is at x 1 and bin 255 at x
      // 401, the right border column.
      x2=    (j * viewWidth / 255) + mDx;
      y2=mDy + viewHeight-up;
      g.drawLine(x1, y1, x2, y2);
      x1=x2;
      y1=y2;
   }
  }
  
  
  /**
   * This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()
  {

    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent evt) {
        formMouseMoved(evt);
      }
    });
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseExited(MouseEvent evt) {
        formMouseExited(evt);
      }
    });

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGap(0, 400, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGap(0, 300, Short.MAX_VALUE)
    );
  }

  /**
   * Converts the pointer position into the readout: mRgb is the brightness level under x and mNum
   * the count at y on the current scale. With viewWidth 400, x 201 gives level 200*255/400 = 127.
   * y 1 gives the full scale and y viewHeight+1 gives 0.
   */
  private void formMouseMoved(MouseEvent evt) {
    int width = getWidth();      
    int height = getHeight();
    int viewWidth = width-2;
    int viewHeight = height-2;
   
    mMousePosX = evt.getX();
    mMousePosY = evt.getY();
    int hPos = mMousePosX-1;
    int vPos = mMousePosY-1;
    
    mRgb = hPos * 255/viewWidth;
    mNum=-mCorrMaxNum*(vPos-viewHeight)/viewHeight;
    
    // With the live histogram on, the repaint after each new image shows the readout. Only
    // otherwise does moving the mouse repaint. mAppl must be set before mouse events arrive.
    if (!mAppl.getIsLiveHistogram()) repaint();
  }

  private void formMouseExited(MouseEvent evt) {
    // -1 marks that no value lies under the pointer.
    mNum=-1;
    if (!mAppl.getIsLiveHistogram()) repaint();
  }

}
