/*
 * Dialog with a histogram panel in the centre, the panel's scale label above it and five check
 * boxes below. Four boxes switch the red, green, blue and average curves on the panel and repaint
 * it; the fifth chooses between the live view and the taken picture as the source. Whenever the
 * dialog becomes visible or the live box is cleared, showTakenPicture asks the picture panel to
 * refresh, or clears the panel when there is no picture; while live is selected nothing is pushed
 * from here.
 */
package ralvivan;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;

//-----------------------------------------------------------------------------
// class HistogramDialog
//-----------------------------------------------------------------------------
/**
 * Shows the histogram of the live view (live) or of the taken picture, with check boxes for the
 * red, green, blue and average curves and a label with the scale.
 */
public class HistogramDialog extends javax.swing.JDialog
{
  /**
   * Used here only to place the dialog over the main window.
   */
  private final RalviVan mAppl;
  private final PicPanel mPicPanel;   // Holds the taken picture.

  public HistogramPanel getHistogramPanel()
  {
    return mHistogramPanel;
  }

  /**
   * RalviVan passes this on through its own getIsLiveHistogram.
   */
  public boolean getIsLiveHistogram()
  {
    return mLiveCheckBox.isSelected();
  }

  public HistogramDialog(RalviVan appl, PicPanel picPanel, Dialog.ModalityType modalityType)
  {
    // The main window is the owner, so the dialog belongs to its owned windows, which RalviVan
    // disposes at exit and updates after a look and feel change.
    super(appl, modalityType);
    mAppl = appl;
    mPicPanel = picPanel;
    // initComponents creates mHistogramPanel, so every panel call must come after it.
    initComponents();
    mHistogramPanel.setAppl(appl);
    mHistogramPanel.setBgColor(Color.WHITE);
    // The panel gets the label shown above it, the one that starts with the text "max".
    mHistogramPanel.setMaxNumLabel(mMaxNumLabel);
    // After pack in initComponents, getWidth and getHeight hold the real size, so calcDlgPos can
    // centre the dialog and keep it on screen.
    setLocation(mAppl.calcDlgPos(getWidth(), getHeight()));
  } // End of HistogramDialog()

  /**
   * Not live, the histogram is the taken picture's; PicPanel keeps it current from then on. Live,
   * the live view reader feeds it each frame.
   */
  private void showTakenPicture()
  {
    // With live selected the panel is left to the live feed and nothing is done here.
    if (getIsLiveHistogram())
      return;
    // Without a taken picture the panel is given no image instead of a refresh.
    if (mPicPanel.getImage() != null)
      mPicPanel.update();
    else
      mHistogramPanel.setImg(null, true);
  } // End of showTakenPicture()

  private JCheckBox addCheckBox(String key, ActionListener listener)
  {
    // Every box starts selected, so all four curves and the live source are on at first; the text
    // comes from the bundle key.
    JCheckBox checkBox = new JCheckBox(ResourceBundle.getBundle("ralvivan/RalviVan").getString(key), true);
    checkBox.addActionListener(listener);
    mCheckBoxPanel.add(checkBox);
    return checkBox;
  } // End of addCheckBox()

  private void initComponents()
  {
    mHistogramPanel = new HistogramPanel();
    mCheckBoxPanel = new javax.swing.JPanel();
    mMaxNumLabel = new javax.swing.JLabel("max");

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle(ResourceBundle.getBundle("ralvivan/RalviVan").getString("HISTOGRAM-DLG_HISTOGRAM"));
    addComponentListener(new java.awt.event.ComponentAdapter()
    {
      @Override
      public void componentShown(java.awt.event.ComponentEvent evt)
      {
        // Runs each time the dialog becomes visible, so reopening it refreshes the taken picture's
        // histogram.
        showTakenPicture();
      }
    });
    getContentPane().setLayout(new java.awt.BorderLayout());

    mMaxNumLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 5, 3, 5));
    getContentPane().add(mMaxNumLabel, java.awt.BorderLayout.NORTH);
    getContentPane().add(mHistogramPanel, java.awt.BorderLayout.CENTER);

    mCheckBoxPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
    mRedCheckBox = addCheckBox("HISTOGRAM-DLG_RED", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mHistogramPanel.setIsRedHistogram(mRedCheckBox.isSelected());
        mHistogramPanel.repaint();
      }
    });
    mGreenCheckBox = addCheckBox("HISTOGRAM-DLG_GREEN", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mHistogramPanel.setIsGreenHistogram(mGreenCheckBox.isSelected());
        mHistogramPanel.repaint();
      }
    });
    mBlueCheckBox = addCheckBox("HISTOGRAM-DLG_BLUE", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mHistogramPanel.setIsBlueHistogram(mBlueCheckBox.isSelected());
        mHistogramPanel.repaint();
      }
    });
    mAveCheckBox = addCheckBox("HISTOGRAM-DLG_AVERAGE", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        mHistogramPanel.setIsAveHistogram(mAveCheckBox.isSelected());
        mHistogramPanel.repaint();
      }
    });
    mLiveCheckBox = addCheckBox("HISTOGRAM-DLG_LIVE", new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        // Clearing the box shows the taken picture's histogram at once; selecting it returns early
        // and leaves the panel to the live feed.
        showTakenPicture();
      }
    });
    getContentPane().add(mCheckBoxPanel, java.awt.BorderLayout.SOUTH);

    pack();
  } // End of initComponents()

  private HistogramPanel mHistogramPanel;
  private javax.swing.JPanel mCheckBoxPanel;
  private javax.swing.JLabel mMaxNumLabel;
  private JCheckBox mRedCheckBox;
  private JCheckBox mGreenCheckBox;
  private JCheckBox mBlueCheckBox;
  private JCheckBox mAveCheckBox;
  private JCheckBox mLiveCheckBox;
} // End of HistogramDialog
