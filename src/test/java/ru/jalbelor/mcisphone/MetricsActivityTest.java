/*
 * Tests for MetricsActivity, which times requests to the server named in the settings. measure
 * writes the address into the live preferences container, opens the screen from CisActivity's
 * menu, and waits for the result text. It then presses Back and returns the text for the test to
 * check timings or error counts.
 */
package ru.jalbelor.mcisphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import ru.jalbelor.mcis.core.CisPreferences;

@RunWith(RobolectricTestRunner.class)
public class MetricsActivityTest {
    /** MetricsActivity as CisActivity's menu opens it, measuring serverUrl; waits for the last of the four blocks. */
    private static String measure(String serverUrl) throws Exception {
        CisActivity cis = TestHost.startCis();
        CisPreferences.getInstance().getContainer().setServerAddress(serverUrl);
        TestHost.menu(cis).performIdentifierAction(R.id.action_metrics, 0);
        MetricsActivity metrics = Robolectric.buildActivity(MetricsActivity.class, shadowOf(cis).getNextStartedActivity()).setup().get();
        TextView result = metrics.findViewById(R.id.metricsResult);
        TestHost.waitFor(() -> {
            String[] blocks = result.getText().toString().split("10KБ запрос");
            // Splitting on the marker gives three parts only after both markers appear. A
            // non-blank third part means the last block's result has arrived.
            return blocks.length == 3 && !blocks[2].isBlank();
        });
        metrics.findViewById(R.id.btnMetricsBack).performClick();
        assertTrue(metrics.isFinishing());
        return result.getText().toString();
    }

    @Test
    public void measuresTheServerOfTheSettings() throws Exception {
        String url = TestHost.setUp();
        String text = measure(url);
        assertTrue(text, text.contains("Замеры для " + url.replace("/proc", "")));
        // With the server answering, there are four " мс" timings, one per block, and no error
        // line.
        assertEquals(4, text.split(" мс", -1).length - 1);
        assertFalse(text.contains("Ошибок"));
    }

    @Test
    public void countsErrorsWhenTheServerIsDown() throws Exception {
        TestHost.setUp();
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String text = measure("http://127.0.0.1:" + closedPort + "/proc");
        // Every request fails, so each of the four blocks reports 16 errors.
        assertEquals(4, text.split("Ошибок : 16", -1).length - 1);
    }
}
