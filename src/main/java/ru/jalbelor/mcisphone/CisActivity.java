/*
 * Main screen of the mobile CIS client, which feeds barcodes and key codes into a CisProvider that
 * owns the browser text, the button layout and the server conversation. Input arrives from the
 * scanner broadcast receiver, the hardware barcode driver, the camera scanner result, Enter in the
 * barcode field and the generated menu buttons. Each of these sets a value on the provider and
 * then calls handleInput, which reapplies the input settings before the provider processes the
 * value. onResume and onPause power the driver on and off and register and unregister the receiver
 * as a pair. Settings open behind an optional PIN dialog whose answer comes back through
 * onDialogResult.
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
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;

import ru.jalbelor.mcis.barcode.CisBarcodeDriver;
import ru.jalbelor.mcis.barcode.CisBarcodeDriverFactory;
import ru.jalbelor.mcis.barcode.ICisScanResultHandle;
import ru.jalbelor.mcis.core.CisDialogControllerFactory;
import ru.jalbelor.mcis.core.CisException;
import ru.jalbelor.mcis.core.CisPINDialog;
import ru.jalbelor.mcis.core.CisPreferences;
import ru.jalbelor.mcis.core.CisProvider;
import ru.jalbelor.mcis.core.ICisButtonsCreatable;
import ru.jalbelor.mcis.core.ICisDialogReturnable;

/**
 * Головная активность мобильного КИС.
 */
public class CisActivity extends AppCompatActivity implements ICisButtonsCreatable, ICisScanResultHandle, ICisDialogReturnable {
    /**
     * Stays null if construction in onCreate throws; onBarcode, onScanResult, handleInput and the
     * back-key handling check for that case.
     */
    private CisProvider provider;
    /**
     * Null when the driver factory throws IOException, meaning no hardware scanner; all lifecycle
     * and key methods check it before use.
     */
    private CisBarcodeDriver driver;
    private EditText barCode, keyCode;
    private TextView browser;
    private ActionBar actionBar;
    /**
     * Mirrors the action bar's visibility, because the bar is only hidden or shown through
     * switchActionBarState and hideActionBar, which keep this flag in step.
     */
    private boolean showBar = true;
    /**
     * Null when loading the preferences in onCreate fails; handleInput then returns without doing
     * anything.
     */
    private CisPreferences cisPref;
    /**
     * These defaults are replaced from the preferences in onCreate, before onResume registers the
     * receiver with them.
     */
    public String broadcastAction = "scan.rcv.message";
    public String broadcastExtra = "data";

    //Ресивер для внутреннего сканера
    private final BroadcastReceiver br = new BroadcastReceiver() {
        // The extra name is read when each broadcast arrives; a missing or empty value is ignored.
        public void onReceive(Context context, Intent intent) {
            String barcode = intent.getStringExtra(broadcastExtra);
            if (barcode != null && barcode.length() > 0) onBarcode(barcode);
        }
    };


    /**
     * Обработчик сканирования штрихкода с соответствующего события (например специфического шлюза).
     * @param barcode Значение штрихкода.
     */
    public void onBarcode(String barcode) {
        if (provider == null) return;
        provider.setBarCode(barcode);
        handleInput();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cis);
        // Preferences load first because the broadcast names and the keyboard settings below
        // depend on them; a failure is only printed, leaving the defaults and a null cisPref.
        try {
            Context context = getApplicationContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            cisPref = CisPreferences.getInstance(preferences, context);
            broadcastAction = cisPref.getInternalScannerAction();
            broadcastExtra = cisPref.getInternalScannerExtra();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout buttonLayout = findViewById(R.id.buttonLayout);
        // The error sound goes to the provider and the beep to the hardware driver.
        MediaPlayer errorMedia = MediaPlayer.create(getApplicationContext(), R.raw.error);
        MediaPlayer beepMedia = MediaPlayer.create(getApplicationContext(), R.raw.zxing_beep);
        barCode = findViewById(R.id.barCode);
        keyCode = findViewById(R.id.keyCode);
        browser = findViewById(R.id.browser);

        // The inner catch turns any construction error into a CisException so its alert can show
        // the message; provider then stays null.
        try {
            try {
                provider = new CisProvider(getApplicationContext(), this, buttonLayout, R.drawable.menu_button,
                        browser, barCode, keyCode, errorMedia);
                provider.setOnRefreshListener(this);
            } catch (Exception e) {
                throw new CisException(e.getMessage());
            }
        } catch (CisException cisExc) {
            cisExc.alert(this);
        }

        keyCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers, so one press is handled once; returning
                // false lets the field still process the key.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleInput();
                }
                return false;
            }});
        if(cisPref != null) {
            // With the keyboard disabled, focusing the field shows no soft keyboard and TYPE_NULL
            // blocks text input from it.
            keyCode.setShowSoftInputOnFocus(!cisPref.getDisableKeyboard());
            if(cisPref.getDisableKeyboard()) keyCode.setInputType(InputType.TYPE_NULL);
        }

        barCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (provider != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The typed barcode is upper-cased before use, so "ab12" is sent as "AB12".
                    provider.setBarCode(barCode.getText().toString().toUpperCase());
                    handleInput();
                }
                return false;
            }});

        actionBar = getSupportActionBar();
        findViewById(R.id.browser).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                switchActionBarState();
                return true;
            }});

        try {
            // Its scan results arrive through onScanResult, and the Escape key in onKeyDown starts
            // a scan.
            driver = CisBarcodeDriverFactory.getDriver();
            driver.setScanResultListener(this);
            driver.setBeepSound(beepMedia);
        } catch (IOException e) {
            driver = null;
        }
    }

    private void switchActionBarState() {
        if(showBar) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
        showBar = !showBar;
    }

    /**
     * Does nothing when the bar is already hidden, so it can be called before every input.
     */
    private void hideActionBar() {
        if(showBar) {
            actionBar.hide();
            showBar = false;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The provider connects once the activity is fully created, and the action bar starts
        // hidden.
        if (provider != null) provider.connect();
        hideActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cis, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onKeyCodeButtonClick(View view) {

    }

    /**
     * The camera scanner starts only when the barcode field is not being edited and the internal
     * scanner setting is off; its result comes back in onActivityResult.
     */
    public void onBarCodeClick(View view) throws Exception {
        if (!barCode.hasFocus() && cisPref != null) {
            if(!cisPref.getInternalScanner()) {
                IntentIntegrator scanIntegrator = new IntentIntegrator(this);
                scanIntegrator.setPrompt(getResources().getString(R.string.cis_scan_description));

                scanIntegrator.initiateScan();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // A cancelled scan is ignored; any other result is parsed and handled like a scanned
        // barcode.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED) {
            IntentResult scanResult =
                    IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            provider.setBarCode(scanResult.getContents());
            handleInput();
        }
    }

    private void handleInput() {
        // Without the settings or the provider (onCreate alerted why) there is nothing to send with
        if (cisPref == null || provider == null) return;
        // Steps before the provider runs: hide the bar, stop the barcode field taking focus so
        // typing goes to the key code field, check the key code toggle, restore the input type the
        // preference allows, then apply both font sizes.
        hideActionBar();
        barCode.setFocusable(false);

        ToggleButton button = findViewById(R.id.keycodeButton);
        button.setChecked(true);
        if(cisPref.getDisableKeyboard()) {
            keyCode.setInputType(InputType.TYPE_NULL);
        } else {
            keyCode.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        keyCode.setTextSize(cisPref.getInputFontSize());
        browser.setTextSize(cisPref.getFontSize());
        provider.handleInput();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to the provider's own navigation and consumed, so it does not close the
        // activity while a provider exists.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && provider != null) {
            hideActionBar();
            provider.back();
            return true;
        }
        // Escape starts a hardware scan when a driver exists.
        if(driver!=null && keyCode==KeyEvent.KEYCODE_ESCAPE) {
            driver.scan();
        }
        return false;
    }

    /**
     * With a password enabled, the PIN dialog reports its input to onDialogResult; otherwise
     * settings open directly.
     */
    public void onSetupClick(MenuItem item) throws CisException, InterruptedException {
        CisPreferences prefs = CisPreferences.getInstance();
        if(prefs.getUsePassword()) {
            CisPINDialog.pinInputDialog(this, this).show();
        } else {
            goToSettings();
        }
    }

    @Override
    public void onDialogResult(Object result) {
        // Only input exactly equal to the stored PIN opens settings; null input, a mismatch or a
        // preferences error all end with the wrong-PIN toast.
        if(result != null) {
            String val = (String)result;
            try {
                CisPreferences pref = CisPreferences.getInstance();
                if(val.equals(pref.getPIN())) {
                    goToSettings();
                    return;
                }
            } catch (CisException e) {
                e.alert(this);
            }
        }
        Toast toast = Toast.makeText(this, getResources().getString(R.string.cis_wrong_pin), Toast.LENGTH_SHORT);
        toast.show();
    }

    private void goToSettings() {
        Intent intent = new Intent(this, SetupActivity.class);
        startActivity(intent);
    }

    @Override
    public void onMenuButtonClick(View view) {
        Button button = (Button)view;
        // The key code sent is the button's hint text, not its visible label.
        provider.setKeyCode(button.getHint().toString());
        handleInput();
    }

    public void onSoftBarcodeClick(View view) {
        // Toggles manual entry: the first tap focuses the barcode field and asks for the soft
        // keyboard (flag 1 is SHOW_IMPLICIT), the next tap clears focus again.
        if (!barCode.hasFocus()) {
            barCode.setFocusableInTouchMode(true);
            barCode.requestFocus();

            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(barCode, 1);
        } else {
            barCode.clearFocus();
            barCode.setFocusableInTouchMode(false);
        }
    }

    @Override
    public void onScanResult(String scanData) {
        if (provider == null) return;
        provider.setBarCode(scanData);
        handleInput();
    }

    @Override
    public void onPause() {
        // Powers the scanner off and removes the receiver registered in onResume, so each pause
        // undoes one resume.
        if (driver != null) {
            driver.powerOff();
        }
        unregisterReceiver(br);
        super.onPause();
    }

    @Override
    public void onResume() {
        if (driver != null) {
            // The listener is set again after power-on so results reach this activity.
            driver.powerOn();
            driver.setScanResultListener(this);
        }
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(broadcastAction);
        registerReceiver(br, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (driver != null) {
            driver.dispose();
        }
        // Drops this activity's dialog controller held by the shared factory.
        CisDialogControllerFactory.getInstance().removeController(this);
        super.onDestroy();
    }

    @Override
    public void onDataRefresh() {

    }

    public void onMetricsClick(MenuItem item) {
        Intent intent = new Intent(this, MetricsActivity.class);
        startActivity(intent);
    }

}
