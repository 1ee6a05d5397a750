/*
 * Opens the timer and histogram dialogs from the main window's menu and checks what they do to the
 * application from shared(). The timer test sets the spinners on the Swing event thread, runs a
 * series with the start toggle, and checks both the picture count and the time taken. The
 * histogram test feeds a generated PNG to setLastTakenImage, reads the panel's bin arrays and the
 * scale label, and then turns live on.
 */
package ralvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static ralvivan.CameraRcTestSupport.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

/** The timer and histogram dialogs, opened from their menu items. */
class HistogramTimerTest
{
    // The timer takes its number of pictures, one per interval.
    @Test
    void timerTakesTheNumberOfPictures() throws Exception
    {
        RalviVan appl = shared();
        click(menuItem(appl, "MAIN-DLG_MENU_TIMER"));
        TimerDialog dlg = window(TimerDialog.class);
        // Swing components are changed on the event dispatch thread, hence onEdt. The bulb-time
        // spinner also writes through to the settings.
        onEdt(() -> {
            ((JSpinner) get(dlg, "mNumSpinner")).setValue(3);
            ((JSpinner) get(dlg, "mIntervalSpinner")).setValue(1);
            ((JSpinner) get(dlg, "mBulbTimeSpinner")).setValue(7);
            return null;
        });
        assertEquals(7, appl.getSettings().mBulbTime);
        appl.triggerFromMenu(false).join();
        int before = pictureNumber(appl);
        long start = System.currentTimeMillis();
        AbstractButton startButton = (AbstractButton) get(dlg, "mStartToggleButton");
        click(startButton);
        // The test waits for the toggle to go on and then off, which brackets the whole series;
        // waiting for off alone could pass before the series had started.
        waitFor("started", startButton::isSelected);
        waitFor("series done", () -> !startButton.isSelected());
        assertEquals(before + 3, pictureNumber(appl));
        // Two intervals of a second lie between the three pictures.
        assertEquals(true, System.currentTimeMillis() - start >= 2000);
        appl.getSettings().mBulbTime = 10;
        click((AbstractButton) get(dlg, "mCloseButton"));
    }

    // The taken picture's curves and scale; live, the live view's.
    @Test
    void histogramCountsTakenPictureAndFollowsLiveView() throws Exception
    {
        RalviVan appl = shared();
        click(menuItem(appl, "MAIN-DLG_MENU_HISTOGRAM"));
        HistogramDialog dlg = window(HistogramDialog.class);
        AbstractButton live = (AbstractButton) get(dlg, "mLiveCheckBox");
        if (live.isSelected())
            click(live);
        waitFor("not live", () -> !appl.getIsLiveHistogram());
        BufferedImage red = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = red.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 100, 50);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        appl.setLastTakenImage(png.toByteArray());
        HistogramPanel panel = appl.getHistogramPanel();
        JLabel scale = (JLabel) get(dlg, "mMaxNumLabel");
        // 5000 pixels in one bin give the scale 6000, the next tenth of 10000 above it.
        waitFor("scale", () -> scale.getText().equals("6000"));
        assertEquals(5000, ((int[]) get(panel, "mRedAr"))[255]);
        assertEquals(5000, ((int[]) get(panel, "mGrnAr"))[0]);
        assertEquals(5000, ((int[]) get(panel, "mBluAr"))[0]);
        // A pure red pixel has two channels at 0 and one at 255. The asserted 3333 and 1666 are
        // therefore 2 × 5000 / 3 and 5000 / 3, cut down to whole numbers.
        assertEquals(3333, ((int[]) get(panel, "mAveAr"))[0]);
        assertEquals(1666, ((int[]) get(panel, "mAveAr"))[255]);
        // A picture whose fullest bin holds a single pixel gets the scale 1.
        ByteArrayOutputStream onePixel = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", onePixel);
        // assertTimeoutPreemptively runs the call on another thread and fails after ten seconds,
        // so a call that never returns fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> appl.setLastTakenImage(onePixel.toByteArray()));
        waitFor("scale of one", () -> scale.getText().equals("1"));
        click(live);
        // The camera's live-view frames are 640 wide, unlike the 1 by 1 picture set just before,
        // so this width shows the panel now holds a live frame.
        waitFor("live view curves", () -> get(panel, "mImg") != null && ((BufferedImage) get(panel, "mImg")).getWidth() == 640);
        dlg.setVisible(false);
    }
}
