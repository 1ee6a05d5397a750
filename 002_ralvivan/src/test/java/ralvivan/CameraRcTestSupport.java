package ralvivan;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the camera stand-in (stubs/CameraStandIn.java, built as a test source) on 127.0.0.1 and
 * the program the way main() does, with user.home in a temporary folder, and finds, waits for and
 * clicks what a user would.
 */
final class CameraRcTestSupport
{
    private static RalviVan sShared;

    private CameraRcTestSupport()
    {
    }

    /** The stand-in is started once; its SSDP port is the standard one. */
    static synchronized void startCamera() throws Exception
    {
        if (System.getProperty("ralvivan.test.camera") == null)
        {
            Object camera = Class.forName("CameraStandIn").getMethod("start", int.class).invoke(null, 0);
            System.setProperty("ralvivan.test.camera", String.valueOf(camera));
        }
        System.setProperty("ralvivan.ssdp.address", "127.0.0.1");
    }

    static Path newHome() throws Exception
    {
        Path home = Files.createTempDirectory("ralvivan-home");
        System.setProperty("user.home", home.toString());
        return home;
    }

    /** A program started by main() in a new home folder, once it is connected and live. */
    static RalviVan startProgram(String... args) throws Exception
    {
        startCamera();
        newHome();
        RalviVan appl = launch(args);
        waitFor("connected", () -> appl.getCameraProxy() != null);
        waitFor("live view", () -> ((LiveViewPanel) get(appl, "mLiveViewPanel")).getImage() != null);
        waitFor("status labels", () -> label(appl, "mApertureLabel").getText().startsWith("F"));
        return appl;
    }

    /** Runs main() and returns the window it opened. */
    static RalviVan launch(String... args) throws Exception
    {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        RalviVan.main(args);
        AtomicReference<RalviVan> found = new AtomicReference<>();
        waitFor("main window", () -> {
            for (Frame frame : Frame.getFrames())
                if (frame instanceof RalviVan && frame.isShowing() && !before.contains(frame))
                    found.set((RalviVan) frame);
            return found.get() != null;
        });
        return found.get();
    }

    /** One program shared by the tests that leave the camera as they found it. */
    static synchronized RalviVan shared() throws Exception
    {
        if (sShared == null || !sShared.isDisplayable())
            sShared = startProgram();
        // Another program's exit stops the camera's live view for this one too.
        RalviVan appl = sShared;
        if (!((AbstractButton) get(appl, "mLiveViewToggleButton")).isSelected())
        {
            appl.liveViewButtonsActionPerformed(true);
            waitFor("live view", () -> ((AbstractButton) get(appl, "mLiveViewToggleButton")).isSelected());
        }
        return appl;
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            try
            {
                if (onEdt(condition::getAsBoolean))
                    return;
                Thread.sleep(50);
            } catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
        }
        fail("Timed out waiting for " + what);
    }

    static <T> T onEdt(Callable<T> call) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                result.set(call.call());
            } catch (Exception ex)
            {
                error.set(ex);
            }
        });
        if (error.get() != null)
            throw error.get();
        return result.get();
    }

    /** Clicks without waiting, so a modal dialog it opens does not block the test. */
    static void click(AbstractButton button)
    {
        SwingUtilities.invokeLater(button::doClick);
    }

    static Object get(Object owner, String fieldName)
    {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ex)
            {
                // Look in the super class.
            } catch (IllegalAccessException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalArgumentException(fieldName);
    }

    static JLabel label(RalviVan appl, String fieldName)
    {
        return (JLabel) get(appl, fieldName);
    }

    static String text(RalviVan appl, String fieldName) throws Exception
    {
        return onEdt(() -> label(appl, fieldName).getText());
    }

    /** The menu item of the main window whose text is the bundle's text for the key. */
    static JMenuItem menuItem(RalviVan appl, String key)
    {
        String text = RalviVan.mBundle.getString(key);
        for (int ii = 0; ii < appl.getJMenuBar().getMenuCount(); ii++)
            for (Component c : appl.getJMenuBar().getMenu(ii).getMenuComponents())
            {
                if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
                    return (JMenuItem) c;
                if (c instanceof JMenu)
                    for (Component sub : ((JMenu) c).getMenuComponents())
                        if (sub instanceof JMenuItem && text.equals(((JMenuItem) sub).getText()))
                            return (JMenuItem) sub;
            }
        throw new IllegalArgumentException(key);
    }

    static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> condition)
    {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c) && condition.test(type.cast(c)))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(find((Container) c, type, condition));
        }
        return found;
    }

    static AbstractButton button(Container root, String text)
    {
        return find(root, AbstractButton.class, b -> text.equals(b.getText())).get(0);
    }

    /** Waits for a shown window of the type and returns it. */
    static <T extends Window> T window(Class<T> type)
    {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    found.set(type.cast(w));
            return found.get() != null;
        });
        return found.get();
    }

    /** Waits for a message box, returns its text and answers it with the option of that text. */
    static String answerMessage(String option) throws Exception
    {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitFor("message", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JOptionPane.class, p -> true).isEmpty())
                    found.set((JDialog) w);
            return found.get() != null;
        });
        JOptionPane pane = find(found.get(), JOptionPane.class, p -> true).get(0);
        String message = String.valueOf(pane.getMessage());
        click(button(pane, option));
        waitFor("message closed", () -> !found.get().isShowing());
        return message;
    }

    /** What the runnable prints on System.out. */
    static String output(ThrowingRunnable run) throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try
        {
            run.run();
        } finally
        {
            System.setOut(old);
        }
        return buf.toString("UTF-8");
    }

    interface ThrowingRunnable
    {
        void run() throws Exception;
    }

    /** The number in a picture's file name, as DSC00012.JPG gives 12. */
    static int pictureNumber(RalviVan appl)
    {
        String name = label(appl, "mDataLabel").getText().trim();
        return name.startsWith("DSC") ? Integer.parseInt(name.substring(3, 8)) : 0;
    }

    /** Exits without confirmation and waits until the event loop has ended. */
    static void exit(RalviVan appl) throws Exception
    {
        long loops = eventLoops();
        appl.getSettings().mIsConfirmClosing = false;
        click(menuItem(appl, "MAIN-DLG_MENU_EXIT"));
        waitFor("window closed", () -> !appl.isDisplayable());
        waitFor("event loop ended", () -> eventLoops() < loops);
    }

    static long eventLoops()
    {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("getEvent") && t.isAlive()).count();
    }
}
