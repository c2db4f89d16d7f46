/*
 * Stand-in for the terminal's scan module control (a device, not rebuilt here). The control path
 * the code names (/proc/driver/scan) is taken under the folder named by the system property
 * com.android.barcode.root (unset: as given); each call appends a line naming it to that file.
 */
package com.android.barcode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class DeviceControl {
    private final FileWriter control;

    public DeviceControl(String path) throws IOException {
        File file = device(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        control = new FileWriter(file, true);
    }

    /** The device file at the path, under com.android.barcode.root where it is set. */
    static File device(String path) {
        String root = System.getProperty("com.android.barcode.root");
        return root == null ? new File(path) : new File(root, path);
    }

    private void write(String line) throws IOException {
        control.write(line + "\n");
        control.flush();
    }

    public void PowerOnDevice() throws IOException {
        write("PowerOnDevice");
    }

    public void PowerOffDevice() throws IOException {
        write("PowerOffDevice");
    }

    public void TriggerOnDevice() throws IOException {
        write("TriggerOnDevice");
    }

    public void TriggerOffDevice() throws IOException {
        write("TriggerOffDevice");
    }

    public void DeviceClose() throws IOException {
        control.close();
    }
}
