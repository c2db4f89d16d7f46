package ru.jalbelor.mcis.core;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 *
 * Класс класс подключения к серверу mCIS
 *
 */
public final class CisServerConnector {
    private final CisPreferences preferences;

    private String appVersion;
    private String deviceId;

    /**
     * Базовый конструктор
     * Инициализирует следующие параметры класса: {@link #preferences}---{@link #deviceId}---{@link #appVersion}
     * @param resolver источник данных для получения идентификатора устройства
     * @param packageManager менеджер пакетов для получения версии приложения
     * @param packageName имя пакета приложения
     * @throws CisException бросается, если настройки не инициализированы
     */
    public CisServerConnector(ContentResolver resolver, PackageManager packageManager, String packageName) throws CisException {
        preferences = CisPreferences.getInstance();
        deviceId = preferences.getDeviceId();

        if(deviceId == null || "".equals(deviceId)) {
            deviceId = Utils.getDeviceUniqueId(resolver);
            preferences.getContainer().setDeviceId(deviceId);
        }
        appVersion = Utils.getAppVersion(packageManager, packageName);
    }

    /**
     * Производит соединение с сервером mCIS и обрабатывает все исключения все исключения
     * @param code Код операции
     * @param brcd Ввод сканирования/команду
     * @return ответ сервера
     * @throws CisException вызывается в любой непонтной ситувции и возвращает описание
     */
    public String send(String code, String brcd) throws CisException {
        StringBuilder result = new StringBuilder(500);
        String host = preferences.getServerAddress();
        HttpURLConnection connection = null;
        try {
            String params =  String.format("id=%1$s&keycode=%2$s&scancode=%3$s&deviceId=%4$s&appVersion=%5$s",
                    URLEncoder.encode(deviceId, "UTF-8"),
                    URLEncoder.encode(code, "UTF-8"),
                    URLEncoder.encode(brcd, "UTF-8"),
                    URLEncoder.encode(deviceId, "UTF-8"),
                    URLEncoder.encode(appVersion, "UTF-8")
            );
            URL url = new URL(host + "?" + params);
            Log.i("deviceId", deviceId);

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "mCIS");
            connection.setDoOutput(false);

            int request = connection.getResponseCode();
            if (request < 400) {
                InputStreamReader stream = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                try (BufferedReader reader = new BufferedReader(stream)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line).append("\r\n");
                    }
                }
            } else {
                String message = "Ошибка соединения с сервером. Код ответа " + request;
                throw new CisException(message);
            }
        }
        catch(Exception e) {
            throw new CisException(e.getMessage());
        }
        finally {
            if (connection != null) connection.disconnect();
        }

        return result.toString();
    }
}
