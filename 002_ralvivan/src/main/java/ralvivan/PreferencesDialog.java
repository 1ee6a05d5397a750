/*
 * Dialog for editing the language, look-and-feel, tooltip and close-confirmation fields of the
 * application's Settings object. The constructor builds the controls, fills the look-and-feel
 * panel with one radio button per installed look-and-feel and places the dialog via calcDlgPos.
 * The caller then runs pushData to copy Settings into the controls and shows the dialog. OK writes
 * the controls back through popData and sets getIsOkPressed to true, while Cancel and the close
 * box leave Settings untouched. Settings store look-and-feels by class name but the buttons show
 * display names, so both directions are translated through UIManager's installed list.
 */
package ralvivan;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class PreferencesDialog extends JDialog
{
  /**
   * Stays false unless OK is pressed; Cancel and closing the window both leave it false, so
   * callers can read it after the dialog is gone.
   */
  private boolean mIsOkPressed = false;
  private RalviVan mAppl;

  /** getter ======================================================================= */
  public boolean getIsOkPressed()
  {
    return mIsOkPressed;
  }

  /** constructors ================================================================= */
  public PreferencesDialog(RalviVan appl, Dialog.ModalityType modalityType)
  {
    // appl serves as the owner window as well as the source of Settings and helpers.
    super(appl, modalityType);
    mAppl = appl;
    initComponents();
    // Must run after initComponents, which creates mPlafPanel and its button group; it swaps the
    // panel's layout and adds the buttons.
    setPlafList();
    // calcDlgPos receives the dialog's current width and height, which were set by pack at the end
    // of initComponents.
    this.setLocation(mAppl.calcDlgPos(this.getWidth(), this.getHeight()));
  }

  private void setPlafList()
  {
    UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints constraints;
    mPlafPanel.setLayout(gridBag);
    // Row i holds installed look-and-feel i, so three installed look-and-feels fill rows 0, 1 and
    // 2; weighty 1.0 spreads the rows over the panel height.
    for (int i = 0; i < info.length; i++)
    {
      JRadioButton rb = new JRadioButton(info[i].getName());
      constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = i;
      constraints.fill = GridBagConstraints.VERTICAL;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      // Constraints are registered on the layout before add, so the plain add(rb) still places the
      // button in its row.
      gridBag.setConstraints(rb, constraints);
      mPlafPanel.add(rb);
      // The shared group keeps at most one look-and-feel button selected.
      mPlafbuttonGroup.add(rb);
      // The tooltip is the bundle's PREFS-DLG_PLAF_TT1 text, then the display name, then
      // PREFS-DLG_PLAF_TT2.
      rb.setToolTipText(ResourceBundle.getBundle("ralvivan/RalviVan").getString("PREFS-DLG_PLAF_TT1")
          + rb.getText() + ResourceBundle.getBundle("ralvivan/RalviVan").getString("PREFS-DLG_PLAF_TT2"));
    }
  }

  /**
   * Copies the current Settings into the controls; call it before showing the dialog so the dialog
   * opens with the stored values.
   */
  public void pushData()
  {
    RalviVan.Settings st = mAppl.getSettings();
    // language
    setLanguage(st.mLanguage);
    // ---------- L&F
    setPlaf(st.mPlaf);
    // some settings
    mTooltipsCheckBox.setSelected(st.mAreTooltips);
    mConfirmClosingCheckBox.setSelected(st.mIsConfirmClosing);
  }

  private void setLanguage(String language)
  {
    // Only "de" and "en" map to their own buttons; any other code, including an empty one, selects
    // the default button.
    if (language.equals("de"))
    {
      mDeRadioButton.setSelected(true);
    } else if (language.equals("en"))
    {
      mEnRadioButton.setSelected(true);
    } else
    {
      // on error select default language
      mDefRadioButton.setSelected(true);
    }
  }
  
  public void setPlaf(String className)
  {
    // set plaf JRadioButton
    String name = getLafName(className);
    // Every child of mPlafPanel is cast to JRadioButton, which holds because setPlafList adds
    // nothing else. If the class name is not installed, name is "" and no button matches, so the
    // selection is left as it was.
    int nComp = mPlafPanel.getComponentCount();
    for (int i = 0; i < nComp; i++)
    {
      JRadioButton rb = (JRadioButton) mPlafPanel.getComponent(i);
      if (rb.getText().equals(name))
      {
        rb.setSelected(true);
        break;
      }
    }
  }

  private String getLafName(String className)
  {
    // Linear search by class name; the first match wins, and "" means the class is not installed.
    UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
    for (int i = 0; i < info.length; i++)
      if (className.equals(info[i].getClassName()))
        return info[i].getName();
    return "";
  }

  private void initComponents()
  {
    mPlafbuttonGroup = new javax.swing.ButtonGroup();
    mLanguageButtonGroup = new javax.swing.ButtonGroup();
    mLanguagePanel = new javax.swing.JPanel();
    mDefRadioButton = new javax.swing.JRadioButton();
    mEnRadioButton = new javax.swing.JRadioButton();
    mDeRadioButton = new javax.swing.JRadioButton();
    mPlafPanel = new javax.swing.JPanel();
    mFlagsPanel = new javax.swing.JPanel();
    mTooltipsCheckBox = new javax.swing.JCheckBox();
    mConfirmClosingCheckBox = new javax.swing.JCheckBox();
    mButtonPanel = new javax.swing.JPanel();
    mHelpButton = new javax.swing.JButton();
    mCancelButton = new javax.swing.JButton();
    mOkButton = new javax.swing.JButton();

    // DISPOSE_ON_CLOSE frees the dialog when the close box is used, without touching mIsOkPressed.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    ResourceBundle b = java.util.ResourceBundle.getBundle("ralvivan/RalviVan");
    setTitle(b.getString("PREFS-DLG_PREFERENCES"));
    // setMinimumSize keeps the dialog from being resized smaller than 440 by 181 pixels.
    setMinimumSize(new java.awt.Dimension(440, 181));
    getContentPane().setLayout(new java.awt.GridBagLayout());

    mLanguagePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(b.getString("PREFS-DLG_LANGUAGE")));
    mLanguagePanel.setLayout(new java.awt.GridBagLayout());

    mLanguageButtonGroup.add(mDefRadioButton);
    mDefRadioButton.setMnemonic(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("PREFS-DLG_DEFAULT_MNEMONIC").charAt(0));
    // This is only the starting state; pushData replaces it from Settings.
    mDefRadioButton.setSelected(true);
    mDefRadioButton.setText(b.getString("PREFS-DLG_DEFAULT"));
    mDefRadioButton.setToolTipText(b.getString("PREFS-DLG_DEFAULT_TT"));
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    mLanguagePanel.add(mDefRadioButton, gridBagConstraints);

    mLanguageButtonGroup.add(mEnRadioButton);
    mEnRadioButton.setMnemonic('e');
    mEnRadioButton.setText(b.getString("PREFS-DLG_ENGLISH"));
    mEnRadioButton.setToolTipText(b.getString("PREFS-DLG_ENGLISH_TT"));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    mLanguagePanel.add(mEnRadioButton, gridBagConstraints);

    mLanguageButtonGroup.add(mDeRadioButton);
    mDeRadioButton.setMnemonic(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("PREFS-DLG_GERMAN_MNEMONIC").charAt(0));
    mDeRadioButton.setText(b.getString("PREFS-DLG_GERMAN"));
    mDeRadioButton.setToolTipText(b.getString("PREFS-DLG_GERMAN_TT"));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    mLanguagePanel.add(mDeRadioButton, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    getContentPane().add(mLanguagePanel, gridBagConstraints);

    mPlafPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(b.getString("PREFS-DLG_SKIN")));
    mPlafPanel.setMinimumSize(new java.awt.Dimension(240, 10));

    // This GroupLayout only reserves a 244 by 80 area; setPlafList later swaps in a GridBagLayout
    // before adding the buttons.
    javax.swing.GroupLayout mPlafPanelLayout = new javax.swing.GroupLayout(mPlafPanel);
    mPlafPanel.setLayout(mPlafPanelLayout);
    mPlafPanelLayout.setHorizontalGroup(
      mPlafPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 244, Short.MAX_VALUE)
    );
    mPlafPanelLayout.setVerticalGroup(
      mPlafPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 80, Short.MAX_VALUE)
    );

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    getContentPane().add(mPlafPanel, gridBagConstraints);

    mFlagsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(b.getString("PREFS-DLG_OTHERS")));
    mFlagsPanel.setLayout(new java.awt.GridBagLayout());

    mTooltipsCheckBox.setMnemonic(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("PREFS-DLG_SHOW-TOOLTIPS_MNEMONIC").charAt(0));
    mTooltipsCheckBox.setSelected(true);
    mTooltipsCheckBox.setText(b.getString("PREFS-DLG_SHOW-TOOLTIPS"));
    mTooltipsCheckBox.setToolTipText(b.getString("PREFS-DLG_SHOW-TOOLTIPS_TT"));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    // Rows 5 and 7 leave empty rows above and between the check boxes, but GridBagLayout gives
    // empty rows no height, so the two boxes sit directly one above the other.
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0.25;
    mFlagsPanel.add(mTooltipsCheckBox, gridBagConstraints);

    mConfirmClosingCheckBox.setMnemonic(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("PREFS-DLG_CONFIRM-WHEN-CLOSING_MNEMONIC").charAt(0));
    mConfirmClosingCheckBox.setSelected(true);
    mConfirmClosingCheckBox.setText(b.getString("PREFS-DLG_CONFIRM-WHEN-CLOSING"));
    mConfirmClosingCheckBox.setToolTipText(b.getString("PREFS-DLG_CONFIRM-WHEN-CLOSING_TT"));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0.25;
    mFlagsPanel.add(mConfirmClosingCheckBox, gridBagConstraints);

    // The content pane forms a 2 by 2 grid: language at (0,0), look-and-feel at (0,1), these flags
    // at (1,0) and the buttons at (1,1).
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    getContentPane().add(mFlagsPanel, gridBagConstraints);

    // Three rows of one column with 6-pixel gaps stack Help, Cancel and OK as equally sized
    // buttons.
    mButtonPanel.setLayout(new java.awt.GridLayout(3, 1, 6, 6));

    mHelpButton.setMnemonic('h');
    mHelpButton.setText(b.getString("BUTTON_HELP"));
    mHelpButton.setToolTipText(b.getString("BUTTON_HELP_TT"));
    mHelpButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mHelpButtonActionPerformed(evt);
      }
    });

    mButtonPanel.add(mHelpButton);

    mCancelButton.setMnemonic(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("BUTTON_CANCEL_MNEMONIC").charAt(0));
    mCancelButton.setText(b.getString("BUTTON_CANCEL"));
    mCancelButton.setToolTipText(b.getString("BUTTON_CANCEL_TT"));
    mCancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mCancelButtonActionPerformed(evt);
      }
    });

    mButtonPanel.add(mCancelButton);

    mOkButton.setMnemonic('o');
    mOkButton.setText("OK");
    mOkButton.setToolTipText(b.getString("BUTTON_OK_TT"));
    mOkButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mOkButtonActionPerformed(evt);
      }
    });

    mButtonPanel.add(mOkButton);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    // With no fill and no weight, the button column keeps its preferred size and is pinned to the
    // lower right of its cell.
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    getContentPane().add(mButtonPanel, gridBagConstraints);

    pack();
  }

  private void mHelpButtonActionPerformed(java.awt.event.ActionEvent evt)
  {
    mAppl.openManual("manual_", "#Preferences");
  }

  /**
   * Leaves Settings as they were; the flag is set before hiding, so a caller waiting on a modal
   * dialog reads false.
   */
  private void mCancelButtonActionPerformed(java.awt.event.ActionEvent evt)
  {
    mIsOkPressed = false;
    this.setVisible(false);
    this.dispose();
  }

  /**
   * popData runs before the dialog hides, so if the dialog is modal the caller's setVisible(true)
   * returns only after Settings already hold the new values.
   */
  private void mOkButtonActionPerformed(java.awt.event.ActionEvent evt)
  {
    popData();
    mIsOkPressed = true;
    this.setVisible(false);
    this.dispose();
  }
  /** additional stuff of generated coded================================ */
  
  private void popData()
  {
    // Writes the controls back into the shared Settings object in place.
    RalviVan.Settings st = mAppl.getSettings();
    ToolTipManager ttm = ToolTipManager.sharedInstance();
    // Any selection but German is stored as "en", so choosing the default button saves "en" too.
    st.mLanguage = mDeRadioButton.isSelected() ? "de" : "en";
    // plaf
    st.mPlaf = getPlaf();
    // misc
    st.mAreTooltips = mTooltipsCheckBox.isSelected();
    st.mIsConfirmClosing = mConfirmClosingCheckBox.isSelected();
    // others
    ttm.setEnabled(st.mAreTooltips);
  }

  /**
   * Returns the class name for the selected button, or "" when none is selected, which happens
   * when setPlaf found no installed match and the user chose nothing.
   */
  public String getPlaf()
  {
    int nComp = mPlafPanel.getComponentCount();
    for (int i = 0; i < nComp; i++)
    {
      JRadioButton rb = (JRadioButton) mPlafPanel.getComponent(i);
      if (rb.isSelected())
        return getLafClassName(rb.getText());
    }
    return "";
  }

  /**
   * Reverse of getLafName: returns the first installed look-and-feel whose display name equals
   * name, or "" if there is none.
   */
  private String getLafClassName(String name)
  {
    UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
    for (int i = 0; i < info.length; i++)
      if (name.equals(info[i].getName()))
        return info[i].getClassName();
    return "";
  }

  // generated comp
  private javax.swing.JPanel mButtonPanel;
  private javax.swing.JButton mCancelButton;
  private javax.swing.JCheckBox mConfirmClosingCheckBox;
  private javax.swing.JRadioButton mDeRadioButton;
  private javax.swing.JRadioButton mDefRadioButton;
  private javax.swing.JRadioButton mEnRadioButton;
  private javax.swing.JPanel mFlagsPanel;
  private javax.swing.JButton mHelpButton;
  private javax.swing.ButtonGroup mLanguageButtonGroup;
  private javax.swing.JPanel mLanguagePanel;
  private javax.swing.JButton mOkButton;
  private javax.swing.JPanel mPlafPanel;
  private javax.swing.ButtonGroup mPlafbuttonGroup;
  private javax.swing.JCheckBox mTooltipsCheckBox;
}
