/*
 * Robolectric tests that drive CisActivity against the server whose url TestHost.setUp stores.
 * They cover typed operation codes and barcodes, menu buttons, scanner broadcasts, camera scans,
 * the action bar menu and the PIN check. Replies arrive from background requests posted to the
 * main looper, so each step waits through TestHost.waitForReply. The expected texts are that
 * server's replies to codes such as 001 and 999.
 */
package ru.jalbelor.mcisphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalbelor.mcisphone.TestHost.browser;
import static ru.jalbelor.mcisphone.TestHost.enter;
import static ru.jalbelor.mcisphone.TestHost.waitForReply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ru.jalbelor.mcis.core.CisDialogControllerFactory;

@RunWith(RobolectricTestRunner.class)
public class CisActivityTest {
    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    @Test
    public void errorReplyIsRedWithoutItsTagsAndPlaysErrorSound() {
        CisActivity activity = TestHost.startCis();
        EditText keyCode = activity.findViewById(R.id.keyCode);
        keyCode.setText("999");
        enter(keyCode);
        // The server doesn't know code 999, so it answers with an error.
        waitForReply(activity, "Неизвестный код операции 999");

        // The "Ошибка:" prefix must not reach the screen; only the error's own text is shown.
        assertFalse(browser(activity).contains("Ошибка:"));
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.browser)).getText();
        // The first colour span is the error block's red. Masking with 0xFFFFFF drops the alpha
        // byte, so 0xFFFF0000 compares as 0xFF0000.
        ForegroundColorSpan first = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xFF0000, first.getForegroundColor() & 0xFFFFFF);
        // The player is read by reflection from the activity's "provider" field. TestHost gives
        // media a duration, so isPlaying shows that the error sound started.
        MediaPlayer errorSound = TestHost.field(TestHost.field(activity, "provider"), "errorSound");
        assertTrue(errorSound.isPlaying());
    }

    @Test
    public void menuButtonsSendTheirKeys() {
        // use_buttons must be stored before the activity starts, so that main menu items come as
        // buttons instead of text in the browser view.
        TestHost.prefs().edit().putBoolean("use_buttons", true).commit();
        CisActivity activity = TestHost.startCis();
        LinearLayout buttons = activity.findViewById(R.id.buttonLayout);
        // There is one button per menu item, and the item text "Приёмка" is no longer in the
        // browser view.
        assertEquals(3, buttons.getChildCount());
        assertFalse(browser(activity).contains("Приёмка"));
        Button first = (Button) buttons.getChildAt(0);
        assertEquals("001 Приёмка", first.getText().toString());

        first.performClick();
        waitForReply(activity, "Приёмка: сканируйте штрихкод");
        // The reply to 001 has no menu, so all buttons are removed.
        assertEquals(0, buttons.getChildCount());
    }

    @Test
    public void keyCodeAndTypedBarcodeAreSentAndBackReturns() {
        CisActivity activity = TestHost.startCis();
        EditText keyCode = activity.findViewById(R.id.keyCode);
        EditText barCode = activity.findViewById(R.id.barCode);
        keyCode.setText("001");
        enter(keyCode);
        waitForReply(activity, "Приёмка: сканируйте штрихкод");
        // The key code field is cleared once its code is sent.
        assertEquals("", keyCode.getText().toString());

        // Each click on the soft barcode button toggles focus on the barcode field. The first
        // click focuses it, the second drops focus, and the third restores it before typing.
        activity.findViewById(R.id.softBarcodeButton).performClick();
        assertTrue(barCode.hasFocus());
        activity.findViewById(R.id.softBarcodeButton).performClick();
        assertFalse(barCode.hasFocus());
        activity.findViewById(R.id.softBarcodeButton).performClick();
        barCode.setText("abc-1");
        enter(barCode);
        // The server's reply shows the typed "abc-1" upper-cased as "ABC-1" and counts one barcode
        // in the operation.
        waitForReply(activity, "принят штрихкод ABC-1, всего 1");

        // Back sends the activity back to the main menu rather than closing it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForReply(activity, "Главное меню");
    }

    @Test
    public void scannerBroadcastFromSettingsSendsBarcode() {
        // The scanner broadcast's action and extra name are read from settings when the activity
        // starts, so they are stored first.
        TestHost.prefs().edit().putString("internalScannerAction", "my.scan").putString("internalScannerExtra", "code").commit();
        CisActivity activity = TestHost.startCis();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("my.scan").putExtra("code", "4600001"));
        // With no operation open, the server reports the barcode as outside an operation.
        waitForReply(activity, "Штрихкод 4600001 вне операции");
    }

    @Test
    public void pausedScreenTakesNoBroadcastAndDestroyFreesItsDialogController() {
        ActivityController<CisActivity> controller = Robolectric.buildActivity(CisActivity.class).setup();
        CisActivity activity = controller.get();
        waitForReply(activity, "Главное меню");
        EditText keyCode = activity.findViewById(R.id.keyCode);
        keyCode.setText("001");
        enter(keyCode);
        waitForReply(activity, "Приёмка: сканируйте штрихкод");

        // While paused, the broadcast with 4600001 is not taken. After resume, 4600002 counts as
        // barcode 1 of 1, which proves 4600001 never reached the server. This test uses the action
        // "scan.rcv.message" with extra "data".
        controller.pause();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("scan.rcv.message").putExtra("data", "4600001"));
        controller.resume();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("scan.rcv.message").putExtra("data", "4600002"));
        waitForReply(activity, "принят штрихкод 4600002, всего 1");

        // Destroying the activity must remove it from the dialog controller factory's contextMap,
        // which is read by reflection.
        controller.pause().stop().destroy();
        assertFalse(TestHost.<Map<?, ?>>field(CisDialogControllerFactory.getInstance(), "contextMap").containsKey(activity));
    }

    @Test
    public void cameraScanStartsWithoutInternalScannerAndSendsResult() {
        // With internalScanner off, tapping the barcode field starts the ZXing scan activity.
        TestHost.prefs().edit().putBoolean("internalScanner", false).commit();
        CisActivity activity = TestHost.startCis();
        activity.findViewById(R.id.barCode).performClick();

        ShadowActivity shadow = shadowOf(activity);
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The SCAN_RESULT extra of a RESULT_OK answer is sent as a barcode.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4600002"));
        waitForReply(activity, "Штрихкод 4600002 вне операции");
    }

    @Test
    public void longPressTogglesActionBarWhoseMenuOpensSettingsAndMetrics() {
        CisActivity activity = TestHost.startCis();
        // The action bar starts hidden, and each long press on the browser view toggles it.
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.browser).performLongClick();
        assertTrue(activity.getSupportActionBar().isShowing());

        // TestHost.menu inflates the activity's own options menu so that its items can be
        // triggered directly.
        Menu menu = TestHost.menu(activity);
        menu.performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.action_metrics, 0);
        assertEquals(MetricsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.browser).performLongClick();
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void pinGuardsSettings() {
        // With use_pin and pin stored, opening settings first asks for the PIN.
        TestHost.prefs().edit().putBoolean("use_pin", true).putString("pin", "1234").commit();
        CisActivity activity = TestHost.startCis();
        Menu menu = TestHost.menu(activity);

        menu.performIdentifierAction(R.id.action_settings, 0);
        enterPin("0000");
        // A wrong PIN shows a toast and starts no activity; the right PIN then opens
        // SetupActivity.
        assertEquals(activity.getString(R.string.cis_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        menu.performIdentifierAction(R.id.action_settings, 0);
        enterPin("1234");
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Types into the latest alert dialog, whose view is the PIN dialog's EditText, and presses its
     * positive button. waitFor with an always-true condition runs the main looper once so that
     * posted work completes.
     */
    static void enterPin(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> true);
    }
}
