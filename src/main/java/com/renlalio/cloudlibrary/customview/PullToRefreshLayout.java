/*
 * Puts a header TextView of height 0 first in the vertical layout and resizes it as ListViewEx
 * reports a drag through pull and release. The header grows at half the finger distance and
 * switches its text once it reaches refreshHeight. A release at that height locks it at
 * refreshHeight in the refreshing state until finishRefresh closes it. While refreshing, pull and
 * release return at once.
 */
package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

/**
 * Holds a ListViewEx under a header that opens as the list is pulled down from its top. Released
 * far enough, it stays open and tells the listener to refresh until finishRefresh.
 */
public class PullToRefreshLayout extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final TextView header;
    /**
     * 56 dp converted to pixels, the header height at which a release starts a refresh; at density
     * 3 this is 168 pixels.
     */
    private final int refreshHeight;
    private OnRefreshListener listener;
    private boolean refreshing;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshHeight = (int) (56 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** The list is pulled down by distance pixels from its top. */
    void pull(float distance) {
        if (refreshing) {
            return;
        }
        // Halved so the header moves slower than the finger: a 200-pixel drag opens it 100 pixels.
        int height = (int) (distance / 2);
        header.setText(height < refreshHeight ? R.string.pull_to_refresh : R.string.release_to_refresh);
        setHeaderHeight(height);
    }

    /** The finger is lifted: refreshes when pulled far enough, else closes the header. */
    void release() {
        if (refreshing) {
            return;
        }
        // The height set by the last pull decides; at density 3 a drag of 336 pixels or more gave
        // 168 and refreshes.
        if (header.getLayoutParams().height >= refreshHeight) {
            refreshing = true;
            header.setText(R.string.refreshing);
            setHeaderHeight(refreshHeight);
            if (listener != null) {
                listener.onRefresh();
            }
        } else {
            setHeaderHeight(0);
        }
    }

    /** Ends the refresh (result 0 when it succeeded) and closes the header. */
    public void finishRefresh(int result) {
        refreshing = false;
        setHeaderHeight(0);
    }

    private void setHeaderHeight(int height) {
        header.getLayoutParams().height = height;
        // Changing the params' height alone does not resize the header; requestLayout makes the
        // new height take effect.
        header.requestLayout();
    }
}
