package ru.jalbelor.mcis.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Основной класс посредник между полным набором элементов визуализации и обработкой сообщений с сервера mCIS
 */
public class CisProvider {
    private final CisServerConnector connector;
    private String barCodeStr = "";
    private final LinearLayout buttonLayout;
    private final EditText barCode;
    private final TextView browser;
    private final EditText keyCode;
    private final Context context;
    private final MediaPlayer errorSound;
    private final int buttonStyle;
    private final SharedPreferences spref;

    private ArrayList<ICisButtonsCreatable> listeners = new ArrayList<>();

    /**
     * Базовый конструктор
     * @param context Контекст приложения
     * @param activityContext Контекст  визуализатора mCIS
     * @param buttonLayout Основная разметка
     * @param buttonStyle Ресурс стиля кнопок mCIS
     * @param browser Основной компоненетий для вывода сообщений
     * @param barCode Компонент для вывода принятого сообщения
     * @param keyCode Компонент для выода/ввода кода операции
     * @param errorSound Звук оповещения об ошибке
     * @throws Exception Произаодит инициализацию настроек. При ошибке инициализации исключение проброшенно дальше
     */
    public CisProvider(Context context, Context activityContext,
                       LinearLayout buttonLayout, int buttonStyle,
                       TextView browser, EditText barCode, EditText keyCode,
                       MediaPlayer errorSound) throws Exception {

        spref = PreferenceManager.getDefaultSharedPreferences(context);
        CisPreferences.getInstance(spref, context);
        connector = new CisServerConnector(context.getContentResolver(),
                context.getPackageManager(),
                context.getPackageName());

        this.context = activityContext;
        this.buttonLayout = buttonLayout;
        this.barCode = barCode;
        this.browser = browser;
        this.keyCode = keyCode;
        this.errorSound = errorSound;
        this.buttonStyle = buttonStyle;
    }

    /**
     * Изменяет содержимое компонента для вывода/ввода ШК
     * @param str новое содержимое компоненета
     */
    public void setBarCode(String str) {
        barCodeStr = str;
        barCode.setText(barCodeStr);
        barCode.invalidate();
    }

    /**
     * Получает данные из полня ввода кода операции
     * @return данные из компоненета для кода операции
     */
    private String getKeyCode() {
        return keyCode.getText().toString();
    }

    /**
     * Получает данные из полня ввода ШК / комнады
     * @return данные компоненета дла ШК
     */
    private String getBarcode() {
        return barCode.getText().toString();
    }

    /**
     * Изменяет содержимое компонента для вывода/ввода кода операции
     * @param str новое содержимое компоненета
     */
    public void setKeyCode(String str) {
        keyCode.setText(str);
    }

    /**
     * Очищает содержимое (удаляет данные) компонента для вывода/ввода кода операции
     */
    public void clearKeyCode() {
        keyCode.setText("");
        keyCode.invalidate();
    }

    /**
     * Изменяет содержимое компонeта для вывода ответа с сервера
     * @param str новое содержимое компоненета
     */
    public void setBrowserText(String str) {
        if (str != null) {
            if (str.contains("<div title=\"error\">"))
                errorSound.start();
            browser.setText(Html.fromHtml(str));
            browser.invalidate();
        }
    }

    /**
     * Возвращает ссылку на обьект соединения с cервером
     * @return возвращает ссылку на обьект соединения с cервером
     */
    public CisServerConnector getConnector() {
        return connector;
    }

    /**
     * Производит первичное соединение с сервером
     */
    public void connect() {
        new CisNetworkRequest(context, buttonLayout, buttonStyle, this).execute(new String[]{"", ""});
    }


    /**
     * Отправляет код операции и ШК на сервер асинхронной задачей и очищает поле ШК
     * Полученые данные отправялются на вход @see {@link CisProvider#setBrowserText(String)}
     * Если исключение произошло во время выполнения {@link CisNetworkRequest#doInBackground(String... params)}}
     * параметр {@link CisNetworkRequest#response} - обьект с пустыми полями,
     * а {@link CisNetworkRequest#exception} равен {@link Exception}
     */
    public void handleInput() {
        new CisNetworkRequest(context, buttonLayout, buttonStyle, this).execute(new String[]{getKeyCode(), getBarcode()});

        barCodeStr = "";
        setBarCode("");
    }

    /**
     * Отправляет на сервер код возврата "027" и очищает поле ШК
     */
    public void back() {
        new CisNetworkRequest(context, buttonLayout, buttonStyle, this).execute(new String[]{"027", ""});

        barCodeStr = "";
        setBarCode("");
    }

    /**
     * Добавляет слушатель обновления данных
     * @param ref обьект-слушатель
     */
    public void setOnRefreshListener(ICisButtonsCreatable ref) {
        listeners.add(ref);
    }
}
