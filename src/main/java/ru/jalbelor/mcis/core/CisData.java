/*
 * Turns one server reply, a JSON object with optional error, menu and msg fields, into HTML
 * fragments for the message view and, when the button preference is on, into menu items for action
 * buttons. The parsing constructor fills these, toString joins the fragments for display, and
 * getMenuList feeds the button builder. The empty constructor yields blank text and a null list,
 * and is used when the request failed.
 */
package ru.jalbelor.mcis.core;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * DTO class for parsing response form mCIS Server
 */
class CisData {
    /**
     * Each string is either empty or one complete div whose title names its kind; the display
     * looks for the error div to play a sound.
     */
    private String error;
    private String menu;
    private String message;
    /**
     * Null unless a menu array arrives while buttons are on; a null list adds no buttons.
     */
    private List<CisMenuItem> menuList = null;

    public CisData() {
        error = "";
        menu = "";
        message = "";
    }

    public CisData(String data) {
        error = "";
        menu = "";
        message = "";

        boolean useJSON;

        // Without initialised preferences the menu is shown as text.
        try {
            useJSON = CisPreferences.getInstance().getButtons();
        } catch (CisException e) {
            useJSON = false;
        }


        JSONParser parser = new JSONParser();
        try {
            JSONObject jObj = (JSONObject) parser.parse(data);
            if (jObj.containsKey("error")) {
                error = (String) jObj.get("error");
                // Keeps only the text between <err> and </err>; 5 is the length of <err>, so
                // "x<err>Bad</err>y" starts at 1+5=6 and yields "Bad". Without </err>, substring
                // throws and the raw error is restored.
                if (error.indexOf("<err>") >= 0) {
                    try {
                        error = error.substring(error.indexOf("<err>") + 5, error.indexOf("</err>"));
                    } catch (Exception e) {
                        error = (String) jObj.get("error");
                    }
                }
                error = "<div title=\"error\"><font color=\"red\">" + error.replace("\r\n", "<br>") + "</font></div>";
            }
            if (jObj.containsKey("menu")) {
                JSONArray menuArray = null;
                try {
                    menuArray = (JSONArray) jObj.get("menu");
                    // With buttons on, the menu string stays empty so the options are not also
                    // shown as text.
                    if (useJSON) {
                        menuList = new ArrayList<>();
                        for (Object o : menuArray) {
                            JSONObject jsonItem = (JSONObject) o;
                            CisMenuItem item = new CisMenuItem();
                            item.caption = (String) jsonItem.get("caption");
                            item.key = (String) jsonItem.get("key");
                            item.ord = (Long) jsonItem.get("ord");
                            menuList.add(item);
                        }
                    } else {
                        StringBuilder menuStr = new StringBuilder(1000);
                        for (Object o : menuArray) {
                            JSONObject jsonItem = (JSONObject) o;
                            CisMenuItem item = new CisMenuItem();
                            item.caption = (String) jsonItem.get("caption");
                            item.key = (String) jsonItem.get("key");
                            item.ord = (Long) jsonItem.get("ord");
                            menuStr.append(item.key).append(" ").append(item.caption).append("<br>");
                        }
                        menu = "<div title=\"menu\">" + menuStr + "</div>";
                    }


                } catch (Exception e) {
                    // Меню пришло не массивом: выводим его как текст
                    menu = "<div title=\"menu\">" + ((String) jObj.get("menu")).replace("\r\n", "<br>") + "</div>";
                }
            }
            if (jObj.containsKey("msg"))
                message = "<div title=\"message\"><font color=\"yellow\">" + ((String) jObj.get("msg")).replace("\r\n", "<br>") + "</font></div>";

        } catch (ParseException pe) {
            // When the reply can't be parsed, the parser's message becomes the error and the raw
            // reply becomes the message.
            error = "<div title=\"error\"><font color=\"red\">" + pe.toString() + "</font></div>";
            message = "<div title=\"message\"><font color=\"yellow\">" + data + "</font></div>";
        }
    }

    /**
     * Получает содержимое сообщения {@link CisData#menu}, {@link CisData#message} и {@link CisData#error}
     * @return возвращает содержимое сообщения
     */
    @Override
    public String toString() {
        // Error first, then message, then menu.
        return error + message + menu;
    }

    /**
     * Возвращает список кнопок действий
     * @return возвращает список кнопок действий
     */
    public List<CisMenuItem> getMenuList() {
        return menuList;
    }


}
