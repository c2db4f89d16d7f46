package ru.jalbelor.mcisphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    /** WebViewActivity as its own launcher entry starts it. */
    private static ActivityController<WebViewActivity> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(WebViewActivity.class.getName())) {
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                return Robolectric.buildActivity(WebViewActivity.class, launcher).setup();
            }
        }
        throw new AssertionError("no launcher entry");
    }

    private static ShadowWebView page(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    private static WebViewActivity.WebAppInterface android(Activity activity) {
        return (WebViewActivity.WebAppInterface) page(activity).getJavascriptInterface("AndroidInterface");
    }

    @Test
    public void loadsPwaWithDeviceAndItsInterfaceOpensSettingsAndPlaysError() {
        WebViewActivity activity = start().get();
        assertEquals("http://172.20.10.2:8080/pwa?id=terminal-1&deviceId=terminal-1&appVersion=1.0&internalBarcode=true",
                page(activity).getLastLoadedUrl());

        android(activity).callShowSettings("");
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        android(activity).callError("");
        assertTrue(TestHost.<MediaPlayer>field(activity, "errorSound").isPlaying());
    }

    @Test
    public void cameraScanAndScannerBroadcastReachThePageQuoted() {
        TestHost.prefs().edit().putBoolean("internalScanner", false)
                .putString("internalScannerAction", "my.scan").putString("internalScannerExtra", "code").commit();
        ActivityController<WebViewActivity> controller = start();
        WebViewActivity activity = controller.get();
        android(activity).callBarcodeScan("");
        ShadowActivity.IntentForResult scanScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanBarCodeActivity.class.getName(), scanScreen.intent.getComponent().getClassName());

        ScanBarCodeActivity scanner = Robolectric.buildActivity(ScanBarCodeActivity.class, scanScreen.intent).setup().get();
        Intent zxing = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", zxing.getAction());
        shadowOf(scanner).receiveResult(zxing, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "46\"01"));
        assertTrue(scanner.isFinishing());
        shadowOf(activity).receiveResult(scanScreen.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:onBarcode(\"46\\\"01\")", page(activity).getLastEvaluatedJavascript());

        controller.pause();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("my.scan").putExtra("code", "4600004"));
        TestHost.waitFor(() -> true);
        assertEquals("javascript:onBarcode(\"46\\\"01\")", page(activity).getLastEvaluatedJavascript());
        controller.resume();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("my.scan").putExtra("code", "4600005"));
        TestHost.waitFor(() -> "javascript:onBarcode(\"4600005\")".equals(page(activity).getLastEvaluatedJavascript()));
    }

    @Test
    public void touchKeepsKeyboardHiddenWhenDisabled() {
        TestHost.prefs().edit().putBoolean("disableKeyboard", true).commit();
        WebViewActivity activity = start().get();
        WebView webView = activity.findViewById(R.id.webview);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(webView, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
