/*
 * Runs one round trip to the server off the UI thread. onPreExecute shows a non-cancelable
 * progress dialog, and doInBackground sends the key code and scan text and parses the reply.
 * onPostExecute then closes the progress dialog, reports any failure, rebuilds the action buttons
 * and shows the reply text. The response and exception fields carry results from the background
 * step to the UI step.
 */
package ru.jalbelor.mcis.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.LinearLayout;

/**
 * Реализация класса {@link AsyncTask} для получения ответа от сервера
 * @see CisServerConnector
 */
final class CisNetworkRequest extends AsyncTask<String, Void, Void> {

    private final Context context;
    private ProgressDialog dialog;
    private CisDialogController cisDialogController;
    private CisException exception = null;
    private final CisProvider provider;
    private CisData response;
    private LinearLayout layout;
    private int buttonStyle;

    public CisNetworkRequest(Context context, LinearLayout layout, int buttonStyle, CisProvider p) {
        this.context = context;
        provider = p;
        this.layout = layout;
        this.buttonStyle = buttonStyle;
    }

    @Override
    public Void doInBackground(String... params) {
        try {
            // params[0] is the key code and params[1] the scan text; a failure keeps the exception
            // and an empty response so onPostExecute still runs normally.
            response = new CisData(provider.getConnector().send(params[0], params[1]));
        } catch (CisException e) {
            exception = e;
            response = new CisData();
        }
        return null;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        dialog = new ProgressDialog(context);
        dialog.setTitle("Запрос");
        dialog.setMessage("Подождите...");
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);

        cisDialogController = CisDialogControllerFactory.getInstance().getController(context);
        cisDialogController.showDialog(dialog);
    }

    @Override
    public void onPostExecute(Void res) {
        super.onPostExecute(res);
        cisDialogController.closeDialog(dialog);
        if( exception != null )
            exception.alert(context);

        // Old buttons are always removed; with a null menu list no new ones are added.
        layout.removeAllViews();
        try {
            CisButtonCreator creator = new CisButtonCreator(context, layout, buttonStyle);
            creator.createButtons( response.getMenuList() );
        } catch (CisException e) {
            e.alert(context);
        }

        provider.setBrowserText(response.toString());
        provider.clearKeyCode();
    }
}
