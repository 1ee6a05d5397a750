package ralvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ralvivan.CameraRcTestSupport.*;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import org.junit.jupiter.api.Test;

/** What the main window runs itself, through the window and the camera stand-in. */
class RalviVanTest
{
    // The camera is found and the labels are filled from its events.
    @Test
    void startFindsCameraAndFillsStatusLabels() throws Exception
    {
        RalviVan appl = shared();
        assertEquals("IDLE", text(appl, "mCameraLabel"));
        assertEquals("M", text(appl, "mModeLabel"));
        assertTrue(text(appl, "mShutterLabel").startsWith("1/"));
        assertTrue(text(appl, "mIsoLabel").startsWith("ISO "));
        // The camera reports battery level 4 out of 4, which shows as 100 %. The other texts
        // follow its start values: the Manual exposure mode, shutter 1/125 and ISO AUTO.
        assertEquals("100 %", text(appl, "mBatteryLabel"));
        assertEquals(RalviVan.mBundle.getString("MAIN-DLG_MODE_TAKE_PIC"), text(appl, "mCameraModeLabel"));
    }

    // No camera: an error message, the window stays, and connecting works again.
    @Test
    void noCameraShowsErrorAndConnectCanBeTriedAgain() throws Exception
    {
        startCamera();
        newHome();
        System.setProperty("ralvivan.ssdp.address", "127.0.0.2");
        RalviVan appl;
        try
        {
            appl = launch();
            assertEquals(RalviVan.mBundle.getString("MSG_NO-CAMERA-FOUND"), answerMessage("OK"));
        } finally
        {
            // The address is put back even when the launch or the message check fails, so that the
            // Connect click below can reach the camera.
            System.setProperty("ralvivan.ssdp.address", "127.0.0.1");
        }
        assertTrue(appl.isShowing());
        assertTrue(onEdt(() -> menuItem(appl, "MAIN-DLG_MENU_CONNECT").isEnabled()));
        click(menuItem(appl, "MAIN-DLG_MENU_CONNECT"));
        // A non-null camera proxy shows that the second attempt connected.
        waitFor("connected", () -> appl.getCameraProxy() != null);
        exit(appl);
    }

    // Frames arrive in the left pane; the button stops and starts the stream.
    @Test
    void liveViewShowsFramesAndStops() throws Exception
    {
        RalviVan appl = shared();
        LiveViewPanel panel = (LiveViewPanel) get(appl, "mLiveViewPanel");
        AbstractButton button = (AbstractButton) get(appl, "mLiveViewToggleButton");
        BufferedImage first = (BufferedImage) panel.getImage();
        // Each new frame is a new image object in the panel, and the camera sends one about every
        // 100 ms.
        waitFor("next frame", () -> panel.getImage() != first);
        click(button);
        // Both the button and the panel's own flag must turn off, and the settings must then hold
        // live view as off.
        waitFor("live view off", () -> !button.isSelected() && !(Boolean) get(panel, "mIsLiveView"));
        assertFalse(appl.getSettings().mIsLiveView);
        // Inverted, a frame painted again without a new one still shows inverted.
        AbstractButton inverted = menuItem(appl, "MAIN-DLG_MENU_INVERT-LIVE-VIEW");
        // The test frame is filled with 0xffcc00. Inverting each channel as 255 − value gives
        // 0x0033ff: ff becomes 00, cc becomes 33 and 00 becomes ff.
        BufferedImage frame = new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR);
        for (int ii = 0; ii < 64; ii++)
            frame.setRGB(ii % 8, ii / 8, 0xffcc00);
        BufferedImage shown = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        // All of this runs in one onEdt call, so no frame from the stream can replace the test
        // frame between the clicks and the paints. The inversion and the panel flag are switched
        // back before the call returns.
        onEdt(() -> {
            inverted.doClick();
            panel.setImg(frame);
            panel.setIsLiveView(true);
            panel.paint(shown.createGraphics());
            // The second paint draws the same frame without a new setImg. It must still come out
            // inverted, not inverted twice back to the original colour.
            panel.paint(shown.createGraphics());
            panel.setIsLiveView(false);
            inverted.doClick();
            return null;
        });
        assertEquals(0x0033ff, shown.getRGB(shown.getWidth() / 2, shown.getHeight() / 2) & 0xffffff);
        // The source frame keeps its colour, so the inversion applies to what is drawn and is not
        // written back into the frame.
        assertEquals(0xffcc00, frame.getRGB(0, 0) & 0xffffff);
        click(button);
        waitFor("live view on", () -> (Boolean) get(panel, "mIsLiveView"));
        assertTrue(appl.getSettings().mIsLiveView);
    }

    // A picture is taken, shown with its file name and saved into the picture folder.
    @Test
    void triggerTakesShowsAndSavesPicture() throws Exception
    {
        RalviVan appl = shared();
        // Pictures go to a fresh temporary folder with auto-save on. The finally block turns
        // auto-save off again, so later pictures in the run are not saved.
        Path folder = Files.createTempDirectory("pictures");
        appl.getSettings().mPicSaveFolder = folder.toString();
        AbstractButton autoSave = (AbstractButton) get(appl, "mAutoSaveMenuItem");
        onEdt(() -> { autoSave.setSelected(true); return null; });
        int before = pictureNumber(appl);
        String name;
        try
        {
            click((AbstractButton) get(appl, "mTriggerButton"));
            waitFor("picture", () -> pictureNumber(appl) > before);
            name = text(appl, "mDataLabel");
            // The wait asks for a non-zero length rather than mere existence, so it also covers a
            // file that has been created but not yet written.
            waitFor("saved", () -> new File(folder.toFile(), name).length() > 0);
        } finally
        {
            onEdt(() -> { autoSave.setSelected(false); return null; });
        }
        BufferedImage saved = ImageIO.read(new File(folder.toFile(), name));
        // The camera draws every picture 640 pixels wide.
        assertEquals(640, saved.getWidth());
        assertNotNull(((PicPanel) get(appl, "mPicPanel")).getImage());

        // Inverted, the saved picture's file is closed once written, and a picture of a custom
        // image type, as a 16-bit PNG reads, is inverted as well.
        PicPanel picPanel = (PicPanel) get(appl, "mPicPanel");
        AbstractButton inverted = menuItem(appl, "MAIN-DLG_MENU_INVERT-TAKEN-PICTURE");
        onEdt(() -> { inverted.doClick(); return null; });
        try
        {
            File invertedFile = new File(folder.toFile(), "inverted.jpg");
            picPanel.saveInvertedImage(invertedFile.getPath());
            assertFalse(isOpen(invertedFile));
            assertEquals(640, ImageIO.read(invertedFile).getWidth());
            // The image is 4 by 4 with three 16-bit unsigned channels on a new raster of zeros, so
            // every pixel is black. Once inverted, it must read back as white, 0xffffff, from
            // mFilteredImg.
            ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] {16, 16, 16},
                    false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(cm, cm.createCompatibleWritableRaster(4, 4), false, null), "png", png);
            appl.setLastTakenImage(png.toByteArray());
            assertEquals(0xffffff, ((BufferedImage) get(picPanel, "mFilteredImg")).getRGB(0, 0) & 0xffffff);
        } finally
        {
            // Inversion is switched off again whatever failed above.
            onEdt(() -> { inverted.doClick(); return null; });
        }
    }

    /** Whether this process holds the file open, as /proc lists it. */
    private static boolean isOpen(File file) throws IOException
    {
        // Each entry in /proc/self/fd is a link to a file this process holds open, and
        // getCanonicalFile resolves it for the comparison. Without that folder, listFiles returns
        // null and the loop throws NullPointerException.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalFile().equals(file.getCanonicalFile()))
                return true;
        return false;
    }

    // The trigger starts and stops what the camera mode calls for; a bulb exposure ends by itself.
    @Test
    void triggerFollowsCameraMode() throws Exception
    {
        RalviVan appl = shared();
        SonyCameraProxy proxy = appl.getCameraProxy();
        try
        {
            // In movie mode the camera reports its movie quality as well.
            proxy.triggerMethod("camera", "setShootMode", "\"movie\"");
            waitFor("movie mode", () -> label(appl, "mCameraModeLabel").getText().startsWith(RalviVan.mBundle.getString("MAIN-DLG_MODE_TAKE_MOVIE")));
            // In movie mode the camera offers startMovieRec instead of actTakePicture, and it
            // answers any method it does not offer with error 1. Its recordingTime event counts up
            // once a second, every tenth tick of 100 ms, which gives the label its trailing
            // seconds.
            appl.triggerFromMenu(false).join();
            waitFor("recording", () -> label(appl, "mCameraLabel").getText().equals("MovieRecording")
                    && label(appl, "mCameraModeLabel").getText().endsWith(" s"));
            appl.triggerFromMenu(true).join();
            waitFor("recording stopped", () -> label(appl, "mCameraLabel").getText().equals("IDLE"));
            proxy.triggerMethod("camera", "setShootMode", "\"still\"");

            // With any mode but Single, the camera offers startContShooting. While shooting, it
            // offers stopContShooting instead and adds one picture a second.
            proxy.triggerMethod("camera", "setContShootingMode", "{\"contShootingMode\": \"Continuous\"}");
            waitFor("continuous mode", () -> label(appl, "mCameraModeLabel").getText().equals(RalviVan.mBundle.getString("MAIN-DLG_MODE_TAKE_CONT")));
            appl.triggerFromMenu(false).join();
            assertEquals(RalviVan.CameraState.CONT_SHOOTING, appl.getCameraState());
            // The camera's next event offers stopContShooting; the mode is read under the proxy's
            // lock, as the event loop writes it, and stays continuous, so the next trigger stops.
            waitFor("series reported", () -> {
                synchronized (proxy)
                {
                    return isOffered(proxy, "stopContShooting")
                            && label(appl, "mCameraModeLabel").getText().equals(RalviVan.mBundle.getString("MAIN-DLG_MODE_TAKE_CONT"));
                }
            });
            appl.triggerFromMenu(false).join();
            assertEquals(RalviVan.CameraState.IDLE, appl.getCameraState());
            // The camera offers startContShooting again only after its series has really stopped.
            waitFor("series stopped", () -> isOffered(proxy, "startContShooting"));
            // A stop request does not start anything when nothing runs.
            appl.triggerFromMenu(true).join();
            assertEquals(RalviVan.CameraState.IDLE, appl.getCameraState());
            proxy.triggerMethod("camera", "setContShootingMode", "{\"contShootingMode\": \"Single\"}");

            // In BULB the camera offers startBulbShooting and stopBulbShooting. On the stop it
            // puts the new picture's address into its next event.
            appl.getSettings().mBulbTime = 1;
            int before = pictureNumber(appl);
            proxy.triggerMethod("camera", "setShutterSpeed", "\"BULB\"");
            waitFor("bulb mode", () -> label(appl, "mCameraModeLabel").getText().equals(RalviVan.mBundle.getString("MAIN-DLG_MODE_TAKE_BULB")));
            appl.triggerFromMenu(false).join();
            assertEquals(RalviVan.CameraState.BULB_SHOOTING, appl.getCameraState());
            waitFor("bulb stopped by itself with its picture", () -> appl.getCameraState() == RalviVan.CameraState.IDLE
                    && pictureNumber(appl) > before);
        } finally
        {
            // Every setting changed above is restored even after a failure: still mode, single
            // shots, 1/125 and a bulb time of 10.
            proxy.triggerMethod("camera", "setShootMode", "\"still\"");
            proxy.triggerMethod("camera", "setContShootingMode", "{\"contShootingMode\": \"Single\"}");
            proxy.triggerMethod("camera", "setShutterSpeed", "\"1/125\"");
            appl.getSettings().mBulbTime = 10;
            waitFor("picture mode", () -> label(appl, "mCameraModeLabel").getText().equals(RalviVan.mBundle.getString("MAIN-DLG_MODE_TAKE_PIC")));
            // startBulbShooting ends the camera's live-view stream, so live view is switched on
            // again if it is off.
            if (!((AbstractButton) get(appl, "mLiveViewToggleButton")).isSelected())
                appl.liveViewButtonsActionPerformed(true);
        }
    }

    /** Whether the methods the program took from the camera's last event hold this one. */
    private static boolean isOffered(SonyCameraProxy proxy, String name)
    {
        synchronized (proxy)
        {
            // Null entries in the list are skipped.
            for (SonyCameraProxy.Method method : proxy.getAvailableCameraApiList())
                if (method != null && method.getName().equals(name))
                    return true;
            return false;
        }
    }

    // The focus button half-presses the shutter and lets it go.
    @Test
    void focusButtonHalfPressesShutter() throws Exception
    {
        RalviVan appl = shared();
        AbstractButton focus = (AbstractButton) get(appl, "mFocusToggleButton");
        // The first click half-presses the shutter, and the camera reports Focused. The second
        // click cancels the half press, and the status returns to Not Focusing.
        click(focus);
        waitFor("focused", () -> label(appl, "mFocusLabel").getText().equals("Focused"));
        assertEquals(RalviVan.CameraState.FOCUSING, appl.getCameraState());
        click(focus);
        waitFor("not focusing", () -> label(appl, "mFocusLabel").getText().equals("Not Focusing"));
    }

    // With touch AF on, a click on the live view focuses at that point in percent.
    @Test
    void touchAfClickFocusesAtThePoint() throws Exception
    {
        RalviVan appl = shared();
        LiveViewPanel panel = (LiveViewPanel) get(appl, "mLiveViewPanel");
        click((AbstractButton) get(appl, "mTouchAfToggleButton"));
        waitFor("touch AF on", appl::getIsTouchAf);
        try
        {
            // The point lies a quarter across and three quarters down the panel. For a 400 by 300
            // panel that is x = 100 and y = 225.
            int x = panel.getWidth() / 4;
            int y = panel.getHeight() * 3 / 4;
            Point2D.Double expected = new Point2D.Double();
            // The expected percents come from the panel's own conversion, and the click must send
            // those same values to the camera.
            panel.panelPixelToImgPercents(x, y, expected);
            onEdt(() -> {
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false));
                return null;
            });
            waitFor("focused", () -> label(appl, "mFocusLabel").getText().equals("Focused"));
            assertEquals(expected.x, appl.getTouchAfX(), 0.01);
            assertEquals(expected.y, appl.getTouchAfY(), 0.01);
            assertEquals(25, expected.x, 1);
            assertEquals(75, expected.y, 1);
        } finally
        {
            // The camera leaves Focused only on cancelHalfPressShutter, so the half press is
            // released here along with switching touch AF off.
            click((AbstractButton) get(appl, "mTouchAfToggleButton"));
            appl.getCameraProxy().releaseShutterHalf();
        }
    }

    // A value chosen from a label's list is set on the camera and shows in the label.
    @Test
    void quickSettingListSetsCameraValue() throws Exception
    {
        RalviVan appl = shared();
        try
        {
            choose(appl, "mApertureLabel", "F8.0");
            waitFor("F8.0 from the camera", () -> label(appl, "mApertureLabel").getText().equals("F8.0")
                    && appl.getCameraProxy().getAvailableFNumbers().contains("8.0"));
            // A shutter speed in seconds carries a quote, which must reach the camera escaped.
            choose(appl, "mShutterLabel", "0.8\"");
            waitFor("0.8\" from the camera", () -> label(appl, "mShutterLabel").getText().equals("0.8\""));
            choose(appl, "mSizeLabel", "Size Original");
            waitFor("size", () -> label(appl, "mSizeLabel").getText().equals("Size Original"));
        } finally
        {
            // triggerMethod takes its parameters as JSON text, so each string value carries its
            // own quotes. The camera accepts only values from its candidate lists.
            appl.getCameraProxy().triggerMethod("camera", "setFNumber", "\"4.0\"");
            appl.getCameraProxy().triggerMethod("camera", "setShutterSpeed", "\"1/125\"");
            appl.getCameraProxy().triggerMethod("camera", "setPostviewImageSize", "\"2M\"");
            waitFor("F4.0", () -> label(appl, "mApertureLabel").getText().equals("F4.0"));
        }
    }

    /**
     * Clicks the label at (2, 2) to open the quick-settings popup, waits until it shows, and
     * clicks each item whose text equals value. If no item matches, nothing is chosen and the
     * caller's wait then fails.
     */
    private static void choose(RalviVan appl, String labelField, String value) throws Exception
    {
        javax.swing.JLabel label = label(appl, labelField);
        onEdt(() -> {
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false));
            return null;
        });
        JPopupMenu popup = (JPopupMenu) get(appl, "mQuickSettingsPopupMenu");
        waitFor("list", popup::isVisible);
        for (MenuElement item : popup.getSubElements())
            if (((AbstractButton) item).getText().equals(value))
                click((AbstractButton) item);
    }

    // Log types named as arguments print.
    @Test
    void logTypesNamedAsArgumentsPrint() throws Exception
    {
        String printed = output(() -> {
            // TRG names a log type and NOTATYPE names none. The start must go on despite the
            // unknown name, and only the named type prints.
            RalviVan appl = startProgram("TRG", "NOTATYPE");
            appl.triggerFromMenu(false).join();
            exit(appl);
        });
        assertTrue(printed.contains("|TRG|"), printed);
        assertFalse(printed.contains("|DBG|"));
        // The trigger log would otherwise stay on for the tests that follow.
        Log.setTrg(false);
    }

    // Exit asks first, stops the live view and the event loop and saves the settings.
    @Test
    void exitAsksStopsAndSavesSettings() throws Exception
    {
        RalviVan appl = startProgram();
        Path home = Path.of(System.getProperty("user.home"));
        // 42 is used by no other test here, so finding it in the file shows that these settings
        // were saved on exit.
        appl.getSettings().mBulbTime = 42;
        long loops = eventLoops();
        click(menuItem(appl, "MAIN-DLG_MENU_EXIT"));
        // Answering No must leave the window open. Only the second exit, answered Yes, closes it.
        assertEquals(RalviVan.mBundle.getString("MSG_CONFIRM-CLOSING"), answerMessage("No"));
        assertTrue(appl.isShowing());
        click(menuItem(appl, "MAIN-DLG_MENU_EXIT"));
        answerMessage("Yes");
        waitFor("closed", () -> !appl.isDisplayable());
        waitFor("event loop ended", () -> eventLoops() < loops);
        waitFor("live view stopped", () -> !((AbstractButton) get(appl, "mLiveViewToggleButton")).isSelected());
        // The settings are read back with Java serialization. Live view is saved as on even though
        // exit stops the stream, unlike the live-view button, which turns the setting off.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(home.resolve(".RalviVan.settings").toFile())))
        {
            RalviVan.Settings saved = (RalviVan.Settings) in.readObject();
            assertEquals(42, saved.mBulbTime);
            assertTrue(saved.mIsLiveView);
        }
    }

    // The image, turned by a quarter, fills the panel or keeps its aspect ratio centred.
    @Test
    void calcTransformRotatesAndKeepsAspectRatio() throws Exception
    {
        RalviVan appl = shared();
        AffineTransform at = new AffineTransform();
        // Turned by 90 degrees, the 640 by 400 image stands 400 wide and 640 tall. Fitting it into
        // 400 by 400 scales by 400/640 = 0.625, giving 250 by 400, centred at x = (400 − 250)/2 =
        // 75.
        Rectangle kept = appl.calcTransform(640, 400, 400, 400, 90, true, at);
        assertEquals(new Rectangle(75, 0, 250, 400), kept);
        // A quarter turn clockwise puts the image's top left corner at the top right.
        Point2D corner = at.transform(new Point2D.Double(0, 0), null);
        assertEquals(325, corner.getX(), 1e-9);
        assertEquals(0, corner.getY(), 1e-9);
        Point2D end = at.transform(new Point2D.Double(640, 400), null);
        assertEquals(75, end.getX(), 1e-9);
        assertEquals(400, end.getY(), 1e-9);

        // Without keeping the ratio, the image stretches over the whole 300 by 200 area. A half
        // turn sends its top left corner to the bottom right, (300, 200).
        Rectangle stretched = appl.calcTransform(640, 400, 300, 200, 180, false, at);
        assertEquals(new Rectangle(0, 0, 300, 200), stretched);
        Point2D turned = at.transform(new Point2D.Double(0, 0), null);
        assertEquals(300, turned.getX(), 1e-9);
        assertEquals(200, turned.getY(), 1e-9);

        // The scale is min(1000/640, 400/400) = 1, so the image stays 640 by 400 and sits at x =
        // (1000 − 640)/2 = 180.
        Rectangle wide = appl.calcTransform(640, 400, 1000, 400, 0, true, at);
        assertEquals(new Rectangle(180, 0, 640, 400), wide);
    }
}
