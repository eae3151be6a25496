/*
 * Builds one equal-width TextView tab per entry in a horizontal row and colors them so that only
 * the tab at selectedIndex stands out. The layout constructor reads android:entries and hands them
 * to setSegmentStrings. That method rebuilds every tab and then reapplies the stored index. A
 * tab's click handler first recolors through setSelectedIndex and then calls the listener with
 * that tab's position.
 */
package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per segment string (android:entries in the layout, or setSegmentStrings).
 * A tap selects the tab and tells the listener; setSelectedIndex only marks the tab.
 */
public class ECSegmentedControl extends LinearLayout {

    public interface OnSelectIndexListener {
        void onSelectIndex(int position);
    }

    private OnSelectIndexListener listener;
    /**
     * Kept so that setSegmentStrings can restore the highlight after rebuilding the tabs; it
     * starts at 0, so the first tab is highlighted by default. An index outside 0 to count-1
     * leaves every tab in the unselected colors.
     */
    private int selectedIndex;

    public ECSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = array.getTextArray(0);
        array.recycle();
        if (entries != null) {
            setSegmentStrings(entries);
        }
    }

    public void setSegmentStrings(CharSequence[] segmentStrings) {
        removeAllViews();
        for (int i = 0; i < segmentStrings.length; i++) {
            // Copied into a final local so each click handler keeps its own position rather than
            // the loop variable.
            final int position = i;
            TextView segment = new TextView(getContext());
            segment.setText(segmentStrings[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(position);
                    if (listener != null) {
                        listener.onSelectIndex(position);
                    }
                }
            });
            // Width 0 with weight 1 splits the row evenly, so three entries each get a third of
            // the width.
            addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setSelectedIndex(selectedIndex);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            TextView segment = (TextView) getChildAt(i);
            segment.setBackgroundColor(i == index ? 0xFF1565C0 : 0xFFE3F2FD);
            segment.setTextColor(i == index ? Color.WHITE : 0xFF1565C0);
        }
    }

    public void setECSegmentedControlListener(OnSelectIndexListener listener) {
        this.listener = listener;
    }
}
