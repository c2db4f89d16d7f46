/*
 * Holds the client settings in one process-wide instance backed by SharedPreferences. The first
 * getInstance call with a SharedPreferences creates it, reads every key into a
 * PreferencesContainer and writes them straight back, so defaults are persisted on first start.
 * The no-argument getInstance only returns that instance and throws until then. Reads go through
 * the outer getters to the current container. Changes are saved when setParams swaps in a whole
 * container, when setDeviceId is called on the container, and again on finalize.
 */
package ru.jalbelor.mcis.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton. Класс хранения настроек клиента mCIS; вычитывает параметры из настроек платформы при старте;
 * сохраняет параметры в настройки при изменении и при финализации;
 */

public final class CisPreferences {
    /**
     * Set once in the constructor; every save writes through its editor.
     */
    private volatile SharedPreferences preferences = null;
    /**
     * Replaced wholesale by setParams. getContainer returns this live object, so edits to it are
     * seen at once by readers but are written to storage only on the next save.
     */
    private volatile PreferencesContainer container;

    private CisPreferences(SharedPreferences pref, Context context) {
        preferences = pref;
        container = new PreferencesContainer();
        load();
    }

    public PreferencesContainer getContainer() {
        if (container == null)
            container = getNewContainer();
        return container;
    }

    /**
     * A fresh container has null settings except the scanner action, scanner extra and PIN flag,
     * which take their defaults.
     */
    public PreferencesContainer getNewContainer() {
        return new PreferencesContainer();
    }

    /**
     * The container must have light, wide, usePIN, fontSize, inputFontSize, buttons and
     * disableKeyboard set, since save unboxes them.
     */
    public void setParams(PreferencesContainer cont) {
        container = cont;
        save();
    }

    private static volatile CisPreferences self = null;

    /**
     * Inner rather than static so setDeviceId can call the outer save; fields are package-visible
     * so load can fill them directly.
     */
    public final class PreferencesContainer {
        String serverAddress = null;
        String deviceId = null;
        String serverPort = null;
        Boolean internalScanner = null;
        String internalScannerAction = DefaultPreferences.internalScannerAction;
        String internalScannerExtra = DefaultPreferences.internalScannerExtra;
        Boolean light = null;
        Boolean wide = null;
        Boolean buttons = null;
        Integer fontSize = null;
        Integer inputFontSize = null;
        Boolean disableKeyboard = null;
        Boolean usePIN = DefaultPreferences.usePassword;
        String PIN = null;

        public Boolean getDisableKeyboard() {
            return disableKeyboard;
        }

        public void setDisableKeyboard(Boolean disableKeyboard) {
            this.disableKeyboard = disableKeyboard;
        }

        public void setInternalScanner(Boolean internalScanner) {
            this.internalScanner = internalScanner;
        }

        public Boolean getInternalScanner() {
            return internalScanner;
        }

        public String getInternalScannerAction() {
            return internalScannerAction;
        }

        public void setInternalScannerAction(String internalScannerAction) {
            this.internalScannerAction = internalScannerAction;
        }

        public String getInternalScannerExtra() {
            return internalScannerExtra;
        }

        public void setInternalScannerExtra(String internalScannerExtra) {
            this.internalScannerExtra = internalScannerExtra;
        }

        public void setServerAddress(String serverAddress) {
            this.serverAddress = serverAddress;
        }

        public void setServerPort(String serverPort) {
            this.serverPort = serverPort;
        }

        public void setLight(Boolean light) {
            this.light = light;
        }

        public void setWide(Boolean wide) {
            this.wide = wide;
        }

        public void setButtons(Boolean buttons) {
            this.buttons = buttons;
        }

        /**
         * The only container setter that saves at once; it writes the outer instance's current
         * container, not this object if the two differ.
         */
        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            save();
        }

        public String getServerAddress() {
            return serverAddress;
        }

        public String getServerPort() {
            return serverPort;
        }

        public Boolean getLight() {
            return light;
        }

        public Boolean getWide() {
            return wide;
        }

        public Boolean getButtons() {
            return buttons;
        }

        public Integer getFontSize() {
            return fontSize;
        }


        public Integer getInputFontSize() {
            return inputFontSize;
        }

        public void setFontSize(Integer fontSize) {
            this.fontSize = fontSize;
        }

        public void setInputFontSize(Integer fontSize) {
            this.inputFontSize = fontSize;
        }

        public String getPIN() {
            return PIN;
        }

        public void setPIN(String PIN) {
            this.PIN = PIN;
        }

        public Boolean getUsePIN() {
            return usePIN;
        }

        public void setUsePIN(Boolean use) {
            usePIN = use;
        }
    }

    /**
     * Получает постоянную ссылку на настройки {@link CisPreferences}
     * @param pref постоянная ссылка на настройки {@link android.content.SharedPreferences}
     * @param context контекст текущего приложения
     * @return постояняня ссылка на настройки {@link CisPreferences}
     */
    public static CisPreferences getInstance(SharedPreferences pref, Context context) {
        // Arguments count only on the first call; later calls return the existing instance and
        // ignore them.
        if (self == null) {
            synchronized (CisPreferences.class) {

                if (self == null) {
                    self = new CisPreferences(pref, context);
                }
            }
        }
        return self;
    }

    /**
     * Получает постоянную ссылку на настройки {@link CisPreferences}
     * @return постояняня ссылка на настройки {@link CisPreferences}
     * @throws CisException бросается, если настроки не инициализированны
     */
    public static CisPreferences getInstance() throws CisException {
        // Throws until the two-argument overload has run, so anything reading settings depends on
        // that call having happened first, as CisProvider's constructor does.
        if (self == null) {
            synchronized (CisPreferences.class) {

                if (self == null) {
                    throw new CisException("CisPreferences doesn't init");
                }
            }
        }
        return self;
    }

    private void load() {
        // Keys match those written by save; a missing key yields the default given here, mostly
        // from DefaultPreferences.
        container.usePIN = preferences.getBoolean("use_pin", false);
        container.PIN = preferences.getString("pin", "");
        // The port defaults to null and is written back as such.
        container.serverAddress = preferences.getString("url", DefaultPreferences.serverAddress);
        container.serverPort = preferences.getString("port", null);
        // Front light is stored as the string ON or OFF; any other stored value loads as off.
        container.light = preferences.getString("zxing_preferences_front_light_mode", "OFF").equals("ON");
        container.wide = preferences.getBoolean("scan_wide_area", DefaultPreferences.wide);
        container.buttons = preferences.getBoolean("use_buttons", DefaultPreferences.buttons);
        container.fontSize = preferences.getInt("font_size", DefaultPreferences.fontSize);
        container.inputFontSize = preferences.getInt("input_font_size", DefaultPreferences.inputFontSize);
        container.internalScanner = preferences.getBoolean("internalScanner", DefaultPreferences.internalScanner);
        container.internalScannerAction = preferences.getString("internalScannerAction", DefaultPreferences.internalScannerAction);
        container.internalScannerExtra = preferences.getString("internalScannerExtra", DefaultPreferences.internalScannerExtra);
        container.disableKeyboard = preferences.getBoolean("disableKeyboard", DefaultPreferences.disableKeyboard);
        // An empty device id means none yet; the server connector then generates one and stores it
        // through setDeviceId.
        container.deviceId = preferences.getString("deviceId", "");

        // Writing back straight after loading stores every default that was missing, under the
        // same keys.
        save();
    }

    private void save() {
        SharedPreferences.Editor editor = preferences.edit();

        // Light is written under two keys, and load reads back only this one.
        editor.putString("zxing_preferences_front_light_mode", (container.light) ? "ON" : "OFF");
        editor.putBoolean("scan_wide_area", container.wide);
        editor.putBoolean("use_pin", container.usePIN);
        editor.putInt("font_size", container.fontSize);
        editor.putInt("input_font_size", container.inputFontSize);
        editor.putString("url", container.serverAddress);
        editor.putString("port", container.serverPort);
        editor.putBoolean("use_buttons", container.buttons);
        editor.putString("pin", container.PIN);
        editor.putString("preferences_front_light_mode", (container.light) ? "ON" : "OFF");
        // A null scanner flag is stored as true.
        editor.putBoolean("internalScanner", (container.internalScanner == null) ? true : container.internalScanner);
        editor.putString("internalScannerAction", container.internalScannerAction);
        editor.putString("internalScannerExtra", container.internalScannerExtra);
        editor.putString("deviceId", container.deviceId);
        editor.putBoolean("disableKeyboard", container.disableKeyboard);

        // apply commits to memory at once and to disk in the background, so save is cheap on the
        // UI thread.
        editor.apply();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Saves again when the instance is collected.
        save();
    }


    /**
     * The outer getters read the current container, so they reflect setParams and container edits
     * immediately, before any save.
     */
    public String getServerAddress() {
        return container.serverAddress;
    }

    public String getServerPort() {
        return container.serverPort;
    }

    public Boolean getLight() {
        return container.light;
    }

    public Boolean getInternalScanner() {
        return container.internalScanner;
    }

    public String getInternalScannerAction() {
        return container.internalScannerAction;
    }

    public String getInternalScannerExtra() {
        return container.internalScannerExtra;
    }

    public Boolean getWide() {
        return container.wide;
    }

    public Boolean getButtons() {
        return container.buttons;
    }

    public Boolean getDisableKeyboard() {
        return container.disableKeyboard;
    }

    public Integer getFontSize() {
        return container.fontSize;
    }

    public String getDeviceId() {
        return container.deviceId;
    }

    public Integer getInputFontSize() {
        return container.inputFontSize;
    }

    public Boolean getUsePassword() {
        return container.usePIN;
    }

    public String getPIN() {
        return container.PIN;
    }
}
