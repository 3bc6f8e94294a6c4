/*
 * Holds an activity and a click listener; each add call scans the direct children of the content
 * frame and inserts a FloatRootView only if none is there, so repeated calls leave one button.
 */
package io.agora.openlive.utils.floatingview;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.floatingview.listener.FloatClickListener;

/**
 * Puts the customer-service button on the right side of an activity's content.
 */
public class FloatingManage {

    private final Activity activity;
    private final FloatClickListener listener;

    public FloatingManage(Activity activity, FloatClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    // 已经有按钮时不再重复添加
    public void add() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FloatRootView) return;
        }
        final FloatRootView view = new FloatRootView(activity);
        int size = Tools.dip2px(activity, 48);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL);
        // The margin is a quarter of the button size, e.g. 144 px gives 36 px.
        params.rightMargin = size / 4;
        // The listener receives the button itself rather than the view argument of the click.
        view.setOnClickListener(v -> listener.onClick(view));
        content.addView(view, params);
    }
}
