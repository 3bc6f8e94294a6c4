// Stand-in for android-pdfview 1.0.x PDFView (native renderer, not served by any registry): a plain stand-in that reads the file's page count; it renders no page.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows "page / count" of the loaded PDF. The page count is the number of "/Type /Page" objects
 * in the file; a file that is not a PDF (or cannot be read) loads nothing.
 */
public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPageCount;
    private OnDrawListener mOnDrawListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(40);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPageCount == 0) return;
        canvas.drawText("1 / " + mPageCount, getWidth() / 2f, getHeight() / 2f, mPaint);
        if (mOnDrawListener != null) {
            mOnDrawListener.onLayerDrawn(canvas, getWidth(), getHeight(), 0);
        }
    }

    private static int countPages(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF")) return -1;
            int count = 0;
            for (Matcher m = PAGE.matcher(text); m.find(); ) count++;
            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    public class Configurator {
        private final File mFile;
        private OnPageChangeListener mOnPageChangeListener;
        private OnLoadCompleteListener mOnLoadCompleteListener;
        private OnDrawListener mOnDraw;

        private Configurator(File file) {
            mFile = file;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            mOnPageChangeListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            mOnLoadCompleteListener = listener;
            return this;
        }

        public Configurator onDraw(OnDrawListener listener) {
            mOnDraw = listener;
            return this;
        }

        /** Layout options; ignored, as no page is laid out. */
        public Configurator showMinimap(boolean show) {
            return this;
        }

        public Configurator swipeVertical(boolean vertical) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        /** Reads the file off the UI thread, then reports its page count on it. Called on the UI thread, as views are. */
        public void load() {
            if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("load() off the UI thread");
            new Thread(() -> {
                final int count = countPages(mFile);
                if (count < 0) return;
                new Handler(Looper.getMainLooper()).post(() -> {
                    mPageCount = count;
                    mOnDrawListener = mOnDraw;
                    invalidate();
                    if (mOnLoadCompleteListener != null) mOnLoadCompleteListener.loadComplete(count);
                    if (mOnPageChangeListener != null) mOnPageChangeListener.onPageChanged(1, count);
                });
            }).start();
        }
    }
}
