/*
 * Keeps at most one dialog open per controller. Showing a dialog first closes the one it holds.
 * Closing by reference acts only if the passed dialog is the one currently held, so a stale caller
 * cannot dismiss a newer dialog.
 */
package ru.jalbelor.mcis.core;

import android.app.AlertDialog;
import android.app.Dialog;

public final class CisDialogController {
    private Dialog currentDialog = null;

    public void closeDialog(Dialog dialog) {
        // Compared by reference; any exception from dismiss is ignored and the slot is still
        // cleared.
        if (currentDialog == dialog) {
            try {
                currentDialog.dismiss();
            } catch(Exception ex) {

            }
            currentDialog = null;
        }
    }

    public void showDialog(AlertDialog.Builder dialog) {
        if (currentDialog != null) {
            closeDialog(currentDialog);
            currentDialog = dialog.create();
            currentDialog.show();
        } else {
            currentDialog = dialog.create();
            currentDialog.show();
        }
    }

    public void showDialog(Dialog dialog) {
        if (currentDialog != null) {
            closeDialog(currentDialog);
            currentDialog = dialog;
            dialog.show();
        } else {
            currentDialog = dialog;
            dialog.show();
        }
    }

    public void closeDialog() {
        closeDialog(currentDialog);
    }
}
