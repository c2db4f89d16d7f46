/*
 * Fallback values for CisPreferences.load when a key is absent, and the initial scanner action,
 * scanner extra and PIN flag of a fresh container; load saves them back on first start.
 */
package ru.jalbelor.mcis.core;

final class DefaultPreferences {
    static final String serverAddress = "http://172.16.61.66:8080/proc";
    static final boolean internalScanner = true;
    static final String internalScannerAction = "scan.rcv.message";
    static final String internalScannerExtra = "data";
    static final boolean light = false;
    static final boolean wide = false;
    static final boolean buttons = false;
    static final int fontSize = 24;
    static final int inputFontSize = 24;
    static final boolean disableKeyboard = false;
    static final boolean usePassword = false;
}
