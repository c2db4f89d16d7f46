package ru.jalbelor.mcis.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Диалог ввода PIN; введённый текст передаётся в {@link ICisDialogReturnable#onDialogResult(Object)}
 */
public class CisPINDialog extends AlertDialog.Builder {
    private CisPINDialog(Context context) {
        super(context);
    }

    /**
     * Создаёт диалог ввода PIN
     * @param context Контекст визуализатора mCIS
     * @param returnable Получатель введённого PIN
     * @return диалог, который показывается вызовом show()
     */
    public static CisPINDialog pinInputDialog(Context context, final ICisDialogReturnable returnable) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        CisPINDialog dialog = new CisPINDialog(context);
        dialog.setTitle("Введите PIN");
        dialog.setView(input);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                returnable.onDialogResult(input.getText().toString());
            }
        });
        return dialog;
    }
}
