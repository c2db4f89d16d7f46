/*
 * Robolectric tests for core classes. They check how CisData turns a server reply into HTML
 * blocks, how CisServerConnector reports an HTTP failure, and how CisPreferences maps stored
 * settings to its getters and back through a PreferencesContainer. Each test starts with
 * TestHost.setUp, which resets the core singletons and writes the "url" setting, so no state
 * carries over from one test to the next.
 */
package ru.jalbelor.mcis.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TreeMap;

import ru.jalbelor.mcisphone.TestHost;

@RunWith(RobolectricTestRunner.class)
public class CisCoreTest {
    @Test
    public void cisDataCutsErrTagsShowsNonArrayMenuAsTextAndKeepsNonJsonReply() throws Exception {
        TestHost.setUp();
        // An "error" value keeps only the text inside its err tags, so "E1 " and " at 1C" are
        // dropped. The text is wrapped in red inside a div titled "error".
        assertEquals("<div title=\"error\"><font color=\"red\">Нет товара</font></div>",
                new CisData("{\"error\":\"E1 <err>Нет товара</err> at 1C\"}").toString());
        // A "menu" given as a string rather than an array is shown as text, with its CRLF line
        // break turned into br.
        assertEquals("<div title=\"menu\">1 Один<br>2 Два</div>",
                new CisData("{\"menu\":\"1 Один\\r\\n2 Два\"}").toString());
        // A reply that isn't JSON gives two blocks: the parser's message as a red error, then the
        // raw reply kept as a yellow "message".
        assertEquals("<div title=\"error\"><font color=\"red\">Unexpected character (S) at position 0.</font></div>"
                + "<div title=\"message\"><font color=\"yellow\">Service Unavailable</font></div>",
                new CisData("Service Unavailable").toString());
    }

    @Test
    public void connectorNamesHttpErrorCode() throws Exception {
        // setUp() returns the local server's url. Replacing "/proc" with "/missing" points at a
        // path that answers 404, and the second setUp stores that url.
        TestHost.setUp(TestHost.setUp().replace("/proc", "/missing"));
        Application app = RuntimeEnvironment.getApplication();
        // The connector reads its settings from the CisPreferences singleton, so the singleton is
        // built from the prefs before the send.
        CisPreferences.getInstance(TestHost.prefs(), app);
        try {
            // Sending two empty strings must throw CisException; fail() catches the case where
            // send returns normally.
            new CisServerConnector(app.getContentResolver(), app.getPackageManager(), app.getPackageName()).send("", "");
            fail();
        } catch (CisException e) {
            assertEquals("Ошибка соединения с сервером. Код ответа 404", e.getMessage());
        }
    }

    @Test
    public void preferencesLoadAndSaveUnderTheirKeys() throws Exception {
        TestHost.setUp("http://h:1/proc");
        SharedPreferences stored = TestHost.prefs();
        // commit writes synchronously, so getInstance below reads these values.
        stored.edit().putBoolean("use_pin", true).putString("pin", "77").putString("port", "8081").putString("zxing_preferences_front_light_mode", "ON")
                .putBoolean("scan_wide_area", true).putBoolean("use_buttons", true).putInt("font_size", 31)
                .putInt("input_font_size", 17).putBoolean("internalScanner", false).putString("internalScannerAction", "x.a")
                .putString("internalScannerExtra", "x.e").putBoolean("disableKeyboard", true).putString("deviceId", "dev9").commit();
        CisPreferences loaded = CisPreferences.getInstance(stored, RuntimeEnvironment.getApplication());
        // Expected values follow the getter order. For example,
        // "zxing_preferences_front_light_mode"="ON" reads back as getLight() true, and "use_pin"
        // reads back as getUsePassword().
        assertEquals(Arrays.asList("http://h:1/proc", "8081", true, "77", true, true, true, 31, 17, false, "x.a", "x.e", true, "dev9"),
                Arrays.asList(loaded.getServerAddress(), loaded.getServerPort(), loaded.getUsePassword(), loaded.getPIN(), loaded.getLight(),
                        loaded.getWide(), loaded.getButtons(), loaded.getFontSize(), loaded.getInputFontSize(),
                        loaded.getInternalScanner(), loaded.getInternalScannerAction(), loaded.getInternalScannerExtra(),
                        loaded.getDisableKeyboard(), loaded.getDeviceId()));

        // Changes are made on a container taken from loaded; setParams then writes them into the
        // same SharedPreferences.
        CisPreferences.PreferencesContainer changed = loaded.getNewContainer();
        changed.setServerAddress("http://g:2/proc");
        changed.setLight(false);
        changed.setWide(false);
        changed.setButtons(false);
        changed.setFontSize(12);
        changed.setInputFontSize(14);
        changed.setInternalScanner(true);
        changed.setInternalScannerAction("y.a");
        changed.setInternalScannerExtra("y.e");
        changed.setDisableKeyboard(false);
        changed.setDeviceId("dev8");
        changed.setPIN("");
        changed.setUsePIN(false);
        loaded.setParams(changed);
        // TreeMap sorts the keys so the string is stable. setLight(false) writes "OFF" under both
        // front-light keys, the address is saved as "url", and the "port" key written above is
        // absent after saving.
        assertEquals("{deviceId=dev8, disableKeyboard=false, font_size=12, input_font_size=14, internalScanner=true, "
                + "internalScannerAction=y.a, internalScannerExtra=y.e, pin=, preferences_front_light_mode=OFF, "
                + "scan_wide_area=false, url=http://g:2/proc, use_buttons=false, use_pin=false, "
                + "zxing_preferences_front_light_mode=OFF}", new TreeMap<>(stored.getAll()).toString());
    }
}
