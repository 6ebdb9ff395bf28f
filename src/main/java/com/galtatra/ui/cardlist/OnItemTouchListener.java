/*
 * Turns taps and long presses on a RecyclerView's rows into item callbacks, skipping the first and
 * last positions, which count as header and footer. Each intercepted event first records the row
 * under the finger, its position and the adapter's item count in fields. The event then goes to a
 * GestureDetector whose listener reads those fields when it fires. The nested adapter class
 * supplies empty callbacks, so a caller overrides only the ones it needs.
 */
package com.galtatra.ui.cardlist;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class OnItemTouchListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListenerAdapter listener;
    private GestureDetector gestureDetector;
    private View childView;
    private int childViewPosition;
    private int viewCount;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        void onHeaderClick(View view);

        void onFooterClick(View view);

        void onInviteClick(View view);
    }

    public OnItemTouchListener(Context context, OnItemClickListenerAdapter listener) {
        gestureDetector = new GestureDetector(context, new GestureListener());
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector receives a copy of the event, not the object the list keeps dispatching.
        MotionEvent event = MotionEvent.obtain(e);
        childView = rv.findChildViewUnder(event.getX(), event.getY());
        childViewPosition = rv.getChildLayoutPosition(childView);
        viewCount = rv.getAdapter().getItemCount();
        // Intercepting only when the detector consumes the event, as on a single tap's up, keeps
        // that up from reaching the row itself, while other events pass on to the list.
        return childView != null && gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // no action
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // no action
    }

    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Not consuming the down event leaves the gesture to the list, so the up event still
            // reaches onInterceptTouchEvent and the detector can report the tap.
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // For example, with 10 items only positions 1 to 8 are reported, and taps on 0 and 9
            // are dropped.
            if (childView != null && !isHeaderView() && !isFooterView()) {
                listener.onItemClick(childView, childViewPosition);
            }
            // Returns true even for header and footer taps, so their up event is intercepted as
            // well.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (childView != null && !isHeaderView() && !isFooterView()) {
                listener.onItemLongClick(childView, childViewPosition);
            }
        }

        private boolean isHeaderView() {
            return childViewPosition == 0;
        }

        private boolean isFooterView() {
            return childViewPosition == viewCount - 1;
        }
    }

    public static class OnItemClickListenerAdapter implements OnItemClickListener {
        @Override
        public void onItemClick(View view, int position) {}

        @Override
        public void onItemLongClick(View view, int position) {}

        @Override
        public void onHeaderClick(View view) {}

        @Override
        public void onFooterClick(View view) {}

        @Override
        public void onInviteClick(View view){}
    }

}
