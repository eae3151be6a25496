/*
 * Watches touch events so that a downward drag starting while the list cannot scroll further up
 * goes to PullToRefreshLayout.pull as the distance from the press point. The lift or cancel that
 * ends it goes to release. Without a layout set, every event takes the normal ListView path.
 */
package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that, once given its PullToRefreshLayout, hands a downward drag from its top to that
 * layout.
 */
public class ListViewEx extends ListView {

    private PullToRefreshLayout refreshLayout;
    private float downY;
    /**
     * True once a drag has been handed over; it keeps later moves going to the layout even if the
     * list could scroll again.
     */
    private boolean pulling;

    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullToRefreshLayout(PullToRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshLayout != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    pulling = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // canScrollVertically(-1) being false means the list is at its top; a press at
                    // y=300 moved to y=340 passes 40 pixels.
                    if (pulling || (!canScrollVertically(-1) && event.getRawY() > downY)) {
                        pulling = true;
                        refreshLayout.pull(event.getRawY() - downY);
                        // Returning true consumes the move, so the list does not scroll along with
                        // the pull.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (pulling) {
                        pulling = false;
                        refreshLayout.release();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
