/*
 * Base for barcode scanner drivers: subclasses run the hardware and pass each decoded barcode to
 * scanCallback, which forwards it to the one registered listener.
 */
package ru.jalbelor.mcis.barcode;

import android.media.MediaPlayer;

public abstract class CisBarcodeDriver {
    private ICisScanResultHandle listener = null;
    /**
     * CisSymbolDriver plays this on each accepted result when it is set.
     */
    protected MediaPlayer player = null;

    public void setScanResultListener(ICisScanResultHandle listener) {
        this.listener = listener;
    }

    public void scanCallback(String barcode){
        listener.onScanResult(barcode);
    }

    public abstract void scan();
    public abstract void dispose();
    public abstract void powerOn();
    public abstract void powerOff();

    public void setBeepSound(MediaPlayer player) {
        this.player = player;
    }
}
