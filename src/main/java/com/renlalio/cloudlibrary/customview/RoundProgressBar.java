/*
 * Draws a full background ring, then the progress arc over it and the percentage text centered,
 * all scaled to the view's current size. setProgress clamps the value and asks for a redraw.
 */
package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0 to 100), the percentage in its
 * middle.
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Clamped, so 150 shows as 100 and -5 as 0; postInvalidate lets this be called off the
        // main thread.
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the width and the oval is inset by half of it so the stroke
        // stays inside the view: 200 pixels wide gives a 20-pixel stroke and an oval from 10 to
        // 190.
        float stroke = getWidth() / 10f;
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFFE0E0E0);
        canvas.drawOval(oval, paint);
        paint.setColor(0xFF1565C0);
        // -90 degrees starts the arc at the top; 25 percent sweeps 90 degrees clockwise.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(getHeight() / 3.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Subtracting half of ascent plus descent shifts the baseline so the text's vertical
        // middle sits on the view's center.
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
