/*
 * Settings screen that loads the stored preferences into its form widgets, lets the user edit
 * them, and on save copies every widget value into a new preferences container and commits it
 * before closing. The form can also be filled from a JSON document, read either from a picked file
 * or downloaded from a URL in a scanned QR code. Both paths go through jsonParseAndLoadSetup,
 * which only updates widgets, so nothing is stored until Save is pressed. The PIN is held in pin,
 * and a barcode driver, when present, is powered on and off with resume and pause.
 */
package ru.jalbelor.mcisphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import ru.jalbelor.mcis.barcode.CisBarcodeDriver;
import ru.jalbelor.mcis.barcode.CisBarcodeDriverFactory;
import ru.jalbelor.mcis.barcode.ICisScanResultHandle;
import ru.jalbelor.mcis.core.CisDialogControllerFactory;
import ru.jalbelor.mcis.core.CisException;
import ru.jalbelor.mcis.core.CisPINDialog;
import ru.jalbelor.mcis.core.CisPreferences;
import ru.jalbelor.mcis.core.ICisDialogReturnable;
import ru.jalbelor.mcis.core.Utils;

public class SetupActivity extends AppCompatActivity implements ICisDialogReturnable, ICisScanResultHandle {

    /**
     * Which scanner was last chosen: BARSCAN when the internal scanner box is checked, CAMERA
     * otherwise; it is recomputed in onCreate and onSaveClick, and set to BARSCAN when the Escape
     * key starts a driver scan.
     */
    private enum ScanWith {
        CAMERA,
        BARSCAN,
        UNSET
    }

    private CisPreferences preferences;
    private EditText deviceId;
    private EditText serverAddress;
    private EditText fontSize;
    private CheckBox light;
    private CheckBox wide;
    private CheckBox internalScanner;
    private EditText internalScannerAction;
    private EditText internalScannerExtra;
    private CheckBox buttons;
    private CheckBox disableSoftKeyboard;
    /**
     * PIN to be saved; an empty string means no PIN, and onSaveClick treats null the same as
     * empty.
     */
    private String pin = null;
    private ScanWith scanWith;
    private EditText inputFontSize;

    private CisPreferences.PreferencesContainer container = null;


    /**
     * Hardware barcode driver from the factory, or null when the factory throws IOException; every
     * use below checks for null first.
     */
    private CisBarcodeDriver driver = null;

    /**
     * Receives the PIN entered in the dialog opened by onSetPinClick; it stays only in memory
     * until onSaveClick writes it into the container.
     */
    @Override
    public void onDialogResult(Object obj) {
        pin = (String) obj;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);


        serverAddress = findViewById(R.id.addressEdit);
        fontSize = findViewById(R.id.fontSizeEdit);
        inputFontSize = findViewById(R.id.inputFontSizeEdit);
        deviceId = findViewById(R.id.inputClientId);
        light = findViewById(R.id.lightCheck);
        wide = findViewById(R.id.wideCheck);
        buttons = findViewById(R.id.buttonCheck);
        internalScanner = findViewById(R.id.internalScanner);
        internalScannerAction = findViewById(R.id.internalScannerAction);
        internalScannerExtra = findViewById(R.id.internalScannerExtra);
        disableSoftKeyboard = findViewById(R.id.disableSoftKeyboard);

        try {
            preferences = CisPreferences.getInstance();
            // A stored device id that is null or empty is replaced in the form by the id computed
            // from the content resolver, so the next save persists that computed id.
            deviceId.setText((preferences.getDeviceId() != null && !"".equals(preferences.getDeviceId())) ? preferences.getDeviceId() : Utils.getDeviceUniqueId(getContentResolver()));
            serverAddress.setText(preferences.getServerAddress());
            fontSize.setText(preferences.getFontSize().toString());
            inputFontSize.setText(preferences.getInputFontSize().toString());
            light.setChecked(preferences.getLight());
            wide.setChecked(preferences.getWide());
            buttons.setChecked(preferences.getButtons());
            disableSoftKeyboard.setChecked(preferences.getDisableKeyboard());

            // Starting from the stored PIN only when password use is on means that saving without
            // opening the PIN dialog keeps the current state: on stays on with the same PIN, off
            // stays off.
            pin = (preferences.getUsePassword() ? preferences.getPIN() : "");

            internalScanner.setChecked(preferences.getInternalScanner());
            scanWith = internalScanner.isChecked() ? ScanWith.BARSCAN : ScanWith.CAMERA;

            internalScannerAction.setText(preferences.getInternalScannerAction());
            internalScannerExtra.setText(preferences.getInternalScannerExtra());
        } catch (CisException e) {
            // Widgets after the failing call keep their layout defaults.
            e.alert(this);
        }

        try {
            driver = CisBarcodeDriverFactory.getDriver();
            driver.setScanResultListener(this);
        } catch (IOException e) {
            driver = null;
        }
    }


    public void onSaveClick(View view) {
        // Every setting is copied from the widgets into a new container, so values the user did
        // not touch are written back exactly as they were loaded.
        CisPreferences.PreferencesContainer container = preferences.getNewContainer();

        container.setServerAddress(serverAddress.getText().toString());
        container.setLight(light.isChecked());

        container.setWide(wide.isChecked());
        container.setButtons(buttons.isChecked());
        // Both font sizes are parsed before anything is committed; text such as "12pt" or an empty
        // box raises NumberFormatException, which shows an error toast and returns, leaving stored
        // settings unchanged and the screen open.
        try {
            container.setFontSize(Integer.parseInt(fontSize.getText().toString()));
            container.setInputFontSize(Integer.parseInt(inputFontSize.getText().toString()));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Ошибка! " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        container.setInternalScanner(internalScanner.isChecked());
        container.setInternalScannerAction(internalScannerAction.getText().toString());
        container.setInternalScannerExtra(internalScannerExtra.getText().toString());
        container.setDisableKeyboard(disableSoftKeyboard.isChecked());
        container.setDeviceId(deviceId.getText().toString());
        scanWith = internalScanner.isChecked() ? ScanWith.BARSCAN : ScanWith.CAMERA;


        // Устанавливаем пароль
        pin = pin != null ? pin : "";
        // Example: a dialog result of "1234" stores PIN 1234 with PIN use on; an empty or null pin
        // clears the stored PIN and turns PIN use off.
        if (!pin.equals("")) {
            container.setPIN(pin);
            container.setUsePIN(true);
            Toast.makeText(this, getResources().getString(R.string.cis_pin_set), Toast.LENGTH_SHORT).show();
        } else {
            container.setPIN("");
            container.setUsePIN(false);
            Toast.makeText(this, getResources().getString(R.string.cis_pin_unset), Toast.LENGTH_SHORT).show();
        }

        // Сохраняем настройки
        preferences.setParams(container);
        // Committing happens only at this point; finish then closes the screen.
        finish();
    }

    /**
     * Request code that lets onActivityResult tell the file picker's result apart from the QR
     * scanner's.
     */
    private int ACTION_OPEN_SETTINGS_BOOTSTRAP = 100001;

    public void onQuickSetupClick(View view) {
        // Asks the system for an openable JSON document; the chosen file's URI comes back to
        // onActivityResult under ACTION_OPEN_SETTINGS_BOOTSTRAP.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        startActivityForResult(intent, ACTION_OPEN_SETTINGS_BOOTSTRAP);
    }

    /**
     * Returns the key's value as a string, or "" when the key is absent; a non-string value fails
     * the cast, shows an error toast and also yields "".
     */
    protected String getStringKey(JSONObject jsonObject, String keyName) {
        try {
            if (jsonObject.containsKey(keyName)) {
                return (String) jsonObject.get(keyName);
            }
            return "";
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка! " + e.getMessage(), Toast.LENGTH_LONG).show();
            return "";
        }
    }

    /**
     * Accepts a number either as text or as a parsed integer: {"font_size":"14"} and
     * {"font_size":14} both give 14, while 14.5 or a missing key gives the default, and text like
     * "abc" shows an error toast and gives the default.
     */
    protected Long getLongKey(JSONObject jsonObject, String keyName, long defaultConst) {
        try {
            if (jsonObject.containsKey(keyName)) {
                if (jsonObject.get(keyName) instanceof String) {
                    return Long.parseLong((String) jsonObject.get(keyName));
                } else if (jsonObject.get(keyName) instanceof Long) {
                    return (Long) jsonObject.get(keyName);
                } else if (jsonObject.get(keyName) instanceof Integer) {
                    return Long.valueOf((Integer) jsonObject.get(keyName));
                }
                return defaultConst;
            }
            return defaultConst;
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка! " + e.getMessage(), Toast.LENGTH_LONG).show();
            return defaultConst;
        }
    }

    /**
     * A string value counts as true only when it equals "true" ignoring case, so "yes" gives
     * false; values that are neither strings nor booleans give the default.
     */
    protected Boolean getBoolKey(JSONObject jsonObject, String keyName, boolean defaultConst) {
        try {
            if (jsonObject.containsKey(keyName)) {
                if (jsonObject.get(keyName) instanceof String) {
                    return Boolean.parseBoolean((String) jsonObject.get(keyName));
                } else if (jsonObject.get(keyName) instanceof Boolean) {
                    return (Boolean) jsonObject.get(keyName);
                }
                return defaultConst;
            }
            return defaultConst;
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка! " + e.getMessage(), Toast.LENGTH_LONG).show();
            return defaultConst;
        }
    }

    /**
     * Fills the widgets from a JSON object; absent string keys blank the server address and
     * scanner intent fields, while absent numeric and boolean keys fall back to the defaults
     * written here. Device id and PIN are left untouched. Throws ParseException when the text is
     * not valid JSON.
     */
    protected void jsonParseAndLoadSetup(String jsonString) throws ParseException {
        JSONParser jsonParser = new JSONParser();
        JSONObject jsonObject = (JSONObject) jsonParser.parse(jsonString);
        serverAddress.setText(getStringKey(jsonObject, "server_host"));
        internalScannerAction.setText(getStringKey(jsonObject, "scanner_action"));
        internalScannerExtra.setText(getStringKey(jsonObject, "scanner_extra"));

        fontSize.setText(getLongKey(jsonObject, "font_size", 12L).toString());
        inputFontSize.setText(getLongKey(jsonObject, "input_font_size", 12L).toString());

        internalScanner.setChecked(getBoolKey(jsonObject, "scanner", true));
        light.setChecked(getBoolKey(jsonObject, "light", false));
        wide.setChecked(getBoolKey(jsonObject, "wide", true));
        buttons.setChecked(getBoolKey(jsonObject, "buttons", true));
        disableSoftKeyboard.setChecked(getBoolKey(jsonObject, "soft_keyboard_disable", false));

        Toast.makeText(this, "Настройки загружены", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QR-SCAN
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    // The download runs on a single worker thread because Android forbids network
                    // calls on the UI thread.
                    ExecutorService executor = Executors.newFixedThreadPool(1);

                    Future<String> future = executor.submit(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            OkHttpClient client = new OkHttpClient();

                            // The scanned text is used directly as the URL; text that is not a
                            // valid HTTP URL makes the builder throw before any request, and
                            // future.get later reports that as ExecutionException with the
                            // invalid-code toast.
                            Request request = new Request.Builder().url(result.getContents()).addHeader("Content-Type", "application/json").build();

                            String responseData = null;
                            try (Response response = client.newCall(request).execute()) {
                                // Only an HTTP 200 body is returned; any other status or a network
                                // failure yields null, which the UI step reports as settings not
                                // applied.
                                if (response.code() == 200) {
                                    responseData = response.body().string();
                                }
                            } catch (Exception e) {
                            }
                            return responseData;
                        }
                    });

                    // Once the task is done (the pool's one thread runs it first), get the response data on the UI thread
                    executor.execute(() -> runOnUiThread(() -> {
                        try {
                            String jsonString = future.get();
                            if (jsonString != null && jsonString.length() != 0) {
                                try {
                                    jsonParseAndLoadSetup(jsonString);
                                } catch (Exception e) {
                                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, "Настройки не применены, повторите попытку или обратитесь к администратору", Toast.LENGTH_LONG).show();
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            Toast.makeText(this, "Неверный QR-Код" + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }));
                    // shutdown lets both queued tasks finish and then releases the thread.
                    executor.shutdown();
                } catch (Exception e) {
                    Toast.makeText(this, "Неверный QR-Код" + e.toString(), Toast.LENGTH_LONG).show();
                }

            }
        } else if (requestCode == ACTION_OPEN_SETTINGS_BOOTSTRAP) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    try (ParcelFileDescriptor parcelFileDescriptor =
                                 getContentResolver().openFileDescriptor(uri, "r")) {
                        // read the file from the descriptor to its end
                        byte[] buffer = new byte[4096];
                        FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
                        FileInputStream fileInputStream = new FileInputStream(fd);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        for (int n; (n = fileInputStream.read(buffer)) != -1; ) {
                            bytes.write(buffer, 0, n);
                        }
                        // ByteArrayOutputStream.toString decodes with the platform default
                        // charset, which is UTF-8 on Android.
                        String jsonString = bytes.toString();
                        jsonParseAndLoadSetup(jsonString);
                    } catch (IOException | ParseException e) {
                        Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void quickSetPreferences(String key, String value) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Escape starts a scan on the hardware driver when one exists; the key is still passed on
        // to the default handling.
        if (driver != null) {
            if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                scanWith = ScanWith.BARSCAN;
                driver.scan();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onSetPinClick(View view) {
        // This activity is passed in as the ICisDialogReturnable, whose onDialogResult stores the
        // entered PIN.
        CisPINDialog dlg = CisPINDialog.pinInputDialog(this, this);
        dlg.show();
    }

    @Override
    public void onScanResult(String sourceCode) {

    }

    public void onQuickSetupQRClick(View view) {
        // The scan's result returns to onActivityResult under IntentIntegrator.REQUEST_CODE.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt("Сканируйте QR-код настроек");
        integrator.initiateScan();
    }

    @Override
    public void onPause() {
        // Powers the driver off while the screen is in the background; onResume powers it on again
        // and re-registers this activity as the scan listener.
        if (driver != null) driver.powerOff();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (driver != null) {
            driver.powerOn();
            driver.setScanResultListener(this);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Drops this activity's dialog controller registration when the activity is destroyed.
        CisDialogControllerFactory.getInstance().removeController(this);
        super.onDestroy();
    }
}
