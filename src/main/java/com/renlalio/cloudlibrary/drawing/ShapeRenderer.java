/*
 * Draws world-space geometry into an offscreen bitmap the size of the screen. Each method maps
 * coordinates through ZoomController.worldToScreenPoint and draws on a Canvas over that bitmap.
 * Methods that change the shared strokePaint copy it into savedPaint first and copy it back at the
 * end. Since savedPaint is a single slot, a method that saves it must not call another method that
 * saves it. render clears the bitmap, draws the grid and then calls the editor's onRendered.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.renlalio.common.PreferenceStore;

import java.util.ArrayList;

public class ShapeRenderer {
	GridLayer world;
	ZoomController transform;
	Editor listener;
	Paint strokePaint = null;
	Paint savedPaint = null;
	Paint bitmapPaint = null;
	Paint labelPaint = null;
	Path path = null;
	Bitmap buffer = null;
	Canvas canvas = null;
	int background = 0XFFFFFFFF;
	Bitmap spare = null;

	public ShapeRenderer(GridLayer aWorld, ZoomController aTrans, Editor aListener) {
		world = aWorld;
		transform = aTrans;
		listener = aListener;
		strokePaint = new Paint();

		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(0xFFFFFF00);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.MITER);
		strokePaint.setStrokeCap(Paint.Cap.SQUARE);

		// stroke width follows the smaller screen dimension
		int straightStrokeWidth = Math.min(DrawRoomActivity.screenWidth, DrawRoomActivity.screenHeight) / 40;
		strokePaint.setStrokeWidth(straightStrokeWidth);

		// If ARGB_8888 allocation throws an Error, RGB_565 is tried instead, at 2 bytes per pixel
		// instead of 4.
		try {
			buffer = Bitmap.createBitmap(DrawRoomActivity.screenWidth, DrawRoomActivity.screenHeight, Bitmap.Config.ARGB_8888);
		} catch (Error e) {
			buffer = Bitmap.createBitmap(DrawRoomActivity.screenWidth, DrawRoomActivity.screenHeight, Bitmap.Config.RGB_565);
		}
		canvas = new Canvas(buffer);

		path = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		savedPaint = new Paint();

		labelPaint = new Paint();
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(DrawRoomSettings.gridUnit);
		labelPaint.setColor(Color.rgb(0, 255, 0));
	}

	public void clear() {
		path.reset();
		buffer.eraseColor(background);
	}

	public void render() {
		buffer.eraseColor(background);
		// Without a listener, render leaves only a cleared bitmap.
		if (listener != null) {
			
			ArrayList<Point> pts = new ArrayList<Point>();
			world.collectGridPoints(transform.getUnitsPerPixel(), transform.bounds, transform, pts);
			savedPaint.set(strokePaint);
			strokePaint.setColor(world.getColor());
			strokePaint.setStrokeWidth(0);
			// pts holds endpoint pairs, so entries i and i+1 form one grid line, drawn as a
			// width-0 hairline.
			for (int idx = 0; idx < pts.size(); idx += 2)
				canvas.drawLine(pts.get(idx).x, pts.get(idx).y, pts.get(idx + 1).x, pts.get(idx + 1).y, strokePaint);
			strokePaint.set(savedPaint);
			listener.onRendered(this);
		}
	}

	public void drawLine(double x1, double y1, double x2, double y2) {
		Point pt1 = new Point();
		Point pt2 = new Point();
		transform.worldToScreenPoint(x1, y1, pt1);
		transform.worldToScreenPoint(x2, y2, pt2);
		canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, strokePaint);
	}

	public void drawThickLine(double x1, double y1, double x2, double y2, int color, double thickness) {
		// Converts to pixels and adds half a pixel, and the result stays a float. For example, 20
		// units at 4 units per pixel gives 5.5 px, and the 0.0 thickness that drawMarker passes
		// gives 0.5 px.
		float t = (float) (thickness / transform.getUnitsPerPixel() + 0.5);
		savedPaint.set(strokePaint);
		strokePaint.setColor(color);
		strokePaint.setStrokeWidth(t);
		drawLine(x1, y1, x2, y2);
		strokePaint.set(savedPaint);
	}

	public void drawRectangle(double x, double y, double halfWidth, double halfHeight, int color, int flags) {
		savedPaint.set(strokePaint);
		strokePaint.setColor(color);
		// Any positive flags value fills the shape, and drawMarker passes flags & 4.
		if (flags > 0)
			strokePaint.setStyle(Paint.Style.FILL);

		Point c = new Point();
		transform.worldToScreenPoint(x, y, c);
		float halfWidthPixels = (float) (halfWidth / transform.getUnitsPerPixel() + 0.5);
		float halfHeightPixels = (float) (halfHeight / transform.getUnitsPerPixel() + 0.5);
		canvas.drawRect(c.x - halfWidthPixels, c.y - halfHeightPixels, c.x + halfWidthPixels, c.y + halfHeightPixels,
				strokePaint);
		strokePaint.set(savedPaint);
	}

	public void drawCircle(double x, double y, double r, int color, int flags) {
		savedPaint.set(strokePaint);
		strokePaint.setColor(color);
		if (flags > 0)
			strokePaint.setStyle(Paint.Style.FILL);
		else
			strokePaint.setStrokeWidth(2);

		Point c = new Point();
		transform.worldToScreenPoint(x, y, c);
		float p = (float) (r / transform.getUnitsPerPixel() + 0.5);
		canvas.drawCircle(c.x, c.y, p, strokePaint);
		strokePaint.set(savedPaint);
	}

	// flags: 1 circle, 2 rectangle, 4 filled, 8 cross
	public void drawMarker(double x, double y, int size, int color, int flags) {
		// on mdpi and hdpi screens the marker is drawn 4 units per pixel smaller while that stays positive
		int displayDensity = PreferenceStore.getInstance().getInt("screen_density_dpi", DisplayMetrics.DENSITY_DEFAULT);
		// For example, at 10 units per pixel on hdpi, size 3 gives 3 × (10 − 4) = 18 units, and
		// drawCircle turns that into 2.3 px instead of 3.5. At 4 or fewer units per pixel no scale
		// is applied.
		int scale = 0;
		if ((displayDensity == DisplayMetrics.DENSITY_MEDIUM) || (displayDensity == DisplayMetrics.DENSITY_HIGH))
			scale = 4;
		if (transform.getUnitsPerPixel() - scale <= 0.0)
			scale = 0;
		
		double s = size * (transform.getUnitsPerPixel() - scale);
		// Bit 1 wins over bit 2, while the cross in bit 8 can be added to either.
		if ((flags & 1) != 0)
			drawCircle(x, y, s, color, flags & 4);
		else if ((flags & 2) != 0)
			drawRectangle(x, y, s, s, color, flags & 4);
		if ((flags & 8) != 0) {
			// Each cross arm reaches twice the marker size from the centre.
			s *= 2;
			drawThickLine(x - s, y, x + s, y, color, 0.0);
			drawThickLine(x, y - s, x, y + s, color, 0.0);
		}
	}


	/**
	 * pts interleaves x and y, so point i is at pts[2i] and pts[2i+1], and the array needs 2 ×
	 * count entries. Segments are drawn one by one, so they have no joins.
	 */
	public void drawPolyline(double[] pts, int count) {
		if (count < 2)
			return;
		Point p1 = new Point();
		Point p2 = new Point();
		transform.worldToScreenPoint(pts[0], pts[1], p1);
		for (int i = 1; i < count; ) {
			transform.worldToScreenPoint(pts[i + i], pts[i + i + 1], p2);
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, strokePaint);
			p1.x = p2.x;
			p1.y = p2.y;
			i++;
		}
	}
	
	void drawPolygon(ArrayList<Vector3> vertices, int color, double lineWidth, boolean doFill) {
		Path tempPath = new Path();
		Point p = new Point();
		Point p2 = new Point();

		// The width is never allowed below 1 pixel.
		float w = (float) (lineWidth / transform.getUnitsPerPixel() + 0.5);
		if (w < 1.0)
			w = 1.0f;
		savedPaint.set(strokePaint);
		strokePaint.setColor(color);

		strokePaint.setStrokeWidth(w);
		transform.worldToScreenPoint(vertices.get(0).x, vertices.get(0).y, p);
		tempPath.moveTo(p.x, p.y);
		for (int i = 1; i < vertices.size(); ++i) {
			transform.worldToScreenPoint(vertices.get(i).x, vertices.get(i).y, p2);
			tempPath.lineTo(p2.x, p2.y);
		}
		tempPath.close();
		// A filled polygon gets the fill first and then a stroked outline in the same color.
		if (doFill) {
			strokePaint.setColor(color);
			strokePaint.setStyle(Paint.Style.FILL);
			canvas.drawPath(tempPath, strokePaint);
		}
		strokePaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(tempPath, strokePaint);
		strokePaint.set(savedPaint);
	}

	/**
	 * Builds one Path, so a fill style covers the enclosed area. count must be at least 1 for the
	 * first read.
	 */
	public void drawPath(double[] pts, int count, int flags) {
		if (pts == null || count == 0)
			return;

		Path p = new Path();
		Point t1 = new Point();
		Point t2 = new Point();
		transform.worldToScreenPoint(pts[0], pts[1], t1);
		p.moveTo(t1.x, t1.y);
		for (int idx = 1; idx < count; idx++) {
			transform.worldToScreenPoint(pts[idx + idx], pts[idx + idx + 1], t2);
			p.lineTo(t2.x, t2.y);
		}

		canvas.drawPath(p, strokePaint);
	}

	// Style: 1: filled, otherwise drawn as a polyline
	public void drawStyledPolyline(double[] pts, int count, int color, int style) {
		savedPaint.set(strokePaint);
		strokePaint.setColor(color);
		if (style == 1)
		{
			// A width of 0 with FILL_AND_STROKE gives a fill with a hairline edge.
			strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			strokePaint.setStrokeWidth(0);
			drawPath(pts, count, 0);
		} 
		else
			drawPolyline(pts, count);
		strokePaint.set(savedPaint);
	}

	/**
	 * Only vertex positions are read, so every segment is drawn straight.
	 */
	public void drawShape(ArcPolyline shape, int color, double lineWidth, int style) {
		if ((shape == null) || (shape.vertices.size() < 2))
			return;
		savedPaint.set(strokePaint);
		strokePaint.setColor(color);

		strokePaint.setStrokeWidth((float) (lineWidth / transform.getUnitsPerPixel()));
		if (style == 1) {
			strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			strokePaint.setStrokeWidth(0);
			Path p = new Path();
			Point t1 = new Point();
			Point t2 = new Point();
			transform.worldToScreenPoint(shape.vertices.get(0).x, shape.vertices.get(0).y, t1);
			p.moveTo(t1.x, t1.y);
			for (int idx = 1; idx < shape.vertices.size(); idx++) {
				transform.worldToScreenPoint(shape.vertices.get(idx).x, shape.vertices.get(idx).y, t2);
				p.lineTo(t2.x, t2.y);
			}
			// The closing segment is added only when the ends are more than 1.0 apart in world
			// units, so a ring that already repeats its start is not closed twice.
			if (shape.isClosed() && (shape.vertices.get(0).distanceTo(shape.vertices.get(shape.vertices.size() - 1)) > 1.0))
				p.lineTo(t1.x, t1.y);

			canvas.drawPath(p, strokePaint);
		} else {
			Point t1 = new Point();
			Point t2 = new Point();
			transform.worldToScreenPoint(shape.vertices.get(0).x, shape.vertices.get(0).y, t1);

			for (int idx = 1; idx < shape.vertices.size(); idx++) {
				transform.worldToScreenPoint(shape.vertices.get(idx).x, shape.vertices.get(idx).y, t2);
				canvas.drawLine(t1.x, t1.y, t2.x, t2.y, strokePaint);
				t1.set(t2.x, t2.y);
			}
			// In outline mode a closed shape always gets the closing segment.
			if (shape.isClosed()) {
				transform.worldToScreenPoint(shape.vertices.get(0).x, shape.vertices.get(0).y, t2);
				canvas.drawLine(t1.x, t1.y, t2.x, t2.y, strokePaint);
			}
		}
		strokePaint.set(savedPaint);
	}

	/**
	 * Joins consecutive points as an open path, and draws nothing for fewer than two points.
	 */
	public void drawPoints(ArrayList<Vector3> pts) {
		if (pts == null || pts.size() <= 1)
			return;

		Point t1 = new Point();
		Point t2 = new Point();
		transform.worldToScreenPoint(pts.get(0).x, pts.get(0).y, t1);
		for (int idx = 1; idx < pts.size(); idx++) {
			transform.worldToScreenPoint(pts.get(idx).x, pts.get(idx).y, t2);
			canvas.drawLine(t1.x, t1.y, t2.x, t2.y, strokePaint);
			t1.set(t2.x, t2.y);
		}
	}

	@Override
	protected void finalize() {
	}
}
