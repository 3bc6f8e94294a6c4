// Stand-in for android-pdfview 1.0.x OnPageChangeListener (not served by any registry): a plain stand-in interface.
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    /** Called when the shown page changes; page starts from 1. */
    void onPageChanged(int page, int pageCount);
}
