package ru.jalbelor.mcis.core;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Класс создающий кнопки действий
 * @see ICisButtonsCreatable
 */
class CisButtonCreator {
    private LinearLayout layout;
    private Context context;
    private int buttonStyle;

    /**
     * Базовый конструктор
     * @param context Контекст визуализатора mCIS
     * @param layout Основная разметка
     * @param buttonStyle Ресурс стиля кнопок mCIS
     * @throws CisException Вызывается, если переданый контекст не поддерживает интерфейс {@link ICisButtonsCreatable}
     */
    public CisButtonCreator(Context context, LinearLayout layout, int buttonStyle) throws CisException {
        if ( !(context instanceof ICisButtonsCreatable) )
            throw new CisException("Inappropriate context");

        this.layout = layout;
        this.context = context;
        this.buttonStyle = buttonStyle;
    }

    /**
     * Создает и добавляет в {@link #layout} кнопки
     * @param menuList список кнопок получаемых с сервера mCIS
     */
    public void createButtons(List<CisMenuItem> menuList) {
        if (menuList != null) {
            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            for (CisMenuItem item: menuList) {
                if (item.key.equalsIgnoreCase("027"))
                    continue;
                Button btn = new Button(context);
                btn.setLayoutParams(lparam);
                btn.setText(item.key + " " + item.caption);
                btn.setHint(item.key);
                btn.setBackgroundResource(buttonStyle);
                try {
                    btn.setTextSize( CisPreferences.getInstance().getFontSize() );
                } catch(CisException e) {

                }

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ICisButtonsCreatable ref = (ICisButtonsCreatable) context;
                        ref.onMenuButtonClick(v);
                    }
                });

                layout.addView(btn);
            }
        }

    }
}
