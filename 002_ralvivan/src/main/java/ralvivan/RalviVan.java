/*
 * Main window of a camera remote control that talks to the camera through SonyCameraProxy. The
 * constructor loads the serialized settings, sets locale, look and feel and an inverting lookup
 * table, builds the components and then the dialogs; opening the window starts connect, which on
 * success starts an EventThread that polls the camera until exit. Camera commands such as shutter,
 * focus, live view, touch AF and quick settings each run on a new thread so the window stays
 * responsive, while the proxy calls the setters here to update labels, buttons and panels.
 * exitProgram ends the polling loop, stops the live view, saves the settings and disposes every
 * window.
 */
package ralvivan;

import BradeVel.JsonObj;
import BradeVel.NodeArray;
import BradeVel.NodeObj;
import BradeVel.NodeTrue;
import BradeVel.ParseErrorEx;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

//-----------------------------------------------------------------------------
// class RalviVan
//-----------------------------------------------------------------------------
/**
 * The main window of Camera RC and the program's start. It shows the live view and the taken
 * picture side by side, the camera's status labels and the shutter buttons, opens every dialog and
 * connects to the camera through SonyCameraProxy, whose getEvent loop keeps the labels current.
 */
public class RalviVan extends javax.swing.JFrame
{
  //---------------------------------------------------------------------------
  // Nested types
  //---------------------------------------------------------------------------
  public enum CameraState {IDLE, FOCUSING, RECORDING, BULB_SHOOTING, CONT_SHOOTING}

  /**
   * TAKE_NOTHING is the starting mode; for it the trigger thread only logs a warning.
   */
  public enum CameraMode {TAKE_NOTHING, TAKE_PIC, TAKE_MOVIE, TAKE_BULB, TAKE_CONT}

  /** The user's settings, saved in the user's home on exit and loaded at start. */
  public static class Settings implements java.io.Serializable
  {
    /**
     * Must stay the same for stored settings to load; a file written with another value makes
     * readObject throw, and loadSettings then falls back to the defaults.
     */
    static final long serialVersionUID = 40;

    public enum SortMode {PRIO, ALPHA, INDEX}

    public enum GridMode {GRID_NONE, GRID_THIRDS, GRID_QUARTERS}

    /**
     * A field missing from a stored file reads as zero, false or null, not as its initializer,
     * because deserialization does not run field initializers. The language sets the default
     * locale at start and forms the manual's file name.
     */
    public String mLanguage = "en";
    /**
     * Class name of the look and feel, applied at start and again when the preferences dialog
     * closes with OK.
     */
    public String mPlaf = UIManager.getCrossPlatformLookAndFeelClassName();
    public boolean mAreTooltips = true;
    public boolean mIsConfirmClosing = true;
    public boolean mShowChangeableData = true;
    public boolean mShowInfoData = true;
    public boolean mShowUnusedData = false;
    public boolean mShowIndex = false;
    public SortMode mSortMode = SortMode.PRIO;
    public int mThumbnailSize = 4;
    /**
     * Auto-save writes pictures here; setLastTakenImage shows an error when this is not a folder.
     */
    public String mPicSaveFolder = System.getProperty("user.home");
    /**
     * Whether the event thread starts the live view after connecting; only liveViewActionPerformed
     * changes it.
     */
    public boolean mIsLiveView = true;
    public boolean mIsLvInverted = false;
    /**
     * Read by setLastTakenImage to save an inverted picture and changed by the matching view menu
     * item.
     */
    public boolean mIsTpInverted = false;
    public int mBulbTime = 10;
    /**
     * Focus bracketing points in percent of the image, from 10, 10 to 90, 90 by default; the focus
     * bracketing menu item marks them on the live view.
     */
    public int mFcBrktStartXpos = 10;
    public int mFcBrktStartYpos = 10;
    public int mFcBrktEndXpos = 90;
    public int mFcBrktEndYpos = 90;
    public int mFcBrktPicNum = 20;
    public boolean mFcBrktTakePictures = true;
    /**
     * The constructor hands this very object to the split pane, so whatever value it holds at exit
     * is the one saveSettings writes.
     */
    public MutableDouble mDividerLocation = new MutableDouble(0.5);
  } // End of Settings

  /**
   * Releases the shutter for the current camera mode: a picture, or the start or stop of a movie,
   * a bulb exposure or continuous shooting, chosen by the proxy's camera state. With mIsToStop it
   * only ends a running movie, bulb exposure or continuous shooting.
   */
  public class ReleaseTriggerButtonThread extends Thread
  {
    private final boolean mIsToStop;

    public ReleaseTriggerButtonThread(boolean isToStop)
    {
      super("ReleaseTrigger");
      mIsToStop = isToStop;
    }

    @Override
    public void run()
    {
      // Read once into a local, so the null check and every call below use the same proxy even if
      // mCameraProxy changes meanwhile.
      SonyCameraProxy proxy = mCameraProxy;
      if (proxy == null)
        return;
      // The state is read once before the switch, so one press acts on what the camera reported
      // then: in TAKE_MOVIE while RECORDING it stops, in any other state it starts, unless
      // mIsToStop is set.
      CameraState state = proxy.getCameraState();
      switch (mCameraMode)
      {
        case TAKE_PIC:
          // A picture has nothing to end, so a stop request does nothing in this mode.
          if (!mIsToStop)
            proxy.takePicture();
          break;
        case TAKE_MOVIE:
          if (state == CameraState.RECORDING)
            proxy.stopMovieRec();
          else if (!mIsToStop)
            proxy.startMovieRec();
          break;
        case TAKE_BULB:
          if (state == CameraState.BULB_SHOOTING)
            proxy.stopBulbShooting();
          else if (!mIsToStop)
            proxy.startBulbShooting();
          break;
        case TAKE_CONT:
          if (state == CameraState.CONT_SHOOTING)
            proxy.stopContShooting();
          else if (!mIsToStop)
            proxy.startContShooting();
          break;
        default:
          // Reached for TAKE_NOTHING, the mode before the camera has reported one.
          Log.logMsg(Log.Type.WRN, "The camera offers no shutter release now.");
      }
    }
  } // End of ReleaseTriggerButtonThread

  /** Asks the camera for its events once, then with long polling until the program ends. */
  private class EventThread extends Thread
  {
    /**
     * volatile so that the false written by exitProgram on the Swing thread is seen by this
     * thread's loop.
     */
    private volatile boolean mIsToRun = true;

    EventThread()
    {
      super("getEvent");
      // A daemon thread, so this endless loop does not by itself keep the JVM running once every
      // window is gone.
      setDaemon(true);
    }

    @Override
    public void run()
    {
      // One call with false comes first; only after it is the live view started, and only when the
      // stored setting asks for it and the button is not already on.
      mCameraProxy.getEvent(false);
      if (mSettings.mIsLiveView && !mLiveViewToggleButton.isSelected())
        mCameraProxy.startLiveView();
      // The flag is checked only between calls, so a stop takes effect after the running getEvent
      // returns.
      while (mIsToRun)
      {
        // A camera that does not answer any more is asked again after a second, not at once.
        if (mCameraProxy.getEvent(true) == null)
          sleepQuietly(1000);
      }
    }
  } // End of EventThread

  //---------------------------------------------------------------------------
  // Variables
  //---------------------------------------------------------------------------
  public static ResourceBundle mBundle;
  private static final String mVersion = "1.0";
  /**
   * A hidden file in the user's home folder, read by loadSettings and written by saveSettings.
   */
  private static final String mSettingsFileName = ".RalviVan.settings";
  private Settings mSettings;
  /**
   * Stays null until connect succeeds; most methods check it and do nothing without a camera.
   */
  private SonyCameraProxy mCameraProxy = null;
  private EventThread mEventThread = null;
  /**
   * Written by setCameraMode and read by the trigger thread to choose its action.
   */
  private CameraMode mCameraMode = CameraMode.TAKE_NOTHING;
  /**
   * Starts true and is cleared only by resetIsStarting.
   */
  private boolean mIsStarting = true;
  private boolean mIsTouchAf = false;
  /**
   * Touch AF point in percent of the image, the centre by default.
   */
  private double mTouchAfX = 50;
  private double mTouchAfY = 50;
  /**
   * Read by paintGrid and set from the grid menu.
   */
  private Settings.GridMode mGridMode = Settings.GridMode.GRID_NONE;
  private final LookupOp mLookupOp;
  /**
   * One popup serves every quick-setting label; showQuickSettings empties and refills it on each
   * click.
   */
  private final JPopupMenu mQuickSettingsPopupMenu = new JPopupMenu();
  private CameraStatusDialog mCameraStatusDialog;
  private SonyGenericMethodsDialog mGenericMethodsDialog;
  private ZoomDialog mZoomDialog;
  private FocusBracketingDialog mFocusBracketingDialog;
  private TimerDialog mTimerDialog;
  private HistogramDialog mHistogramDialog;

  //---------------------------------------------------------------------------
  // Getters and setters
  //---------------------------------------------------------------------------
  public Settings getSettings() { return mSettings; }
  public SonyCameraProxy getCameraProxy() { return mCameraProxy; }
  public CameraStatusDialog getCameraStatusDialog() { return mCameraStatusDialog; }
  /**
   * Needs the status dialog, which the constructor builds before the window can open and connect.
   */
  public JPanel getCameraStatusPanel() { return mCameraStatusDialog.getCameraStatusPanel(); }
  public HistogramDialog getHistogramDlg() { return mHistogramDialog; }
  /**
   * Needs the histogram dialog, the last one the constructor builds.
   */
  public HistogramPanel getHistogramPanel() { return mHistogramDialog.getHistogramPanel(); }
  public boolean getIsLiveHistogram() { return mHistogramDialog.getIsLiveHistogram(); }
  public LookupOp getLookupOp() { return mLookupOp; }
  public String getVersion() { return mVersion; }
  public boolean getIsStarting() { return mIsStarting; }
  public void resetIsStarting() { mIsStarting = false; }
  /**
   * The menu item is read again each time a picture arrives, so toggling it affects the next
   * picture.
   */
  public boolean getIsAutoSave() { return mAutoSaveMenuItem.isSelected(); }
  public String getCommandTextLabel() { return mCommandLabel.getText(); }
  public void setCommandTextLabel(String text) { mCommandLabel.setText(text); }
  public void setCameraTextLabel(String text) { mCameraLabel.setText(text); }
  public void setFocusTextLabel(String text) { mFocusLabel.setText(text); }
  public void setModeLabel(String text) { mModeLabel.setText(text); }
  public void setApertureLabel(String text) { mApertureLabel.setText(text); }
  public void setShutterLabel(String text) { mShutterLabel.setText(text); }
  public void setIsoLabel(String text) { mIsoLabel.setText(text); }
  public void setDataLabel(String text) { mDataLabel.setText(text); }
  public void enableSizeLabel(boolean enable) { mSizeLabel.setEnabled(enable); }
  public double getTouchAfX() { return mTouchAfX; }
  public double getTouchAfY() { return mTouchAfY; }
  public boolean getIsTouchAf() { return mIsTouchAf; }
  public void setTimerMenuItemEnabled(boolean enable) { mTimerMenuItem.setEnabled(enable); }

  public CameraState getCameraState()
  {
    // IDLE while no camera is connected.
    return mCameraProxy == null ? CameraState.IDLE : mCameraProxy.getCameraState();
  } // End of getCameraState()

  /** The service chosen in the camera commands dialog, "" while none is chosen. */
  public String getService()
  {
    String service = mGenericMethodsDialog.getService();
    return service == null ? "" : service;
  } // End of getService()

  public void setMethodComboBox(ArrayList<String> methods)
  {
    mGenericMethodsDialog.setMethodComboBox(methods);
  } // End of setMethodComboBox()

  public void setZoomSetting(ArrayList<String> availableSettings, String currentSetting)
  {
    mZoomDialog.setZoomSetting(availableSettings, currentSetting);
  } // End of setZoomSetting()

  public void setZoomSlider(String position)
  {
    mZoomDialog.setSlider(position);
  } // End of setZoomSlider()

  public void fillCameraStatusPanel()
  {
    if (mCameraProxy != null)
      mCameraProxy.fillCameraStatusPanel();
  } // End of fillCameraStatusPanel()

  public void setCsdLabels(boolean showIndex)
  {
    if (mCameraProxy != null)
      mCameraProxy.setCsdLabels(showIndex);
  } // End of setCsdLabels()

  /** Shows the battery level of 0 to 4 quarters; any other value is unknown. */
  public void setBatteryIcon(int level)
  {
    // Level 3 gives "75 %" and 0 gives "0 %"; -1 or 5 give "? %".
    mBatteryLabel.setText(level >= 0 && level <= 4 ? level * 25 + " %" : "? %");
  } // End of setBatteryIcon()

  public void setBatteryIcon(String level)
  {
    // Integer.parseInt throws NumberFormatException for text that is no integer, and it is not
    // caught here.
    setBatteryIcon(Integer.parseInt(level));
  } // End of setBatteryIcon()

  public void setCameraMode(CameraMode mode, String recTime)
  {
    mCameraMode = mode;
    // The mode's name completes the bundle key, so TAKE_PIC reads MAIN-DLG_MODE_TAKE_PIC; recTime
    // is appended as given.
    mCameraModeLabel.setText(mBundle.getString("MAIN-DLG_MODE_" + mode) + recTime);
  } // End of setCameraMode()

  public void setTouchAFButtonsEnabled(boolean enable)
  {
    mTouchAfToggleButton.setEnabled(enable);
    mTouchAfMenuItem.setEnabled(enable);
  } // End of setTouchAFButtonsEnabled()

  /** Enables the quick-setting labels of the settings the camera can list. */
  public void createCameraSettings(ArrayList<String> names)
  {
    // Names must match exactly; a label left disabled ignores clicks, because showQuickSettings
    // returns at once for it.
    mApertureLabel.setEnabled(names.contains("FNumber"));
    mShutterLabel.setEnabled(names.contains("ShutterSpeed"));
    mIsoLabel.setEnabled(names.contains("IsoSpeedRate"));
  } // End of createCameraSettings()

  public void setLiveViewButtonsSelected(boolean selected)
  {
    // Button and menu item are set together so both show the same state.
    mLiveViewToggleButton.setSelected(selected);
    mLiveViewMenuItem.setSelected(selected);
  } // End of setLiveViewButtonsSelected()

  public void signalLiveViewStopped()
  {
    // Only the buttons change; mSettings.mIsLiveView keeps its value, so the next start still
    // tries the live view.
    setLiveViewButtonsSelected(false);
  } // End of signalLiveViewStopped()

  public void setTouchAfX(double x)
  {
    mTouchAfX = x;
    // The panel keeps its own copy of the point for drawing.
    mLiveViewPanel.setTouchAfX(x);
  } // End of setTouchAfX()

  public void setTouchAfY(double y)
  {
    mTouchAfY = y;
    mLiveViewPanel.setTouchAfY(y);
  } // End of setTouchAfY()

  public void setIsTouchAf(boolean isTouchAf)
  {
    mIsTouchAf = isTouchAf;
    // Every control that shows touch AF is set, so they agree whichever one the user clicked.
    mTouchAfToggleButton.setSelected(isTouchAf);
    mTouchAfMenuItem.setSelected(isTouchAf);
    mLiveViewPanel.setIsTouchAf(isTouchAf);
    mLiveViewPanel.repaint();
  } // End of setIsTouchAf()

  public void setFcBrktStartData(double x, double y)
  {
    mLiveViewPanel.setFcBrktStartPoint(x, y);
    mLiveViewPanel.repaint();
  } // End of setFcBrktStartData()

  public void setFcBrktEndData(double x, double y)
  {
    mLiveViewPanel.setFcBrktEndPoint(x, y);
    mLiveViewPanel.repaint();
  } // End of setFcBrktEndData()

  public void setFcBrktPicNum(int num)
  {
    mLiveViewPanel.setFcBrktPicNum(num);
    mLiveViewPanel.repaint();
  } // End of setFcBrktPicNum()

  /** Whether the taken-picture side of the split pane is open. */
  public boolean isTakenPicShown()
  {
    return !mSplitPane.isMaximized();
  } // End of isTakenPicShown()

  //---------------------------------------------------------------------------
  // Constructor
  //---------------------------------------------------------------------------
  public RalviVan()
  {
    // Language, look and feel and tool tips come from the stored settings and must be in place
    // before the first component is built.
    mSettings = loadSettings();
    // The default locale is set first because getBundle on the next line picks the properties file
    // for that locale.
    Locale.setDefault(new Locale(mSettings.mLanguage));
    mBundle = ResourceBundle.getBundle("ralvivan/RalviVan");
    setLookAndFeel(mSettings.mPlaf);
    ToolTipManager.sharedInstance().setEnabled(mSettings.mAreTooltips);
    // Maps each byte value v to 255 - v, so 0 becomes 255 and 200 becomes 55; the single table is
    // used for every colour band, which turns an image into its negative.
    byte[] inverted = new byte[256];
    for (int ii = 0; ii < 256; ii++)
      inverted[ii] = (byte) (255 - ii);
    mLookupOp = new LookupOp(new ByteLookupTable(0, inverted), null);

    initComponents();
    mLiveViewPanel.setAppl(this);
    mLiveViewPanel.setBgColor(Color.DARK_GRAY);
    mPicPanel.setAppl(this);
    mPicPanel.setBgColor(Color.GRAY);
    // Hands the stored divider share to the split pane; formWindowOpened applies it once the
    // window is open.
    mSplitPane.transferDividerLocation(mSettings.mDividerLocation);
    mLvInvertedMenuItem.setSelected(mSettings.mIsLvInverted);
    mTpInvertedMenuItem.setSelected(mSettings.mIsTpInverted);
    // Centres the frame on the screen; calcDlgPos later centres the dialogs on this frame.
    setLocationRelativeTo(null);

    // The dialogs are built once and shown again when their menu item is chosen. The camera
    // status dialog must exist before the proxy, whose event parser fills its panel.
    mCameraStatusDialog = new CameraStatusDialog(this, Dialog.ModalityType.MODELESS);
    mCameraStatusDialog.pushData();
    mGenericMethodsDialog = new SonyGenericMethodsDialog(this, Dialog.ModalityType.MODELESS);
    mZoomDialog = new ZoomDialog(this, Dialog.ModalityType.MODELESS);
    mFocusBracketingDialog = new FocusBracketingDialog(this, Dialog.ModalityType.MODELESS);
    mTimerDialog = new TimerDialog(this, Dialog.ModalityType.MODELESS);
    // The histogram dialog gets the picture panel so it can refresh the taken picture's histogram.
    mHistogramDialog = new HistogramDialog(this, mPicPanel, Dialog.ModalityType.MODELESS);
  } // End of RalviVan()

  //---------------------------------------------------------------------------
  // main
  //---------------------------------------------------------------------------
  /**
   * Each argument that names a log type (for example TRC DBG) switches that type on; ERR is
   * always on.
   */
  public static void main(String[] args)
  {
    for (String arg : args)
    {
      // Matching is exact and case-sensitive; unknown arguments are ignored.
      switch (arg)
      {
        case "WRN": Log.setWrn(true); break;
        case "CRT": Log.setCrt(true); break;
        case "TRC": Log.setTrc(true); break;
        case "INF": Log.setInf(true); break;
        case "TRG": Log.setTrg(true); break;
        case "EVT": Log.setEvt(true); break;
        case "JSN": Log.setJsn(true); break;
        case "DBG": Log.setDbg(true); break;
        case "TMP": Log.setTmp(true); break;
        default:
      }
    }
    // The window is built on the Swing event thread, as Swing requires.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        new RalviVan().setVisible(true);
      }
    });
  } // End of main()

  //---------------------------------------------------------------------------
  // Settings
  //---------------------------------------------------------------------------
  private static File getSettingsFile()
  {
    return new File(System.getProperty("user.home"), mSettingsFileName);
  } // End of getSettingsFile()

  /** The stored settings, or the defaults when there are none or they cannot be read. */
  private static Settings loadSettings()
  {
    File file = getSettingsFile();
    // A missing file is no error: the first start simply gets defaults.
    if (!file.exists())
      return new Settings();
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
    {
      // ClassCastException covers a file that holds some other object.
      return (Settings) in.readObject();
    } catch (IOException | ClassNotFoundException | ClassCastException ex)
    {
      Log.logMsg(Log.Type.ERR, "Settings '" + file + "' could not be read: " + ex);
      return new Settings();
    }
  } // End of loadSettings()

  public void saveSettings()
  {
    File file = getSettingsFile();
    // The whole Settings object replaces the file's content; a failure leaves only a log entry.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
    {
      out.writeObject(mSettings);
    } catch (IOException ex)
    {
      Log.logMsg(Log.Type.ERR, "Settings '" + file + "' could not be written: " + ex);
    }
  } // End of saveSettings()

  private void setLookAndFeel(String className)
  {
    // A null or empty name keeps the current look and feel.
    if (className == null || className.isEmpty())
      return;
    try
    {
      UIManager.setLookAndFeel(className);
    } catch (ReflectiveOperationException | javax.swing.UnsupportedLookAndFeelException ex)
    {
      Log.logMsg(Log.Type.ERR, "Look and feel '" + className + "' could not be set: " + ex);
    }
  } // End of setLookAndFeel()

  //---------------------------------------------------------------------------
  // Connecting
  //---------------------------------------------------------------------------
  /**
   * Looks for the camera off the event thread. When it answers, the proxy is handed to the dialogs
   * that take it and the getEvent loop starts; when it does not, an error message is shown and
   * the connect menu item can be used again.
   */
  private void connect()
  {
    // Disabled so a second connect cannot start while this one runs; only a failure turns it back
    // on.
    mConnectMenuItem.setEnabled(false);
    new Thread("connect")
    {
      @Override
      public void run()
      {
        try
        {
          // The constructor throws ConnectionException when no camera answers, so the lines after
          // it run only on success.
          SonyCameraProxy proxy = new SonyCameraProxy(RalviVan.this, mLiveViewPanel, getCameraStatusPanel());
          // Set before the event thread starts, because that thread reads mCameraProxy right away.
          mCameraProxy = proxy;
          mGenericMethodsDialog.setCameraProxy(proxy);
          mFocusBracketingDialog.enDisableStartBut(true);
          mEventThread = new EventThread();
          mEventThread.start();
        } catch (SonyCameraProxy.ConnectionException ex)
        {
          Log.logMsg(Log.Type.ERR, "No camera found!");
          // The menu item and the message box are touched on the event thread, not on this worker
          // thread.
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              mConnectMenuItem.setEnabled(true);
              JOptionPane.showMessageDialog(RalviVan.this, mBundle.getString("MSG_NO-CAMERA-FOUND"),
                  mBundle.getString("MSG_CAMERA-RC-ERROR"), JOptionPane.ERROR_MESSAGE);
            }
          });
        }
      }
    }.start();
  } // End of connect()

  //---------------------------------------------------------------------------
  // Shutter, live view and touch AF
  //---------------------------------------------------------------------------
  public ReleaseTriggerButtonThread triggerFromMenu(boolean isToStop)
  {
    // Returned so a caller can wait for or check the started thread.
    ReleaseTriggerButtonThread thread = new ReleaseTriggerButtonThread(isToStop);
    thread.start();
    return thread;
  } // End of triggerFromMenu()

  /**
   * Starts or stops the live view off the event thread; the setting is left as it is. Once the
   * window is gone, as when a dialog closes at exit, nothing is started.
   */
  public void liveViewButtonsActionPerformed(final boolean isOn)
  {
    // After dispose the frame is not displayable, so a dialog that closes during exit cannot
    // restart the live view.
    boolean isConnected = mCameraProxy != null && isDisplayable();
    // Asking for on without a camera leaves both buttons unselected.
    setLiveViewButtonsSelected(isOn && isConnected);
    if (!isConnected)
      return;
    new Thread("liveView")
    {
      @Override
      public void run()
      {
        if (isOn)
          mCameraProxy.startLiveView();
        else
          mCameraProxy.stopLiveView();
      }
    }.start();
  } // End of liveViewButtonsActionPerformed()

  /**
   * Sets the touch AF point, in percent of the image, on the camera and marks it on the live view.
   * @return true when the camera focused there.
   */
  public boolean triggerTouchAf(double x, double y)
  {
    // The point is stored and drawn even when no camera is connected.
    mTouchAfX = x;
    mTouchAfY = y;
    mLiveViewPanel.setTouchAf(x, y);
    if (mCameraProxy == null)
      return false;
    try
    {
      // The parameters are the two numbers joined by ", ", for example 25.0, 75.0 for a click a
      // quarter across and three quarters down.
      String resp = mCameraProxy.triggerMethod("camera", "setTouchAFPosition", x + ", " + y);
      // A null response makes the JsonObj constructor throw ParseErrorEx, which is caught below
      // and counted as a failure.
      NodeArray result = (NodeArray) new JsonObj(resp).getValue("result");
      // The second entry of result, index 1, is the AF answer; get returns null when the array is
      // shorter.
      NodeObj afResult = result == null ? null : (NodeObj) result.get(1);
      // Only the literal true counts; false, a missing AFResult or a string "true" all give false.
      return afResult != null && afResult.getValue("AFResult") instanceof NodeTrue;
    } catch (SonyCameraProxy.ConnectionException | ParseErrorEx ex)
    {
      Log.logMsg(Log.Type.ERR, "setTouchAFPosition failed!");
      return false;
    }
  } // End of triggerTouchAf()

  /**
   * Shows the taken picture; with auto-save on, it is written into the picture folder under the
   * file name the data label shows, inverted when the taken picture is shown inverted.
   */
  public void setLastTakenImage(byte[] data)
  {
    if (data == null)
      return;
    try
    {
      // ImageIO.read returns null when no reader knows the data, and such data is dropped without
      // a message.
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
      if (img == null)
        return;
      // The picture is shown before any saving, so a failed save still leaves it on screen.
      mPicPanel.setImg(img);
      mPicPanel.repaint();
      if (!getIsAutoSave())
        return;
      File folder = new File(mSettings.mPicSaveFolder);
      if (!folder.isDirectory())
      {
        showFolderNotFoundMessage(mSettings.mPicSaveFolder);
        return;
      }
      // The file name is the data label's current text, so that label must already hold the
      // picture's name when this runs.
      File file = new File(folder, mDataLabel.getText());
      // Inverted pictures are saved through the picture panel; otherwise the received bytes are
      // written unchanged, replacing any file of that name.
      if (mSettings.mIsTpInverted)
        mPicPanel.saveInvertedImage(file.getPath());
      else
        Files.write(file.toPath(), data);
    } catch (IOException ex)
    {
      Log.logMsg(Log.Type.ERR, "Taken picture could not be shown or saved: " + ex);
    }
  } // End of setLastTakenImage()

  //---------------------------------------------------------------------------
  // Quick settings
  //---------------------------------------------------------------------------
  /**
   * Lists the camera's values for the label's setting; the chosen one, without the prefix that
   * getAvailableData adds, is sent with the method.
   */
  private void showQuickSettings(final JLabel label, String dataType, final String method, final String prefix)
  {
    // Disabled labels are the settings the camera did not list, see createCameraSettings.
    if (mCameraProxy == null || !label.isEnabled())
      return;
    // Without a data type the list is the postview image sizes, and an empty list when the proxy
    // has none.
    ArrayList<String> values = dataType != null ? mCameraProxy.getAvailableData(dataType)
        : mCameraProxy.getPostViewImageSizes() == null ? new ArrayList<String>()
        : new ArrayList<String>(Arrays.asList(mCameraProxy.getPostViewImageSizes()));
    mQuickSettingsPopupMenu.removeAll();
    for (final String value : values)
    {
      JMenuItem item = new JMenuItem(value);
      item.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent evt)
        {
          // The shown text keeps the prefix and the sent value drops as many leading characters as
          // the prefix has: "F5.6" with prefix "F" sends "5.6", "ISO 200" with "ISO " sends "200".
          setQuickSetting(label, method, value, value.substring(prefix.length()));
        }
      });
      mQuickSettingsPopupMenu.add(item);
    }
    // The popup opens just below the label.
    mQuickSettingsPopupMenu.show(label, 0, label.getHeight());
  } // End of showQuickSettings()

  private void setQuickSetting(final JLabel label, final String method, final String shown, final String value)
  {
    // The thread is named after the method, which makes it easy to find in a thread dump.
    new Thread(method)
    {
      @Override
      public void run()
      {
        try
        {
          // The value is sent as one JSON string with inner quotes escaped, so 1/250 goes as
          // "1/250".
          String resp = mCameraProxy.triggerMethod("camera", method, "\"" + value.replace("\"", "\\\"") + "\"");
          // The label changes only when the camera answered without an error member; a null
          // response leaves it as it was.
          if (resp != null && new JsonObj(resp).getValue("error") == null)
            label.setText(shown);
        } catch (SonyCameraProxy.ConnectionException | ParseErrorEx ex)
        {
          Log.logMsg(Log.Type.ERR, "'" + method + "' failed!");
        }
      }
    }.start();
  } // End of setQuickSetting()

  //---------------------------------------------------------------------------
  // Painting help for the panels
  //---------------------------------------------------------------------------
  /**
   * Fills 'at' with the transform that maps an image of w0 x h0, rotated by rot degrees (0, 90,
   * 180 or 270), into a panel of w1 x h1: stretched to fill it, or scaled evenly and centred when
   * the aspect ratio is kept.
   * @return the rectangle of the panel that the image covers.
   */
  public Rectangle calcTransform(int w0, int h0, int w1, int h1, int rot, boolean isMaintainAspectRatio, AffineTransform at)
  {
    // For 90 or 270 the image's sides swap, so rw and rh are its sizes as they lie in the panel.
    // Example with the aspect kept, 640 x 480 into 480 x 318 at 90: rw 480, rh 640, scale
    // 0.496875, giving 238.5 x 318 at x 120.75, rounded to 239 and 121.
    boolean isTurned = rot == 90 || rot == 270;
    double rw = isTurned ? h0 : w0;
    double rh = isTurned ? w0 : h0;
    double sx = w1 / rw;
    double sy = h1 / rh;
    // Example at rot 0, 640 x 480 into 480 x 318: sx 0.75 and sy 0.6625 both become 0.6625, giving
    // 424 x 318 at (28, 0); without kept aspect the image is stretched to 480 x 318.
    if (isMaintainAspectRatio)
    {
      sx = Math.min(sx, sy);
      sy = sx;
    }
    double dw = rw * sx;
    double dh = rh * sy;
    double ox = (w1 - dw) / 2;
    double oy = (h1 - dh) / 2;
    at.setToIdentity();
    // Read from the last step back: move the image centre to the origin, scale, rotate, then move
    // it to the centre of the covered rectangle.
    at.translate(ox + dw / 2, oy + dh / 2);
    at.rotate(Math.toRadians(rot));
    // After a quarter turn the image's width lies along the panel's height.
    if (isTurned)
      at.scale(sy, sx);
    else
      at.scale(sx, sy);
    at.translate(-w0 / 2.0, -h0 / 2.0);
    // Rounded to whole pixels for painting and for paintGrid.
    return new Rectangle((int) Math.round(ox), (int) Math.round(oy), (int) Math.round(dw), (int) Math.round(dh));
  } // End of calcTransform()

  /** Draws the grid of the chosen grid mode into the rectangle the image covers. */
  public void paintGrid(Graphics2D g2d, Rectangle r)
  {
    // n is the number of cells per side; GRID_NONE gives 1, so the loop draws no line.
    int n = mGridMode == Settings.GridMode.GRID_THIRDS ? 3 : mGridMode == Settings.GridMode.GRID_QUARTERS ? 4 : 1;
    g2d.setColor(Color.WHITE);
    for (int ii = 1; ii < n; ii++)
    {
      // Multiplying before dividing keeps integer precision: width 424 in thirds gives offsets 141
      // and 282.
      int x = r.x + r.width * ii / n;
      int y = r.y + r.height * ii / n;
      // Lines end at width - 1 and height - 1 so they stay inside the rectangle.
      g2d.drawLine(x, r.y, x, r.y + r.height - 1);
      g2d.drawLine(r.x, y, r.x + r.width - 1, y);
    }
  } // End of paintGrid()

  //---------------------------------------------------------------------------
  // Dialog and window help
  //---------------------------------------------------------------------------
  /** A dialog of w x h centred over the main window, kept on the screen. */
  public Point calcDlgPos(int w, int h)
  {
    // The usable screen area, without task bars.
    Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    Rectangle frame = getBounds();
    int x = frame.x + (frame.width - w) / 2;
    int y = frame.y + (frame.height - h) / 2;
    // Clamped to that area: a centred x of -50 becomes screen.x. For a dialog wider than the
    // screen the max wins and its left edge sits at screen.x.
    x = Math.max(screen.x, Math.min(x, screen.x + screen.width - w));
    y = Math.max(screen.y, Math.min(y, screen.y + screen.height - h));
    return new Point(x, y);
  } // End of calcDlgPos()

  public int getScreenHeight()
  {
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height;
  } // End of getScreenHeight()

  /** The program's home folder, the one above the folder that holds its jar or classes. */
  public String getApplHomeDir()
  {
    try
    {
      // For a jar in <home>/lib this gives <home>; for a classes folder, the folder above the one
      // holding it.
      File codeSource = new File(RalviVan.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return codeSource.getParentFile().getParent();
    } catch (URISyntaxException ex)
    {
      // The working folder is the fallback when the location is no valid URI.
      return System.getProperty("user.dir");
    }
  } // End of getApplHomeDir()

  public void openBrowser(String url)
  {
    Log.logMsg(Log.Type.INF, "Opening " + url);
    try
    {
      // Without browse support on this desktop the URL is only logged.
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        Desktop.getDesktop().browse(new URI(url));
      else
        Log.logMsg(Log.Type.ERR, "No browser to open '" + url + "'!");
    } catch (IOException | URISyntaxException | UnsupportedOperationException ex)
    {
      Log.logMsg(Log.Type.ERR, "'" + url + "' could not be opened: " + ex);
    }
  } // End of openBrowser()

  /** Opens <home>/doc/<prefix><language>.html at the anchor. */
  public void openManual(String prefix, String anchor)
  {
    // Prefix "manual_" and language "en" give doc/manual_en.html below the program's home folder.
    File manual = new File(getApplHomeDir() + "/doc/" + prefix + mSettings.mLanguage + ".html");
    // The anchor is appended as given, so it must carry its own "#"; an empty anchor opens the top
    // of the page.
    openBrowser(manual.toURI() + anchor);
  } // End of openManual()

  public String openFolderChooser(String folder)
  {
    JFileChooser chooser = new JFileChooser(folder);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      return chooser.getSelectedFile().getPath();
    // Cancelling returns the folder passed in, so callers can assign the result without a check.
    return folder;
  } // End of openFolderChooser()

  public void showFolderNotFoundMessage(String folder)
  {
    JOptionPane.showMessageDialog(this, mBundle.getString("MSG_FOLDER-NOT-FOUND") + "\n'" + folder + "'",
        mBundle.getString("MSG_CAMERA-RC-ERROR"), JOptionPane.ERROR_MESSAGE);
  } // End of showFolderNotFoundMessage()

  private static void sleepQuietly(long ms)
  {
    try
    {
      Thread.sleep(ms);
    } catch (InterruptedException ex)
    {
      // The interrupt flag is set again so the calling thread can still see it.
      Thread.currentThread().interrupt();
    }
  } // End of sleepQuietly()

  //---------------------------------------------------------------------------
  // Exit
  //---------------------------------------------------------------------------
  /** Asks first when that is set; stops the event loop and the live view and saves the settings. */
  private void exitProgram()
  {
    // Answering No, or closing the question, returns with everything still running.
    if (mSettings.mIsConfirmClosing && JOptionPane.showConfirmDialog(this, mBundle.getString("MSG_CONFIRM-CLOSING"),
        "Camera RC", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      return;
    // The loop ends only after its current getEvent returns.
    if (mEventThread != null)
      mEventThread.mIsToRun = false;
    // The live view is stopped only when the button shows it running.
    if (mCameraProxy != null && mLiveViewToggleButton.isSelected())
      mCameraProxy.stopLiveView();
    // Saved before disposing, so settings changed in dialogs during the session are kept.
    saveSettings();
    // The owned dialogs are disposed first, then the frame itself.
    for (Window window : getOwnedWindows())
      window.dispose();
    dispose();
  } // End of exitProgram()

  //---------------------------------------------------------------------------
  // initComponents
  //---------------------------------------------------------------------------
  private JMenuItem addMenuItem(JMenu menu, JMenuItem item, String key, ActionListener listener)
  {
    // The text comes from the bundle key; the item is returned so callers can keep it in a field.
    item.setText(mBundle.getString(key));
    item.addActionListener(listener);
    menu.add(item);
    return item;
  } // End of addMenuItem()

  private JLabel createStatusLabel(String toolTipKey)
  {
    // Each label shows "-" until the camera reports; the order of the calls below sets their order
    // from left to right.
    JLabel label = new JLabel("-");
    label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
        BorderFactory.createEmptyBorder(2, 6, 2, 6)));
    label.setToolTipText(mBundle.getString(toolTipKey));
    mLabelPanel.add(label);
    return label;
  } // End of createStatusLabel()

  private void initComponents()
  {
    mSplitPane = new FseSplitPane();
    mLiveViewPanel = new LiveViewPanel();
    mPicPanel = new PicPanel();
    mSouthPanel = new JPanel();
    mLabelPanel = new JPanel();
    mInfoPanel = new JPanel();
    mButtonPanel = new JPanel();
    mLiveViewToggleButton = new javax.swing.JToggleButton();
    mTriggerButton = new javax.swing.JButton();
    mFocusToggleButton = new javax.swing.JToggleButton();
    mTouchAfToggleButton = new javax.swing.JToggleButton();
    mMenuBar = new javax.swing.JMenuBar();
    mFileMenu = new JMenu();
    mCameraMenu = new JMenu();
    mViewMenu = new JMenu();
    mRotationMenu = new JMenu();
    mGridMenu = new JMenu();
    mSettingsMenu = new JMenu();
    mHelpMenu = new JMenu();
    mLiveViewMenuItem = new JCheckBoxMenuItem();
    mTouchAfMenuItem = new JCheckBoxMenuItem();
    mKeepAspectRatioMenuItem = new JCheckBoxMenuItem();
    mLvInvertedMenuItem = new JCheckBoxMenuItem();
    mTpInvertedMenuItem = new JCheckBoxMenuItem();
    mAutoSaveMenuItem = new JCheckBoxMenuItem();

    // Closing the window goes through exitProgram, which keeps the window open when the user does
    // not confirm.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setTitle("Camera RC");
    addWindowListener(new java.awt.event.WindowAdapter()
    {
      @Override
      public void windowOpened(java.awt.event.WindowEvent evt)
      {
        formWindowOpened(evt);
      }
      @Override
      public void windowClosing(java.awt.event.WindowEvent evt)
      {
        exitProgram();
      }
    });
    getContentPane().setLayout(new java.awt.BorderLayout());

    // The live view left, the taken picture right.
    mSplitPane.setOneTouchExpandable(true);
    // Extra width goes half to each side.
    mSplitPane.setResizeWeight(0.5);
    mLiveViewPanel.setPreferredSize(new java.awt.Dimension(480, 318));
    mPicPanel.setPreferredSize(new java.awt.Dimension(480, 318));
    mLiveViewPanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
    {
      @Override
      public void mouseMoved(MouseEvent evt)
      {
        mLiveViewPanel.moveMouse(evt.getX(), evt.getY());
      }
    });
    mLiveViewPanel.addMouseListener(new java.awt.event.MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent evt)
      {
        mLiveViewPanelMouseClicked(evt);
      }
    });
    mSplitPane.setLeftComponent(mLiveViewPanel);
    mSplitPane.setRightComponent(mPicPanel);
    getContentPane().add(mSplitPane, java.awt.BorderLayout.CENTER);

    // The labels that the proxy and its event parser write.
    mSouthPanel.setLayout(new java.awt.BorderLayout());
    mLabelPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 2));
    mCameraLabel = createStatusLabel("MAIN-DLG_CAMERA-STATUS_TT");
    mFocusLabel = createStatusLabel("MAIN-DLG_FOCUS-STATUS_TT");
    mModeLabel = createStatusLabel("MAIN-DLG_EXPOSURE-MODE_TT");
    mApertureLabel = createStatusLabel("MAIN-DLG_QUICK-SETTING_TT");
    mShutterLabel = createStatusLabel("MAIN-DLG_QUICK-SETTING_TT");
    mIsoLabel = createStatusLabel("MAIN-DLG_QUICK-SETTING_TT");
    mSizeLabel = createStatusLabel("MAIN-DLG_QUICK-SETTING_TT");
    mBatteryLabel = createStatusLabel("MAIN-DLG_BATTERY_TT");
    mCameraModeLabel = createStatusLabel("MAIN-DLG_CAMERA-MODE_TT");
    mSizeLabel.setText("Size");
    // The quick-setting labels stay disabled until createCameraSettings enables those the camera
    // lists.
    mApertureLabel.setEnabled(false);
    mShutterLabel.setEnabled(false);
    mIsoLabel.setEnabled(false);
    mSizeLabel.setEnabled(false);
    mApertureLabel.addMouseListener(new java.awt.event.MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent evt)
      {
        showQuickSettings(mApertureLabel, "getAvailableFNumbers", "setFNumber", "F");
      }
    });
    mShutterLabel.addMouseListener(new java.awt.event.MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent evt)
      {
        showQuickSettings(mShutterLabel, "getAvailableShutterSpeeds", "setShutterSpeed", "");
      }
    });
    mIsoLabel.addMouseListener(new java.awt.event.MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent evt)
      {
        showQuickSettings(mIsoLabel, "getAvailableIsoSpeedRates", "setIsoSpeedRate", "ISO ");
      }
    });
    mSizeLabel.addMouseListener(new java.awt.event.MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent evt)
      {
        // A null data type makes showQuickSettings list the postview image sizes instead.
        showQuickSettings(mSizeLabel, null, "setPostviewImageSize", "Size ");
      }
    });
    mSouthPanel.add(mLabelPanel, java.awt.BorderLayout.NORTH);

    mInfoPanel.setLayout(new java.awt.GridLayout(2, 1));
    mDataLabel = new JLabel(" ");
    mDataLabel.setToolTipText(mBundle.getString("MAIN-DLG_FILE-NAME_TT"));
    mCommandLabel = new JLabel("");
    mCommandLabel.setToolTipText(mBundle.getString("MAIN-DLG_COMMANDS_TT"));
    mInfoPanel.add(mDataLabel);
    mInfoPanel.add(mCommandLabel);
    mInfoPanel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    mSouthPanel.add(mInfoPanel, java.awt.BorderLayout.CENTER);

    // The buttons.
    mButtonPanel.setLayout(new java.awt.GridLayout(1, 4, 6, 0));
    mLiveViewToggleButton.setText(mBundle.getString("MAIN-DLG_LIVE-VIEW"));
    mLiveViewToggleButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        // Button and menu item both go through liveViewActionPerformed, which also stores the
        // choice for the next start.
        liveViewActionPerformed(mLiveViewToggleButton.isSelected());
      }
    });
    mButtonPanel.add(mLiveViewToggleButton);
    mTriggerButton.setText(mBundle.getString("MAIN-DLG_TRIGGER"));
    mTriggerButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        // Each press starts its own trigger thread, so a slow camera answer does not block the
        // window.
        triggerFromMenu(false);
      }
    });
    mButtonPanel.add(mTriggerButton);
    mFocusToggleButton.setText(mBundle.getString("MAIN-DLG_FOCUS"));
    mFocusToggleButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mFocusToggleButtonActionPerformed(evt);
      }
    });
    mButtonPanel.add(mFocusToggleButton);
    mTouchAfToggleButton.setText(mBundle.getString("MAIN-DLG_TOUCH-AF"));
    // Touch AF stays off until setTouchAFButtonsEnabled turns it on.
    mTouchAfToggleButton.setEnabled(false);
    mTouchAfToggleButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        setIsTouchAf(mTouchAfToggleButton.isSelected());
      }
    });
    mButtonPanel.add(mTouchAfToggleButton);
    mButtonPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 6, 6));
    mSouthPanel.add(mButtonPanel, java.awt.BorderLayout.EAST);
    getContentPane().add(mSouthPanel, java.awt.BorderLayout.SOUTH);

    // File
    mFileMenu.setText(mBundle.getString("MAIN-DLG_MENU_FILE"));
    // Kept in a field so connect can disable it while connecting.
    mConnectMenuItem = addMenuItem(mFileMenu, new JMenuItem(), "MAIN-DLG_MENU_CONNECT", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        connect();
      }
    });
    addMenuItem(mFileMenu, new JMenuItem(), "MAIN-DLG_MENU_EXIT", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        exitProgram();
      }
    });
    mMenuBar.add(mFileMenu);

    // Camera
    mCameraMenu.setText(mBundle.getString("MAIN-DLG_MENU_CAMERA"));
    addMenuItem(mCameraMenu, mLiveViewMenuItem, "MAIN-DLG_LIVE-VIEW", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        liveViewActionPerformed(mLiveViewMenuItem.isSelected());
      }
    });
    addMenuItem(mCameraMenu, new JMenuItem(), "MAIN-DLG_TRIGGER", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        triggerFromMenu(false);
      }
    });
    addMenuItem(mCameraMenu, mTouchAfMenuItem, "MAIN-DLG_TOUCH-AF", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        setIsTouchAf(mTouchAfMenuItem.isSelected());
      }
    });
    // Disabled like the button until setTouchAFButtonsEnabled.
    mTouchAfMenuItem.setEnabled(false);
    mCameraMenu.addSeparator();
    addMenuItem(mCameraMenu, new JMenuItem(), "MAIN-DLG_MENU_CAMERA-SETTINGS", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        // The status dialog is refilled each time it opens; without a camera the two proxy calls
        // do nothing.
        mCameraStatusDialog.pushData();
        setCsdLabels(mCameraStatusDialog.getShowIndex());
        fillCameraStatusPanel();
        mCameraStatusDialog.setFirstLocation();
        mCameraStatusDialog.setVisible(true);
      }
    });
    addMenuItem(mCameraMenu, new JMenuItem(), "MAIN-DLG_MENU_CAMERA-COMMANDS", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        // Tells the dialog whether a camera is connected.
        mGenericMethodsDialog.setServiceList(mCameraProxy != null);
        mGenericMethodsDialog.setVisible(true);
      }
    });
    addMenuItem(mCameraMenu, new JMenuItem(), "MAIN-DLG_MENU_TRANSFER-FILES", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mTransferFilesMenuItemActionPerformed(evt);
      }
    });
    addMenuItem(mCameraMenu, new JMenuItem(), "MAIN-DLG_MENU_ZOOM", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mZoomDialog.setVisible(true);
      }
    });
    addMenuItem(mCameraMenu, new JMenuItem(), "MAIN-DLG_MENU_FOCUS-BRACKETING", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mFocusBracketingMenuItemActionPerformed(evt);
      }
    });
    // Kept in a field for setTimerMenuItemEnabled.
    mTimerMenuItem = addMenuItem(mCameraMenu, new JMenuItem(), "MAIN-DLG_MENU_TIMER", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mTimerDialog.pushData();
        mTimerDialog.setVisible(true);
      }
    });
    addMenuItem(mCameraMenu, new JMenuItem(), "MAIN-DLG_MENU_HISTOGRAM", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mHistogramDialog.setVisible(true);
      }
    });
    mMenuBar.add(mCameraMenu);

    // View: rotation, grid and aspect ratio act on both panels.
    mViewMenu.setText(mBundle.getString("MAIN-DLG_MENU_VIEW"));
    mRotationMenu.setText(mBundle.getString("MAIN-DLG_MENU_ROTATION"));
    ButtonGroup rotationGroup = new ButtonGroup();
    for (final int rot : new int[] {0, 90, 180, 270})
    {
      // Labelled with the degree sign; 0 is selected at start.
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(rot + "\u00b0", rot == 0);
      item.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent evt)
        {
          // Both panels get the same rotation.
          mLiveViewPanel.setRot(rot);
          mLiveViewPanel.repaint();
          mPicPanel.setRot(rot);
        }
      });
      rotationGroup.add(item);
      mRotationMenu.add(item);
    }
    mViewMenu.add(mRotationMenu);
    mGridMenu.setText(mBundle.getString("MAIN-DLG_MENU_GRID"));
    ButtonGroup gridGroup = new ButtonGroup();
    for (final Settings.GridMode gridMode : Settings.GridMode.values())
    {
      // Each grid mode's name completes a bundle key, such as MAIN-DLG_MENU_GRID_THIRDS; GRID_NONE
      // is selected at start, matching mGridMode's initial value.
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(mBundle.getString("MAIN-DLG_MENU_" + gridMode),
          gridMode == Settings.GridMode.GRID_NONE);
      item.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent evt)
        {
          // mGridMode is the value paintGrid reads.
          mGridMode = gridMode;
          mLiveViewPanel.setGridMode(gridMode);
          mLiveViewPanel.repaint();
          mPicPanel.setGridMode(gridMode);
        }
      });
      gridGroup.add(item);
      mGridMenu.add(item);
    }
    mViewMenu.add(mGridMenu);
    addMenuItem(mViewMenu, mKeepAspectRatioMenuItem, "MAIN-DLG_MENU_KEEP-ASPECT-RATIO", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mLiveViewPanel.setIsMaintainAspectRatio(mKeepAspectRatioMenuItem.isSelected());
        mLiveViewPanel.repaint();
        mPicPanel.setIsMaintainAspectRatio(mKeepAspectRatioMenuItem.isSelected());
      }
    });
    mViewMenu.addSeparator();
    addMenuItem(mViewMenu, mLvInvertedMenuItem, "MAIN-DLG_MENU_INVERT-LIVE-VIEW", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mSettings.mIsLvInverted = mLvInvertedMenuItem.isSelected();
      }
    });
    addMenuItem(mViewMenu, mTpInvertedMenuItem, "MAIN-DLG_MENU_INVERT-TAKEN-PICTURE", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mSettings.mIsTpInverted = mTpInvertedMenuItem.isSelected();
        // The picture panel is refreshed only when it has a picture to redraw.
        if (mPicPanel.getImage() != null)
          mPicPanel.update();
      }
    });
    // Only read when a picture arrives, so the item needs no listener.
    mAutoSaveMenuItem.setText(mBundle.getString("MAIN-DLG_MENU_AUTO-SAVE"));
    mViewMenu.add(mAutoSaveMenuItem);
    mMenuBar.add(mViewMenu);

    // Settings
    mSettingsMenu.setText(mBundle.getString("MAIN-DLG_MENU_SETTINGS"));
    addMenuItem(mSettingsMenu, new JMenuItem(), "PREFS-DLG_PREFERENCES", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mPreferencesMenuItemActionPerformed(evt);
      }
    });
    mMenuBar.add(mSettingsMenu);

    // Help
    mHelpMenu.setText(mBundle.getString("MAIN-DLG_MENU_HELP"));
    addMenuItem(mHelpMenu, new JMenuItem(), "MAIN-DLG_MENU_MANUAL", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        openManual("manual_", "");
      }
    });
    addMenuItem(mHelpMenu, new JMenuItem(), "ABOUT-DLG_TITLE", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        new AboutDialog(RalviVan.this, Dialog.ModalityType.MODELESS).setVisible(true);
      }
    });
    mMenuBar.add(mHelpMenu);
    setJMenuBar(mMenuBar);

    // pack sizes the frame from the preferred 480 x 318 panels and the bars around them.
    pack();
  } // End of initComponents()

  //---------------------------------------------------------------------------
  // Event handlers
  //---------------------------------------------------------------------------
  private void formWindowOpened(java.awt.event.WindowEvent evt)
  {
    // Applied once the window is open, through the split pane's own limits.
    mSplitPane.setDivLocWithMinMax(mSettings.mDividerLocation.mValue);
    // Connecting starts on its own at every program start.
    connect();
  } // End of formWindowOpened()

  /** The live view button and menu item: the choice is kept for the next start. */
  private void liveViewActionPerformed(boolean isOn)
  {
    // Unlike signalLiveViewStopped, this changes the stored choice.
    mSettings.mIsLiveView = isOn;
    liveViewButtonsActionPerformed(isOn);
  } // End of liveViewActionPerformed()

  private void mFocusToggleButtonActionPerformed(ActionEvent evt)
  {
    // The button state is read on the event thread before the worker thread starts.
    final boolean isPressed = mFocusToggleButton.isSelected();
    // Without a camera the toggle still flips, but nothing is sent.
    if (mCameraProxy == null)
      return;
    new Thread("focus")
    {
      @Override
      public void run()
      {
        if (isPressed)
          mCameraProxy.pressShutterHalf();
        else
          mCameraProxy.releaseShutterHalf();
      }
    }.start();
  } // End of mFocusToggleButtonActionPerformed()

  /**
   * A click picks the focus bracketing start or end point while its pick button is on; otherwise,
   * with touch AF on, it focuses there.
   */
  private void mLiveViewPanelMouseClicked(MouseEvent evt)
  {
    final Point2D.Double dp = new Point2D.Double();
    // Turns the click's pixel into percent of the image, the unit of the touch AF and focus
    // bracketing points.
    mLiveViewPanel.panelPixelToImgPercents(evt.getX(), evt.getY(), dp);
    // Start point picking comes before end point picking, which comes before touch AF; each pick
    // ends after one click.
    if (mFocusBracketingDialog.isVisible() && mFocusBracketingDialog.getIsStartPntPicking())
    {
      mFocusBracketingDialog.setFcBrktStartData(dp.x, dp.y);
      setFcBrktStartData(dp.x, dp.y);
      mFocusBracketingDialog.resetStartPntPicking();
    } else if (mFocusBracketingDialog.isVisible() && mFocusBracketingDialog.getIsEndPntPicking())
    {
      mFocusBracketingDialog.setFcBrktEndData(dp.x, dp.y);
      setFcBrktEndData(dp.x, dp.y);
      mFocusBracketingDialog.resetEndPntPicking();
    } else if (mIsTouchAf)
    {
      // Touch AF waits for the camera's answer, so it runs off the event thread.
      new Thread("touchAf")
      {
        @Override
        public void run()
        {
          triggerTouchAf(dp.x, dp.y);
        }
      }.start();
    }
  } // End of mLiveViewPanelMouseClicked()

  /** The camera can transfer files only with the live view stopped; the dialog is new each time. */
  private void mTransferFilesMenuItemActionPerformed(ActionEvent evt)
  {
    if (mCameraProxy == null)
      return;
    new Thread("transferFiles")
    {
      @Override
      public void run()
      {
        // stopLiveView waits on the camera, so it runs on this thread; the dialog is then built on
        // the event thread.
        mCameraProxy.stopLiveView();
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            // A new dialog is built for each use and given the current proxy.
            SonyTransferFilesDialog dlg = new SonyTransferFilesDialog(RalviVan.this, Dialog.ModalityType.MODELESS);
            dlg.setCameraProxy(mCameraProxy);
            dlg.fillTargetTextField();
            dlg.refreshList(true);
            dlg.setVisible(true);
          }
        });
      }
    }.start();
  } // End of mTransferFilesMenuItemActionPerformed()

  private void mFocusBracketingMenuItemActionPerformed(ActionEvent evt)
  {
    Settings s = mSettings;
    mFocusBracketingDialog.pushData();
    // The integer settings become the double coordinates of the marks on the live view.
    setFcBrktStartData(s.mFcBrktStartXpos, s.mFcBrktStartYpos);
    setFcBrktEndData(s.mFcBrktEndXpos, s.mFcBrktEndYpos);
    // The start button is enabled only with a camera connected.
    mFocusBracketingDialog.enDisableStartBut(mCameraProxy != null);
    mFocusBracketingDialog.setVisible(true);
  } // End of mFocusBracketingMenuItemActionPerformed()

  /** OK applies the look and feel at once, to the window and all its dialogs, and saves. */
  private void mPreferencesMenuItemActionPerformed(ActionEvent evt)
  {
    // Application modal, so setVisible returns only after the dialog is closed.
    PreferencesDialog dlg = new PreferencesDialog(this, Dialog.ModalityType.APPLICATION_MODAL);
    dlg.pushData();
    dlg.setVisible(true);
    if (!dlg.getIsOkPressed())
      return;
    setLookAndFeel(mSettings.mPlaf);
    SwingUtilities.updateComponentTreeUI(this);
    // The dialogs are owned windows and follow the new look and feel; the popup menu is in no
    // window's tree and is updated on its own.
    for (Window window : getOwnedWindows())
      SwingUtilities.updateComponentTreeUI(window);
    SwingUtilities.updateComponentTreeUI(mQuickSettingsPopupMenu);
    saveSettings();
  } // End of mPreferencesMenuItemActionPerformed()

  //---------------------------------------------------------------------------
  // Components
  //---------------------------------------------------------------------------
  private FseSplitPane mSplitPane;
  private LiveViewPanel mLiveViewPanel;
  private PicPanel mPicPanel;
  private JPanel mSouthPanel;
  private JPanel mLabelPanel;
  private JPanel mInfoPanel;
  private JPanel mButtonPanel;
  private JLabel mCameraLabel;
  private JLabel mFocusLabel;
  private JLabel mModeLabel;
  private JLabel mApertureLabel;
  private JLabel mShutterLabel;
  private JLabel mIsoLabel;
  private JLabel mSizeLabel;
  private JLabel mBatteryLabel;
  private JLabel mCameraModeLabel;
  /**
   * Holds the picture's file name, which setLastTakenImage uses as the auto-save name.
   */
  private JLabel mDataLabel;
  /**
   * Its text is read back through getCommandTextLabel.
   */
  private JLabel mCommandLabel;
  private javax.swing.JToggleButton mLiveViewToggleButton;
  private javax.swing.JButton mTriggerButton;
  private javax.swing.JToggleButton mFocusToggleButton;
  private javax.swing.JToggleButton mTouchAfToggleButton;
  private javax.swing.JMenuBar mMenuBar;
  private JMenu mFileMenu;
  private JMenu mCameraMenu;
  private JMenu mViewMenu;
  private JMenu mRotationMenu;
  private JMenu mGridMenu;
  private JMenu mSettingsMenu;
  private JMenu mHelpMenu;
  private JMenuItem mConnectMenuItem;
  private JMenuItem mTimerMenuItem;
  private JCheckBoxMenuItem mLiveViewMenuItem;
  private JCheckBoxMenuItem mTouchAfMenuItem;
  private JCheckBoxMenuItem mKeepAspectRatioMenuItem;
  private JCheckBoxMenuItem mLvInvertedMenuItem;
  private JCheckBoxMenuItem mTpInvertedMenuItem;
  private JCheckBoxMenuItem mAutoSaveMenuItem;
} // End of RalviVan
