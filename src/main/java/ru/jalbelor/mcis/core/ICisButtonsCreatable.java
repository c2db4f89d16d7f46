package ru.jalbelor.mcis.core;

import android.view.View;

/**
 * Interface of refresh action for mCIS menu button
 */
public interface ICisButtonsCreatable {
    void onMenuButtonClick(View v);
    void onDataRefresh();
}
