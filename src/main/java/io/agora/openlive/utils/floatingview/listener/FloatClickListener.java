/*
 * Callback that FloatingManage invokes with the tapped floating button.
 */
package io.agora.openlive.utils.floatingview.listener;

import io.agora.openlive.utils.floatingview.FloatRootView;

public interface FloatClickListener {

    void onClick(FloatRootView view);
}
