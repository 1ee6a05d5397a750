/*
 * A Swing dialog that drives a camera's zoom through the application's SonyCameraProxy. Pressing
 * the zoom-out or zoom-in button, by mouse or by certain keys, sends an actZoom "start" request,
 * and releasing it sends "stop", so the lens moves for as long as the control is held. The caller
 * pushes the camera's reported state in through setZoomSetting, which keeps the mode combo in step
 * with the camera's list of modes, and through setSlider, which moves the disabled slider to show
 * the zoom position. Picking a different mode in the combo sends setZoomSetting to the camera, but
 * changes made by the dialog's own updates are filtered out. Help opens a section of the manual,
 * and Close hides and disposes the dialog.
 */
package ralvivan;

import BradeVel.JsonObj;
import BradeVel.NodeArray;
import BradeVel.NodeValue;
import BradeVel.ParseErrorEx;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

public class ZoomDialog extends JDialog {

    /**
     * Owning application window, which supplies the camera proxy, the dialog position and the
     * manual.
     */
    RalviVan mAppl;

    String mLastZoomSetting = "";
    // True while setZoomSetting refills the combo, whose first added item gets selected.
    boolean mIsBlocked = false;
    ArrayList<String> mLastModes = new ArrayList<String>();
    
    /**
     * Components are built before the dialog is placed, because calcDlgPos needs the width and
     * height that pack() in initComponents gives the dialog.
     */
    public ZoomDialog(RalviVan parent, ModalityType modality){
        super(parent, modality);

        mAppl = parent;
        initComponents();

        setLocation(mAppl.calcDlgPos(this.getWidth(), this.getHeight()));
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        mZoomButtonsPanel = new javax.swing.JPanel();
        mZoomOutButton = new javax.swing.JButton();
        mZoomInButton = new javax.swing.JButton();
        mZoomSettingsLabel = new javax.swing.JLabel();
        mZoomSettingComboBox = new javax.swing.JComboBox<String>();
        mZoomSlider = new javax.swing.JSlider();
        mButtonsPanel = new javax.swing.JPanel();
        mHelpButton = new javax.swing.JButton();
        mCloseButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Zoom");
        getContentPane().setLayout(new java.awt.GridBagLayout());

        mZoomButtonsPanel.setLayout(new java.awt.GridLayout(1, 0, 5, 0));

        mZoomOutButton.setMnemonic(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("ZOOM-DLG_ZOOM-OUT_Mnemonic").charAt(0));
        mZoomOutButton.setText(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("ZOOM-DLG_ZOOM-OUT"));
        mZoomOutButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        // Press and release are handled separately rather than as one action event, so zooming
        // runs from press to release instead of firing once per click.
        mZoomOutButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                mZoomOutButtonMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                mZoomOutButtonMouseReleased(evt);
            }
        });
        // Keyboard counterpart of the mouse handlers, for when the button has focus; keyPressed
        // filters keys, keyReleased does not.
        mZoomOutButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                mZoomOutButtonKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                mZoomOutButtonKeyReleased(evt);
            }
        });
        mZoomButtonsPanel.add(mZoomOutButton);

        mZoomInButton.setMnemonic(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("ZOOM-DLG_ZOOM-IN_Mnemonic").charAt(0));
        mZoomInButton.setText(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("ZOOM-DLG_ZOOM-IN"));
        mZoomInButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        mZoomInButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                mZoomInButtonMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                mZoomInButtonMouseReleased(evt);
            }
        });
        mZoomInButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                mZoomInButtonKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                mZoomInButtonKeyReleased(evt);
            }
        });
        mZoomButtonsPanel.add(mZoomInButton);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(mZoomButtonsPanel, gridBagConstraints);

        mZoomSettingsLabel.setDisplayedMnemonic('m');
        mZoomSettingsLabel.setLabelFor(mZoomSettingComboBox);
        mZoomSettingsLabel.setText(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("ZOOM-DLG_MODE"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(mZoomSettingsLabel, gridBagConstraints);

        // Every selection change, including those made by setZoomSetting, reaches the handler,
        // which decides whether to contact the camera.
        mZoomSettingComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                mZoomSettingComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(mZoomSettingComboBox, gridBagConstraints);

        // Major ticks every 10 with labels over the slider's default range of 0 to 100.
        mZoomSlider.setMajorTickSpacing(10);
        mZoomSlider.setPaintLabels(true);
        mZoomSlider.setPaintTicks(true);
        // Display only: the user cannot drag it, and its value comes solely from setSlider.
        mZoomSlider.setEnabled(false);
        mZoomSlider.setPreferredSize(new java.awt.Dimension(300, 42));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(mZoomSlider, gridBagConstraints);

        mButtonsPanel.setLayout(new java.awt.GridLayout(1, 0, 5, 0));

        mHelpButton.setMnemonic('h');
        mHelpButton.setText(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("BUTTON_HELP"));
        mHelpButton.setToolTipText(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("BUTTON_HELP_TT"));
        mHelpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mHelpButtonActionPerformed(evt);
            }
        });
        mButtonsPanel.add(mHelpButton);

        mCloseButton.setMnemonic(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("BUTTON_CLOSE_MNEMONIC").charAt(0));
        mCloseButton.setText(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("BUTTON_CLOSE"));
        mCloseButton.setToolTipText(java.util.ResourceBundle.getBundle("ralvivan/RalviVan").getString("BUTTON_OK_TT"));
        mCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mCloseButtonActionPerformed(evt);
            }
        });
        mButtonsPanel.add(mCloseButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(mButtonsPanel, gridBagConstraints);

        // Sizes the dialog, which the constructor relies on to place it.
        pack();
    }

   
    /**
     * Rebuilds the combo only when the new list differs from the current items, by count or by any
     * item at the same index. Example: the combo holds ["a","b"] and the list is ["a","c"], so
     * index 1 differs and the combo is refilled. The setting to select stays "" when currSetting
     * is not in the list.
     */
    public void setZoomSetting(ArrayList<String> availableSettings, String currSetting){
        
        String setting = "";
        boolean bReInitCombo = availableSettings.size() != mZoomSettingComboBox.getItemCount();
        
        for (int i=0; i<availableSettings.size(); i++) {

            String tmp = availableSettings.get(i);
            
            // getItemAt gives null past the last item, so a list longer than the combo also counts
            // as different here.
            if(!tmp.equals(mZoomSettingComboBox.getItemAt(i))) {
                bReInitCombo = true;
            }

            if(tmp.equals(currSetting)){       // prepare setting for activation
                setting = tmp;
            }
        }
        
        if(bReInitCombo) {
            // Raised before removeAllItems so that the selection events fired while items are
            // removed and re-added are not sent to the camera.
            mIsBlocked = true;
            mZoomSettingComboBox.removeAllItems();

            for (String s : availableSettings) {
                mZoomSettingComboBox.addItem(s);
            }
            mIsBlocked = false;
        }
        
        // mLastZoomSetting holds the last setting the camera reported. The combo listener compares
        // against it so that a selection matching it is not sent back to the camera. A refilled
        // combo is set to it as well.
        if(bReInitCombo || !mLastZoomSetting.equals(setting)) {
            mLastZoomSetting = setting;
            // The resulting item event is not sent back, because the listener sees that the
            // selection equals mLastZoomSetting, which was assigned just before.
            mZoomSettingComboBox.setSelectedItem(setting);
        }
    }
    
    /**
     * Expects a decimal integer string; Integer.parseInt throws NumberFormatException otherwise.
     * JSlider keeps its value inside its range, so for example "150" is shown as 100.
     */
    public void setSlider(String currentSliderString){
        
        int sliderZoomValue = Integer.parseInt(currentSliderString);
        mZoomSlider.setValue(sliderZoomValue);
    }

    /**
     * Starts zooming in; the matching release handler sends "stop".
     */
    private void mZoomInButtonMousePressed(MouseEvent evt) {
        
        zoomInOrOut("\"in\", \"start\"");
    }

    /**
     * The parameter is two quoted JSON strings, direction then movement, such as "in", "start",
     * passed as the parameters of the camera's actZoom method. The raw reply is logged, then
     * parsed, and the first entry of its "result" array is logged as well. Connection, parse and
     * null-reference errors are only logged, so a failed request never escapes into the Swing
     * event handlers.
     */
    private boolean zoomInOrOut(String parameter) {
        
        boolean success = false;
        
        try {
            SonyCameraProxy proxy = mAppl.getCameraProxy();
            String responseStr = proxy.triggerMethod("camera", "actZoom", parameter);   
            Log.logMsg(Log.Type.DBG, responseStr);

            JsonObj responseJson = new JsonObj(responseStr);
            // Cast assumes the reply's "result" member is an array; only its first element is
            // read.
            NodeValue event = ((NodeArray) responseJson.getValue("result")).get(0);
            Log.logMsg(Log.Type.DBG, event.getAsString());

        } catch (SonyCameraProxy.ConnectionException ex) {        
            Log.logMsg(Log.Type.ERR, "zoomInOrOut() could not be executed - connection error!");       
        } catch (ParseErrorEx ex) { 
            Log.logMsg(Log.Type.ERR, "zoomInOrOut() could not be executed - parse error!");           
        } catch (NullPointerException ex) {
            Log.logMsg(Log.Type.ERR, "zoomIn() could not be executed - probably na = null!");
        }
        
        return success;
    }
    
    /**
     * Stops the zoom-in started on mouse press.
     */
    private void mZoomInButtonMouseReleased(MouseEvent evt) {
        
        zoomInOrOut("\"in\", \"stop\"");
    }

    
    /**
     * Starts zooming out until the mouse button is released.
     */
    private void mZoomOutButtonMousePressed(MouseEvent evt) {
       
        zoomInOrOut("\"out\", \"start\"");
    }

    /**
     * Stops the zoom-out started on mouse press.
     */
    private void mZoomOutButtonMouseReleased(MouseEvent evt) {
        
        zoomInOrOut("\"out\", \"stop\"");
    }

    private void mZoomSettingComboBoxItemStateChanged(ItemEvent evt) {
        
        String selectedItem = (String) mZoomSettingComboBox.getSelectedItem();
        
        // Item events also fire while setZoomSetting rebuilds or selects items. A null selection,
        // one made while the items are rebuilt, or one equal to the camera's last reported
        // setting, is not sent.
        if((selectedItem != null) && !mIsBlocked && (!selectedItem.equals(mLastZoomSetting))) {
            
            // Wraps the chosen mode in a JSON object; for example, item "x" gives { "zoom": "x"}.
            String parameterStr = "{ \"zoom\": \"" + selectedItem + "\"}";      
            SonyCameraProxy proxy = mAppl.getCameraProxy();
            
            try {
                proxy.triggerMethod("camera", "setZoomSetting", parameterStr);   
            } catch (SonyCameraProxy.ConnectionException ex) {
                // Connection errors go to java.util.logging here, not to the application's Log as
                // in zoomInOrOut.
                Logger.getLogger(ZoomDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }    
    }

    /**
     * Opens the manual at its zooming anchor.
     */
    private void mHelpButtonActionPerformed(ActionEvent evt) {

        mAppl.openManual("manual_", "#Zooming");
    }

    /**
     * Hidden and then disposed, matching DISPOSE_ON_CLOSE for the window's close box.
     */
    private void mCloseButtonActionPerformed(ActionEvent evt) {
        
        this.setVisible(false);
        this.dispose();
    }
    
    private javax.swing.JButton mCloseButton;
    private javax.swing.JButton mHelpButton;
    private javax.swing.JPanel mButtonsPanel;
    private javax.swing.JButton mZoomInButton;
    private javax.swing.JButton mZoomOutButton;
    private javax.swing.JPanel mZoomButtonsPanel;
    private javax.swing.JComboBox<String> mZoomSettingComboBox;
    private javax.swing.JSlider mZoomSlider;
    private javax.swing.JLabel mZoomSettingsLabel;

    /**
     * Guard against key auto-repeat: a held key can deliver many keyPressed events, and these
     * flags let only the first one send "start" until keyReleased clears them.
     */
    boolean mIsZoomInPressed = false;
    boolean mIsZoomOutPressed = false;
    
    /**
     * Only O or A start zooming out, and only once per hold, because of mIsZoomOutPressed.
     */
    private void mZoomOutButtonKeyPressed(KeyEvent evt) {
        
        switch(evt.getKeyCode()) {
            case KeyEvent.VK_O:
            case KeyEvent.VK_A:

                if(!mIsZoomOutPressed) {
                    mIsZoomOutPressed = true;
                    zoomInOrOut("\"out\", \"start\"");
                }

                break;
            default:
                break;
        } 
    }

    /**
     * Runs for every key released on this button, sending "stop" and re-arming the start guard.
     */
    private void mZoomOutButtonKeyReleased(KeyEvent evt) {
     
        zoomInOrOut("\"out\", \"stop\"");
        mIsZoomOutPressed = false;
    }

    private void mZoomInButtonKeyPressed(KeyEvent evt) {
        
        switch(evt.getKeyCode()) {
            case KeyEvent.VK_E:
            case KeyEvent.VK_I:

                if(!mIsZoomInPressed) {
                    mIsZoomInPressed = true;
                    zoomInOrOut("\"in\", \"start\"");
                }

                break;
            default:
                break;
        }   
    }

    /**
     * Runs for every key released on this button, sending "stop" and re-arming the start guard.
     */
    private void mZoomInButtonKeyReleased(KeyEvent evt) {
    
        zoomInOrOut("\"in\", \"stop\"");
        mIsZoomInPressed = false;
    }
}
