/*
 * Reads app metadata and builds a device identifier for the mobile CIS client from the Android
 * platform. getAppVersion looks up the package's version name. getDeviceUniqueId prefers the
 * secure ANDROID_ID setting and only inspects network interfaces if reading that setting throws.
 */
package ru.jalbelor.mcis.core;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings.Secure;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Основные утилиты мобильного КИС.
 */
public class Utils {
    /**
     * Получить версию приложения.
     *
     * @param packageManager Менеджер пакетов.
     * @param packageName    Имя приложения.
     * @return Версия приложения.
     */
    public static String getAppVersion(PackageManager packageManager, String packageName) {
        // Flags value 0 asks for no extra package data; only versionName is read.
        try {
            PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);

            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A package that is not installed gives the fixed text "N/A" instead of an exception,
            // so callers always get a displayable string.
            return "N/A";
        }
    }

    /**
     * Метод получения уникального идентификатора устройства.
     *
     * @param contentResolver Разрешения на контент.
     * @return Уникальный идентификатор.
     */
    public static String getDeviceUniqueId(ContentResolver contentResolver) {
        try {
            return Secure.getString(contentResolver, Secure.ANDROID_ID);
        } catch (Exception ex) {
            try {
                // Fallback path: only the interface named "wlan0" (case ignored) is used; if none
                // is found, or the lookup itself throws, ANDROID_ID is read again.
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf: interfaces) {
                    if (intf.getName().equalsIgnoreCase("wlan0")) {
                        byte[] mac = intf.getHardwareAddress();
                        // With no hardware address, the first non-loopback IPv4 address is
                        // preferred, then any non-loopback address, then the empty string.
                        if (mac==null) {
                            Enumeration<InetAddress> addresses = intf.getInetAddresses();
                            while (addresses.hasMoreElements()) {
                                InetAddress addr = addresses.nextElement();
                                if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                                    return addr.getHostAddress();
                                }
                            }
                            addresses = intf.getInetAddresses();
                            while (addresses.hasMoreElements()) {
                                InetAddress addr = addresses.nextElement();
                                if (!addr.isLoopbackAddress()) {
                                    return addr.getHostAddress();
                                }
                            }
                            return "";
                        }

                        //MAC-адрес устройства в виде XX:XX:...
                        StringBuilder buf = new StringBuilder();
                        // Each byte becomes two upper-case hex digits plus a colon, so bytes 0x0A,
                        // 0xFF give "0A:FF:" and the trailing colon is then removed to give
                        // "0A:FF".
                        for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                        if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                        return buf.toString();
                    }
                }
                return Secure.getString(contentResolver, Secure.ANDROID_ID);
            } catch (Exception innerEx){
                return Secure.getString(contentResolver, Secure.ANDROID_ID);
            }
        }
    }
}
