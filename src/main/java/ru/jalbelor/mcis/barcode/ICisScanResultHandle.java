package ru.jalbelor.mcis.barcode;

public interface ICisScanResultHandle {
    /**
     * Receives each result with its CR LF pairs removed, on the driver handler's thread.
     */
    void onScanResult(String barcode);
}
