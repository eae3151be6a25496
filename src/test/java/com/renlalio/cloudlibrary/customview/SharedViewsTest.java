/*
 * Exercises shared widgets under Robolectric against one activity. ClearEditText's clear icon
 * follows text and focus, and a tap on it empties the field. DismissablePopup closes only for
 * touches outside its panel, CusRow reads its label from an attribute, RoundRectDrawable leaves
 * its corners transparent, and UiPoster defers work on the main looper. Each test drives its view
 * directly with synthetic touch events or by idling the looper.
 */
package com.renlalio.cloudlibrary.customview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renlalio.cloudappyf.view.ClearEditText;
import com.renlalio.cloudlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The views other code uses: clearable field, full-screen popup, label row, rounded bitmap, UI poster. */
@RunWith(RobolectricTestRunner.class)
public class SharedViewsTest {

    /**
     * Built in a field initializer, so every test method gets a fresh, resumed activity, since
     * JUnit makes a new instance per test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Down time and event time are both now; the last argument is the meta state, zero for no
     * modifier keys.
     */
    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void clearIconShowsWithTextAndFocusAndClearsOnTap() {
        ClearEditText edit = new ClearEditText(activity);
        activity.setContentView(edit);
        edit.requestFocus();
        // Index 2 is the right-hand compound drawable, where the clear icon sits; focus alone,
        // with no text, does not show it.
        assertNull(edit.getCompoundDrawables()[2]);
        edit.setText("13800000000");
        assertNotNull(edit.getCompoundDrawables()[2]);
        edit.layout(0, 0, 400, 60);
        // Layout must run first so the width is 400; the tap then lands midway through the right
        // padding, at 400 minus half of getTotalPaddingRight, which is where the icon is drawn.
        float iconX = 400 - edit.getTotalPaddingRight() / 2f;
        edit.onTouchEvent(event(MotionEvent.ACTION_UP, iconX, 30));
        assertEquals("", edit.getText().toString());
        assertNull(edit.getCompoundDrawables()[2]);
    }

    @Test
    public void popupClosesOnATapOutsideItsPanelOnly() {
        View content = LayoutInflater.from(activity).inflate(R.layout.popupwindow_exit_login, null);
        activity.setContentView(new View(activity));
        DismissablePopup popup = new DismissablePopup(content);
        popup.showAt(activity.getWindow().getDecorView(), Gravity.BOTTOM);
        // Showing the popup posts work to the main looper, so it is idled before the panel is laid
        // out and touched.
        shadowOf(Looper.getMainLooper()).idle();
        View panel = content.findViewById(R.id.pop_layout);
        // The panel is placed by hand at y 300 to 400: the first tap at y 350 falls inside it and
        // must leave the popup open, the second at y 50 falls outside and closes it.
        panel.layout(0, 300, 480, 400);
        content.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 350));
        content.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10, 350));
        assertTrue(popup.isShowing());
        content.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 50));
        content.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10, 50));
        assertFalse(popup.isShowing());
    }

    @Test
    public void rowTakesItsLabelFromTheLayoutAttribute() {
        CusRow row = new CusRow(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.clabel, "电话").build());
        // A null value must leave the value text empty rather than crash.
        row.setValue(null);
        assertEquals("电话", ((TextView) row.findViewById(R.id.clabel)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.cvalue)).getText().toString());
    }

    /**
     * Native graphics mode is needed so the Canvas really paints pixels that getPixel can read
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundRectDrawsTheBitmapWithRoundCorners() {
        Bitmap source = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        // A 12 by 12 corner radius on a 40 by 40 red source.
        RoundRectDrawable drawable = new RoundRectDrawable(source, 12, 12);
        drawable.setBounds(0, 0, 40, 40);
        Bitmap out = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(out));
        assertEquals(Color.RED, out.getPixel(20, 20));
        // The centre pixel keeps the source colour, while the top-left pixel lies outside the
        // rounded corner and stays fully transparent.
        assertEquals(0, Color.alpha(out.getPixel(0, 0)));
    }

    @Test
    public void posterRunsOnTheMainThreadAfterAFrame() {
        AtomicBoolean ran = new AtomicBoolean();
        UiPoster.post(() -> ran.set(Looper.myLooper() == Looper.getMainLooper()));
        // Right after post the runnable has not run, so post never executes it inline.
        assertFalse(ran.get());
        // Advancing the paused main looper by FRAME_DELAY_MS releases the runnable, and the flag
        // records that it ran on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(UiPoster.FRAME_DELAY_MS));
        assertTrue(ran.get());
    }
}
