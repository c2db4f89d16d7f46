package ru.jalbelor.mcis.core;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Locale error class for mCIS
 */
public class CisException extends Exception {
    public CisException(String msg) {
        super(msg);
    }

    /**
     * Creates an {@link android.app.AlertDialog} with the Exception message at the given context
     * @param context window context mCIS visualization
     */
    public void alert(final Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Ошибка");
        dialog.setMessage(this.getLocalizedMessage());
        dialog.setNeutralButton("Ok", null);

        CisDialogControllerFactory.getInstance().getController(context).closeDialog();
        try {
            CisDialogControllerFactory.getInstance().getController(context).showDialog(dialog);
        } catch (Exception e) {
            this.printStackTrace();
        }
    }
}
