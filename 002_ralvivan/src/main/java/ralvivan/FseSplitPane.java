/*
 * Records, in a shared MutableDouble, what fraction of the split pane's length the left or top
 * component holds, and can restore such a fraction later. Recording is off at first and turns on
 * when the divider is pressed. After that, every property change event schedules a task on the
 * event thread that measures both components and writes the ratio into the holder given by
 * transferDividerLocation. Restoring sends the values 0 and 1 to the divider's one-touch buttons
 * and any other value to setDividerLocation.
 */
package ralvivan;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/** Split pane that records its relative divider location in a MutableDouble. */
public class FseSplitPane extends JSplitPane
  {
  /**
   * Starts true, so changes made while building or laying out the pane are not recorded until the
   * user presses the divider.
   */
  private boolean mIsPropertyChangeBlocked = true;
  /**
   * Shared holder; the listener writes the measured fraction into its mValue.
   */
  private MutableDouble mDividerLocation = null;
  private void minimize()
    {
    minMaximize(true);
    }
  private void maximize()
    {
    minMaximize(false);
    }
  public void setIsBlocked(boolean is)
    {
    mIsPropertyChangeBlocked = is;
    }

  /** Unblocks property change handling on mouse press and centers the divider on double click. */
  private class MyMouseAdapter extends MouseAdapter
    {
    @Override
    public void mousePressed(MouseEvent evt)
      {
      // Start listening for divider changes only after a mouse press.
      mIsPropertyChangeBlocked = false;
      }
    @Override
    public void mouseReleased(MouseEvent evt)
      {
      }
    @Override
    public void mouseClicked(MouseEvent evt)
      {
      // The presses of the double click have already unblocked recording, so the centering that
      // follows is saved.
      if (evt.getClickCount()==2)
        {
        setDividerLocation(0.5);
        }
      }
    }
  /** Saves the split pane divider location. */
  private class MyPropertyChangeListener implements PropertyChangeListener
    {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
      {
      Log.logMsg(Log.Type.DBG,"Invoked.");
      // Deferred so the sizes read below come from the layout after the change; the block flag is
      // also read then, not when the event fires.
      SwingUtilities.invokeLater(new Runnable()
        {
        @Override
        public void run()
          {
          if (mIsPropertyChangeBlocked)return;
          boolean hor = orientation==JSplitPane.HORIZONTAL_SPLIT;
          // Example: widths 300 and 100 give 300/400 = 0.75; the divider's own width is not
          // counted.
          double lc = hor?getLeftComponent().getWidth():getLeftComponent().getHeight();
          double rc = hor?getRightComponent().getWidth():getRightComponent().getHeight();
          double wholeLen = lc+rc;
          // A zero total length is stored as 1, which setDivLocWithMinMax later treats as
          // maximized.
          mDividerLocation.mValue = wholeLen==0?1:lc/wholeLen;
          Log.logMsg(Log.Type.DBG,"lc: "+lc+", rc: "+rc+", mDividerLocation: "+mDividerLocation.mValue);
          }});
      }
    }
  public FseSplitPane()
    {
    BasicSplitPaneUI bspui = (BasicSplitPaneUI)this.getUI();
    bspui.getDivider().addMouseListener(new MyMouseAdapter());
    addPropertyChangeListener(new MyPropertyChangeListener());
    }
  void transferDividerLocation(MutableDouble dl)
    {
    mDividerLocation = dl;
    }
  public boolean isMinimized()
    {
    int mini = this.getMinimumDividerLocation();
    int divLoc = getDividerLocation();
    // True only when the location is strictly below the minimum.
    return divLoc<mini;
    }
  public boolean isMaximized()
    {
    int maxi = this.getMaximumDividerLocation();
    int divLoc = getDividerLocation();
    return divLoc>maxi;
    }
  public void setDivLocWithMinMax(double dividerLocation)
    {
    // Only exact 0.0 and 1.0 go to the one-touch buttons; any other value is applied as a
    // proportion.
    if (dividerLocation==0.0)minimize();
    else
      if (dividerLocation==1.0)maximize();
      else
        setDividerLocation(dividerLocation);
    }
  /** Clicks the divider's min or max button later on the event thread.
      @param min If true, use the min button, the max button else. */
  private void minMaximize(boolean min)
    {
    BasicSplitPaneUI bspui = (BasicSplitPaneUI)getUI();
    // Takes the divider's child at index 0 as the min button and the child at index 1 as the max
    // button.
    final JButton button = (JButton)(bspui.getDivider().getComponent(min?0:1));
    SwingUtilities.invokeLater(new Runnable()
      {
      @Override
      public void run()
        {try{button.doClick();}
          catch (NullPointerException ex)
            {
            // The failure is only logged; the divider stays where it was.
            Log.logMsg(Log.Type.ERR,"button.doClick() failed!");
            return;}
          }});
    }
  }
