/*
 * Checks that the app starts as its manifest declares: MCISApplication as the application, ACRA's
 * ErrorReporter as the default uncaught exception handler, and CisActivity as the launcher
 * activity. It then checks that CisActivity's first reply, the main menu, lists "001 Приёмка".
 */
package ru.jalbelor.mcisphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.jalbelor.MCISApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsFromManifestAndShowsMainMenu() throws Exception {
        TestHost.setUp();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MCISApplication);
        // Installing ErrorReporter as the default handler routes uncaught crashes to ACRA.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        assertEquals(CisActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.jalbelor.mcisphone").getComponent().getClassName());

        CisActivity activity = TestHost.startCis();
        TestHost.waitForReply(activity, "Главное меню");
        assertTrue(TestHost.browser(activity).contains("001 Приёмка"));
    }
}
