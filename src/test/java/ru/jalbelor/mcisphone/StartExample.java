package ru.jalbelor.mcisphone;

import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example: the host's part for the launcher activity against the server stand-in
 * started by hand on 127.0.0.1:8080 (java stubs/server/CisServer.java). Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        TestHost.setUp("http://127.0.0.1:8080/proc");
        CisActivity activity = TestHost.startCis();
        System.out.println("--- CisActivity shows:\n" + TestHost.browser(activity));
        ViewGroup buttons = activity.findViewById(R.id.buttonLayout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            System.out.println("[" + ((Button) buttons.getChildAt(i)).getText() + "]");
        }
    }
}
