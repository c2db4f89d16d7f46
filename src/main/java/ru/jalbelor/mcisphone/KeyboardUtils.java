/*
 * Hides the on-screen keyboard by asking the input method service to close input for one window
 * token.
 */
package ru.jalbelor.mcisphone;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Утилиты экранной клавиатуры.
 */
public class KeyboardUtils {
    /**
     * Скрывает экранную клавиатуру активности.
     * @param activity Активность.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's token still names the activity's window, so the
        // keyboard can still be hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
