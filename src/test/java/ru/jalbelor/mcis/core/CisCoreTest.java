package ru.jalbelor.mcis.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.jalbelor.mcisphone.TestHost;

@RunWith(RobolectricTestRunner.class)
public class CisCoreTest {
    @Test
    public void cisDataCutsErrTagsShowsNonArrayMenuAsTextAndKeepsNonJsonReply() throws Exception {
        TestHost.setUp();
        assertEquals("<div title=\"error\"><font color=\"red\">Нет товара</font></div>",
                new CisData("{\"error\":\"E1 <err>Нет товара</err> at 1C\"}").toString());
        assertEquals("<div title=\"menu\">1 Один<br>2 Два</div>",
                new CisData("{\"menu\":\"1 Один\\r\\n2 Два\"}").toString());
        String notJson = new CisData("Service Unavailable").toString();
        assertTrue(notJson.startsWith("<div title=\"error\">"));
        assertTrue(notJson.endsWith("<font color=\"yellow\">Service Unavailable</font></div>"));
    }

    @Test
    public void connectorNamesHttpErrorCode() throws Exception {
        TestHost.setUp(TestHost.setUp().replace("/proc", "/missing"));
        Application app = RuntimeEnvironment.getApplication();
        CisPreferences.getInstance(TestHost.prefs(), app);
        try {
            new CisServerConnector(app.getContentResolver(), app.getPackageManager(), app.getPackageName()).send("", "");
            fail();
        } catch (CisException e) {
            assertEquals("Ошибка соединения с сервером. Код ответа 404", e.getMessage());
        }
    }
}
