/*
 * Lets the user set up focus bracketing: a start point and an end point given as x and y
 * percentages, a number of steps, and whether to take a picture at each step. It then carries the
 * run out on a background thread. The spinners mirror RalviVan.Settings: pushData loads them, OK
 * stores them back through popData, and while mIsBlocked is set their change listeners pass
 * nothing on to the application. Start creates an Executor that moves touch autofocus step by step
 * along the straight line between the two points and, if chosen, waits for a shot at each step.
 * Pause, deselecting Start and Cancel only clear mIsToShoot, which the running Executor checks
 * once per step; resuming starts a new Executor that joins the old one and continues from
 * mStartIdx.
 */
package ralvivan;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FocusBracketingDialog extends javax.swing.JDialog
{
    private RalviVan mAppl;
    /**
     * Set while code writes the spinners, so their change listeners do not send those values back
     * to the application. It starts as true, so user edits made before pushData or one of the
     * set...Data methods has run are not passed on.
     */
    private boolean mIsBlocked = true;
    /**
     * First step that a resumed run begins at. It is written by the Executor thread when a run
     * breaks off and reset to 0 by a run started from the Start button.
     */
    private int mStartIdx = 0;
    /**
     * Cleared on the event thread by Pause, stopShooting and Cancel, and read by the Executor
     * thread before each step, hence volatile.
     */
    private volatile boolean mIsToShoot = true;
    /**
     * The run that shoots. A run started while an earlier one still finishes its step waits for
     * that one, which stops at its next step, so only one run shoots at a time.
     */
    private volatile Executor mExecutor = null;

    /**
     * initComponents must run first: it ends with pack, and only after that do getWidth and
     * getHeight give the real size that calcDlgPos works from.
     */
    public FocusBracketingDialog(RalviVan appl, java.awt.Dialog.ModalityType mt)
    {
        super(appl, mt);
        mAppl = appl;
        initComponents();
        setLocation(mAppl.calcDlgPos(getWidth(), getHeight()));
    }    

    /**
     * Only enables or disables Start; a run already going is not affected.
     */
    public void enDisableStartBut(boolean on)
    {
        mStartToggleButton.setEnabled(on);
    }    
    /**
     * The pick state is only read here; resetStartPntPicking or closing the window clears it.
     */
    public boolean getIsStartPntPicking()
    {
        return mStartPosPickToggleButton.isSelected();
    }    
    public boolean  getIsEndPntPicking()
    {
        return mEndPosPickToggleButton.isSelected();
    }    
    public void resetStartPntPicking()
    {
        mStartPosPickToggleButton.setSelected(false);
    }    
    public void resetEndPntPicking()
    {
        mEndPosPickToggleButton.setSelected(false);
    }    
    /**
     * Writes a picked start point into the spinners, truncating each coordinate to int (37.8
     * becomes 37). mIsBlocked keeps the listeners from handing the value on to
     * mAppl.setFcBrktStartData. If commitEdit throws, the error is logged and mIsBlocked is still
     * cleared afterwards.
     */
    public void setFcBrktStartData(double x, double y)
    {
        mIsBlocked = true;                
        try
        {
            mStartXposSpinner.setValue((int)x);                                
            mStartXposSpinner.commitEdit();
            mStartYposSpinner.setValue((int)y);                    
            mStartYposSpinner.commitEdit();
        }
        catch (ParseException ex)
        {
            Log.logMsg(Log.Type.ERR, "Error in reading JSpinner.");
        } 
        mIsBlocked = false;                
    }

    /**
     * Same as setFcBrktStartData, for the end point spinners.
     */
    public void setFcBrktEndData(double x, double y)
    {
        mIsBlocked = true;                
        try
        {
            mEndXposSpinner.setValue((int)x);                                
            mEndXposSpinner.commitEdit();
            mEndYposSpinner.setValue((int)y);                    
            mEndYposSpinner.commitEdit();
        }
        catch (ParseException ex)
        {
            Log.logMsg(Log.Type.ERR, "Error in reading JSpinner.");
        } 
        mIsBlocked = false;                
    }

    /**
     * Copies the widget values into the application's Settings, and is called only from OK. The
     * Integer casts hold because each spinner uses a SpinnerNumberModel built from int values.
     * Afterwards setFcBrktPicNum is given -1, the same value Cancel passes.
     */
    private void popData()
    {
        RalviVan.Settings set = mAppl.getSettings();
        set.mFcBrktStartXpos = (Integer)mStartXposSpinner.getValue();
        set.mFcBrktStartYpos = (Integer)mStartYposSpinner.getValue();
        set.mFcBrktEndXpos = (Integer)mEndXposSpinner.getValue();
        set.mFcBrktEndYpos = (Integer)mEndYposSpinner.getValue();
        set.mFcBrktPicNum = (Integer)mNumSpinner.getValue();
        set.mFcBrktTakePictures = mTakePicturesCheckBox.isSelected();
        mAppl.setFcBrktPicNum(-1);
    }
    
    /**
     * Loads the stored settings into the widgets with the listeners blocked. It then hands the
     * stored picture count to mAppl.setFcBrktPicNum itself, because the blocked mNumSpinner
     * listener does not. If any commitEdit throws, the remaining fields and that call are skipped
     * and only an error is logged.
     */
    public void pushData()
    {
        RalviVan.Settings set = mAppl.getSettings();
        mIsBlocked = true;                
        try
        {
            mStartXposSpinner.setValue(set.mFcBrktStartXpos);                                
            mStartXposSpinner.commitEdit();
            mStartYposSpinner.setValue(set.mFcBrktStartYpos);                    
            mStartYposSpinner.commitEdit();
            mEndXposSpinner.setValue(set.mFcBrktEndXpos);                                
            mEndXposSpinner.commitEdit();
            mEndYposSpinner.setValue(set.mFcBrktEndYpos);                    
            mEndYposSpinner.commitEdit();
            mNumSpinner.setValue(set.mFcBrktPicNum);                    
            mNumSpinner.commitEdit();
            mTakePicturesCheckBox.setSelected(set.mFcBrktTakePictures);
            mAppl.setFcBrktPicNum(set.mFcBrktPicNum);
        }
        catch (ParseException ex)
        {
            Log.logMsg(Log.Type.ERR, "Error in reading JSpinner.");
        } 
        mIsBlocked = false;                
    }
    
    /**
     * Lays out the start and end panels side by side in the first row, the picture count row below
     * them spanning both columns, and the button row at the bottom. Each spinner and button is
     * wired to the handler methods further down.
     */
    private void initComponents()
    {
        mStartPositionPanel = new JPanel();
        mStartXposLabel = new JLabel();
        mStartXposSpinner = new JSpinner();
        mStartYposLabel = new JLabel();
        mStartYposSpinner = new JSpinner();
        mStartPosPickToggleButton = new JToggleButton();
        mEndPositionPanel = new JPanel();
        mEndXposLabel = new JLabel();
        mEndXposSpinner = new JSpinner();
        mEndYposLabel = new JLabel();
        mEndYposSpinner = new JSpinner();
        mEndPosPickToggleButton = new JToggleButton();
        mNumPanel = new JPanel();
        mTakePicturesCheckBox = new JCheckBox();
        mNumLabel = new JLabel();
        mNumSpinner = new JSpinner();
        mButtonPanel = new JPanel();
        mHelpButton = new JButton();
        mCancelButton = new JButton();
        mStartToggleButton = new JToggleButton();
        mPauseToggleButton = new JToggleButton();
        mOkButton = new JButton();

        // Closing the window fires windowClosed, as the dispose calls in Cancel and OK do.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Titles, labels and tooltips come from this bundle. The x/y labels and the Start, Pause
        // and OK captions are fixed strings.
        ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");
        setTitle(bundle.getString("FCB-DLG_FOCUS-BRACKETING")); // NOI18N
        // windowActivated switches the application's timer menu item off and windowClosed switches
        // it on again, so the item stays off while this dialog is open.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                formWindowClosed(e);
            }
            @Override
            public void windowActivated(WindowEvent e)
            {
                formWindowActivated(e);
            }
        });
        getContentPane().setLayout(new GridBagLayout());

        mStartPositionPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("FCB-DLG_FOCUS-START-POSITION"))); // NOI18N
        mStartPositionPanel.setLayout(new GridBagLayout());

        mStartXposLabel.setText("x/%:"); // NOI18N
        GridBagConstraints startXposLabelConstraints = new GridBagConstraints();
        startXposLabelConstraints.insets = new Insets(0, 5, 0, 3);
        mStartPositionPanel.add(mStartXposLabel, startXposLabelConstraints);

        // Start x and y default to 10 percent, end x to 10 and end y to 90, each within 0 to 100.
        // pushData replaces these defaults.
        mStartXposSpinner.setModel(new javax.swing.SpinnerNumberModel(10, 0, 100, 1));
        mStartXposSpinner.setToolTipText(bundle.getString("FCB-DLG_FOCUS-START-X-POSITION_TT")); // NOI18N
        mStartXposSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent evt)
            {
                mStartXposSpinnerStateChanged(evt);
            }
        });
        GridBagConstraints startXposSpinnerConstraints = new GridBagConstraints();
        startXposSpinnerConstraints.gridx = 1;
        startXposSpinnerConstraints.gridy = 0;
        // The spinner widens with its panel.
        startXposSpinnerConstraints.fill = GridBagConstraints.HORIZONTAL;
        startXposSpinnerConstraints.weightx = 0.5;
        startXposSpinnerConstraints.weighty = 1.0;
        startXposSpinnerConstraints.insets = new Insets(5, 0, 0, 5);
        mStartPositionPanel.add(mStartXposSpinner, startXposSpinnerConstraints);

        mStartYposLabel.setText("y/%:"); // NOI18N
        GridBagConstraints startYposLabelConstraints = new GridBagConstraints();
        startYposLabelConstraints.gridx = 0;
        startYposLabelConstraints.gridy = 1;
        startYposLabelConstraints.insets = new Insets(0, 5, 0, 3);
        mStartPositionPanel.add(mStartYposLabel, startYposLabelConstraints);

        mStartYposSpinner.setModel(new javax.swing.SpinnerNumberModel(10, 0, 100, 1));
        mStartYposSpinner.setToolTipText(bundle.getString("FCB-DLG_FOCUS-START-Y-POSITION_TT")); // NOI18N
        mStartYposSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent evt)
            {
                mStartYposSpinnerStateChanged(evt);
            }
        });
        GridBagConstraints startYposSpinnerConstraints = new GridBagConstraints();
        startYposSpinnerConstraints.gridx = 1;
        startYposSpinnerConstraints.gridy = 1;
        startYposSpinnerConstraints.fill = GridBagConstraints.HORIZONTAL;
        startYposSpinnerConstraints.weightx = 0.5;
        startYposSpinnerConstraints.weighty = 1.0;
        startYposSpinnerConstraints.insets = new Insets(0, 0, 0, 5);
        mStartPositionPanel.add(mStartYposSpinner, startYposSpinnerConstraints);

        mStartPosPickToggleButton.setText(bundle.getString("FCB-DLG_PICK")); // NOI18N
        mStartPosPickToggleButton.setToolTipText(bundle.getString("FCB-DLG_PICK_START_TT")); // NOI18N
        mStartPosPickToggleButton.setPreferredSize(new Dimension(80, 25));
        GridBagConstraints startPosPickConstraints = new GridBagConstraints();
        startPosPickConstraints.gridx = 1;
        startPosPickConstraints.gridy = 2;
        startPosPickConstraints.gridheight = 2;
        // The pick button sits at the trailing edge under the spinners.
        startPosPickConstraints.anchor = GridBagConstraints.LINE_END;
        startPosPickConstraints.weighty = 1.0;
        startPosPickConstraints.insets = new Insets(5, 0, 5, 5);
        mStartPositionPanel.add(mStartPosPickToggleButton, startPosPickConstraints);

        GridBagConstraints startPositionPanelConstraints = new GridBagConstraints();
        // The position panel grows in both directions.
        startPositionPanelConstraints.fill = GridBagConstraints.BOTH;
        startPositionPanelConstraints.weightx = 0.5;
        startPositionPanelConstraints.weighty = 0.5;
        startPositionPanelConstraints.insets = new Insets(5, 5, 5, 5);
        getContentPane().add(mStartPositionPanel, startPositionPanelConstraints);

        mEndPositionPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("FCB-DLG_FOCUS-END-POSITION"))); // NOI18N
        mEndPositionPanel.setLayout(new GridBagLayout());

        mEndXposLabel.setText("x/%:"); // NOI18N
        GridBagConstraints endXposLabelConstraints = new GridBagConstraints();
        endXposLabelConstraints.insets = new Insets(0, 5, 0, 3);
        mEndPositionPanel.add(mEndXposLabel, endXposLabelConstraints);

        mEndXposSpinner.setModel(new javax.swing.SpinnerNumberModel(10, 0, 100, 1));
        mEndXposSpinner.setToolTipText(bundle.getString("FCB-DLG_FOCUS-END-X-POSITION_TT")); // NOI18N
        mEndXposSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent evt)
            {
                mEndXposSpinnerStateChanged(evt);
            }
        });
        GridBagConstraints endXposSpinnerConstraints = new GridBagConstraints();
        endXposSpinnerConstraints.gridx = 1;
        endXposSpinnerConstraints.gridy = 0;
        endXposSpinnerConstraints.fill = GridBagConstraints.HORIZONTAL;
        endXposSpinnerConstraints.weightx = 0.5;
        endXposSpinnerConstraints.weighty = 1.0;
        endXposSpinnerConstraints.insets = new Insets(5, 0, 0, 5);
        mEndPositionPanel.add(mEndXposSpinner, endXposSpinnerConstraints);

        mEndYposLabel.setText("y/%:"); // NOI18N
        GridBagConstraints endYposLabelConstraints = new GridBagConstraints();
        endYposLabelConstraints.gridx = 0;
        endYposLabelConstraints.gridy = 1;
        endYposLabelConstraints.insets = new Insets(0, 5, 0, 3);
        mEndPositionPanel.add(mEndYposLabel, endYposLabelConstraints);

        mEndYposSpinner.setModel(new javax.swing.SpinnerNumberModel(90, 0, 100, 1));
        mEndYposSpinner.setToolTipText(bundle.getString("FCB-DLG_FOCUS-END-Y-POSITION_TT")); // NOI18N
        mEndYposSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent evt)
            {
                mEndYposSpinnerStateChanged(evt);
            }
        });
        GridBagConstraints endYposSpinnerConstraints = new GridBagConstraints();
        endYposSpinnerConstraints.gridx = 1;
        endYposSpinnerConstraints.gridy = 1;
        endYposSpinnerConstraints.fill = GridBagConstraints.HORIZONTAL;
        endYposSpinnerConstraints.weightx = 0.5;
        endYposSpinnerConstraints.weighty = 1.0;
        endYposSpinnerConstraints.insets = new Insets(0, 0, 0, 5);
        mEndPositionPanel.add(mEndYposSpinner, endYposSpinnerConstraints);

        mEndPosPickToggleButton.setText(bundle.getString("FCB-DLG_PICK")); // NOI18N
        mEndPosPickToggleButton.setToolTipText(bundle.getString("FCB-DLG_PICK_END_TT")); // NOI18N
        mEndPosPickToggleButton.setPreferredSize(new Dimension(80, 25));
        GridBagConstraints endPosPickConstraints = new GridBagConstraints();
        endPosPickConstraints.gridx = 1;
        endPosPickConstraints.gridy = 2;
        endPosPickConstraints.gridheight = 2;
        endPosPickConstraints.anchor = GridBagConstraints.LINE_END;
        endPosPickConstraints.weighty = 1.0;
        endPosPickConstraints.insets = new Insets(5, 0, 5, 5);
        mEndPositionPanel.add(mEndPosPickToggleButton, endPosPickConstraints);

        GridBagConstraints endPositionPanelConstraints = new GridBagConstraints();
        endPositionPanelConstraints.fill = GridBagConstraints.BOTH;
        endPositionPanelConstraints.weightx = 0.5;
        endPositionPanelConstraints.weighty = 0.5;
        endPositionPanelConstraints.insets = new Insets(5, 5, 5, 5);
        getContentPane().add(mEndPositionPanel, endPositionPanelConstraints);

        mNumPanel.setLayout(new java.awt.GridBagLayout());

        // The Executor reads this box at every step, so toggling it during a run takes effect from
        // the next step.
        mTakePicturesCheckBox.setSelected(true);
        mTakePicturesCheckBox.setText(bundle.getString("FCB-DLG_TAKE-PICTURES")); // NOI18N
        mTakePicturesCheckBox.setToolTipText(bundle.getString("FCB-DLG_TAKE-PICTURES_TT")); // NOI18N
        GridBagConstraints takePicturesConstraints = new GridBagConstraints();
        takePicturesConstraints.gridx = 2;
        takePicturesConstraints.gridy = 0;
        takePicturesConstraints.anchor = GridBagConstraints.LINE_START;
        takePicturesConstraints.insets = new Insets(0, 17, 0, 0);
        mNumPanel.add(mTakePicturesCheckBox, takePicturesConstraints);

        mNumLabel.setText(bundle.getString("FCB-DLG_NUMBER-OF-PICTURES")); // NOI18N
        GridBagConstraints numLabelConstraints = new GridBagConstraints();
        numLabelConstraints.gridx = 0;
        numLabelConstraints.gridy = 0;
        numLabelConstraints.insets = new Insets(0, 3, 0, 3);
        mNumPanel.add(mNumLabel, numLabelConstraints);

        // The picture count runs from 2 to 200 with a default of 20. The Executor divides by num -
        // 1, which this minimum keeps above zero for values entered in the spinner.
        mNumSpinner.setModel(new javax.swing.SpinnerNumberModel(20, 2, 200, 1));
        mNumSpinner.setToolTipText(bundle.getString("FCB-DLG_NUMBER-OF-PICTURES_TT")); // NOI18N
        mNumSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent evt)
            {
                mNumSpinnerStateChanged(evt);
            }
        });
        GridBagConstraints numSpinnerConstraints = new GridBagConstraints();
        numSpinnerConstraints.gridx = 1;
        numSpinnerConstraints.gridy = 0;
        numSpinnerConstraints.fill = GridBagConstraints.HORIZONTAL;
        numSpinnerConstraints.weightx = 0.5;
        mNumPanel.add(mNumSpinner, numSpinnerConstraints);

        GridBagConstraints numPanelConstraints = new GridBagConstraints();
        numPanelConstraints.gridx = 0;
        numPanelConstraints.gridy = 1;
        numPanelConstraints.gridwidth = 2;
        numPanelConstraints.fill = GridBagConstraints.VERTICAL;
        numPanelConstraints.anchor = GridBagConstraints.LINE_START;
        numPanelConstraints.weighty = 0.5;
        numPanelConstraints.insets = new Insets(5, 5, 5, 8);
        getContentPane().add(mNumPanel, numPanelConstraints);

        // All five buttons sit in one row of equal-width cells with 6 pixel gaps. Because the row
        // count is nonzero, GridLayout ignores the column count of 3.
        mButtonPanel.setLayout(new GridLayout(1, 3, 6, 0));

        mHelpButton.setMnemonic('h');
        mHelpButton.setText(bundle.getString("BUTTON_HELP")); // NOI18N
        mHelpButton.setToolTipText(bundle.getString("BUTTON_HELP_TT")); // NOI18N
        mHelpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                mHelpButtonActionPerformed(evt);
            }
        });
        mButtonPanel.add(mHelpButton);

        mCancelButton.setText(bundle.getString("BUTTON_CANCEL")); // NOI18N
        mCancelButton.setToolTipText(bundle.getString("BUTTON_CANCEL_TT")); // NOI18N
        mCancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                mCancelButtonActionPerformed(evt);
            }
        });
        mButtonPanel.add(mCancelButton);

        mStartToggleButton.setMnemonic('s');
        mStartToggleButton.setText("Start"); // NOI18N
        mStartToggleButton.setToolTipText(bundle.getString("FCB-DLG_START_TT")); // NOI18N
        mStartToggleButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                mStartToggleButtonActionPerformed(evt);
            }
        });
        mButtonPanel.add(mStartToggleButton);

        mPauseToggleButton.setMnemonic('p');
        mPauseToggleButton.setText("Pause"); // NOI18N
        mPauseToggleButton.setToolTipText(bundle.getString("FCB-DLG_PAUSE_TT")); // NOI18N
        // Pause stays disabled until Start begins a run.
        mPauseToggleButton.setEnabled(false);
        mPauseToggleButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                mPauseToggleButtonActionPerformed(evt);
            }
        });
        mButtonPanel.add(mPauseToggleButton);

        mOkButton.setMnemonic('o');
        mOkButton.setText("OK"); // NOI18N
        mOkButton.setToolTipText(bundle.getString("BUTTON_OK_TT")); // NOI18N
        mOkButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                mOkButtonActionPerformed(evt);
            }
        });
        mButtonPanel.add(mOkButton);

        GridBagConstraints buttonPanelConstraints = new GridBagConstraints();
        buttonPanelConstraints.gridx = 0;
        buttonPanelConstraints.gridy = 2;
        buttonPanelConstraints.gridwidth = 2;
        // The buttons sit at the right.
        buttonPanelConstraints.anchor = GridBagConstraints.EAST;
        buttonPanelConstraints.insets = new Insets(5, 5, 5, 5);
        getContentPane().add(mButtonPanel, buttonPanelConstraints);

        pack();
    }

    private void mHelpButtonActionPerformed(ActionEvent evt)
    {
        mAppl.openManual("manual_", "#FocusBracketing");
    } 
    
    /**
     * Stops any run at its next step and closes without saving the spinner values to Settings,
     * unlike OK. No bulb exposure check is made here, unlike stopShooting.
     */
    private void mCancelButtonActionPerformed(ActionEvent evt)
    {
        mStartToggleButton.setSelected(false);
        mIsToShoot = false;
        mAppl.setFcBrktPicNum(-1);
        setVisible(false);
        dispose();          
    }
    
    /**
     * The Executor is constructed before it is stored in mExecutor, so its mPrevious field
     * captures the older run and it waits for that run to end. Once mExecutor is replaced, the
     * older run sees mExecutor != this and breaks off at its next step. Deselecting Start stops
     * the run instead.
     */
    private void mStartToggleButtonActionPerformed(ActionEvent evt)
    {
        if (mStartToggleButton.isSelected())
        {
            Executor executor = new Executor(true);
            mExecutor = executor;
            mIsToShoot = true;
            executor.start();
            mPauseToggleButton.setEnabled(true);
            mPauseToggleButton.setSelected(false);
        }
        else
            stopShooting();
    }        
    
    /**
     * Clearing the flag makes the run break off before its next step. Pause is reset and disabled.
     * mAppl.triggerFromMenu(true) is called only when the camera state is BULB_SHOOTING.
     */
    private void stopShooting()
    {
        mIsToShoot = false;
        mPauseToggleButton.setSelected(false);
        mPauseToggleButton.setEnabled(false);        
        if (mAppl.getCameraState() == RalviVan.CameraState.BULB_SHOOTING)
            mAppl.triggerFromMenu(true);  
    }
        
    private void mPauseToggleButtonActionPerformed(ActionEvent evt)
    {
        // Pausing only clears the flag. Unpausing starts a new Executor, which continues from
        // mStartIdx once the paused one has stopped.
        if (mPauseToggleButton.isSelected())
            mIsToShoot = false;
        else
        {
            // Passing false keeps mStartIdx. As with Start, the Executor is built before mExecutor
            // changes, so it joins the paused run first.
            Executor executor = new Executor(false);
            mExecutor = executor;
            mIsToShoot = true;
            executor.start();
        }
    }        
    
    /**
     * Stores the values in Settings and then closes, which also runs formWindowClosed. OK leaves
     * mIsToShoot as it is, so a run in progress keeps going.
     */
    private void mOkButtonActionPerformed(ActionEvent evt)
    {
        popData();
        setVisible(false);
        dispose(); 
    }
        
    /**
     * Sends both start coordinates as doubles, not only the changed one, so the application always
     * gets a full point. Nothing is sent while mIsBlocked is set.
     */
    private void mStartXposSpinnerStateChanged(ChangeEvent evt)
    {  
        if (mIsBlocked)
            return;
        
        double x = (Integer)(mStartXposSpinner.getValue());
        double y = (Integer)(mStartYposSpinner.getValue());
        mAppl.setFcBrktStartData(x, y);
    } 
    
    /**
     * Mirrors the x handler: both start coordinates go out together.
     */
    private void mStartYposSpinnerStateChanged(ChangeEvent evt)
    {  
        if (mIsBlocked)
            return;
        
        double x = (Integer)(mStartXposSpinner.getValue());
        double y = (Integer)(mStartYposSpinner.getValue());
        mAppl.setFcBrktStartData(x, y);
    }
    
    /**
     * Sends the full end point, as the start handlers do for the start point.
     */
    private void mEndXposSpinnerStateChanged(ChangeEvent evt)
    {  
        if (mIsBlocked)
            return;
        
        double x = (Integer)(mEndXposSpinner.getValue());
        double y = (Integer)(mEndYposSpinner.getValue());
        mAppl.setFcBrktEndData(x, y);
    } 
    
    /**
     * Mirrors the end x handler.
     */
    private void mEndYposSpinnerStateChanged(ChangeEvent evt)
    {  
        if (mIsBlocked)
            return;
        
        double x = (Integer)(mEndXposSpinner.getValue());
        double y = (Integer)(mEndYposSpinner.getValue());
        mAppl.setFcBrktEndData(x, y);
    }
    
    /**
     * The picture count reaches the application at once, while the other values reach Settings
     * only on OK.
     */
    private void mNumSpinnerStateChanged(ChangeEvent evt)
    {  
        if (mIsBlocked)
            return;
        
        int v = (Integer)(mNumSpinner.getValue());
        mAppl.setFcBrktPicNum(v);
    }
    
    /**
     * Clears both pick toggles, so getIsStartPntPicking and getIsEndPntPicking report false once
     * the dialog is closed.
     */
    private void formWindowClosed(WindowEvent e)
    {
        mAppl.setTimerMenuItemEnabled(true);
        mStartPosPickToggleButton.setSelected(false);
        mEndPosPickToggleButton.setSelected(false);
    }
    
    /**
     * Fires on every activation, not only the first one.
     */
    private void formWindowActivated(WindowEvent e)
    {
        mAppl.setTimerMenuItemEnabled(false);
    }
    
    // inner class
    class Executor extends Thread
    {
        // The run started before this one, and whether this one begins at step 0.
        private final Executor mPrevious = mExecutor;
        /**
         * true for a run from Start, which resets mStartIdx to 0; false for a resume after Pause,
         * which keeps it.
         */
        private final boolean mIsFromStart;

        /**
         * mPrevious is set by its field initializer before this body runs, from whatever mExecutor
         * holds at construction time.
         */
        Executor(boolean isFromStart)
        {
            mIsFromStart = isFromStart;
        }

        /**
         * Waits for the previous run, then reads the settings once and steps ii from mStartIdx up
         * to num - 1. Point ii lies at fraction ii / (num - 1) of the way from start to end. For
         * example, with start x 10, end x 90 and num 5, ii = 2 gives 10 + 2 * 80 / 4 = 50 and ii =
         * 4 gives 90. Touch AF is switched on for the run, and its earlier position and on/off
         * state are restored afterwards, also when the run breaks off.
         */
        public void run()
        {                       
            try
            {
                // If this join is interrupted, the exception is logged and the run goes on without
                // waiting any further.
                if (mPrevious != null)
                    mPrevious.join();
            }
            catch (InterruptedException ex)
            {
                Logger.getLogger(FocusBracketingDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (mIsFromStart)
                mStartIdx = 0;
            // The spinners are read once per run, so edits made during a run do not move its
            // points; a resumed run reads them again.
            double xStart = (Integer)(mStartXposSpinner.getValue());
            double yStart = (Integer)(mStartYposSpinner.getValue());
            double xEnd = (Integer)(mEndXposSpinner.getValue());
            double yEnd = (Integer)(mEndYposSpinner.getValue());
            double xDim = xEnd - xStart;
            double yDim = yEnd - yStart;
            int num = (Integer)(mNumSpinner.getValue());
            // Saved so that touch AF can be returned to its earlier position and state after the
            // loop.
            double oldTaX = mAppl.getTouchAfX();
            double oldTaY = mAppl.getTouchAfY();
            boolean oldTa = mAppl.getIsTouchAf();

            mAppl.setIsTouchAf(true);
            // Begins at mStartIdx so that a resumed run continues at the step where the pause
            // broke off. A run from the Start button has set it back to 0 above.
            for (int ii = mStartIdx; ii < num; ii++)
            {
                // This is checked once per step, so pausing or stopping lets the current focus and
                // shot finish first. The index saved here is the first step not yet done. A run
                // that another one has followed stops here as well.
                if (!mIsToShoot || mExecutor != this)   // is not to shoot
                {
                    mStartIdx = ii;
                    break;
                }
                // ii is an int and xDim a double, so the division is done in floating point and
                // the points are not rounded to whole percent.
                double x = xStart + (ii * xDim / (num - 1));
                double y = yStart + (ii * yDim / (num - 1));  
                Log.logMsg(Log.Type.TMP, "x: " + x + ", y: " + y);
                // A picture is taken only when triggerTouchAf returns true; otherwise the step
                // passes without a shot. The join makes the step wait until the release thread has
                // ended, so focus does not move during the shot.
                if (mAppl.triggerTouchAf(x, y))
                    if (mTakePicturesCheckBox.isSelected())
                    {
                        RalviVan.ReleaseTriggerButtonThread take = mAppl.triggerFromMenu(false);                    
                        try
                        {
                            take.join();
                        }
                        catch (InterruptedException ex)
                        {
                            // An interrupted join is logged and the loop moves on to the next
                            // step.
                            Logger.getLogger(TimerDialog.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
            }
            // Runs whether the loop finished or broke off, so a paused run also restores touch AF;
            // the resumed run switches it on again.
            mAppl.setTouchAfX(oldTaX);
            mAppl.setTouchAfY(oldTaY);
            mAppl.setIsTouchAf(oldTa);
            // The buttons are set on the event thread, and only by the run that no other one has
            // followed.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (mExecutor != Executor.this)
                        return;
                    // Start is deselected at the end of every run that no later run has followed,
                    // including one that broke off for Pause. In that case Pause keeps its
                    // selected, enabled state, so it can still be clicked to resume.
                    mStartToggleButton.setSelected(false);
                    if (!mPauseToggleButton.isSelected())
                    {
                        mPauseToggleButton.setSelected(false);
                        mPauseToggleButton.setEnabled(false);
                    }
                }
            });
        }
    }

    private JPanel mButtonPanel;
    private JButton mCancelButton;
    private JToggleButton mEndPosPickToggleButton;
    private JPanel mEndPositionPanel;
    private JLabel mEndXposLabel;
    private JSpinner mEndXposSpinner;
    private JLabel mEndYposLabel;
    private JSpinner mEndYposSpinner;
    private JButton mHelpButton;
    private JLabel mNumLabel;
    private JPanel mNumPanel;
    private JSpinner mNumSpinner;
    private JButton mOkButton;
    private JToggleButton mPauseToggleButton;
    private JToggleButton mStartPosPickToggleButton;
    private JPanel mStartPositionPanel;
    private JToggleButton mStartToggleButton;
    private JLabel mStartXposLabel;
    private JSpinner mStartXposSpinner;
    private JLabel mStartYposLabel;
    private JSpinner mStartYposSpinner;
    private JCheckBox mTakePicturesCheckBox;
}
