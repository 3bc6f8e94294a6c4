/*
 * Window helpers: one sets the fullscreen flag on a given window, and the other looks up the
 * platform's status_bar_height dimension resource by name, where an identifier of 0 means it was
 * not found.
 */
package io.agora.openlive.utils;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public class WindowUtil {

    // 隐藏状态栏
    public static void hideWindowStatusBar(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // 状态栏高度（px），取不到时为 0
    public static int getSystemStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
