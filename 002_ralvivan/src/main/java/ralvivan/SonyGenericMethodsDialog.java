/*
 * Swing dialog that sends a user-chosen request to the camera through SonyCameraProxy and shows
 * the reply as text. Choosing a service fills the method box, choosing a method fills the
 * parameter-types label, and the send button passes service, method and the typed parameter string
 * to triggerMethod. setCameraProxy must run before setServiceList(true) and before any user
 * action, because every handler calls the proxy. Clearing and refilling the combo boxes fires
 * their listeners in a chain, so each handler first checks for an empty selection.
 */
package ralvivan;

import java.util.ArrayList;
import java.util.ResourceBundle;

public class SonyGenericMethodsDialog extends javax.swing.JDialog {

    /**
     * Owning application, used only to place the dialog and to open the manual.
     */
    private final RalviVan mAppl;
    /**
     * Null until setCameraProxy runs; setServiceList(true) and all three camera handlers use it
     * without a null check.
     */
    private SonyCameraProxy mCameraProxy = null;

    /**
     * No listener fires here, so the boxes keep their items until setServiceList or a selection
     * change asks the new proxy.
     */
    public void setCameraProxy(SonyCameraProxy aCameraProxy) {
        mCameraProxy = aCameraProxy;
    }

    /**
     * @return the service selected by the user
     */
    public String getService() {
        // Returns null when the service box is empty, for example after setServiceList(false).
        return (String)mServiceComboBox.getSelectedItem();
    }

    /**
     * Creates a generic dialog.
     * 
     * This dialog allows the user to select a service and one of its
     * methods, enter the parameters and send the command to the
     * connected camera. The response is shown in the dialog.
     *
     * @param aParent
     * @param aType
     */
    public SonyGenericMethodsDialog(RalviVan aParent, java.awt.Dialog.ModalityType aType) {
        super(aParent, aType);
        mAppl = aParent;
        initComponents();
        // Runs after initComponents because pack() there gives the dialog its real size; before
        // it, getWidth and getHeight would be zero.
        setLocation(mAppl.calcDlgPos(getWidth(), getHeight()));
    }

    /**
     * Creates a list of services supported by the connected camera.
     * @param aUpdate true if the list of services has to be filled, 
     * false if it has to be cleared.
     */
    public void setServiceList(boolean aUpdate) {
        if (aUpdate) {
            // The returned array must not be null; its length is read without a check.
            final String[] serviceListStrAr = mCameraProxy.getServiceListStrAr();
            // Clearing first keeps a second update from appending duplicates. Adding the first
            // item to the emptied box selects it, which fires mServiceComboBoxActionPerformed and
            // in turn refills the method box.
            mServiceComboBox.removeAllItems();
            for (int i = 0; i < serviceListStrAr.length; i++) {
                mServiceComboBox.addItem(serviceListStrAr[i]);
            }
        } else {
            // Clearing leaves no selection, so the service handler returns early and the method
            // box keeps its items.
            mServiceComboBox.removeAllItems();
        }
    }

    /**
     * Sets the combo box with methods of the selected service
     * @param aMethodList
     */
    public void setMethodComboBox(ArrayList<String> aMethodList)
    {
        // remember old selection
        String selItemStr = (String)mMethodComboBox.getSelectedItem();
        // fill the combo box with new items
        mMethodComboBox.removeAllItems();
        // Logs the item count right after clearing, which is expected to be 0.
        Log.logMsg(Log.Type.DBG, "count: " + mMethodComboBox.getItemCount());
        // Adding to the emptied box auto-selects the first method. If the remembered name is not
        // among the new items, setSelectedItem on this non-editable box ignores it, so the first
        // item stays selected.
        for (String methodStr : aMethodList) {
            mMethodComboBox.addItem(methodStr);
            if (methodStr.equals(selItemStr)) {
                selItemStr = methodStr;
            }
        }
        // select old selected item or first one
        mMethodComboBox.setSelectedItem(selItemStr);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        mMethodPanel = new javax.swing.JPanel();
        mServiceLabel = new javax.swing.JLabel();
        mServiceComboBox = new javax.swing.JComboBox<String>();
        mMethodLabel = new javax.swing.JLabel();
        mMethodComboBox = new javax.swing.JComboBox<String>();
        mParamLabel = new javax.swing.JLabel();
        mParamTextField = new javax.swing.JTextField();
        mResponseLabel = new javax.swing.JLabel();
        mInParamsLabelLabel = new javax.swing.JLabel();
        mInParamsLabel = new javax.swing.JLabel();
        mResponseScrollPane = new javax.swing.JScrollPane();
        mResponseTextArea = new javax.swing.JTextArea();
        mButtonPanel = new javax.swing.JPanel();
        mHelpButton = new javax.swing.JButton();
        mMethodTriggerButton = new javax.swing.JButton();
        mCloseButton = new javax.swing.JButton();

        // Closing with the window frame disposes the dialog, the same end state as the Close
        // button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Every bundle key read below must exist, or getString throws MissingResourceException
        // while the dialog is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");
        setTitle(bundle.getString("GENERIC-METHODS-DLG_CAMERA-COMMANDS"));
        setPreferredSize(new java.awt.Dimension(400, 400));
        getContentPane().setLayout(new java.awt.GridBagLayout());

        mMethodPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        mMethodPanel.setLayout(new java.awt.GridBagLayout());

        mServiceLabel.setDisplayedMnemonic('v');
        mServiceLabel.setLabelFor(mServiceComboBox);
        mServiceLabel.setText("Service:");
        // The grid rows are 0 service, 1 method, 2 parameter types, 3 parameters and 4 response,
        // with labels in column 0 and fields in column 1.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        mMethodPanel.add(mServiceLabel, gridBagConstraints);

        // The model is set before the listener is added, so these first items fire no handler
        // during construction, while mCameraProxy is still null.
        mServiceComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        mServiceComboBox.setToolTipText(bundle.getString("GENERIC-METHODS-DLG_SERVICE_TT"));
        mServiceComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mServiceComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        mMethodPanel.add(mServiceComboBox, gridBagConstraints);

        mMethodLabel.setDisplayedMnemonic('m');
        mMethodLabel.setLabelFor(mMethodComboBox);
        mMethodLabel.setText(bundle.getString("GENERIC-METHODS-DLG_METHOD"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        mMethodPanel.add(mMethodLabel, gridBagConstraints);

        // Like the service box, the model goes in before the listener, so construction never calls
        // the proxy.
        mMethodComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        mMethodComboBox.setToolTipText(bundle.getString("GENERIC-METHODS-DLG_METHOD_TT"));
        mMethodComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mMethodComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // With weighty 0.1 the method and parameter rows take only a small share of extra height;
        // the response row, at weighty 1.0, takes most of it.
        gridBagConstraints.weighty = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        mMethodPanel.add(mMethodComboBox, gridBagConstraints);

        mParamLabel.setDisplayedMnemonic('p');
        mParamLabel.setLabelFor(mParamTextField);
        mParamLabel.setText(bundle.getString("GENERIC-METHODS-DLG_PARAMETERS"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        mMethodPanel.add(mParamLabel, gridBagConstraints);

        mParamTextField.setToolTipText(bundle.getString("GENERIC-METHODS-DLG_PARAMETERS_TT"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        mMethodPanel.add(mParamTextField, gridBagConstraints);

        // The mnemonic is the first character of a localized string, so that resource must not be
        // empty or charAt(0) throws.
        mResponseLabel.setDisplayedMnemonic(bundle.getString("GENERIC-METHODS-DLG_RESPONSE_MNEMONIC").charAt(0));
        mResponseLabel.setLabelFor(mResponseTextArea);
        mResponseLabel.setText(bundle.getString("GENERIC-METHODS-DLG_RESPONSE"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(5, 3, 5, 3);
        mMethodPanel.add(mResponseLabel, gridBagConstraints);

        // Created after the parameter row but placed in grid row 2, so it shows between the method
        // and parameter rows.
        mInParamsLabelLabel.setText(bundle.getString("GENERIC-METHODS-DLG_PARAM-TYPES"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        mMethodPanel.add(mInParamsLabelLabel, gridBagConstraints);

        // Initial text only; mMethodComboBoxActionPerformed replaces it as soon as a method is
        // selected.
        mInParamsLabel.setText("bool string");
        mInParamsLabel.setToolTipText(bundle.getString("GENERIC-METHODS-DLG_PARAM-TYPES_TT"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        mMethodPanel.add(mInParamsLabel, gridBagConstraints);

        mResponseTextArea.setColumns(20);
        mResponseTextArea.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12)); // NOI18N
        mResponseTextArea.setRows(5);
        mResponseTextArea.setToolTipText(bundle.getString("GENERIC-METHODS-DLG_RESPONSE_TT"));
        mResponseScrollPane.setViewportView(mResponseTextArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        // fill BOTH with weights 1.0 lets the response area grow with the dialog, while the other
        // rows keep their preferred height.
        mMethodPanel.add(mResponseScrollPane, gridBagConstraints);

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(5, 5, 5, 5);
        // The method panel takes all extra space in the content pane, and the button panel below
        // it keeps its preferred size.
        getContentPane().add(mMethodPanel, gridBagConstraints1);

        // A one-row GridLayout gives the three buttons equal width with a 6-pixel gap.
        mButtonPanel.setLayout(new java.awt.GridLayout(1, 3, 6, 0));

        mHelpButton.setMnemonic('h');
        mHelpButton.setText(bundle.getString("BUTTON_HELP"));
        mHelpButton.setToolTipText(bundle.getString("BUTTON_HELP_TT"));
        mHelpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mHelpButtonActionPerformed(evt);
            }
        });
        mButtonPanel.add(mHelpButton);

        mMethodTriggerButton.setMnemonic('s');
        mMethodTriggerButton.setText(bundle.getString("GENERIC-METHODS-DLG_SEND"));
        mMethodTriggerButton.setToolTipText(bundle.getString("GENERIC-METHODS-DLG_SEND_TT"));
        mMethodTriggerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mMethodTriggerButtonActionPerformed(evt);
            }
        });
        mButtonPanel.add(mMethodTriggerButton);

        mCloseButton.setMnemonic('c');
        mCloseButton.setText(bundle.getString("BUTTON_CLOSE"));
        mCloseButton.setToolTipText(bundle.getString("BUTTON_CLOSE_TT"));
        mCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mCloseButtonActionPerformed(evt);
            }
        });
        mButtonPanel.add(mCloseButton);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.gridwidth = 3;
        // EAST anchoring keeps the buttons at the right edge when the dialog is widened.
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints2.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(mButtonPanel, gridBagConstraints2);

        // pack() sizes the dialog from the 400×400 preferred size and the components; the
        // constructor relies on this size for positioning.
        pack();
    }

    private void mServiceComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // fill the combo box with methods
        String servStr = (String)mServiceComboBox.getSelectedItem();
        // Clearing the service box fires this handler with no selection, so it returns before
        // asking the proxy.
        if (servStr == null) {
            return;
        }
        String[] methodsStrAr = null;
        // Get the list of available methods which can be called at the moment
        if (servStr.equals("camera")) {
            methodsStrAr = mCameraProxy.getAvailableCameraMethodsStrAr();
        } else {
            methodsStrAr = mCameraProxy.getServiceMethodsStrAr(servStr);
        }
        // The proxy must return an array, even an empty one, since its length is read directly.
        int len = methodsStrAr.length;
        // Refilling selects the first method, which fires mMethodComboBoxActionPerformed and
        // updates the parameter-types label.
        mMethodComboBox.removeAllItems();
        for (int ic = 0; ic < len; ic++) {
            mMethodComboBox.addItem(methodsStrAr[ic]);
        }
    }

    private void mMethodComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // fill the label with parameter types
        String servStr = (String)mServiceComboBox.getSelectedItem();
        String apiStr = (String)mMethodComboBox.getSelectedItem();
        // Both boxes fire this handler while being cleared or refilled, so a missing service or
        // method is skipped.
        if (servStr == null || apiStr == null) {
            return;
        }
        // The types are joined with ", ", so ["bool", "string"] becomes "bool, string" and an
        // empty array leaves the label empty.
        String[] typesStrAr = mCameraProxy.getMethodInParamsStrAr(servStr, apiStr);
        String typesStr = "";
        int len = typesStrAr.length;
        if (len > 0) {
            typesStr = typesStrAr[0];
        }
        if (len > 1) {
            // Separate the types by commas
            for (int i = 1; i < typesStrAr.length; i++) {
                typesStr += ", " + typesStrAr[i];
            }
        }
        // Enclose the types in curly braces if they contain a quote
        if (typesStr.contains("\"")) {
            // If any type text holds a double quote, the joined list is wrapped, e.g. "A, B"
            // becomes "{ A, B }".
            typesStr  = "{ " + typesStr + " }";
        }
        mInParamsLabel.setText(typesStr);
    }

    private void mMethodTriggerButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Indices are -1 when a box is empty, which covers sending before a service list has been
        // loaded.
        int serviceIdx = mServiceComboBox.getSelectedIndex();
        int methodIdx = mMethodComboBox.getSelectedIndex();
        if (serviceIdx < 0 || methodIdx < 0) {
            return;
        }
        String serviceStr = mServiceComboBox.getItemAt(serviceIdx);
        String methodStr = mMethodComboBox.getItemAt(methodIdx);

        // Get the parameter string from the text field
        String commandStr = mParamTextField.getText();
        String responseStr;
        try {
            // The reply replaces the whole text area, so only the latest response is shown.
            responseStr = mCameraProxy.triggerMethod(serviceStr, methodStr, commandStr);
            mResponseTextArea.setText(responseStr);
        } catch (SonyCameraProxy.ConnectionException ex) {
           Log.logMsg(Log.Type.ERR, "Method '" + methodStr + "' could not be triggered!");
           // The previous response would read as this method's.
           mResponseTextArea.setText("");
        }
    }

    private void mCloseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Hiding first and then disposing releases the window resources; the dialog must be
        // created again to be shown later.
        setVisible(false);
        dispose();
    }

    private void mHelpButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Open the manual at the camera commands section
        mAppl.openManual("manual_", "#CameraCommands");
    }

    // Variables declaration
    private javax.swing.JPanel mButtonPanel;
    private javax.swing.JButton mCloseButton;
    private javax.swing.JButton mHelpButton;
    /**
     * Shows the joined parameter types of the selected method.
     */
    private javax.swing.JLabel mInParamsLabel;
    /**
     * Static caption placed next to mInParamsLabel in row 2.
     */
    private javax.swing.JLabel mInParamsLabelLabel;
    /**
     * Filled by mServiceComboBoxActionPerformed or setMethodComboBox; its selection drives the
     * types label and the send action.
     */
    private javax.swing.JComboBox<String> mMethodComboBox;
    private javax.swing.JLabel mMethodLabel;
    private javax.swing.JPanel mMethodPanel;
    private javax.swing.JButton mMethodTriggerButton;
    private javax.swing.JLabel mParamLabel;
    /**
     * Free text sent as the third argument of triggerMethod.
     */
    private javax.swing.JTextField mParamTextField;
    private javax.swing.JLabel mResponseLabel;
    private javax.swing.JScrollPane mResponseScrollPane;
    /**
     * Holds only the latest reply, or nothing after a failed send.
     */
    private javax.swing.JTextArea mResponseTextArea;
    /**
     * Filled by setServiceList; getService and both handlers read its selection.
     */
    private javax.swing.JComboBox<String> mServiceComboBox;
    private javax.swing.JLabel mServiceLabel;
}
