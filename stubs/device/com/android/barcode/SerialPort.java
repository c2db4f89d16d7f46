/*
 * Stand-in for the scan module's serial port (a device, not rebuilt here). The port path
 * (/dev/eser0) is a plain file under the folder named by com.android.barcode.root; a read returns
 * the text appended to it since the last read.
 */
package com.android.barcode;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SerialPort {
    private static final Map<Integer, RandomAccessFile> ports = new ConcurrentHashMap<>();
    private static final AtomicInteger lastFd = new AtomicInteger(2);
    private final int fd;

    public SerialPort(String path, int baudrate) throws SecurityException, IOException {
        RandomAccessFile port = new RandomAccessFile(DeviceControl.device(path), "r");
        port.seek(port.length());
        fd = lastFd.incrementAndGet();
        ports.put(fd, port);
    }

    public int getFd() {
        return fd;
    }

    /** Up to len bytes appended since the last read, or null after a short wait when there are none. */
    public String ReadSerial(int fd, int len) throws UnsupportedEncodingException {
        RandomAccessFile port = ports.get(fd);
        try {
            if (port != null && port.length() > port.getFilePointer()) {
                byte[] data = new byte[(int) Math.min(len, port.length() - port.getFilePointer())];
                port.readFully(data);
                return new String(data, "UTF-8");
            }
            Thread.sleep(50);
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    public static void close(int fd) {
        RandomAccessFile port = ports.remove(fd);
        try {
            if (port != null) {
                port.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
