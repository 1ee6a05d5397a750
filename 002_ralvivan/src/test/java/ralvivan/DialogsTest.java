/*
 * Tests that open each dialog from its menu item in the program returned by shared(), reach its
 * components through get() by field name, and check the result on the camera proxy, the main
 * window's labels, the settings or the captured log output. Because all tests share one program,
 * each test that changes the camera or the settings restores them in a finally block. Log flags
 * are switched on only around the output being captured and switched off again in finally, so a
 * failing wait does not leave them on.
 */
package ralvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ralvivan.CameraRcTestSupport.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.junit.jupiter.api.Test;

/** The dialogs, each opened from its menu item. */
class DialogsTest
{
    // A value chosen in the camera settings dialog reaches the camera; Close stores the menus.
    @Test
    void cameraSettingsDialogSendsChosenValue() throws Exception
    {
        // shared() switches live view back on if another program's exit stopped it, so the camera
        // is in shooting mode here.
        RalviVan appl = shared();
        click(menuItem(appl, "MAIN-DLG_MENU_CAMERA-SETTINGS"));
        CameraStatusDialog dlg = window(CameraStatusDialog.class);
        // find searches depth first and lists a container before its children, so the first match
        // is the outermost panel holding an FNumber label. The combo box taken below is the first
        // one within that panel.
        JPanel fNumber = onEdt(() -> find(dlg.getCameraStatusPanel(), JPanel.class,
                p -> !find(p, JLabel.class, l -> l.getText().startsWith("FNumber")).isEmpty()).get(0));
        @SuppressWarnings("unchecked")
        JComboBox<String> box = find(fNumber, JComboBox.class, b -> true).get(0);
        try
        {
            onEdt(() -> { box.setSelectedItem("5.6"); return null; });
            // The main window's label shows what the camera reports, so this wait confirms that
            // the chosen value reached the camera and came back.
            waitFor("F5.6 from the camera", () -> label(appl, "mApertureLabel").getText().equals("F5.6"));
            AbstractButton indices = (AbstractButton) get(dlg, "mShowIndicesCheckBoxMenuItem");
            // Inverting the current setting makes the later assertion prove that Close stored the
            // menu state, whatever the starting value was.
            onEdt(() -> { indices.setSelected(!appl.getSettings().mShowIndex); return null; });
            click((AbstractButton) get(dlg, "mCloseMenuItem"));
            waitFor("closed", () -> !dlg.isShowing());
            assertEquals(indices.isSelected(), appl.getSettings().mShowIndex);
        } finally
        {
            // Restores F4.0 and the index setting so later tests find the camera and settings as
            // before.
            appl.getSettings().mShowIndex = false;
            // Sends setFNumber directly with a JSON string parameter, bypassing the dialog, which
            // may already be closed.
            appl.getCameraProxy().triggerMethod("camera", "setFNumber", "\"4.0\"");
            waitFor("F4.0", () -> label(appl, "mApertureLabel").getText().equals("F4.0"));
        }
    }

    // A method sent in the commands dialog shows the camera's response.
    @Test
    void commandsDialogSendsMethodAndShowsResponse() throws Exception
    {
        RalviVan appl = shared();
        click(menuItem(appl, "MAIN-DLG_MENU_CAMERA-COMMANDS"));
        SonyGenericMethodsDialog dlg = window(SonyGenericMethodsDialog.class);
        @SuppressWarnings("unchecked")
        JComboBox<String> services = (JComboBox<String>) get(dlg, "mServiceComboBox");
        @SuppressWarnings("unchecked")
        JComboBox<String> methods = (JComboBox<String>) get(dlg, "mMethodComboBox");
        onEdt(() -> { services.setSelectedItem("camera"); methods.setSelectedItem("setFNumber"); return null; });
        // The parameter label shows the chosen method's input type, which for setFNumber is
        // string.
        assertEquals("string", ((JLabel) get(dlg, "mInParamsLabel")).getText());
        onEdt(() -> { methods.setSelectedItem("getApplicationInfo"); return null; });
        click((AbstractButton) get(dlg, "mMethodTriggerButton"));
        JTextArea response = (JTextArea) get(dlg, "mResponseTextArea");
        waitFor("response", () -> response.getText().contains("Camera stand-in"));
        // With no method to choose, Send sends nothing.
        onEdt(() -> {
            // Choosing the service, emptying the method list and clicking happen in one
            // event-thread call, so no method is selected at the moment of the click.
            services.setSelectedItem("system");
            methods.removeAllItems();
            ((AbstractButton) get(dlg, "mMethodTriggerButton")).doClick();
            return null;
        });
        // The earlier response is still in the area, showing that the click sent no request.
        assertTrue(response.getText().contains("Camera stand-in"));
        click((AbstractButton) get(dlg, "mCloseButton"));
        waitFor("closed", () -> !dlg.isShowing());
    }

    // Copy into a folder, delete on the camera, report a missing folder, back to shooting.
    @Test
    void transferDialogCopiesDeletesAndReportsMissingFolder() throws Exception
    {
        RalviVan appl = shared();
        // Takes a picture first so the camera has files to list; join waits until the release has
        // finished.
        appl.triggerFromMenu(false).join();
        // With thumbnail size 0 the list opens with two columns, which the wait below checks
        // before a size is chosen.
        appl.getSettings().mThumbnailSize = 0;
        click(menuItem(appl, "MAIN-DLG_MENU_TRANSFER-FILES"));
        SonyTransferFilesDialog dlg = window(SonyTransferFilesDialog.class);
        JTable table = (JTable) get(dlg, "mTable");
        AbstractButton copy = (AbstractButton) get(dlg, "mCopyButton");
        JProgressBar progress = (JProgressBar) get(dlg, "mProgressBar");
        // At least two rows are needed because the test later copies row 0, moves row 1 and
        // deletes the last row.
        waitFor("file list", () -> table.getRowCount() > 1 && table.getColumnCount() == 2 && copy.isEnabled());
        // A thumbnail size chosen now fetches the thumbnails; a refresh fetches each of them once.
        Log.setTrc(true);
        String printed;
        try
        {
            printed = output(() -> {
                // Index 4 selects a thumbnail size, which adds the third column holding the
                // images.
                onEdt(() -> { ((JComboBox<?>) get(dlg, "mThumbnailSizeComboBox")).setSelectedIndex(4); return null; });
                waitFor("file list with thumbnails", () -> table.getColumnCount() == 3 && table.getValueAt(0, 2) != null && copy.isEnabled());
            });
            // Each row's thumbnail must be read exactly once, e.g. 5 rows must log 5 thumbnail
            // URLs.
            assertEquals(table.getRowCount(), thumbnailReads(printed), printed);
            printed = output(() -> {
                // A refresh must again fetch each thumbnail once, not once for the old list plus
                // once for the new one.
                click((AbstractButton) get(dlg, "mRefreshButton"));
                waitFor("refreshed", () -> progress.getString().equals(RalviVan.mBundle.getString("TRANSFER-FILES-DLG_RETRIEVING-THUMBNAILS-DONE"))
                        && copy.isEnabled());
            });
        } finally
        {
            Log.setTrc(false);
        }
        assertEquals(table.getRowCount(), thumbnailReads(printed), printed);
        Path folder = Files.createTempDirectory("transfer");
        JTextField target = (JTextField) get(dlg, "mTargetTextField");
        String first = onEdt(() -> {
            target.setText(folder.toString());
            table.setRowSelectionInterval(0, 0);
            return (String) table.getValueAt(0, 0);
        });
        click(copy);
        // A nonempty file and a re-enabled Copy button together show that the copy job has
        // finished.
        waitFor("copied", () -> new File(folder.toFile(), first).length() > 0 && copy.isEnabled());

        // A move whose copy cannot be written keeps the file on the camera.
        int count = appl.getCameraProxy().getContentCount();
        String second = onEdt(() -> {
            table.setRowSelectionInterval(1, 1);
            return (String) table.getValueAt(1, 0);
        });
        // A directory with the second file's name means its copy cannot be written, so the move
        // must abort before anything is deleted on the camera.
        Files.createDirectory(folder.resolve(second));
        click((AbstractButton) get(dlg, "mMoveButton"));
        waitFor("move aborted", () -> progress.getString().equals(RalviVan.mBundle.getString("TRANSFER-FILES-DLG_COPYING_ABORTED"))
                && copy.isEnabled());
        // The camera still holds the same number of files after the aborted move.
        assertEquals(count, appl.getCameraProxy().getContentCount());

        // The row count is taken before the deletion so the last row can be compared afterwards.
        int rows = table.getRowCount();
        String last = onEdt(() -> {
            table.setRowSelectionInterval(rows - 1, rows - 1);
            return (String) table.getValueAt(rows - 1, 0);
        });
        click((AbstractButton) get(dlg, "mDeleteButton"));
        waitFor("deleted", () -> table.getRowCount() == rows - 1 && copy.isEnabled());
        assertEquals(rows - 1, appl.getCameraProxy().getContentCount());
        // The deleted name is no longer in the last row, so the list was rebuilt without it.
        assertFalse(onEdt(() -> (String) table.getValueAt(table.getRowCount() - 1, 0)).equals(last));

        onEdt(() -> {
            target.setText(folder.resolve("missing").toString());
            table.setRowSelectionInterval(0, 0);
            return null;
        });
        click(copy);
        // answerMessage waits for the message box, returns its text and closes it with OK; the
        // text must name the missing folder.
        assertTrue(answerMessage("OK").contains(folder.resolve("missing").toString()));

        click((AbstractButton) get(dlg, "mCancelButton"));
        // Cancel must leave the dialog and restore both live view and the take-picture mode for
        // later tests.
        waitFor("shooting and live view again", () -> !dlg.isShowing()
                && ((AbstractButton) get(appl, "mLiveViewToggleButton")).isSelected()
                && label(appl, "mCameraModeLabel").getText().equals(RalviVan.mBundle.getString("MAIN-DLG_MODE_TAKE_PIC")));
    }

    /** The thumbnails the log shows read from the camera. */
    private static long thumbnailReads(String printed)
    {
        // Counts log lines that show a URL being read under /files/thumb/.
        return printed.lines().filter(l -> l.contains("urlStr: ") && l.contains("/files/thumb/")).count();
    }

    // Zoom moves while the button is pressed; the slider follows.
    @Test
    void zoomMovesWhilePressed() throws Exception
    {
        RalviVan appl = shared();
        click(menuItem(appl, "MAIN-DLG_MENU_ZOOM"));
        ZoomDialog dlg = window(ZoomDialog.class);
        JSlider slider = (JSlider) get(dlg, "mZoomSlider");
        AbstractButton in = (AbstractButton) get(dlg, "mZoomInButton");
        AbstractButton out = (AbstractButton) get(dlg, "mZoomOutButton");
        waitFor("zoom settings", () -> ((JComboBox<?>) get(dlg, "mZoomSettingComboBox")).getItemCount() == 3);
        // A list the camera changes while its setting is not the first is shown and not sent back.
        JComboBox<?> settings = (JComboBox<?>) get(dlg, "mZoomSettingComboBox");
        SonyCameraProxy proxy = appl.getCameraProxy();
        String printed;
        try
        {
            // Puts the camera on the second setting first, so the list passed below does not start
            // with the current setting.
            proxy.triggerMethod("camera", "setZoomSetting", "{\"zoom\": \"On:Clear Image Zoom\"}");
            waitFor("reported setting", () -> "On:Clear Image Zoom".equals(settings.getSelectedItem()));
            Log.setTrg(true);
            // Calling setZoomSetting directly with trigger logging on captures any request it
            // would send, and the assertion after the finally block requires that none was sent.
            printed = output(() -> appl.setZoomSetting(new ArrayList<>(Arrays.asList("Optical zoom only", "On:Clear Image Zoom")),
                    "On:Clear Image Zoom"));
            assertEquals("On:Clear Image Zoom", settings.getSelectedItem());
        } finally
        {
            Log.setTrg(false);
            // Returns the camera to its first zoom setting even if the wait fails.
            proxy.triggerMethod("camera", "setZoomSetting", "{\"zoom\": \"Optical zoom only\"}");
        }
        assertFalse(printed.contains("setZoomSetting"), printed);
        // A raw press is dispatched instead of doClick because the zoom moves only while the
        // button stays pressed.
        press(in, MouseEvent.MOUSE_PRESSED);
        waitFor("zoomed in", () -> slider.getValue() >= 10);
        press(in, MouseEvent.MOUSE_RELEASED);
        // Two readings taken 500 ms apart after the release must match, showing that the zoom
        // stopped when the button was released.
        Thread.sleep(500);
        int stopped = onEdt(slider::getValue);
        Thread.sleep(500);
        assertEquals(stopped, (int) onEdt(slider::getValue));
        press(out, MouseEvent.MOUSE_PRESSED);
        waitFor("zoomed out", () -> slider.getValue() == 0);
        press(out, MouseEvent.MOUSE_RELEASED);
        click((AbstractButton) get(dlg, "mCloseButton"));
    }

    private static void press(AbstractButton button, int id) throws Exception
    {
        onEdt(() -> {
            // Button 1 is pressed at (5, 5) inside the button with a click count of 1, matching a
            // real press.
            button.dispatchEvent(new MouseEvent(button, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    // A start point picked on the live view, 3 points, 3 pictures focused between the ends.
    @Test
    void focusBracketingFocusesAndShootsBetweenTheEnds() throws Exception
    {
        RalviVan appl = shared();
        click(menuItem(appl, "MAIN-DLG_MENU_FOCUS-BRACKETING"));
        FocusBracketingDialog dlg = window(FocusBracketingDialog.class);
        LiveViewPanel panel = (LiveViewPanel) get(appl, "mLiveViewPanel");
        click((AbstractButton) get(dlg, "mStartPosPickToggleButton"));
        waitFor("picking", dlg::getIsStartPntPicking);
        onEdt(() -> {
            // A click at a tenth of the width and a fifth of the height should give a start point
            // of 10, 20, and the assertions below allow a difference of 1 for rounding.
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    panel.getWidth() / 10, panel.getHeight() / 5, 1, false));
            return null;
        });
        waitFor("start picked", () -> !dlg.getIsStartPntPicking());
        assertEquals(10, (int) ((JSpinner) get(dlg, "mStartXposSpinner")).getValue(), 1);
        assertEquals(20, (int) ((JSpinner) get(dlg, "mStartYposSpinner")).getValue(), 1);
        // Exact ends give a middle point of (10 + 90) / 2 = 50 and (20 + 60) / 2 = 40 for three
        // points.
        onEdt(() -> {
            ((JSpinner) get(dlg, "mStartXposSpinner")).setValue(10);
            ((JSpinner) get(dlg, "mStartYposSpinner")).setValue(20);
            ((JSpinner) get(dlg, "mEndXposSpinner")).setValue(90);
            ((JSpinner) get(dlg, "mEndYposSpinner")).setValue(60);
            ((JSpinner) get(dlg, "mNumSpinner")).setValue(3);
            return null;
        });
        // The live view panel takes its point count from the dialog's spinner as soon as it
        // changes.
        assertEquals(3, (int) get(panel, "mBrktModeNum"));
        // A picture is taken first so that pictureNumber reads a DSC file name to count from.
        appl.triggerFromMenu(false).join();
        int before = pictureNumber(appl);
        JToggleButton start = (JToggleButton) get(dlg, "mStartToggleButton");
        Log.setTmp(true);
        String printed;
        try
        {
            printed = output(() -> {
                click(start);
                waitFor("started", start::isSelected);
                waitFor("series done", () -> !start.isSelected());
            });
        } finally
        {
            Log.setTmp(false);
        }
        assertEquals(before + 3, pictureNumber(appl));
        // The logged focus points must be the start, the computed middle point and the end.
        assertTrue(printed.contains("x: 10.0, y: 20.0") && printed.contains("x: 50.0, y: 40.0")
                && printed.contains("x: 90.0, y: 60.0"), printed);
        // Paused and resumed within a step, the series still takes each picture once.
        int again = pictureNumber(appl);
        AbstractButton pause = (AbstractButton) get(dlg, "mPauseToggleButton");
        Log.setTmp(true);
        try
        {
            printed = output(() -> {
                click(start);
                waitFor("started", start::isSelected);
                // Both clicks run in one event-thread call, so the series is paused and resumed
                // within a single step.
                onEdt(() -> { pause.doClick(); pause.doClick(); return null; });
                waitFor("series done", () -> !start.isSelected());
            });
        } finally
        {
            Log.setTmp(false);
        }
        assertEquals(again + 3, pictureNumber(appl));
        // Three occurrences of "x: " split the output into four pieces, so each point was focused
        // exactly once.
        assertEquals(3, printed.split("x: ").length - 1, printed);
        click((AbstractButton) get(dlg, "mOkButton"));
        waitFor("closed", () -> !dlg.isShowing());
        // OK copies the dialog's values into the settings.
        assertEquals(3, appl.getSettings().mFcBrktPicNum);
        assertEquals(60, appl.getSettings().mFcBrktEndYpos);
        appl.getCameraProxy().releaseShutterHalf();
    }

    // OK stores the language for the next start, applies the look and feel and saves.
    @Test
    void preferencesApplyLookAndFeelAndStoreLanguage() throws Exception
    {
        RalviVan appl = shared();
        String nimbus = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
        try
        {
            click(menuItem(appl, "PREFS-DLG_PREFERENCES"));
            PreferencesDialog dlg = window(PreferencesDialog.class);
            onEdt(() -> {
                // German is chosen, but it takes effect only at the next start, so the menus
                // checked below keep the current bundle's text.
                button(dlg, RalviVan.mBundle.getString("PREFS-DLG_GERMAN")).setSelected(true);
                button(dlg, "Nimbus").setSelected(true);
                button(dlg, RalviVan.mBundle.getString("PREFS-DLG_SHOW-TOOLTIPS")).setSelected(false);
                return null;
            });
            click(button(dlg, "OK"));
            waitFor("applied", () -> !dlg.isShowing() && UIManager.getLookAndFeel().getClass().getName().equals(nimbus));
            assertFalse(ToolTipManager.sharedInstance().isEnabled());
            // The split pane must still use a BasicSplitPaneUI after the switch to Nimbus.
            assertTrue(((FseSplitPane) get(appl, "mSplitPane")).getUI() instanceof BasicSplitPaneUI);
            assertEquals(RalviVan.mBundle.getString("MAIN-DLG_MENU_FILE"), appl.getJMenuBar().getMenu(0).getText());
            // The settings are saved as a serialized Settings object in .RalviVan.settings under
            // user.home, which startProgram set to a temporary folder.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                    new File(System.getProperty("user.home"), ".RalviVan.settings"))))
            {
                RalviVan.Settings saved = (RalviVan.Settings) in.readObject();
                assertEquals("de", saved.mLanguage);
                assertEquals(nimbus, saved.mPlaf);
            }
        } finally
        {
            // Restores English, tooltips and the cross-platform look and feel, updating the main
            // window and every window it owns.
            appl.getSettings().mLanguage = "en";
            appl.getSettings().mAreTooltips = true;
            ToolTipManager.sharedInstance().setEnabled(true);
            onEdt(() -> {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                javax.swing.SwingUtilities.updateComponentTreeUI(appl);
                for (java.awt.Window w : appl.getOwnedWindows())
                    javax.swing.SwingUtilities.updateComponentTreeUI(w);
                return null;
            });
        }
    }

    // The about dialog shows the version; no licence file gives its own message.
    @Test
    void aboutShowsVersionAndMissingLicenceMessage() throws Exception
    {
        RalviVan appl = shared();
        click(menuItem(appl, "ABOUT-DLG_TITLE"));
        AboutDialog dlg = window(AboutDialog.class);
        assertTrue(((JLabel) get(dlg, "mVersionLabel")).getText().startsWith("Version 1.0, "));
        // The test home has no licence file, so the text area ends with the read-failure message.
        assertTrue(((JTextArea) get(dlg, "mLicenseTextArea")).getText().endsWith("license_en.txt could not be read!"));
        click((AbstractButton) get(dlg, "mOkButton"));
        waitFor("closed", () -> !dlg.isShowing());
    }

    // A dialog's Help button and the Help menu open the manual, at the dialog's section.
    @Test
    void helpOpensManualAtTheSection() throws Exception
    {
        RalviVan appl = shared();
        click(menuItem(appl, "MAIN-DLG_MENU_ZOOM"));
        ZoomDialog dlg = window(ZoomDialog.class);
        Log.setInf(true);
        String printed;
        try
        {
            printed = output(() -> {
                onEdt(() -> { ((AbstractButton) get(dlg, "mHelpButton")).doClick(); return null; });
                onEdt(() -> { menuItem(appl, "MAIN-DLG_MENU_MANUAL").doClick(); return null; });
            });
        } finally
        {
            Log.setInf(false);
        }
        File manual = new File(appl.getApplHomeDir(), "doc/manual_en.html");
        // The dialog's Help button opens the manual at the anchor for the zoom section.
        assertTrue(printed.contains(manual.toURI() + "#Zooming"), printed);
        // The Help menu opens the manual with no anchor, so its URI is followed directly by a line
        // end; either \n or \r counts.
        assertTrue(printed.contains(manual.toURI() + "\n") || printed.contains(manual.toURI() + "\r"), printed);
        String html = new String(Files.readAllBytes(manual.toPath()), "UTF-8");
        // The manual must hold an id for the section of every dialog that links to it.
        for (String anchor : new String[] {"CameraSettings", "CameraCommands", "TransferringFiles", "Zooming", "FocusBracketing", "Preferences"})
            assertTrue(html.contains("id=\"" + anchor + "\""), anchor);
        click((AbstractButton) get(dlg, "mCloseButton"));
    }
}
