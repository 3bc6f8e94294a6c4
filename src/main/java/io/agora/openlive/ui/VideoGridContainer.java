package io.agora.openlive.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.agora.openlive.stats.StatsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one video surface per user id. The first surface (a local one is put first) fills the
 * container; the others are quarter-size tiles along the bottom edge, from the right. Once a
 * StatsManager is set, the statistics of the shown users are written in the top-left corner every
 * second.
 */
public class VideoGridContainer extends ViewGroup {
    private static final int TILE_DIVISOR = 4;
    private static final int STATS_INTERVAL_MS = 1000;

    private final Map<Integer, SurfaceView> mSurfaces = new HashMap<>();
    private StatsManager mStatsManager;
    private TextView mStatsText;

    private final Runnable mStatsRefresh = new Runnable() {
        @Override
        public void run() {
            StringBuilder text = new StringBuilder();
            if (mStatsManager.isEnabled()) {
                for (int uid : mSurfaces.keySet()) {
                    text.append(mStatsManager.getStatsData(uid)).append('\n');
                }
            }
            mStatsText.setText(text);
            // Posts made while detached wait for the next attach, so this stops with the view.
            postDelayed(this, STATS_INTERVAL_MS);
        }
    };

    public VideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatsManager(StatsManager manager) {
        mStatsManager = manager;
        mStatsText = new TextView(getContext());
        mStatsText.setTextColor(Color.WHITE);
        mStatsText.setTextSize(10);
        addView(mStatsText);
        post(mStatsRefresh);
    }

    /**
     * Shows surface for uid, in place of the one uid had. A surface has one parent only, so it is
     * first taken from the view that holds it (e.g. a camera dialog's container).
     */
    public void addUserVideoSurface(int uid, SurfaceView surface, boolean isLocal, boolean isLandscape, boolean isBoost) {
        SurfaceView old = mSurfaces.put(uid, surface);
        // -1 appends
        int index = old != null ? indexOfChild(old) : isLocal ? 0 : -1;
        removeView(old);
        if (surface.getParent() != null) {
            ((ViewGroup) surface.getParent()).removeView(surface);
        }
        addView(surface, index);
    }

    public void removeUserVideo(int uid, boolean isLocal) {
        removeView(mSurfaces.remove(uid));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int position = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mStatsText) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            } else {
                int divisor = position++ == 0 ? 1 : TILE_DIVISOR;
                child.measure(MeasureSpec.makeMeasureSpec(width / divisor, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height / divisor, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int position = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (child == mStatsText || position++ == 0) {
                child.layout(0, 0, w, h);
            } else {
                // the tile at position p (1, 2, ...) is the p-th from the right
                int right = width - (position - 2) * w;
                child.layout(right - w, height - h, right, height);
            }
        }
    }
}
