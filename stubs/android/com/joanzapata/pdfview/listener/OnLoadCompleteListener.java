// Stand-in for android-pdfview 1.0.x OnLoadCompleteListener (not served by any registry): a plain stand-in interface.
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {
    /** Called once the document is read, with its number of pages. */
    void loadComplete(int nbPages);
}
