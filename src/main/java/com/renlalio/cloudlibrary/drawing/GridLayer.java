/*
 * Turns the grid settings into screen-space line endpoints for the visible rect, appending two
 * points per line to the collector; mode 0 draws nothing, mode 1 draws lines, and other modes add
 * no points.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

public class GridLayer {

	private double gridWidth = 1000;
	private double gridHeight = 1000;
	
    private double originX = -3000;
    private double originY = 0;
    private int mode = 1;
    private int color = Color.rgb(96, 96, 96);
    
    GridLayer() { }
    
    public void setGrid(int gridWidth, int gridHeight, int originX, int originY, int color) {
    	
    	this.gridWidth = gridWidth;
    	this.gridHeight = gridHeight;
    	this.originX = originX;
    	this.originY = originY;
    	this.color = color;
    	
    }
    
    public int getColor() {
    	return color;
    }
    
    public void setMode(int mode) {
    	
    	this.mode = mode;
    	
    }
    
    public int getMode() {
    	
    	return mode;
    	
    }
    
    public void collectGridPoints(double unit, Rect rect, ZoomController transform, ArrayList<Point> collector) {

        // mode 0: no grid
        if ( mode == 0 )
            return;

        // Spacing in pixels, rounded: a 1000 unit grid at 20 units per pixel gives 50. A spacing
        // of 0 would keep the loops below from advancing, hence the return.
        int dx = (int)(gridWidth  / unit + 0.5);
        int dy = (int)(gridHeight / unit + 0.5);

        if ( dx == 0 || dy == 0 )
            return;

        Point screenOrigin = new Point();
        transform.worldToScreenPoint(originX, originY, screenOrigin);

        // mode 1: grid lines
        if(mode == 1) {

            // Lines are laid from the origin outward, up to the top edge and then down from the
            // next step to the bottom, so the origin line comes only from this first loop.
            for(int y = screenOrigin.y; y > 0; y -= dy) {

                collector.add(new Point(0, y));
                collector.add(new Point(rect.right, y));
            }

            for(int y = screenOrigin.y + dy; y < rect.bottom; y += dy) {

                collector.add(new Point(0, y));
                collector.add(new Point(rect.right, y));
            }

            for(int x = screenOrigin.x; x > 0; x -= dx) {

                collector.add(new Point(x, 0));
                collector.add(new Point(x, rect.bottom));
            }

            for(int x = screenOrigin.x + dx; x < rect.right; x += dx) {

                collector.add(new Point(x, 0));
                collector.add(new Point(x, rect.bottom));
            }
        }
    }
}
