/*
 * A dialog that takes a series of pictures at a set interval and lets the user edit the bulb time
 * kept in the application's settings. The Start toggle sets the shared flag mIsToShoot and starts
 * a Shooter thread. Clearing the toggle or pressing Close clears the flag, and the thread checks
 * it before each picture and every 100 ms while it waits. Each picture is released through
 * triggerFromMenu(false), and the thread joins that release before the wait begins. pushData
 * copies the stored bulb time into the spinner, and the spinner's listener writes each change back
 * to the settings.
 */
package ralvivan;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//-----------------------------------------------------------------------------
// class TimerDialog
//-----------------------------------------------------------------------------
/**
 * Takes a series of pictures at an interval, one at a time as the focus bracketing does, and holds
 * the bulb time after which a bulb exposure stops by itself (0: it does not).
 */
public class TimerDialog extends javax.swing.JDialog
{
  private final RalviVan mAppl;
  /**
   * Written on the event thread and read by Shooter; volatile so the running thread sees a cleared
   * flag without locking.
   */
  private volatile boolean mIsToShoot = false;

  public TimerDialog(RalviVan appl, Dialog.ModalityType modalityType)
  {
    super(appl, modalityType);
    mAppl = appl;
    initComponents();
    // The position is computed from the packed size, so this must come after initComponents, which
    // ends with pack().
    setLocation(mAppl.calcDlgPos(getWidth(), getHeight()));
  } // End of TimerDialog()

  public void pushData()
  {
    // Setting the value fires the spinner's change listener, which writes the same value back into
    // the settings.
    mBulbTimeSpinner.setValue(mAppl.getSettings().mBulbTime);
  } // End of pushData()

  /** Takes the pictures, waiting for each release to finish, until done or stopped. */
  class Shooter extends Thread
  {
    @Override
    public void run()
    {
      // The count and interval are read once when the thread starts, so editing the spinners
      // during a series does not change it.
      int num = (Integer) mNumSpinner.getValue();
      // Seconds become milliseconds, e.g. 5 gives 5000, which the wait below covers in 50 sleeps
      // of 100 ms.
      long intervalMs = 1000L * (Integer) mIntervalSpinner.getValue();
      for (int ii = 0; ii < num && mIsToShoot; ii++)
      {
        // The count shown starts at 1, e.g. the third of ten pictures shows "3 / 10".
        mProgressLabel.setText((ii + 1) + " / " + num);
        try
        {
          // The join blocks until the release thread has ended, so the interval counts from the
          // end of one picture. The condition ii < num - 1 skips the wait after the last picture.
          mAppl.triggerFromMenu(false).join();
          // The wait is cut short when the series is stopped.
          for (long waited = 0; ii < num - 1 && waited < intervalMs && mIsToShoot; waited += 100)
            Thread.sleep(100);
        } catch (InterruptedException ex)
        {
          Logger.getLogger(TimerDialog.class.getName()).log(Level.SEVERE, null, ex);
          // An interrupt ends the whole series rather than only the current wait; the flag and
          // toggle are reset below either way.
          break;
        }
      }
      mIsToShoot = false;
      // setSelected fires no ActionEvent, so this clears the toggle for the next Start without
      // starting another Shooter.
      mStartToggleButton.setSelected(false);
    }
  } // End of Shooter

  /**
   * Places the bundle text for key in column 0, anchored left, and the spinner in column 1,
   * stretched to take all extra width, both on the given grid row.
   */
  private void addRow(int row, JLabel label, String key, JSpinner spinner)
  {
    ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");
    label.setText(bundle.getString(key));
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = row;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(5, 5, 0, 5);
    getContentPane().add(label, c);
    c = new GridBagConstraints();
    c.gridx = 1;
    c.gridy = row;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    c.insets = new Insets(5, 0, 0, 5);
    getContentPane().add(spinner, c);
  } // End of addRow()

  private void initComponents()
  {
    mNumLabel = new JLabel();
    // The series defaults to 10 pictures and allows 1 to 9999.
    mNumSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 9999, 1));
    mIntervalLabel = new JLabel();
    mIntervalSpinner = new JSpinner(new SpinnerNumberModel(5, 1, 3600, 1));
    mBulbTimeLabel = new JLabel();
    mBulbTimeSpinner = new JSpinner(new SpinnerNumberModel(10, 0, 3600, 1));
    mProgressLabel = new JLabel(" ");
    mButtonPanel = new javax.swing.JPanel();
    mStartToggleButton = new javax.swing.JToggleButton();
    mCloseButton = new javax.swing.JButton();

    ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle(bundle.getString("TIMER-DLG_TIMER"));
    getContentPane().setLayout(new java.awt.GridBagLayout());

    addRow(0, mNumLabel, "TIMER-DLG_NUMBER-OF-PICTURES", mNumSpinner);
    addRow(1, mIntervalLabel, "TIMER-DLG_INTERVAL", mIntervalSpinner);
    addRow(2, mBulbTimeLabel, "TIMER-DLG_BULB-TIME", mBulbTimeSpinner);
    mBulbTimeSpinner.setToolTipText(bundle.getString("TIMER-DLG_BULB-TIME_TT"));
    mBulbTimeSpinner.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent evt)
      {
        // Each change goes straight into the shared settings object; there is no OK step to
        // confirm it.
        mAppl.getSettings().mBulbTime = (Integer) mBulbTimeSpinner.getValue();
      }
    });

    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 3;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(5, 5, 0, 5);
    getContentPane().add(mProgressLabel, c);

    mButtonPanel.setLayout(new java.awt.GridLayout(1, 2, 6, 0));
    mStartToggleButton.setText("Start");
    mStartToggleButton.setToolTipText(bundle.getString("TIMER-DLG_START_TT"));
    mStartToggleButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mStartToggleButtonActionPerformed(evt);
      }
    });
    mButtonPanel.add(mStartToggleButton);
    mCloseButton.setText(bundle.getString("BUTTON_CLOSE"));
    mCloseButton.setToolTipText(bundle.getString("BUTTON_CLOSE_TT"));
    mCloseButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        // Clearing the flag stops a running series at its next check, at most about 100 ms later
        // while waiting.
        mIsToShoot = false;
        setVisible(false);
        dispose();
      }
    });
    mButtonPanel.add(mCloseButton);
    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 4;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.EAST;
    c.insets = new Insets(5, 5, 5, 5);
    getContentPane().add(mButtonPanel, c);

    pack();
  } // End of initComponents()

  private void mStartToggleButtonActionPerformed(ActionEvent evt)
  {
    // When the action fires, the toggle already holds its new state, so selected means the user
    // has just pressed Start.
    if (mStartToggleButton.isSelected())
    {
      mIsToShoot = true;
      new Shooter().start();
    } else
      mIsToShoot = false;
  } // End of mStartToggleButtonActionPerformed()

  private JLabel mNumLabel;
  private JSpinner mNumSpinner;
  private JLabel mIntervalLabel;
  private JSpinner mIntervalSpinner;
  private JLabel mBulbTimeLabel;
  private JSpinner mBulbTimeSpinner;
  private JLabel mProgressLabel;
  private javax.swing.JPanel mButtonPanel;
  private javax.swing.JToggleButton mStartToggleButton;
  private javax.swing.JButton mCloseButton;
} // End of TimerDialog
