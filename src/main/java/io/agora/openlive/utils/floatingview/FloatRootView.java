/*
 * Styles a text view at construction as a filled blue oval with a centred white label, Chinese
 * when Tools reports "zh" in any letter case, otherwise English.
 */
package io.agora.openlive.utils.floatingview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import io.agora.openlive.utils.Tools;

/**
 * The round customer-service button.
 */
public class FloatRootView extends TextView {

    public FloatRootView(Context context) {
        super(context);
        setText(Tools.getLanguage(context).equalsIgnoreCase("zh") ? "客服" : "CS");
        setTextColor(Color.WHITE);
        setTextSize(13);
        setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        // The oval is a circle only when the view is square, as FloatingManage sizes it.
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF2F80ED);
        setBackground(circle);
    }
}
