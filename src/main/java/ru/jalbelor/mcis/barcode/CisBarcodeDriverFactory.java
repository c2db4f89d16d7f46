/*
 * Hands out one shared scanner driver, created lazily on the first getDriver call with a
 * DeviceControl bound to /proc/driver/scan.
 */
package ru.jalbelor.mcis.barcode;

import com.android.barcode.DeviceControl;

import java.io.IOException;

public class CisBarcodeDriverFactory {
    private static volatile CisBarcodeDriver driver;

    private CisBarcodeDriverFactory() {
    }

    public static CisBarcodeDriver getDriver() throws IOException {
        if (driver == null) {
            DeviceControl control = new DeviceControl("/proc/driver/scan");
            driver = new CisSymbolDriver(control);
        }
        return driver;
    }
}
