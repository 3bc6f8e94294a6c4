// Stand-in for android-pdfview 1.0.x OnDrawListener (not served by any registry): a plain stand-in interface.
package com.joanzapata.pdfview.listener;

import android.graphics.Canvas;

public interface OnDrawListener {
    /** Called after the view is drawn, to draw on top of the current page. */
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
