/*
 * Tests the built-in scan module through files. Commands are expected in proc/driver/scan and
 * scanned codes are read from dev/eser0, both under the root named by the com.android.barcode.root
 * property. setUp creates both files empty in a temporary folder and sets the property; tearDown
 * clears it again. Each test presses ESC on the activity, reads the control file, and appends
 * lines to the port file to act as the scanner.
 */
package ru.jalbelor.mcisphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Timer;

import ru.jalbelor.mcis.barcode.CisBarcodeDriver;
import ru.jalbelor.mcis.barcode.CisBarcodeDriverFactory;

/** The built-in scan module through the device stand-ins, on files under com.android.barcode.root. */
@RunWith(RobolectricTestRunner.class)
public class ScanModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path control;
    private Path port;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        Path root = folder.getRoot().toPath();
        // Both paths sit under the root that the property names.
        control = Files.createDirectories(root.resolve("proc/driver")).resolve("scan");
        port = Files.createDirectories(root.resolve("dev")).resolve("eser0");
        Files.createFile(control);
        Files.createFile(port);
        System.setProperty("com.android.barcode.root", root.toString());
    }

    @After
    public void tearDown() {
        System.clearProperty("com.android.barcode.root");
    }

    private String control() {
        try {
            return new String(Files.readAllBytes(control), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapping the IOException lets control() be called inside waitFor's BooleanSupplier
            // lambda, which cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** The scan key (ESC) as the system hands it to the activity's key handler. */
    private static void escape(CisActivity activity) {
        // onKeyDown is called directly, as the system would call it for a key press.
        activity.onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
    }

    @Test
    public void escapeScansAndResultIsSentThenPauseClosesModule() throws Exception {
        ActivityController<CisActivity> controller = Robolectric.buildActivity(CisActivity.class).setup();
        CisActivity activity = controller.get();
        TestHost.waitForReply(activity, "Главное меню");
        EditText keyCode = activity.findViewById(R.id.keyCode);
        keyCode.setText("001");
        TestHost.enter(keyCode);
        TestHost.waitForReply(activity, "Приёмка: сканируйте штрихкод");

        escape(activity);
        // One ESC powers the device on and pulls the trigger. Each command is written as a
        // separate line in the control file.
        assertEquals("PowerOnDevice\nTriggerOnDevice\n", control());
        // Appending a CRLF-ended line to the port file acts as a scan. The activity sends it as
        // the open operation's first barcode.
        Files.write(port, "4600003\r\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        TestHost.waitForReply(activity, "принят штрихкод 4600003, всего 1");
        CisBarcodeDriver driver = CisBarcodeDriverFactory.getDriver();
        // The driver's player sounds when a result is read.
        assertTrue(TestHost.<MediaPlayer>field(driver, "player").isPlaying());

        // Pausing writes PowerOffDevice and marks the driver closed.
        controller.pause();
        assertTrue(control().endsWith("PowerOffDevice\n"));
        assertFalse(TestHost.<Boolean>field(driver, "opened"));
    }

    @Test
    public void triggerIsReleasedWithoutResultAfterThreeAndHalfSecondsAndLateResultKeepsIdleTimer() throws Exception {
        CisActivity activity = TestHost.startCis();
        escape(activity);
        long triggered = System.currentTimeMillis();
        // With no scan, the trigger is released no sooner than 3500 ms after ESC.
        TestHost.waitFor(() -> control().endsWith("TriggerOffDevice\n"));
        assertTrue(System.currentTimeMillis() - triggered >= 3500);

        CisBarcodeDriver driver = CisBarcodeDriverFactory.getDriver();
        // A result arriving after the trigger was released must neither replace this "timer" nor
        // reach the screen.
        Timer idle = TestHost.field(driver, "timer");
        Files.write(port, "4600004\r\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The sleep gives the driver time to read the line before the looper runs.
        Thread.sleep(500);
        TestHost.waitFor(() -> true);
        assertSame(idle, TestHost.field(driver, "timer"));
        assertFalse(TestHost.browser(activity).contains("4600004"));
    }
}
