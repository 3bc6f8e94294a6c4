// Stand-in for the com.wuzy.photoviewex PhotoViewAttacher (not served by any registry): a plain stand-in handling a PhotoView's taps and pinch zoom.
package com.wuzy.photoviewex;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zooms the view between 1 and the maximum scale around the pinch focus; taps go to the
 * double-tap listener.
 */
public class PhotoViewAttacher {
    private final ImageView mView;
    private final GestureDetector mTapDetector;
    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;
    private float mMaximumScale = 3f;

    PhotoViewAttacher(ImageView view) {
        mView = view;
        mTapDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener());
        mScaleDetector = new ScaleGestureDetector(view.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        mScale = Math.max(1f, Math.min(mMaximumScale, mScale * detector.getScaleFactor()));
                        mView.setPivotX(detector.getFocusX());
                        mView.setPivotY(detector.getFocusY());
                        mView.setScaleX(mScale);
                        mView.setScaleY(mScale);
                        return true;
                    }
                });
    }

    void setMaximumScale(float maximumScale) {
        mMaximumScale = maximumScale;
    }

    void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mTapDetector.setOnDoubleTapListener(listener);
    }

    boolean onTouch(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mTapDetector.onTouchEvent(event);
        return true;
    }

    /** Fits the (new) image to the view again: the zoom goes back to 1. */
    public void update() {
        mScale = 1f;
        mView.setScaleX(1f);
        mView.setScaleY(1f);
    }
}
