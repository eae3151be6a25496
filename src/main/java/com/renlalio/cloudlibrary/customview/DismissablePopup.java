/*
 * Wraps a content view in a full-screen, focusable popup with a translucent dark backdrop and a
 * bottom animation, and offers several ways to place it. Taps released outside the pop_layout
 * child dismiss it, and the touch interceptor forwards events itself only when outside touches are
 * turned off. Each show method measures the content with unspecified sizes, then turns an anchor
 * view, margin or touch point into coordinates for showAtLocation.
 */
package com.renlalio.cloudlibrary.customview;

import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renlalio.common.utils.AppUtils;
import com.renlalio.cloudlibrary.R;

public class DismissablePopup extends PopupWindow {

    private View contentView;

    public DismissablePopup(View contentView) {
        this.contentView = contentView;
        setupPopup();
    }

    private void setupPopup() {
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.AnimBottom);
        setBackgroundDrawable(new ColorDrawable(0xb0000000));

        contentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once pop_layout exists, every event is consumed. getTop and getLeft are relative
                // to pop_layout's parent, while the event coordinates are relative to contentView,
                // so the test lines up when pop_layout sits directly in contentView.
                View pop = contentView.findViewById(R.id.pop_layout);
                if (pop == null) {
                    return false;
                }
                int top = pop.getTop();
                int bottom = pop.getBottom();
                int left = pop.getLeft();
                int right = pop.getRight();
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top || y > bottom || x < left || x > right) {
                        dismiss();
                    }
                }
                return true;
            }
        });
        setTouchInterceptor((v, event) -> dispatchTouch(v, event));
    }

    private boolean dispatchTouch(View v, MotionEvent event) {
        if (!isOutsideTouchable()) {
            View child = getContentView();
            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
        // True consumes the event. With setupPopup's setOutsideTouchable(true) left in place, this
        // returns false and the popup handles touches normally.
        return isFocusable() && !isOutsideTouchable();
    }

    public void showAt(View parent, int gravity) {
        showAtLocation(parent, gravity, 0, 0);
    }

    public void showAbove(View above, int margin) {
        // Measure specs of 0 are UNSPECIFIED, so the content reports its natural size. Example: an
        // anchor top at screen y 800, a popup 300 tall and a margin of 10 give y 490.
        contentView.measure(0, 0);
        int popupHeight = contentView.getMeasuredHeight();
        int[] location = new int[2];
        //获取在整个屏幕内的绝对坐标
        above.getLocationOnScreen(location);
        //显示在above控件的上方
        showAtLocation(above, Gravity.NO_GRAVITY, location[0], location[1] - popupHeight - margin);
    }

    /**
     * 在触摸点附近显示
     */
    public void showAtPoint(View parent, int x, int y) {
        // Sets the vertical gap between the touch point and the popup to 60 dp.
        showAtPointWithOffset(parent, x, y, AppUtils.dpToPx(parent.getContext(), 60));
    }

    public void showAtPointWithOffset(View parent, int x, int y, int offset) {
        contentView.measure(0, 0);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();
        DisplayMetrics displayMetrics = AppUtils.getDisplayMetrics(parent.getContext());

        int padding = popupWidth / 2;
        // Centers on the touch when half the width fits on both sides; otherwise, if the right
        // edge is too close, the popup ends at x. Example with a 1080 px screen and a 400 px
        // popup: x 540 becomes 340, x 1000 becomes 600, and x 100 stays.
        if (x > padding && displayMetrics.widthPixels - x > padding) {
            x -= padding;
        } else if (displayMetrics.widthPixels - x < popupWidth) {
            x -= popupWidth;
        }

        y += AppUtils.dpToPx(parent.getContext(), 44);

        //上半屏显示在触摸点下方，下半屏显示在上方
        if (y < displayMetrics.heightPixels / 2) {
            y += offset;
        } else {
            y -= (popupHeight + offset);
        }
        showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
    }

    public void showCentered(View parent, int x, int y, int offset) {
        contentView.measure(0, 0);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();
        DisplayMetrics displayMetrics = AppUtils.getDisplayMetrics(parent.getContext());

        int padding = popupWidth / 2;
        if (x > padding && displayMetrics.widthPixels - x > padding) {
            x -= padding;
        } else if (displayMetrics.widthPixels - x < popupWidth) {
            x -= popupWidth;
        }

        y += AppUtils.dpToPx(parent.getContext(), 44);

        if (y < displayMetrics.heightPixels / 2) {
            y += offset;
        } else {
            y -= (popupHeight + offset);
        }
        //LEFT 时纵向居中，y 换算为相对屏幕中心的偏移
        showAtLocation(parent, Gravity.LEFT, x, y - (displayMetrics.heightPixels / 2 - popupHeight / 2));
    }
}
