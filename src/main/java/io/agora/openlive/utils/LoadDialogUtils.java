/*
 * Builds and shows the blocking progress dialog used while the app waits on work.
 */
package io.agora.openlive.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import io.agora.openlive.R;

public class LoadDialogUtils {

    /**
     * Shows a non-cancelable loading dialog with the given text; the caller dismisses it.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = View.inflate(context, R.layout.loading_dialog, null);
        ((TextView) view.findViewById(R.id.loading_text)).setText(msg);
        Dialog dialog = new Dialog(context);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // The back key and touches outside do not close it, so only dismiss() removes it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
