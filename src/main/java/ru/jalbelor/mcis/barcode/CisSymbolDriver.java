package ru.jalbelor.mcis.barcode;

import android.os.Handler;
import android.os.Message;

import com.android.barcode.DeviceControl;
import com.android.barcode.SerialPort;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives a scan module through DeviceControl power and trigger lines and reads results from a
 * serial port.
 */
public class CisSymbolDriver extends CisBarcodeDriver {
    private SerialPort mSerialPort;
    public int fd;
    private String buff = "";
    private Handler handler = null;
    /**
     * True when no scan is running. scan() acts only then. It becomes true again on a result or on
     * the 3.5 s timeout.
     */
    private boolean key_start = true;
    private boolean Powered = false;
    private boolean Opened = false;
    private Timer timer = new Timer();
    private Timer retrig_timer = new Timer();
    private Handler t_handler = null;
    private Handler n_handler = null;
    private boolean ops = false;

    private DeviceControl DevCtrl;
    private ReadThread mReadThread;

    protected CisSymbolDriver(DeviceControl control) {
        DevCtrl = control;
        init();
    }

    /**
     * Handlers bind to the constructing thread's Looper, so the driver must be built on a thread
     * that has one.
     */
    private void init() {
        ops = true;
        // Runs when MyTask fires, 60 s after the last result or timeout. It cuts power, and
        // clearing Powered makes the next scan power on again.
        t_handler = new Handler() {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == 1) {
                    try {
                        DevCtrl.PowerOffDevice();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Powered = false;
                }
            }
        };

        // Runs when RetrigTask fires, 3500 ms after a trigger with no result. It releases the
        // trigger and starts the idle power-off countdown.
        n_handler = new Handler() {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == 1) {
                    try {
                        if (!key_start) {
                            DevCtrl.TriggerOffDevice();

                            // A cancelled java.util.Timer cannot schedule again, so a fresh one is
                            // created each time.
                            timer = new Timer();
                            timer.schedule(new MyTask(), 60000);

                            key_start = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Passes a result on only while a scan is running. For example, "123\r\n" becomes "123".
        // It also cancels the retrigger timeout and starts the idle power-off countdown.
        handler = new Handler() {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == 1) {
                    if (key_start == false) {
                        if (player != null) {
                            player.start();
                        }
                        if (message.obj != null) {
                            scanCallback(((String) message.obj).replace("\r\n", ""));
                        }

                        key_start = true;
                        retrig_timer.cancel();

                        timer = new Timer();
                        timer.schedule(new MyTask(), 60000);

                    }
                }
            }

        };



    }

    @Override
    public void dispose() {
        if (ops) {
            try {
                DevCtrl.DeviceClose();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void scan() {

        try {

            if (key_start) {

                if (!Powered) {
                    Powered = true;
                    DevCtrl.PowerOnDevice();
                }

                // Stops any pending idle power-off so the module stays powered during this scan.
                timer.cancel();

                DevCtrl.TriggerOnDevice();

                key_start = false;

                retrig_timer = new Timer();
                retrig_timer.schedule(new RetrigTask(), 3500);

            }

        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void powerOn() {
        if (ops) {
            if (!Opened) {

                try {
                    // Opens the port at 9600 baud. If that fails with an IOException or a
                    // SecurityException, ops is cleared and later calls do nothing.
                    mSerialPort = new SerialPort("/dev/eser0", 9600);
                } catch (SecurityException | IOException e) {
                    e.printStackTrace();

                    ops = false;

                    try {

                        DevCtrl.DeviceClose();

                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    return;
                }

                fd = mSerialPort.getFd();
                // Opened is set only when the descriptor is positive.
                if (fd > 0) {
                    Opened = true;
                }

            }

            // A new reader thread starts on every powerOn, even when the port is already open.
            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }

    @Override
    public void powerOff() {
        if (ops) {
            mReadThread.interrupt();
            timer.cancel();
            retrig_timer.cancel();

            try {

                DevCtrl.PowerOffDevice();
                // Waits one second after cutting power before closing the port.
                Thread.sleep(1000);


            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }

            Powered = false;

            if (Opened) {
                SerialPort.close(fd);
                Opened = false;
            }
        }

    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {

                try {

                    // Blocking read of up to 1024 bytes. A null result posts what=0, which the
                    // handler ignores.
                    buff = mSerialPort.ReadSerial(fd, 1024);

                    if (buff != null) {

                        Message message = new Message();
                        message.what = 1;
                        message.obj = buff;
                        handler.sendMessage(message);

                    } else {

                        Message message = new Message();
                        message.what = 0;
                        handler.sendMessage(message);

                    }

                } catch (SecurityException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class MyTask extends TimerTask {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            t_handler.sendMessage(message);

        }
    }

    class RetrigTask extends TimerTask {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            n_handler.sendMessage(message);
        }

    }
}
