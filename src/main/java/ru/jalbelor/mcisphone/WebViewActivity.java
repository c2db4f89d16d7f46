/*
 * Hosts the main web page in a WebView and bridges it to the device. Barcodes from the scanner's
 * broadcast intent, from the hardware driver, or from the camera scanning activity all end in
 * onBarcode, which calls the page's onBarcode function. The page calls back through
 * AndroidInterface to open settings, play an error sound or request a camera scan. Broadcast
 * action and extra names are read from preferences in onCreate; the receiver and the driver's
 * power follow resume and pause.
 */
package ru.jalbelor.mcisphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.io.IOException;

import ru.jalbelor.mcis.barcode.CisBarcodeDriver;
import ru.jalbelor.mcis.barcode.CisBarcodeDriverFactory;
import ru.jalbelor.mcis.barcode.ICisScanResultHandle;
import ru.jalbelor.mcis.core.CisPreferences;
import ru.jalbelor.mcis.core.Utils;

public class WebViewActivity extends AppCompatActivity implements ICisScanResultHandle {
    /**
     * Defaults for the scanner broadcast action and the extra carrying the barcode text; onCreate
     * replaces both with stored values, and the receiver listens for whatever action is set when
     * onResume runs.
     */
    public String broadcastAction = "scan.rcv.message";
    public String broadcastExtra = "barcodeData";

    private String deviceId;
    private String appVersion;
    private WebView webView;
    private CisBarcodeDriver driver;
    private CisPreferences cisPref;
    MediaPlayer errorSound;
    MediaPlayer beepSound;

    /**
     * Broadcasts with no barcode text or an empty one are ignored.
     */
    private BroadcastReceiver br = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String barcode = intent.getStringExtra(broadcastExtra);
            if (barcode != null && barcode.length() > 0) {
                onBarcode(barcode);
            }
        }
    };

    private void onBarcode(String barcodeData) {
        // The barcode is passed as a quoted JS string literal so it cannot break out of the call
        webView.evaluateJavascript("javascript:onBarcode(" + JSONObject.quote(barcodeData) + ")", null);
    }

    private void showBarcodeScan(String object) {
        Toast.makeText(this, "Scanning", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, ScanBarCodeActivity.class);
        // Request code 1 is the only code onActivityResult handles; the scanned value comes back
        // in the ScannedBarcodeValue extra.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    onBarcode(data.getStringExtra("ScannedBarcodeValue"));
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + requestCode);
            }
        }
    }

    private void showSettings(String object) {
        goToSettings();
    }

    private void goToSettings() {
        Intent intent = new Intent(this, SetupActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        // Device id and app version are sent as query parameters of the page URL built at the end
        // of onCreate.
        deviceId = Utils.getDeviceUniqueId(getApplicationContext().getContentResolver());
        appVersion = Utils.getAppVersion(getApplicationContext().getPackageManager(), getApplicationContext().getPackageName());

        errorSound  = MediaPlayer.create(getApplicationContext(), R.raw.error);
        beepSound  = MediaPlayer.create(getApplicationContext(), R.raw.zxing_beep);

        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());

        // The page reaches WebAppInterface as AndroidInterface; only methods marked
        // @JavascriptInterface are visible to it.
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");
        webView.getSettings().setJavaScriptEnabled(true);



        // Подгатавливаем настройки
        try {
            // Преф
            Context ctx = getApplicationContext();
            SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(ctx);
            cisPref = CisPreferences.getInstance(pref, ctx);

            broadcastAction = cisPref.getInternalScannerAction();
            broadcastExtra = cisPref.getInternalScannerExtra();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Настраиваем сканер
        try {
            // The driver beeps with beepSound; errorSound is played only through the page's
            // callError.
            driver = CisBarcodeDriverFactory.getDriver();
            driver.setScanResultListener(this);
            driver.setBeepSound(beepSound);
        } catch (IOException e) {
            driver = null;
        }

        // Отключение клавиатуры
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // With keyboard disabling on, each touch-down focuses the view and hides the soft
                // keyboard; returning false leaves the touch to the WebView in both cases.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (cisPref.getDisableKeyboard()) {
                        v.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        return false;
                    }
                }
                return false;
            }
        });


        KeyboardUtils.hideKeyboard(this);

        // internalBarcode passes the stored internal scanner flag to the page alongside the device
        // id and app version.
        String webUrl = "http://172.20.10.2:8080/pwa?id=" + deviceId + "&deviceId=" +
                deviceId + "&appVersion=" + appVersion + "&internalBarcode=" + cisPref.getInternalScanner();
        webView.loadUrl(webUrl);
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }


        @JavascriptInterface
        public void callShowSettings(String object) {
            showSettings(object);

        }

        @JavascriptInterface
        public void callError(String object) {
                errorSound.start();
        }


        @JavascriptInterface
        public void callBarcodeScan(String object) {
            // Camera scanning starts only when the internal scanner is off; otherwise the page's
            // request is ignored.
            if (!cisPref.getInternalScanner()) {
                showBarcodeScan(object);
            }
        }
    }

    @Override
    public void onPause() {
        if (driver != null) driver.powerOff();
        // Pairs with registerReceiver in onResume, so the receiver is active only while the
        // activity is in front.
        unregisterReceiver(br);
        super.onPause();
    }

    @Override
    public void onResume() {
        if (driver != null) {
            driver.powerOn();
            driver.setScanResultListener(this);
        }
        super.onResume();
        // The action was read once in onCreate, so a changed action in settings takes effect only
        // after the activity is recreated.
        registerReceiver(br, new IntentFilter(broadcastAction));
    }

    @Override
    public void onDestroy() {
        if (driver != null) {
            // dispose releases the driver on destroy, whereas onPause only powers it off.
            driver.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onScanResult(String barcode) {
        // Driver results take the same path as broadcast and camera barcodes.
        onBarcode(barcode);
    }
}
