/*
 * Lays out list items in a row or column and, after each scroll, scales every visible child by how
 * far its centre lies from the middle of the list, so a centred item shows at full size. Only the
 * scroll method that matches the orientation scales anything; the other returns 0. After each
 * layout pass a zero-distance horizontal scroll applies the scale, which affects horizontal lists
 * only.
 */
package com.galtatra.ui.cardlist;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// layout manager that scales items down by their distance from the center
public class CenterZoomLayoutManager extends LinearLayoutManager {

    /**
     * Fraction taken off the scale at or beyond the shrink distance, so the farthest items would
     * be drawn at 1 - 0.55 = 0.45 of their size.
     */
    private final float mShrinkAmount = 0.55f;
    /**
     * Fraction of half the list's extent over which the scale falls; beyond it the scale stays at
     * its minimum.
     */
    private final float mShrinkDistance = 0.9f;

    public CenterZoomLayoutManager(Context context) {
        super(context);
    }

    public CenterZoomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getOrientation() == RecyclerView.VERTICAL) {
            final int scrolled = super.scrollVerticallyBy(dy, recycler, state);
            final float midpoint = getHeight() / 2.f;
            final float d0 = 0.f;
            final float d1 = mShrinkDistance * midpoint;
            final float s0 = 1.f;
            final float s1 = 1.f - mShrinkAmount;
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);

                final float childMidpoint =
                        (getDecoratedBottom(child) + getDecoratedTop(child)) / 2.f;
                // Capping the distance at d1 keeps the linear blend below from ever going under
                // s1.
                final float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
                final float scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0);
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
            return scrolled;
        } else {
            return 0;
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getOrientation() == RecyclerView.HORIZONTAL) {
            final int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            final float midpoint = getWidth() / 2.f;
            final float d0 = 0.f;
            final float d1 = mShrinkDistance * midpoint;
            final float s0 = 1.f;
            final float s1 = 1.f - mShrinkAmount;
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);

                final float childMidpoint =
                        (getDecoratedRight(child) + getDecoratedLeft(child)) / 2.f;
                final float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
                // For a 1000 px wide list the midpoint is 500 and d1 is 450. A child centred at
                // 275 lies 225 away and gets 1 - 0.55 * 225/450 = 0.725. One centred at 800 would
                // get about 0.63 and is raised to 0.7.
                float scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0);
                if (scale < 0.7f) {
                    scale = 0.7f;
                }
                // With zero width, d1 and d are both zero and the division gives NaN, so the
                // child's scale is left as it was.
                if (!Float.isNaN(scale)) {
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                }
            }
            return scrolled;
        } else {
            return 0;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler,
                                 RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // Reapplies the scaling to freshly laid-out children, which would otherwise keep their old
        // scale until the user scrolls.
        scrollHorizontallyBy(0, recycler, state);
    }
}
