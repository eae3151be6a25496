/*
 * Draws one rounded rectangle, with radii defaulting to 30, in one of two modes: filled with a
 * bitmap through a shader, or stroked with a given or default paint over a given rectangle. In
 * both modes setBounds replaces the stored rectangle, so a RectF passed to a constructor holds
 * only until the drawable is laid out.
 */
package com.renlalio.cloudlibrary.customview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundRectDrawable extends Drawable {

    private Paint paint;
    private RectF bounds;
    private float radiusX;
    private float radiusY;
    private Bitmap bitmap;

    public RoundRectDrawable(Bitmap bitmap) {
        this(bitmap, 30, 30);
    }

    public RoundRectDrawable(Bitmap bitmap, float radiusX, float radiusY) {
        this.bitmap = bitmap;
        // CLAMP with no matrix draws the bitmap at its own size from the canvas origin and
        // stretches its edge pixels over any larger area.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    public RoundRectDrawable(RectF bounds) {
        this(bounds, 30, 30, null);
    }

    public RoundRectDrawable(RectF bounds, float radiusX, float radiusY, Paint paint) {

        // The default paint strokes 3 px in Color.TRANSPARENT, so with it the outline is invisible
        // at the starting alpha.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.TRANSPARENT);
            paint.setStrokeWidth(3);
            this.paint = paint;
        } else {
            this.paint = paint;
        }
        this.bounds = bounds;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        bounds = new RectF(left, top, right, bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(bounds, radiusX, radiusY, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Reports the bitmap's size; without a bitmap the result is 0.
        if (bitmap != null) {
            return bitmap.getWidth();
        }
        if (bounds != null) {
            bounds.width();
        }
        return 0;
    }

    @Override
    public int getIntrinsicHeight() {
        if (bitmap != null) {
            return bitmap.getHeight();
        }
        if (bounds != null) {
            bounds.height();
        }
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since the rounded corners leave parts of the bounds
        // unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
