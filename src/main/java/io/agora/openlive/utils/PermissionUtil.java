/*
 * Wraps one activity to open the system details page of this app's own package, named by a
 * package: URI; getInstance builds a new wrapper on every call, so no instance is shared.
 */
package io.agora.openlive.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionUtil {

    private final Activity activity;

    private PermissionUtil(Activity activity) {
        this.activity = activity;
    }

    public static PermissionUtil getInstance(Activity activity) {
        return new PermissionUtil(activity);
    }

    // 打开本应用的系统设置页，让用户手动授权
    public void GoToSetting() {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
