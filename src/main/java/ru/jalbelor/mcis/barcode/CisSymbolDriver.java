/*
 * Drives a serial barcode scanner as a small state machine whose steps run on handlers. powerOn
 * opens the serial port and starts a reader thread that posts each read to the result handler.
 * scan powers the device on if needed, pulls the trigger and arms a 3500 ms timeout. A result or
 * the timeout marks the scan idle and arms a 60 s power-off timer. The scanIdle and powered flags
 * are shared by scan, the handlers and powerOff.
 */
package ru.jalbelor.mcis.barcode;

import android.os.Handler;
import android.os.Message;

import com.android.barcode.DeviceControl;
import com.android.barcode.SerialPort;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class CisSymbolDriver extends CisBarcodeDriver {
    private SerialPort mSerialPort;
    /**
     * Descriptor of the open serial port; ReadThread reads from it and powerOff closes it.
     */
    public int fd;
    private String buff = "";
    private Handler handler = null;
    /**
     * True when no scan is running; scan triggers only while it is true, and the result handler
     * drops reads while it is true.
     */
    private boolean scanIdle = true;
    /**
     * Tracks whether PowerOnDevice was called since the last power-off, so scan powers on at most
     * once per idle period.
     */
    private boolean powered = false;
    private boolean opened = false;
    /**
     * Replaced by a new Timer each time it is armed, because a cancelled java.util.Timer cannot
     * schedule again.
     */
    private Timer timer = new Timer();
    private Timer retriggerTimer = new Timer();
    private Handler powerOffHandler = null;
    private Handler retriggerHandler = null;
    /**
     * Cleared when the serial port fails to open; after that dispose, powerOn and powerOff do
     * nothing.
     */
    private boolean operational = false;

    private DeviceControl deviceControl;
    private ReadThread mReadThread;

    protected CisSymbolDriver(DeviceControl control) {
        deviceControl = control;
        // The handlers are built here, so they bind to the Looper of the thread that constructs
        // the driver, and that thread must have one.
        init();
    }

    private void init() {
        operational = true;
        // Runs when PowerOffTask fires, 60 s after the last result or timeout. It cuts power, and
        // clearing powered makes the next scan power on again.
        powerOffHandler = new Handler() {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == 1) {
                    try {
                        deviceControl.PowerOffDevice();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    powered = false;
                }
            }
        };

        // Runs when RetriggerTask fires, 3500 ms after a trigger with no result. It releases the
        // trigger and starts the idle power-off countdown.
        retriggerHandler = new Handler() {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == 1) {
                    try {
                        // If a result was handled first, scanIdle is already true and a late
                        // timeout does nothing.
                        if (!scanIdle) {
                            deviceControl.TriggerOffDevice();

                            timer = new Timer();
                            timer.schedule(new PowerOffTask(), 60000);

                            scanIdle = true;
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
                // ReadThread sends what 0 when ReadSerial returns null; such messages are ignored.
                if (message.what == 1) {
                    if (!scanIdle) {
                        if (player != null) {
                            player.start();
                        }
                        if (message.obj != null) {
                            scanCallback(((String) message.obj).replace("\r\n", ""));
                        }

                        scanIdle = true;
                        // Stops the pending RetriggerTask so the timeout does not fire for this
                        // scan.
                        retriggerTimer.cancel();

                        timer = new Timer();
                        timer.schedule(new PowerOffTask(), 60000);

                    }
                }
            }

        };



    }

    @Override
    public void dispose() {
        if (operational) {
            try {
                deviceControl.DeviceClose();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void scan() {

        try {

            // A call while a scan is running is ignored, so repeated presses don't retrigger.
            if (scanIdle) {

                if (!powered) {
                    powered = true;
                    deviceControl.PowerOnDevice();
                }

                // Cancels any pending idle power-off so the device stays on during this scan.
                timer.cancel();

                deviceControl.TriggerOnDevice();

                scanIdle = false;

                retriggerTimer = new Timer();
                // If no result arrives within 3500 ms, RetriggerTask ends the scan through
                // retriggerHandler.
                retriggerTimer.schedule(new RetriggerTask(), 3500);

            }

        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void powerOn() {
        if (operational) {
            if (!opened) {

                try {
                    // Opens the port at 9600 baud. If that fails with an IOException or a
                    // SecurityException, operational is cleared and later calls do nothing.
                    mSerialPort = new SerialPort("/dev/eser0", 9600);
                } catch (SecurityException | IOException e) {
                    e.printStackTrace();

                    operational = false;

                    try {

                        deviceControl.DeviceClose();

                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    return;
                }

                fd = mSerialPort.getFd();
                // opened is set only when the descriptor is positive.
                if (fd > 0) {
                    opened = true;
                }

            }

            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }

    @Override
    public void powerOff() {
        if (operational) {
            // The reader loop checks isInterrupted between reads, so it stops after its current
            // read.
            mReadThread.interrupt();
            timer.cancel();
            retriggerTimer.cancel();

            try {

                deviceControl.PowerOffDevice();
                Thread.sleep(1000);


            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }

            // Cleared even when PowerOffDevice threw, so the next scan powers on again.
            powered = false;

            if (opened) {
                SerialPort.close(fd);
                opened = false;
            }
        }

    }

    /**
     * Loops until interrupted, reading up to 1024 bytes per call and posting each read to handler:
     * what 1 with the text, or what 0 on null.
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {

                try {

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

    /**
     * Timer tasks run on the timer's own thread, so they only post a message and the handlers do
     * the work.
     */
    class PowerOffTask extends TimerTask {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            powerOffHandler.sendMessage(message);

        }
    }

    class RetriggerTask extends TimerTask {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            retriggerHandler.sendMessage(message);
        }

    }
}
