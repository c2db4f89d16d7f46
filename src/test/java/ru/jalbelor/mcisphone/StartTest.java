package ru.jalbelor.mcisphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.jalbelor.MCISApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsFromManifestAndShowsMainMenu() throws Exception {
        TestHost.setUp();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MCISApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.jalbelor.mcisphone");
        assertEquals(CisActivity.class.getName(), launch.getComponent().getClassName());
        CisActivity activity = Robolectric.buildActivity(CisActivity.class, launch).setup().get();

        TextView browser = activity.findViewById(R.id.browser);
        TestHost.waitFor(() -> browser.getText().toString().contains("Главное меню"));
        assertTrue(browser.getText().toString().contains("001 Приёмка"));
    }
}
