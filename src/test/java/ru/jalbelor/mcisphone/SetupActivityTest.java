/*
 * Tests for SetupActivity opened from CisActivity's menu. They cover stored settings in the form,
 * saving with its checks, setting a PIN, and quick setup from a JSON file or from a URL scanned as
 * a QR code. SETUP_JSON is the shared setup document, and assertFormFilled checks each field it
 * sets. The QR test runs its own HttpServer, whose handler blocks on a latch so that the reply
 * comes only after the scan result is handled.
 */
package ru.jalbelor.mcisphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * Value types are mixed: font_size is a number and input_font_size a string, yet both appear
     * as text in the form. server_host is only compared as text.
     */
    static final String SETUP_JSON = "{\"server_host\":\"http://127.0.0.1:9/proc\",\"scanner_action\":\"a.scan\","
            + "\"scanner_extra\":\"code\",\"font_size\":30,\"input_font_size\":\"18\",\"scanner\":false,"
            + "\"light\":true,\"wide\":false,\"buttons\":true,\"soft_keyboard_disable\":true}";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String url;

    @Before
    public void setUp() throws Exception {
        url = TestHost.setUp();
    }

    /** SetupActivity as CisActivity's menu opens it. */
    private SetupActivity openSetup() {
        CisActivity cis = TestHost.startCis();
        TestHost.menu(cis).performIdentifierAction(R.id.action_settings, 0);
        // SetupActivity is built from the intent CisActivity started, so it starts as it would
        // after a menu tap.
        return Robolectric.buildActivity(SetupActivity.class, shadowOf(cis).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    @Test
    public void showsStoredSettingsAndSaveStoresThemForCisActivity() {
        TestHost.prefs().edit().putInt("font_size", 20).putBoolean("use_buttons", true).commit();
        SetupActivity setup = openSetup();
        assertEquals(url, text(setup, R.id.addressEdit));
        assertEquals("20", text(setup, R.id.fontSizeEdit));
        // The client id field shows the ANDROID_ID that TestHost writes into Settings.Secure.
        assertEquals("terminal-1", text(setup, R.id.inputClientId));
        assertTrue(checked(setup, R.id.buttonCheck));
        // Internal scanner is checked with no stored value.
        assertTrue(checked(setup, R.id.internalScanner));

        ((EditText) setup.findViewById(R.id.fontSizeEdit)).setText("");
        // An empty font size fails the save: an error toast appears and the screen stays open.
        TestHost.click(setup, "Сохранить");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка!"));
        assertFalse(setup.isFinishing());
        ((EditText) setup.findViewById(R.id.fontSizeEdit)).setText("20");

        String missing = url.replace("/proc", "/missing");
        ((EditText) setup.findViewById(R.id.addressEdit)).setText(missing);
        // A url that answers 404 still saves. The toast says no PIN is set, the screen closes, and
        // the new url is stored.
        TestHost.click(setup, "Сохранить");
        assertEquals(setup.getString(R.string.cis_pin_unset), ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isFinishing());
        assertEquals(missing, TestHost.prefs().getString("url", null));

        // A new CisActivity uses the saved url, and its first request shows the 404 code in an
        // alert dialog.
        Robolectric.buildActivity(CisActivity.class).setup();
        TestHost.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Код ответа 404"));
    }

    @Test
    public void pinSetInSettingsGuardsThem() {
        SetupActivity setup = openSetup();
        // The PIN button opens the PIN dialog; after saving, the toast reports that the PIN is
        // set.
        TestHost.click(setup, "Установить PIN");
        CisActivityTest.enterPin("4321");
        TestHost.click(setup, "Сохранить");
        assertEquals(setup.getString(R.string.cis_pin_set), ShadowToast.getTextOfLatestToast());

        CisActivity cis = TestHost.startCis();
        TestHost.menu(cis).performIdentifierAction(R.id.action_settings, 0);
        // Opening settings now starts nothing until the PIN is entered.
        assertEquals(null, shadowOf(cis).getNextStartedActivity());
        CisActivityTest.enterPin("4321");
        assertEquals(SetupActivity.class.getName(), shadowOf(cis).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each form field must match SETUP_JSON: "scanner":false clears internalScanner and
     * "soft_keyboard_disable":true ticks disableSoftKeyboard.
     */
    private static void assertFormFilled(Activity setup) {
        assertEquals("http://127.0.0.1:9/proc", text(setup, R.id.addressEdit));
        assertEquals("a.scan", text(setup, R.id.internalScannerAction));
        assertEquals("code", text(setup, R.id.internalScannerExtra));
        assertEquals("30", text(setup, R.id.fontSizeEdit));
        assertEquals("18", text(setup, R.id.inputFontSizeEdit));
        assertFalse(checked(setup, R.id.internalScanner));
        assertTrue(checked(setup, R.id.lightCheck));
        assertFalse(checked(setup, R.id.wideCheck));
        assertTrue(checked(setup, R.id.buttonCheck));
        assertTrue(checked(setup, R.id.disableSoftKeyboard));
    }

    @Test
    public void quickSetupFromJsonFileFillsFormOrShowsParseError() throws Exception {
        SetupActivity setup = openSetup();
        ShadowActivity shadow = shadowOf(setup);
        File file = folder.newFile("setup.json");
        Files.write(file.toPath(), SETUP_JSON.getBytes(StandardCharsets.UTF_8));

        // The button starts a GET_CONTENT picker for application/json, and returning the file's
        // URI fills the form.
        TestHost.click(setup, "Быстрая настройка из файла");
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/json", pick.getType());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertFormFilled(setup);

        // For content that isn't JSON, the parser's message is shown in a toast.
        Files.write(file.toPath(), "server_host=x".getBytes(StandardCharsets.UTF_8));
        TestHost.click(setup, "Быстрая настройка из файла");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unexpected character"));

        // A Back press, down then up, finishes the screen.
        setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void quickSetupFromQrFetchesJsonFromItsUrl() throws Exception {
        // Port 0 picks a free port. The handler waits on the latch, which is counted down only
        // after receiveResult returns, so a fetch run on the main thread would never complete.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch answer = new CountDownLatch(1);
        web.createContext("/setup.json", exchange -> {
            try {
                answer.await(); // the screen is to stay free while the server is slow
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = SETUP_JSON.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        try {
            SetupActivity setup = openSetup();
            ShadowActivity shadow = shadowOf(setup);
            TestHost.click(setup, "Быстрая настройка по QR-коду");
            Intent scan = shadow.getNextStartedActivityForResult().intent;
            assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
            // The scanned text is the setup document's URL on this server.
            shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", base + "/setup.json"));
            answer.countDown();
            // The form fills only after the background fetch posts back, so the test waits on the
            // address field.
            TestHost.waitFor(() -> text(setup, R.id.addressEdit).equals("http://127.0.0.1:9/proc"));
            assertFormFilled(setup);

            // /none.json has no context on the server, so it answers 404 and the toast says the
            // settings were not applied.
            TestHost.click(setup, "Быстрая настройка по QR-коду");
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", base + "/none.json"));
            TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Настройки не применены"));
        } finally {
            // Stopping with no delay frees the port even when an assertion fails.
            web.stop(0);
        }
    }
}
