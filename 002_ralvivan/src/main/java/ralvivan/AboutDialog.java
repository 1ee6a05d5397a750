/*
 * Builds an About dialog with three tabs. The first tab holds the product title, a picture,
 * version and contact labels, and a hidden clickable panel; the second holds a license text read
 * from disk; the third holds a monospaced listing of Java system properties, environment variables
 * and heap figures. The constructor first lays out every widget in initComponents, then fills the
 * version label, the license and the system text, and asks the owning RalviVan object for a
 * position. The owner also supplies the home directory, the version string and the browser launch.
 * Closing through OK or the window frame records a status, hides and disposes the dialog, and
 * getReturnStatus reports it afterwards.
 */
package ralvivan;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

//-----------------------------------------------------------------------------
// class AboutDialog
//-----------------------------------------------------------------------------
public class AboutDialog extends javax.swing.JDialog {

    //-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------

    public static final int RET_CANCEL = 0;
    /**
     * Values reported by getReturnStatus: the OK button yields RET_OK, and closing the window
     * through its frame yields RET_CANCEL.
     */
    public static final int RET_OK = 1;

    //-------------------------------------------------------------------------
    // class data members
    //-------------------------------------------------------------------------

    RalviVan mAppl;

    //-------------------------------------------------------------------------
    // local data members
    //-------------------------------------------------------------------------

    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JPanel mAboutPanel;
    private javax.swing.JLabel mAuthorLabel;
    private javax.swing.JPanel mButtonPanel;
    private javax.swing.JLabel mCopyrightLabel;
    private javax.swing.JLabel mDescr1Label;
    private javax.swing.JLabel mDescr2Label;
    private javax.swing.JLabel mDescr3Label;
    private javax.swing.JLabel mDummyLabel;
    private javax.swing.JLabel mEmailLabel;
    private javax.swing.JLabel mFcmLabel;
    private javax.swing.JLabel mLicenceLabel;
    private javax.swing.JPanel mLicensePanel;
    private javax.swing.JScrollPane mLicenseScrollPane;
    private javax.swing.JTextArea mLicenseTextArea;
    private javax.swing.JButton mOkButton;
    private javax.swing.JLabel mPayPalLabel;
    private javax.swing.JPanel mPayPalPanel;
    private javax.swing.JLabel mPicLabel;
    private javax.swing.JPanel mSystemPanel;
    private javax.swing.JScrollPane mSystemScrollPane;
    private javax.swing.JTabbedPane mTabbedPane;
    private javax.swing.JTextArea mTextArea;
    private javax.swing.JLabel mTitleLabel;
    private javax.swing.JPanel mTitlePanel;
    private javax.swing.JLabel mVersionLabel;
    private javax.swing.JPanel mVersionPanel;
    private javax.swing.JLabel mWebLabel;
    /**
     * Only doClose changes this, so the status stays RET_CANCEL unless the OK button has been
     * pressed.
     */
    private int returnStatus = RET_CANCEL;
    // End of variables declaration//GEN-END:variables

    //-------------------------------------------------------------------------
    // AboutDialog
    //-------------------------------------------------------------------------
    public AboutDialog(RalviVan appl, Dialog.ModalityType mt) {

        // The application object is the owner window, and the caller chooses the modality.
        super(appl, mt);

        // Must run first, because every widget field is null until it has run, and it ends with
        // pack(), which fixes the size used below for placement.
        initComponents();
        // Nothing inside initComponents reads mAppl, but every later step and the panel listeners
        // do.
        mAppl = appl;

        //
        // Add last change date of RalviVan.jar to version info
        //
        File file;
        try {
            // The code source location is the jar or the class directory the application was
            // loaded from; toURI may throw URISyntaxException, and the File is built from that
            // URI.
            file = new File(RalviVan.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());

            SimpleDateFormat dateFormat = new SimpleDateFormat();

            // lastModified gives milliseconds since the epoch, or 0 when the file cannot be read.
            // DateFormat formats a Number as such a millisecond value, using the default locale's
            // short pattern.
            String lastChangeDate = dateFormat.format(file.lastModified());

            // Joins the owner's version string with the date, giving for example "Version 1.0, "
            // followed by the formatted date.
            String version = "Version " + mAppl.getVersion() + ", "
                    + lastChangeDate;
            mVersionLabel.setText(version);

        } catch (URISyntaxException ex) {
            // On failure the label keeps the plain "Version" text set in initComponents, and only
            // the log records the error.
            Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE,
                    null, ex);
        }

        setLicenseText();
        setSystemText();

        // Uses the packed width and height, so this placement depends on pack() having run in
        // initComponents.
        setLocation(mAppl.calcDlgPos(getWidth(), getHeight()));

        // GridBagLayout gives no space to invisible components, so this row collapses; its mouse
        // listeners stay attached but cannot fire while the panel is hidden.
        mPayPalPanel.setVisible(false);

    } // end of AboutDialog()

    //-------------------------------------------------------------------------
    // setLicenseText()
    //-------------------------------------------------------------------------
    private void setLicenseText() {

        // Loads a language-specific license file into the license tab, or shows an error line in
        // its place.
        String licenseText;
        StringBuilder sb;
        String language = Locale.getDefault().getLanguage();
        // The file name follows the default locale's language code: a German default gives
        // "<home>/doc/license_de.txt". No other language is tried as a fallback.
        String licenseFilePath = mAppl.getApplHomeDir() + "/doc/license_"
                + language + ".txt";
        String errorString = licenseFilePath + " could not be read!";
        // Starts as null so the finally block can tell whether the file was ever opened.
        FileReader in = null;

        sb = new StringBuilder();

        try {
            in = new FileReader(licenseFilePath);
            int c;

            // Reads one character at a time until read() returns -1; FileReader decodes with the
            // platform default charset.
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }

            licenseText = sb.toString();
        } catch (FileNotFoundException e) {
            // A missing file and a read error both show the path with a message, so the tab is
            // never left empty.
            licenseText = errorString;
        } catch (IOException e) {
            licenseText = errorString;
        } finally {
            // An error on close is ignored, because the text has already been captured.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignore) {
            }
        }

        mLicenseTextArea.setText(licenseText);
        // Moving the caret to the start keeps the view at the top of the text.
        mLicenseTextArea.setCaretPosition(0);

    } // end of setLicenseText

    //-------------------------------------------------------------------------
    // setSystemText
    //-------------------------------------------------------------------------
    public void setSystemText() {

        // Builds three framed sections: system properties, environment variables and memory usage.
        // Each section is sorted or padded so that the colons line up at column 32 in the
        // monospaced text area.
        Enumeration e = java.lang.System.getProperties().propertyNames();
        String prop;
        String key;
        StringBuilder sb = new StringBuilder("");
        // Runtime reports bytes, and a divisor of 1 leaves the figures in bytes.
        long divisor = 1;

        Runtime runtime = Runtime.getRuntime();
        long freeMemory = runtime.freeMemory() / divisor;
        long totalMemory = runtime.totalMemory() / divisor;
        long maxMemory = runtime.maxMemory() / divisor;

        // Used memory is the heap currently reserved minus its free part; maxMemory is the limit
        // the heap may grow to.
        long usedMemory = totalMemory - freeMemory;

        // %,d inserts the default locale's grouping separator: in an English locale 1048576
        // becomes "1,048,576".
        String totalMemoryStr = String.format("%,d", totalMemory);
        String maxMemoryStr = String.format("%,d", maxMemory);
        String usedMemoryStr = String.format("%,d", usedMemory);

        // The set sorts whole "key: value" lines, not bare keys. Because '.' sorts before ':',
        // "java.version.date: ..." is placed before "java.version: ...". Property keys are unique,
        // so no line is lost.
        TreeSet<String> set = new TreeSet<>();

        String lineSeparator = System.getProperty("line.separator");

        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            // The separator would be invisible or would break the line, so each of its characters
            // is shown as a number: "\r\n" gives "line.separator: 13 10 " and "\n" gives
            // "line.separator: 10 ".
            if (key.equals("line.separator")) {
                // show the separator characters as their numeric codes
                String str = System.getProperty(key);
                prop = key + ": ";
                for (int i = 0; i < str.length(); i++) {
                    prop += ((int) str.charAt(i)) + " ";
                }

            } else {
                // Every other property is shown with its value as it is.
                prop = key + ": " + System.getProperty(key);
            }
            set.add(prop);
        }

        sb.append("------------------------------------------------------------")
                .append(lineSeparator);
        sb.append("Java System Properties:").append(lineSeparator);
        sb.append("------------------------------------------------------------")
                .append(lineSeparator);

        String s;

        for (Iterator it = set.iterator(); it.hasNext();) {

            // The leading space makes pos equal to the key length plus one.
            s = " " + it.next() + "\n";

            int pos = s.indexOf(':');

            // right-align the keys at the colon
            String spaceStr = "";

            // Pads so that the colon lands at index 32. For "os.name", pos is 8, so 24 spaces are
            // added and the colon ends up at index 32. Keys of 31 or more characters get no
            // padding and push their colon further right.
            for (int i = 0; i < (32 - pos); i++) {
                spaceStr = spaceStr + " ";
            }
            sb.append(spaceStr + s);
        }

        sb.append("------------------------------------------------------------")
                .append(lineSeparator);
        sb.append("Environment Variables:").append(lineSeparator);
        sb.append("------------------------------------------------------------")
                .append(lineSeparator);

        // Get all the environment variables

        Map<String, String> env = System.getenv();

        // Sort the environment hash_map keys

        TreeMap<String, String> sortedMap = new TreeMap<>();

        // System.getenv has no defined order, so the entries are copied into a TreeMap to list
        // them by variable name.
        sortedMap.putAll(env);

        String envKey;

        for (Iterator i = sortedMap.keySet().iterator(); i.hasNext();) {
            envKey = (String) i.next();
            // %32s right-aligns the name in 32 columns, so the colon falls at index 32, the same
            // column as in the properties section. Longer names are not truncated.
            sb.append(String.format("%32s: %s\n", envKey, env.get(envKey)));
        }

        sb.append("------------------------------------------------------------")
                .append(lineSeparator);

        sb.append("Memory Usage:").append(lineSeparator);
        sb.append("------------------------------------------------------------")
                .append(lineSeparator);

        // Each of the three labels is 14 characters long with its own spaces, so after the %32s
        // padding their colons line up with one another.
        sb.append(String.format("%32s", " Used Memory: ")).append(usedMemoryStr)
                .append("\n");
        sb.append(String.format("%32s", "Total Memory: ")).append(totalMemoryStr)
                .append("\n");
        sb.append(String.format("%32s", " Max. Memory: ")).append(maxMemoryStr)
                .append("\n");
        sb.append("------------------------------------------------------------");

        // Both the caret and the scrollbar are reset so the tab opens at the top of the listing.
        mTextArea.setText(sb.toString());
        mTextArea.setCaretPosition(0);
        mSystemScrollPane.getVerticalScrollBar().setValue(0);

    } // end of setSystemText()

    //-------------------------------------------------------------------------
    // getReturnStatus
    //-------------------------------------------------------------------------
    public int getReturnStatus() {

        // Meaningful once the dialog has been closed through doClose.
        return returnStatus;

    } // end of getReturnStatus()

    //-------------------------------------------------------------------------
    // initComponents
    //-------------------------------------------------------------------------
    private void initComponents() {//GEN-BEGIN:initComponents

        jTabbedPane1 = new javax.swing.JTabbedPane();
        mTabbedPane = new javax.swing.JTabbedPane();
        mAboutPanel = new javax.swing.JPanel();
        mTitlePanel = new javax.swing.JPanel();
        mFcmLabel = new javax.swing.JLabel();
        mTitleLabel = new javax.swing.JLabel();
        mPicLabel = new javax.swing.JLabel();
        mDescr1Label = new javax.swing.JLabel();
        mDescr2Label = new javax.swing.JLabel();
        mDummyLabel = new javax.swing.JLabel();
        mDescr3Label = new javax.swing.JLabel();
        mVersionPanel = new javax.swing.JPanel();
        mVersionLabel = new javax.swing.JLabel();
        mCopyrightLabel = new javax.swing.JLabel();
        mAuthorLabel = new javax.swing.JLabel();
        mLicenceLabel = new javax.swing.JLabel();
        mEmailLabel = new javax.swing.JLabel();
        mWebLabel = new javax.swing.JLabel();
        mPayPalPanel = new javax.swing.JPanel();
        mPayPalLabel = new javax.swing.JLabel();
        mLicensePanel = new javax.swing.JPanel();
        mLicenseScrollPane = new javax.swing.JScrollPane();
        mLicenseTextArea = new javax.swing.JTextArea();
        mSystemPanel = new javax.swing.JPanel();
        mSystemScrollPane = new javax.swing.JScrollPane();
        mTextArea = new javax.swing.JTextArea();
        mButtonPanel = new javax.swing.JPanel();
        mOkButton = new javax.swing.JButton();

        // Supplies the localized texts; a key missing from the bundle makes getString throw
        // MissingResourceException.
        ResourceBundle bundle =
                ResourceBundle.getBundle("ralvivan/RalviVan");

        setTitle(bundle.getString("ABOUT-DLG_TITLE"));
        // Closing through the window frame goes to closeDialog, which records RET_CANCEL.
        addWindowListener(
                new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // The content pane has two rows: the tabs, which stretch, and below them the button panel,
        // anchored to the east.
        getContentPane().setLayout(new java.awt.GridBagLayout());

        mAboutPanel.setLayout(new java.awt.GridBagLayout());

        mTitlePanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        mTitlePanel.setLayout(new java.awt.GridBagLayout());

        // The title panel stacks its labels in one column: the name at row 0, the picture at row
        // 1, the subtitle at row 2 and the descriptions at rows 3 to 5. The rows with weighty 2
        // take twice the extra height of those with weight 1.
        mFcmLabel.setFont(new java.awt.Font("Tahoma", Font.BOLD, 24));
        mFcmLabel.setText("Camera RC");
        java.awt.GridBagConstraints gridBagConstraints1 =
                new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.weighty = 2.0;
        gridBagConstraints1.insets = new java.awt.Insets(5, 0, 0, 0);
        mTitlePanel.add(mFcmLabel, gridBagConstraints1);

        mTitleLabel.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 18));
        mTitleLabel.setText("Camera Remote Control");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weighty = 2.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        mTitlePanel.add(mTitleLabel, gridBagConstraints);

        // The picture is loaded from the classpath, so it must be packaged with the classes.
        mPicLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pics/about_notebook_and_camera.png")));
        java.awt.GridBagConstraints gridBagConstraints4 =
                new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.insets = new java.awt.Insets(17, 17, 17, 17);
        mTitlePanel.add(mPicLabel, gridBagConstraints4);

        mDescr1Label.setText(bundle.getString("ABOUT-DLG_DESCR_1"));
        java.awt.GridBagConstraints gridBagConstraints2 =
                new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 3;
        gridBagConstraints2.weighty = 1.0;
        mTitlePanel.add(mDescr1Label, gridBagConstraints2);

        mDescr2Label.setText(bundle.getString("ABOUT-DLG_DESCR_2"));
        java.awt.GridBagConstraints gridBagConstraints5 =
                new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 4;
        gridBagConstraints5.weighty = 1.0;
        mTitlePanel.add(mDescr2Label, gridBagConstraints5);

        mDummyLabel.setText(" ");
        java.awt.GridBagConstraints gridBagConstraints3 =
                new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        mTitlePanel.add(mDummyLabel, gridBagConstraints3);

        mDescr3Label.setText(bundle.getString("ABOUT-DLG_DESCR_3"));
        java.awt.GridBagConstraints gridBagConstraints6 =
                new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 5;
        gridBagConstraints6.weightx = 0.5;
        gridBagConstraints6.insets = new java.awt.Insets(0, 0, 5, 0);
        mTitlePanel.add(mDescr3Label, gridBagConstraints6);

        java.awt.GridBagConstraints gridBagConstraints22 =
                new java.awt.GridBagConstraints();
        // The title panel fills its cell, and its weighty of 5 against 1 for each panel below it
        // gives it most of the extra height.
        gridBagConstraints22.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints22.weighty = 5.0;
        gridBagConstraints22.insets = new java.awt.Insets(10, 10, 10, 10);
        mAboutPanel.add(mTitlePanel, gridBagConstraints22);

        mVersionPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        mVersionPanel.setFocusCycleRoot(true);
        mVersionPanel.setLayout(new java.awt.GridBagLayout());

        mVersionLabel.setText("Version");
        java.awt.GridBagConstraints gridBagConstraints7 =
                new java.awt.GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.weighty = 1.0;
        gridBagConstraints7.insets = new java.awt.Insets(6, 0, 0, 0);
        mVersionPanel.add(mVersionLabel, gridBagConstraints7);

        mCopyrightLabel.setText("Copyright (c) 2015 - 2022 by");
        java.awt.GridBagConstraints gridBagConstraints8 =
                new java.awt.GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 1;
        gridBagConstraints8.weighty = 1.0;
        mVersionPanel.add(mCopyrightLabel, gridBagConstraints8);

        mAuthorLabel.setText("Jan Beispiel, Germany");
        java.awt.GridBagConstraints gridBagConstraints9 =
                new java.awt.GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 2;
        gridBagConstraints9.weighty = 1.0;
        mVersionPanel.add(mAuthorLabel, gridBagConstraints9);

        mLicenceLabel.setText(bundle.getString("ABOUT-DLG_PUBLISHED"));
        java.awt.GridBagConstraints gridBagConstraints15 =
                new java.awt.GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 3;
        gridBagConstraints15.weighty = 1.0;
        gridBagConstraints15.insets = new java.awt.Insets(0, 5, 0, 5);
        mVersionPanel.add(mLicenceLabel, gridBagConstraints15);

        mEmailLabel.setText(bundle.getString("ABOUT-DLG_E-MAIL"));
        java.awt.GridBagConstraints gridBagConstraints45 =
                new java.awt.GridBagConstraints();
        gridBagConstraints45.gridx = 0;
        gridBagConstraints45.gridy = 4;
        gridBagConstraints45.weighty = 1.0;
        mVersionPanel.add(mEmailLabel, gridBagConstraints45);

        mWebLabel.setText("Web: http://www.jan-beispiel.example");
        java.awt.GridBagConstraints gridBagConstraints10 =
                new java.awt.GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        gridBagConstraints10.gridy = 5;
        gridBagConstraints10.weighty = 1.0;
        gridBagConstraints10.insets = new java.awt.Insets(0, 0, 6, 0);
        mVersionPanel.add(mWebLabel, gridBagConstraints10);

        java.awt.GridBagConstraints gridBagConstraints11 =
                new java.awt.GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 1;
        gridBagConstraints11.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints11.weightx = 1.0;
        gridBagConstraints11.weighty = 1.0;
        gridBagConstraints11.insets = new java.awt.Insets(0, 10, 10, 10);
        // Row 1 of the about tab, directly under the title panel and filling the full width.
        mAboutPanel.add(mVersionPanel, gridBagConstraints11);

        mPayPalPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        mPayPalPanel.setName("mPayPalPanel"); // NOI18N
        // These handlers make the panel act like a link: a hand cursor while the pointer is over
        // it, and a browser launch on a click.
        mPayPalPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                mPayPalPanelMouseClicked(evt);
            }

            public void mouseEntered(java.awt.event.MouseEvent evt) {
                mPayPalPanelMouseEntered(evt);
            }

            public void mouseExited(java.awt.event.MouseEvent evt) {
                mPayPalPanelMouseExited(evt);
            }
        });

        mPayPalLabel.setText(bundle.getString("ABOUT-DLG_PAYPAL"));
        mPayPalPanel.add(mPayPalLabel);

        java.awt.GridBagConstraints gridBagConstraints2222 = new java.awt.GridBagConstraints();
        gridBagConstraints2222.gridx = 0;
        gridBagConstraints2222.gridy = 2;
        gridBagConstraints2222.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints2222.weightx = 1.0;
        gridBagConstraints2222.weighty = 1.0;
        gridBagConstraints2222.insets = new java.awt.Insets(0, 10, 10, 10);
        // Row 2, under the version panel; the constructor hides it again.
        mAboutPanel.add(mPayPalPanel, gridBagConstraints2222);

        // Tabs keep the order in which they are added: about, license, system.
        mTabbedPane.addTab("Camera RC", mAboutPanel);

        mLicensePanel.setMinimumSize(new java.awt.Dimension(330, 24));
        // componentShown fires whenever the panel becomes visible, as on a tab switch, and the
        // handler then scrolls back to the top.
        mLicensePanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                mLicensePanelComponentShown(evt);
            }
        });
        mLicensePanel.setLayout(new java.awt.GridBagLayout());

        // The area is read-only, with the button background so it reads as a display area; word
        // wrapping keeps long license lines inside the view.
        mLicenseTextArea.setEditable(false);
        mLicenseTextArea.setBackground(javax.swing.UIManager.getDefaults().getColor("Button.background"));
        mLicenseTextArea.setColumns(20);
        mLicenseTextArea.setLineWrap(true);
        mLicenseTextArea.setRows(5);
        mLicenseTextArea.setWrapStyleWord(true);
        mLicenseTextArea.setMargin(new java.awt.Insets(3, 3, 3, 3));
        mLicenseScrollPane.setViewportView(mLicenseTextArea);

        java.awt.GridBagConstraints gridBagConstraintsLicenseScroll = new java.awt.GridBagConstraints();
        gridBagConstraintsLicenseScroll.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraintsLicenseScroll.weightx = 1.0;
        gridBagConstraintsLicenseScroll.weighty = 1.0;
        mLicensePanel.add(mLicenseScrollPane, gridBagConstraintsLicenseScroll);

        mTabbedPane.addTab(bundle.getString("ABOUT-DLG_LICENSE"),
                mLicensePanel);

        mSystemPanel.setPreferredSize(new java.awt.Dimension(300, 100));
        mSystemPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                mSystemPanelComponentShown(evt);
            }
        });
        mSystemPanel.setLayout(new java.awt.GridBagLayout());

        mTextArea.setEditable(false);
        mTextArea.setBackground(javax.swing.UIManager.getDefaults().getColor("Button.background"));
        mTextArea.setColumns(20);
        // A monospaced font is needed for the padded columns to line up; line wrap stays off so no
        // padded line is broken.
        mTextArea.setFont(new java.awt.Font("Monospaced", Font.PLAIN, 11));
        mTextArea.setRows(5);
        mSystemScrollPane.setViewportView(mTextArea);

        java.awt.GridBagConstraints gridBagConstraintsSystemScroll = new java.awt.GridBagConstraints();
        gridBagConstraintsSystemScroll.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraintsSystemScroll.weightx = 1.0;
        gridBagConstraintsSystemScroll.weighty = 1.0;
        mSystemPanel.add(mSystemScrollPane, gridBagConstraintsSystemScroll);

        mTabbedPane.addTab("System", mSystemPanel);

        java.awt.GridBagConstraints gridBagConstraintsTabbedPane =
                new java.awt.GridBagConstraints();
        gridBagConstraintsTabbedPane.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraintsTabbedPane.weightx = 1.0;
        gridBagConstraintsTabbedPane.weighty = 1.0;
        getContentPane().add(mTabbedPane, gridBagConstraintsTabbedPane);

        // With rows fixed at 1, GridLayout ignores the column count and derives the columns from
        // the number of components, so the single OK button fills the panel.
        mButtonPanel.setLayout(new java.awt.GridLayout(1, 2, 6, 0));

        // The mnemonic O lets the keyboard trigger OK.
        mOkButton.setMnemonic('o');
        mOkButton.setText(" OK ");
        mOkButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mOkButtonActionPerformed(evt);
            }
        });
        mButtonPanel.add(mOkButton);

        java.awt.GridBagConstraints gridBagConstraints1014 =
                new java.awt.GridBagConstraints();
        gridBagConstraints1014.gridx = 0;
        gridBagConstraints1014.gridy = 1;
        gridBagConstraints1014.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints1014.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(mButtonPanel, gridBagConstraints1014);

        // Sizes the dialog to its preferred content size; the constructor relies on this for
        // getWidth and getHeight.
        pack();
    }//GEN-END:initComponents

    //-------------------------------------------------------------------------
    // mSystemPanelComponentShown
    //-------------------------------------------------------------------------
    private void mSystemPanelComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_mSystemPanelComponentShown
        // Runs on every display of the system tab, so it always opens at the top of the listing.
        mSystemScrollPane.getVerticalScrollBar().setValue(0);
    }//GEN-LAST:event_mSystemPanelComponentShown

    //-------------------------------------------------------------------------
    // mLicensePanelComponentShown
    //-------------------------------------------------------------------------
    private void mLicensePanelComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_mLicensePanelComponentShown
        // Runs on every display of the license tab, with the same reset to the top.
        mLicenseScrollPane.getVerticalScrollBar().setValue(0);
    }//GEN-LAST:event_mLicensePanelComponentShown

    //-------------------------------------------------------------------------
    // mOkButtonActionPerformed
    //-------------------------------------------------------------------------
    private void mOkButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mOkButtonActionPerformed
        // The only path that records RET_OK.
        doClose(RET_OK);
    }//GEN-LAST:event_mOkButtonActionPerformed

    //-------------------------------------------------------------------------
    // closeDialog
    //-------------------------------------------------------------------------
    private void closeDialog(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeDialog
        // Closing through the frame counts as cancel.
        doClose(RET_CANCEL);
    }//GEN-LAST:event_closeDialog

    //-------------------------------------------------------------------------
    // mPayPalPanelMouseClicked
    //-------------------------------------------------------------------------
    private void mPayPalPanelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_mPayPalPanelMouseClicked
        // Hands a fixed address to the owner's browser launcher; this runs only if the panel has
        // been made visible.
        mAppl.openBrowser("https://www.paypal.me/JanBeispiel");
    }//GEN-LAST:event_mPayPalPanelMouseClicked

    //-------------------------------------------------------------------------
    // mPayPalPanelMouseEntered
    //-------------------------------------------------------------------------
    private void mPayPalPanelMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_mPayPalPanelMouseEntered
        // The cursor is set on the whole dialog, so it shows as a hand while the pointer is over
        // the panel, and on exit the next handler restores it.
        setCursor(new Cursor(Cursor.HAND_CURSOR));
    }//GEN-LAST:event_mPayPalPanelMouseEntered

    //-------------------------------------------------------------------------
    // mPayPalPanelMouseExited
    //-------------------------------------------------------------------------
    private void mPayPalPanelMouseExited(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_mPayPalPanelMouseExited
        // Puts back the default cursor on the whole dialog once the pointer leaves the panel.
        setCursor(Cursor.getDefaultCursor());
    }//GEN-LAST:event_mPayPalPanelMouseExited

    //-------------------------------------------------------------------------
    // doClose
    //-------------------------------------------------------------------------
    private void doClose(int retStatus) {

        // The status is stored before hiding, so it is readable once a modal setVisible(true)
        // returns in the caller; dispose then releases the dialog's native resources.
        returnStatus = retStatus;
        setVisible(false);
        dispose();

    } // end of doClose()

} // end of class AboutDialog
//-----------------------------------------------------------------------------
