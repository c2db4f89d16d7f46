package ru.jalbelor.mcisphone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import ru.jalbelor.mcis.barcode.CisBarcodeDriverFactory;
import ru.jalbelor.mcis.core.CisDialogControllerFactory;
import ru.jalbelor.mcis.core.CisPreferences;
import stubs.server.CisServer;

/**
 * The host's part for tests: the server stand-in on 127.0.0.1, fresh singletons, playable media.
 */
public final class TestHost {
    private static CisServer server;

    /** Starts the stand-in once, resets the singletons and points setting "url" at the stand-in. */
    public static String setUp() throws IOException {
        if (server == null) {
            server = new CisServer(0);
        }
        String url = "http://127.0.0.1:" + server.getPort() + "/proc";
        setUp(url);
        return url;
    }

    public static void setUp(String url) {
        reset(CisPreferences.class, "self");
        reset(CisBarcodeDriverFactory.class, "driver");
        reset(CisDialogControllerFactory.class, "self");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // a device has an id; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "terminal-1");
        prefs().edit().putString("url", url).commit();
    }

    private static void reset(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Builds the manifest's launcher activity and waits for its first reply. */
    public static CisActivity startCis() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        CisActivity activity = Robolectric.buildActivity(CisActivity.class, launch).setup().get();
        waitFor(() -> browser(activity).length() > 0);
        return activity;
    }

    public static String browser(Activity activity) {
        return ((TextView) activity.findViewById(R.id.browser)).getText().toString();
    }

    /** Waits until the screen's reply shows text. */
    public static void waitForReply(Activity activity, String text) {
        waitFor(() -> browser(activity).contains(text));
    }

    public static void enter(View view) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Clicks the view that shows the text, so that the layout's onClick wiring runs. */
    public static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The options menu as the activity itself inflates it. */
    public static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** A private field the screens or their drivers keep (players, drivers, states). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
                for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return (T) f.get(owner);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done holds (background requests post their results to it). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
