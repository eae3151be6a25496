package com.renlalio.cloudlibrary.drawing;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Maps world coordinates to screen pixels as world * scale + offset, with y flipped against
 * bounds.bottom. Also handles pinch zoom, panning and fitting a world rect.
 */
public class ZoomController {

	private double scale = 0.2;
	private double maxScale = 1.0;
	Vector3 focus3D = new Vector3(0, 0, 0);
	Vector3 focusStart3D = new Vector3(0, 0, 0);
	double zoomRatio = 1.0;
	boolean pinching = false;
	Vector3 touchPoints[] = new Vector3[] { new Vector3(), new Vector3() }, prevTouchPoints[] = new Vector3[] { new Vector3(), new Vector3() };
	int pointerUpCount = 0;
	double defaultScale = 0.2;
	private Point offset;
	Point defaultOffset;
	Rect bounds = new Rect();

	public ZoomController(Rect bounds) {
		this.bounds.set(bounds);
		this.offset = new Point();
		this.defaultOffset = new Point();
	}
	
	/**
	 * Resets to the fixed start values, not to the fitted default that fitRect stored;
	 * restoreDefaultView restores that one.
	 */
	public void resetView() {
		scale = 0.2; 
		maxScale = 1.0;
		offset.set(0, 0);
	}

	public double getDefaultScale() {
		return defaultScale;
	}
	
	public void resetTouchState() {
		focus3D.set(0, 0, 0);
		focusStart3D.set(0, 0, 0);
		zoomRatio = 1.0;
	}

	/**
	 * Multiplies or divides scale by zoomFactor. Returns false and changes nothing when the new
	 * scale would fall outside 0.001..100. With quick set, zoomFactor is the cumulative pinch
	 * ratio since the gesture started.
	 */
	public boolean zoom(double zoomFactor, Vector3 focalPoint, boolean isZoomIn, boolean quick) {
		
		double newScale;
		
		if(isZoomIn) {
			newScale = scale * zoomFactor;
		}
		else {
			newScale = scale / zoomFactor;
		}

		if(newScale < 0.001 || newScale > 100) {
			return false;
		}
		
		// Single step: the world point under p is taken before the scale changes, then the offset
		// is solved so that point stays at p.
		if(!quick) {
			
			Point p = new Point();
			if(focalPoint != null) {
				p.x = (int)focalPoint.x; 
				p.y = (int)focalPoint.y;
			}
			else {
				p.x = bounds.centerX();
				p.y = bounds.centerY();
			}
			Vector3 tempFocus3D = toWorld(p);
			if(isZoomIn) {
				scale *= zoomFactor;
			}
			else {
				scale /= zoomFactor;
			}
			
			offset = toScreen(tempFocus3D, p, scale);
			return true;
		}

		// A pinch can close and then spread past its start, so its ratio is kept as one zoom-in
		// factor from here on; a delta between ratios of opposite directions would be wrong.
		if(!isZoomIn) {
			zoomFactor = 1.0 / zoomFactor;
			isZoomIn = true;
		}

		// First call of a pinch, while the ratio is still 1 and there is no focus. It records the
		// focus and its world point, and later calls reuse both so the anchor does not drift.
		if(Math.abs(zoomRatio - 1.0) < 0.000001 && focus3D.distanceTo(Vector3.ZERO) < 0.000001) {
			zoomRatio = zoomFactor;
			if(focalPoint != null) {
				focus3D.set(focalPoint.x, focalPoint.y, focalPoint.z);
			}
			else {
				focus3D.set(bounds.centerX(), bounds.centerY(), 0);
			}
			Point p = new Point();
			p.x = (int)focus3D.x; p.y = (int)focus3D.y;

			focusStart3D.copyFrom(toWorld(p));

			scale *= zoomFactor;

			offset = toScreen(focusStart3D, p, scale);
			return true;
		}


		// Applies only the change since the previous call. Example: ratio 1.2 then 1.5 changes
		// scale by 1.25.
		double deltaFactor = zoomFactor / this.zoomRatio;
		Point p = new Point();
		p.x = (int)focus3D.x; p.y = (int)focus3D.y;
		this.zoomRatio = zoomFactor;
		scale *= deltaFactor;
		offset = toScreen(focusStart3D, p, scale);


		return true;
	}

	void setBounds(Rect bounds) {
		this.bounds.set(bounds);
	}

	public double getUnitsPerPixel() {
		return 1.0 / scale;
	}

	public Vector3 toWorld(Point p) {

		// Flip the y axis (screen is top to bottom, world is bottom to top).
		int flippedY = bounds.bottom - p.y;

		int localX = p.x - offset.x;
		int localY = flippedY - offset.y;


		Vector3 result = new Vector3();
		result.x = localX / scale;
		result.y = localY / scale;

		return result;
	}

	/**
	 * Returns the offset that puts world point m at screen point p for the given scale; no state
	 * changes. Example: m.x 100, scale 0.5, p.x 300 gives offset.x 250.
	 */
	public Point toScreen(Vector3 m, Point p, double scale) {

		Point result = new Point();
		result.x = -(int)((m.x * scale) - p.x);
		result.y = -(int)((m.y * scale) - (bounds.bottom - p.y));

		return result;
	}

	public void worldToScreenPoint(double x, double y, Point result) {

		result.x = (int)(x * scale) + offset.x;
		result.y = (int)(y * scale) + offset.y;

		// Flip y
		result.y = bounds.bottom - result.y;

	}

	/**
	 * Fits the rect with a 2-pixel margin on each side, then multiplies by newScale. Stores the
	 * result as the default view and newScale as maxScale.
	 */
	public void fitRect(double minX, double minY, double maxX, double maxY, double newScale) {
		
		// Figure out if x or y most limits the zoom factor
		double xScale =  (bounds.width() - 4) / (maxX - minX);
		double yScale = (bounds.height() - 4) / (maxY - minY);
		
		scale = xScale < yScale ? xScale : yScale;
			
		scale *= newScale;
		defaultScale = scale;

		double centerX = ((maxX + minX) / 2.0) * scale;
		double centerY = ((maxY + minY) / 2.0) * scale;
		
		// Centres the scaled rect in the view. Example: width 800 and centerX 150 give offset.x
		// 250.
		offset.set((int)(bounds.width() / 2 - centerX), (int)(bounds.height() / 2 - centerY));
		defaultOffset.x = offset.x;
		defaultOffset.y = offset.y;
		maxScale = newScale;

	}

	/// <summary>
	/// Fit the specified world rect, or keep the current view if the rect is already shown well enough.
	/// </summary>
	/// <param name="minX">minimum x of a world rect.</param>
	/// <param name="minY">minimum y of a world rect.</param>
	/// <param name="maxX">maximum x of a world rect.</param>
	/// <param name="maxY">maximum y of a world rect.</param>
	/// <param name="fit">Do we want to fit?</param>
	/// <returns>0 - not fitting; 1 - fitted.</returns>
	public int fitRectOrZoom(double minX, double minY, double maxX, double maxY, boolean fit) {

		if (fit) {
			fitRect(minX, minY, maxX, maxY, maxScale);
			return 1;
		}

		// Figure the size of the view in world units, and the rect's ratio to it.
		double viewWidthInUnits = (bounds.width() - 4) * getUnitsPerPixel();
		double viewHeightInUnits = (bounds.height() - 4) * getUnitsPerPixel();
		double xRatio = (maxX - minX) / viewWidthInUnits;
		double yRatio = (maxY - minY) / viewHeightInUnits;
		double rectRatio = xRatio > yRatio ? xRatio : yRatio;

		// Refits when the rect would fill more than 0.99 of the view once weighted by maxScale, or
		// less than half of it. Example: with maxScale 0.8, this happens above a ratio of about
		// 1.24 or below 0.5.
		if (maxScale * rectRatio > 0.99 ||  rectRatio * maxScale < maxScale / 2.0) {
			// The rect is too large or too small for the current view.
			fitRect(minX, minY, maxX, maxY, maxScale);
			return 1;
		}
		
		// Otherwise, detect whether the new rect is outside (0.99 - maxScale) / 2.0 of the view.
		Vector3 lowerLeftWorld = toWorld(new Point(0, bounds.bottom));
		Vector3 upperRightWorld = toWorld(new Point(bounds.right, 0));
		double minXDistRatio = Math.abs((minX - lowerLeftWorld.x) / viewWidthInUnits);
		double minYDistRatio = Math.abs((minY - lowerLeftWorld.y)  / viewHeightInUnits);
		double maxXDistRatio = Math.abs((maxX - upperRightWorld.x) / viewWidthInUnits);
		double maxYDistRatio = Math.abs((maxY - upperRightWorld.y) / viewHeightInUnits);
		double maxDistRatio = minXDistRatio > minYDistRatio ? minXDistRatio : minYDistRatio;
		maxDistRatio = maxDistRatio > maxXDistRatio ? maxDistRatio : maxXDistRatio;
		maxDistRatio = maxDistRatio > maxYDistRatio ? maxDistRatio : maxYDistRatio;
		
		// Example: maxScale 0.8 gives a threshold of 0.095 view widths.
		if (maxDistRatio >= (0.99 - maxScale) / 2.0) {
			fitRect(minX, minY, maxX, maxY, maxScale);
			return 1;
		}
		
		// just show them
		return 0;
	}

    /**
     * Down and move events read pointer index 1 as the second finger, so they are handled as
     * two-finger events; with one finger down, that finger stands for both.
     */
    boolean onTouchEvent(MotionEvent e) {
		
    	boolean result = false;
    	int second = e.getPointerCount() > 1 ? 1 : 0;
		
    	switch(e.getAction() & MotionEvent.ACTION_MASK) {
    	case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_POINTER_DOWN:

	        touchPoints[0].x = e.getX();
	        touchPoints[0].y = e.getY();
	        touchPoints[1].x = e.getX(second);
	        touchPoints[1].y = e.getY(second);
	        resetTouchState();
	        pinching = true;
    		pointerUpCount = 0;
    		
    		break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_POINTER_UP:

    		resetTouchState();
    		
    		// Pinching ends only after two up events since the last down; until then onDrag does
    		// not pan.
    		pointerUpCount ++;
    		
    		if(pointerUpCount == 2) {
    			// user just raised last pointer.
	    		pinching = false;
    		}
    		
    		break;
    	case MotionEvent.ACTION_MOVE:
    		
    		double noNoiseDistance = this.touchPoints[0].distanceTo(this.touchPoints[1]);
    		prevTouchPoints[0].x = e.getX();
    		prevTouchPoints[0].y = e.getY();
    		prevTouchPoints[1].x = e.getX(second);
    		prevTouchPoints[1].y = e.getY(second);
    		// Relative change in finger spread. Example: a spread going from 200 to 210 gives
    		// 0.05, which is under 0.1, so the move counts as a two-finger pan.
    		double noise = Math.abs(noNoiseDistance - this.prevTouchPoints[0].distanceTo(this.prevTouchPoints[1])) / noNoiseDistance;

    		if(noise < 0.1) {

    			// first, test if panning
    			
    			Vector3 midPoint1 = Geometry.midpoint(this.touchPoints[0], this.touchPoints[1]);
    			Vector3 midPoint2 = Geometry.midpoint(this.prevTouchPoints[0], this.prevTouchPoints[1]);
    			double diffX = midPoint2.x - midPoint1.x;
    			double diffY = midPoint2.y - midPoint1.y;
    			this.offset.x += (int)diffX;
    			// Subtracted because screen y runs opposite to world y.
    			this.offset.y -= (int)diffY;
    			
    			this.touchPoints[0].copyFrom(prevTouchPoints[0]);
    			this.touchPoints[1].copyFrom(prevTouchPoints[1]);
    			
    			return true;
    		}
    		

    		// Starting spread under 10 pixels gives unstable ratios, so tracking restarts from the
    		// current fingers.
    		if(noNoiseDistance < 10) {
    			// fingers too close together; restart tracking.

    	        touchPoints[0].x = e.getX();
    	        touchPoints[0].y = e.getY();
    	        
    	        touchPoints[1].x = e.getX(second);
    	        touchPoints[1].y = e.getY(second);
    	        resetTouchState();
    	        pinching = true;
    	    	pointerUpCount = 0;	
    		}
    		else {
    			prevTouchPoints[0].x = e.getX();
    			prevTouchPoints[0].y = e.getY();
    			prevTouchPoints[1].x = e.getX(second);
    			prevTouchPoints[1].y = e.getY(second);
    			handlePinch();
        		result = true;
    		}
    		break;
    	}
    	
    	return result;
    }

	/**
	 * touchPoints keep the gesture start and prevTouchPoints the current fingers, so the ratio is
	 * cumulative, which is what quick zoom expects.
	 */
	private void handlePinch() {
		
		double distance = this.touchPoints[0].distanceTo(this.touchPoints[1]);
		
		double prevDistance = prevTouchPoints[0].distanceTo(prevTouchPoints[1]);
		
		if(distance < 10 || prevDistance < 10) { 
			// ignore pinches where the fingers are too close together.
			return;
		}

		Vector3 midPoint = Geometry.midpoint(this.touchPoints[0], this.touchPoints[1]);
		
		pinching = true;
		if(distance > prevDistance) {
			zoom(distance / prevDistance, midPoint, false, true);
		}
		else {
			zoom(prevDistance / distance, midPoint, true, true);
		}
	}

	/**
	 * Panning is blocked while pinching; y is added because screen y is flipped.
	 */
	public boolean onDrag(float distanceX, float distanceY) {
        if(!pinching) {
            this.offset.x -= (int)distanceX;
            this.offset.y += (int)distanceY;
            return true;
        }
        return false;
	}

	/**
	 * Steps by 1.2 about the view centre and redraws only when the zoom was applied.
	 */
	public boolean zoomStep(boolean isZoomIn, View view) {
		boolean f = false;
		if(isZoomIn) {
			f = this.zoom(1.2, null, true, false);
		}
		else {
			f = this.zoom(1.2, null, false, false);
		}
		
		if(view != null && f) {
			view.invalidate();
		}
		
		return f;
	}

	/**
	 * Returns the live Point. zoom replaces it with a new object, so a held reference can go
	 * stale.
	 */
	public Point getOffset() {
		return this.offset;
	}
	
	public void setOffset(Point offset) {
		this.offset.set(offset.x, offset.y);
	}
	
	public double getScale() {
		return scale;
	}
	
	public void setScale(double scale) {
		this.scale = scale;
	}

	public double getViewWidth() {
		return bounds.width();
	}

	public double getViewHeight() {
		return bounds.height();
	}

	public void restoreDefaultView() {
		this.scale = defaultScale;
		this.offset.x = defaultOffset.x;
		this.offset.y = defaultOffset.y;
	}
}
