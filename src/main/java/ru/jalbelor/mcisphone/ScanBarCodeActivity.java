/*
 * Runs a single camera barcode scan and returns its text to the activity that started it. The scan
 * starts as soon as the activity is created, and onActivityResult passes the scanned contents back
 * in the "ScannedBarcodeValue" extra with RESULT_OK, then finishes. A scan with no contents
 * finishes without a result.
 */
package ru.jalbelor.mcisphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import ru.jalbelor.mcis.barcode.CisBarcodeDriver;
import ru.jalbelor.mcis.barcode.ICisScanResultHandle;
import ru.jalbelor.mcis.core.CisPreferences;
import ru.jalbelor.mcis.core.CisProvider;
import ru.jalbelor.mcis.core.ICisDialogReturnable;

/**
 * Активность встроенного сканирования.
 */
public class ScanBarCodeActivity extends AppCompatActivity implements ICisDialogReturnable, ICisScanResultHandle {
    private CisProvider provider;
    private CisBarcodeDriver driver;
    private EditText barCode, keyCode;
    private ActionBar actionBar;
    private boolean showBar = true;
    private CisPreferences cisPref;
    public String broadcastAction = "scan.rcv.message";
    public String broadcastExtra = "data";

    //Ресивер для внутреннего сканера
    private final BroadcastReceiver br = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String barcode = intent.getStringExtra(broadcastExtra);
            // The extra name is read when each broadcast arrives, and only a non-empty value is
            // passed on.
            if (barcode.length() > 0) onBarcode(barcode);
        }
    };


    /**
     * Обработчик сканирования штрихкода с соответствующего события (например специфического шлюза).
     * @param barcode Значение штрихкода.
     */
    public void onBarcode(String barcode) {
        provider.setBarCode(barcode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanbarcode_activity);
        // Opening this activity is itself the scan request; its layout only stands behind the
        // scanner screen.
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setPrompt(getResources().getString(R.string.cis_scan_description));
        scanIntegrator.initiateScan();
    }

    @Override
    public void onDialogResult(Object result) {

    }

    @Override
    public void onScanResult(String scanData) {

    }

    /**
     * Получение результата сканирования и возврат значения сканированного штрихкода.
     *
     * @param requestCode Код запроса.
     * @param resultCode  Код результата.
     * @param intent      Намеренное действие.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for a request code other than the scanner's, and those
        // results are passed to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String contents = result.getContents();
            // A cancelled or empty scan sets no result, so the caller receives RESULT_CANCELED.
            if (contents == null) {
                finish();
                return;
            }
            Intent scanData = new Intent();
            // The caller reads the barcode under this extra name.
            scanData.putExtra("ScannedBarcodeValue", contents);
            setResult(RESULT_OK, scanData);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void handleInput() {
        barCode.setFocusable(false);

        ToggleButton button = findViewById(R.id.keycodeButton);
        button.setChecked(true);
        // TYPE_NULL blocks soft-keyboard text input when the keyboard is disabled; otherwise plain
        // text input is allowed.
        if(cisPref.getDisableKeyboard()) {
            keyCode.setInputType(InputType.TYPE_NULL);
        } else {
            keyCode.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        keyCode.setTextSize(cisPref.getInputFontSize());
        provider.handleInput();
    }

}
