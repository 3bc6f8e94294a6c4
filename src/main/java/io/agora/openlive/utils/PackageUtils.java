/*
 * Static helpers that read this app's version name and label from the package manager, and the
 * wlan0 hardware address as uppercase hex joined by colons; the version and address lookups return
 * fixed fallback values instead of throwing.
 */
package io.agora.openlive.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.NetworkInterface;

public class PackageUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * MAC address of wlan0, or "02:00:00:00:00:00" when it cannot be read.
     */
    public static String getMacAddress() {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : NetworkInterface.getByName("wlan0").getHardwareAddress()) {
                // For a negative byte the formatter adds 256, so -1 prints as FF.
                sb.append(String.format("%02X:", b));
            }
            // Cuts the trailing colon; an empty address makes this throw, which yields the
            // fallback.
            return sb.substring(0, sb.length() - 1);
        } catch (Exception e) {
            return "02:00:00:00:00:00";
        }
    }
}
