/*
 * Draws one annotation on a plan in one of three forms picked by type: 0 is plain text at an
 * anchor, 1 is a labelled line between two copied points with an arrowhead at the end, and 2 is a
 * room measurement drawn parallel to its points at an offset along a direction and labelled with
 * their rounded distance. Points stay in world units and go through the ZoomController on every
 * draw. For types 1 and 2 the line is broken around the text, with drawTick filling the gap and
 * buildTextPath giving the path the text follows.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

class DimensionAnnotation {

    int type;
    String text;
    Vector3 anchor;
    Vector3 startPoint;
    Vector3 endPoint;
    Offset3 direction;
    /**
     * baseDistance plus extraDistance is how far, in world units, a type 2 line is drawn from its
     * points along direction.
     */
    double baseDistance;
    double extraDistance;

    boolean flipText;

    /**
     * setEndpoints fills startPoint, endPoint, direction and text; anchor stays null here, and
     * draw fills it for type 2.
     */
    DimensionAnnotation(Vector3 start, Vector3 end, Offset3 dir) {
        type = 0;
        text = null;
        anchor = null;
        startPoint = null;
        endPoint = null;
        direction = null;
        baseDistance = 400.0;
        extraDistance = 0.0;
        flipText = false;
        //
        setEndpoints(start, end, dir);
        type = 2;
    }

    DimensionAnnotation(Vector3 point, String text) {
        type = 0;
        this.text = null;
        this.anchor = null;
        this.startPoint = null;
        this.endPoint = null;
        this.direction = null;
        this.baseDistance = 400.0;
        this.extraDistance = 0.0;
        this.flipText = false;
        this.anchor = new Vector3(point);
        this.text = new String(text);
        this.type = 0;
    }

    DimensionAnnotation(Vector3 point, String text, Line s, boolean flipText) {
        type = 0;
        this.text = null;
        this.anchor = null;
        this.startPoint = null;
        this.endPoint = null;
        this.direction = null;
        this.baseDistance = 400.0;
        this.extraDistance = 0.0;
        this.flipText = false;
        this.startPoint = new Vector3(s.start);
        this.endPoint = new Vector3(s.end);
        this.anchor = new Vector3(point);
        this.text = new String(text);
        this.type = 1;
        this.flipText = flipText;
    }

    void setEndpoints(Vector3 start, Vector3 end, Offset3 dir) {
        this.startPoint = new Vector3(start);
        this.endPoint = new Vector3(end);
        this.direction = new Offset3(dir);
        // Text is the distance rounded to no decimals, so 5000.4 becomes "5000".
        this.text = String.format("%.0f", Double.valueOf(startPoint.distanceTo(endPoint)));
    }

    /**
     * Draws a box of thickness size centred on segment a–b, with v as the across direction.
     * Example: a (100,50), b (200,50), v (0,1) and size 20 give corners (100,40), (100,60),
     * (200,60), (200,40).
     */
    void drawTick(ShapeRenderer pRenderer, Point a, Point b, int size, Offset3 v, Paint pTickPaint) {

        Point sa = new Point((int)(a.x - v.x * size/2), (int)(a.y - v.y * size/2)); //surface
        Point sb = new Point((int)(a.x + v.x * size/2), (int)(a.y + v.y * size/2)); //surface
        Point ba = new Point((int)(b.x - v.x * size/2), (int)(b.y - v.y * size/2)); //baseline
        Point bb = new Point((int)(b.x + v.x * size/2), (int)(b.y + v.y * size/2)); //baseline
        pRenderer.canvas.drawLine(sa.x, sa.y, sb.x, sb.y, pTickPaint);
        pRenderer.canvas.drawLine(sb.x, sb.y, bb.x, bb.y, pTickPaint);
        pRenderer.canvas.drawLine(bb.x, bb.y, ba.x, ba.y, pTickPaint);
        pRenderer.canvas.drawLine(ba.x, ba.y, sa.x, sa.y, pTickPaint);

        //slightly filled ticks
        Path p = new Path();
        p.moveTo(sa.x, sa.y);
        p.lineTo(sb.x, sb.y);
        p.lineTo(bb.x, bb.y);
        p.lineTo(ba.x, ba.y);
        p.lineTo(sa.x, sa.y);

        // A new Paint fills by default, so the path is filled light grey over the outline just
        // drawn.
        Paint pp = new Paint();
        pp.setColor(Color.rgb(225, 225, 225));
        pRenderer.canvas.drawPath(p, pp);
    }

    public void draw(ShapeRenderer pRenderer, ZoomController pTransform, boolean pIsSelected) {

        // Only type 0 uses this screen anchor; for type 2 the anchor may still be null here, hence
        // the guard.
        Point astart = new Point();
        if(type != 2)
            pTransform.worldToScreenPoint(anchor.x, anchor.y, astart);

        // The font size follows zoom: at 10 units per pixel it is 180 / 10 + 2 = 20.
        float fontsize = (float)(180.0 / pRenderer.transform.getUnitsPerPixel()) + 2.0f;

        // fontPaint is copied before labelPaint is changed below, so the text is drawn with the
        // size and colour set here, while labelPaint serves to measure.
        Paint fontPaint = new Paint(pRenderer.labelPaint);
        fontPaint.setTextAlign(Paint.Align.CENTER);
        Paint linePaint = new Paint(pRenderer.strokePaint);

        int fontColor  = DrawRoomSettings.colorBlack2;
        int lineColor  = DrawRoomSettings.colorLightGray;
        if(pIsSelected){
            fontColor = DrawRoomSettings.colorRed;
            lineColor = DrawRoomSettings.colorRed;
        }

        fontPaint.setColor(fontColor);
        fontPaint.setTextSize(fontsize);
        linePaint.setColor(lineColor);

        if(type == 0) { //simple text

            pRenderer.canvas.drawText(text, astart.x, astart.y, fontPaint); //just text

        } else if(type == 1) { //dimension

            Point ptStart = new Point(); // dimension start
            Point ptEnd = new Point(); // dimension end

            pTransform.worldToScreenPoint(startPoint.x, startPoint.y, ptStart);
            pTransform.worldToScreenPoint(endPoint.x, endPoint.y, ptEnd);

            linePaint.setStrokeWidth(0.0f);

            // Measuring 3 points larger leaves a little room around the text; the shared
            // labelPaint is set back to fontsize straight after.
            pRenderer.labelPaint.setTextSize(3.0f + fontsize);

            Rect r = new Rect();
            pRenderer.labelPaint.getTextBounds(text, 0, text.length(), r);

            pRenderer.labelPaint.setTextSize(fontsize);

            double l = Math.sqrt((ptStart.x - ptEnd.x) * (ptStart.x - ptEnd.x) + (ptStart.y - ptEnd.y) * (ptStart.y - ptEnd.y));

            // l is how far in from each end the line stops so the middle gap is as wide as the
            // text. Example: a 300 pixel line and 60 pixel text give l = 120, so 120 pixel pieces
            // at each end and a 60 pixel gap. If the text is wider than the line, l is negative
            // and p1, p2 land beyond the ends.
            l = (l - r.width()) / 2.0;

            Offset3 v1 = new Offset3(ptEnd.x - ptStart.x, ptEnd.y - ptStart.y, 0.0).normalized();
            Offset3 v2 = v1.perpendicular();

            Point p1 = new Point((int)(ptStart.x + v1.x * l), (int)(ptStart.y + v1.y * l));
            Point p2 = new Point((int)(ptEnd.x - v1.x * l), (int)(ptEnd.y - v1.y * l));

            pRenderer.canvas.drawLine(ptStart.x, ptStart.y, p1.x, p1.y, linePaint);
            pRenderer.canvas.drawLine(ptEnd.x, ptEnd.y, p2.x, p2.y, linePaint);

            // drawTick runs before buildTextPath because buildTextPath may move the points it is
            // given, and p1, p2 are passed to it.
            drawTick(pRenderer, p1, p2, (int)r.height(), v2, linePaint);

            Path pathText = buildTextPath(text, pRenderer.labelPaint, p1, p2, flipText);

            pRenderer.labelPaint.setTextAlign(Paint.Align.CENTER);

            // Moves the text 0.4 of its height off the path, e.g. 8 pixels for text 20 pixels
            // tall, so it sits across the line rather than above it.
            pRenderer.canvas.drawTextOnPath(text, pathText, 0, (r.height() - r.height() * 0.2f) / 2.0f, fontPaint);

            // draw dimension anchors
            linePaint.setStrokeWidth(6.0f);
            pRenderer.canvas.drawPoint(ptStart.x, ptStart.y, linePaint);

            //Draw Arrow heads
            linePaint.setStrokeWidth(0.0f);

            double al = 300.0f;
            double aw = 150.0f;
            // the arrowhead is built in world units, so along the world direction of the line
            Offset3 w1 = endPoint.differenceTo(startPoint).normalized();
            Offset3 w2 = w1.perpendicular();
            // The arrow base lies 300 world units back from endPoint along the line, with its two
            // corners 150 units to either side; each corner is joined to the end point on screen.
            Vector3 ptLBase = endPoint.minus(w1.scaled(al)); //left part of arrow base
            Vector3 ptLn1 = ptLBase.plus(w2.scaled(aw)); //left arrow normal
            Vector3 ptLn2 = ptLBase.minus(w2.scaled(aw)); //left arrow normal

            Point ptln1sc = new Point(); //left point normal 1 screen
            Point ptln2sc = new Point(); //left point normal 2 screen

            pTransform.worldToScreenPoint(ptLn1.x,  ptLn1.y,  ptln1sc);
            pTransform.worldToScreenPoint(ptLn2.x,  ptLn2.y,  ptln2sc);

            pRenderer.canvas.drawLine(ptln1sc.x, ptln1sc.y, ptEnd .x, ptEnd .y, linePaint);
            pRenderer.canvas.drawLine(ptln2sc.x, ptln2sc.y, ptEnd .x, ptEnd .y, linePaint);

        } else if(type == 2) { //room dimension

            // Example: baseDistance 400, extraDistance 0 and direction (0,1) move a start point
            // (0,0) to (0,400).
            double ad = baseDistance + extraDistance;
            Vector3 start = startPoint.plus(direction.scaled(ad));
            Vector3 end = endPoint.plus(direction.scaled(ad));

            // The anchor is reset on each draw to the middle of the offset line, which is where
            // isNear then looks for a type 2 label.
            anchor = Geometry.midpoint(startPoint, endPoint).plus(direction.scaled(ad));

            pRenderer.labelPaint.setTextSize(3.0f + fontsize);

            Rect fontrect = new Rect();
            pRenderer.labelPaint.getTextBounds(text, 0, text.length(), fontrect);

            pRenderer.labelPaint.setTextSize(fontsize);

            Point P0 = new Point();
            Point P1 = new Point();
            Point P2 = new Point();
            Point P3 = new Point();

            pTransform.worldToScreenPoint(startPoint.x, startPoint.y, P0);
            pTransform.worldToScreenPoint(endPoint.x  , endPoint.y  , P1);
            pTransform.worldToScreenPoint(start.x     , start.y     , P2);
            pTransform.worldToScreenPoint(end.x       , end.y       , P3);

            linePaint.setStrokeWidth(0.0f);

            pRenderer.canvas.drawLine(P0.x, P0.y, P2.x, P2.y, linePaint);
            pRenderer.canvas.drawLine(P1.x, P1.y, P3.x, P3.y, linePaint);

            pRenderer.labelPaint.setTextAlign(Paint.Align.CENTER);

            double L = Math.sqrt((P2.x - P3.x) * (P2.x - P3.x) + (P2.y - P3.y) * (P2.y - P3.y));
            L = (L - fontrect.width()) / 2.0;

            Offset3 v1Q = new Offset3(P3.x - P2.x, P3.y - P2.y, 0.0).normalized();
            Offset3 v2Q = v1Q.perpendicular();

            Point p1Q = new Point((int)(P2.x + v1Q.x * L), (int)(P2.y + v1Q.y * L));
            Point p2Q = new Point((int)(P3.x - v1Q.x * L), (int)(P3.y - v1Q.y * L));

            pRenderer.canvas.drawLine(P2.x, P2.y, p1Q.x, p1Q.y, linePaint);
            pRenderer.canvas.drawLine(P3.x, P3.y, p2Q.x, p2Q.y, linePaint);

            drawTick(pRenderer, p1Q, p2Q, fontrect.height(), v2Q, linePaint);

            // Unlike type 1, the text path spans the whole offset line P2 to P3 rather than the
            // gap; the call may move P2 and P3, which are not used after it.
            Path pathTextQ = buildTextPath(text, pRenderer.labelPaint, P2, P3, flipText);
            pRenderer.canvas.drawTextOnPath(text, pathTextQ, 0, (fontrect.height() - fontrect.height() * 0.2f) / 2.0f, fontPaint);
        }
    }

    /**
     * Returns a straight path between sp and ep, oriented so drawTextOnPath reads the right way,
     * first lengthening it if the text would not fit; when lengthened, sp and ep are changed in
     * place.
     */
    Path buildTextPath(String text, Paint paint, Point sp, Point ep, boolean tFlipText) {

        Path pathText = new Path();
        float[] widths = new float[text.length()];

        // The summed widths of each character give the text length in pixels at the paint's
        // current size.
        int numOfChars = paint.getTextWidths(text, widths);

        double textLength = 0.0f; //approximate text length
        for(int i = 0; i < numOfChars; i++)
            textLength += widths[i];

        double l = Math.sqrt((sp.x - ep.x) * (sp.x - ep.x) + (sp.y - ep.y) * (sp.y - ep.y));

        if(textLength > l) { //extend the path

            Offset3 v = new Offset3(ep.x - sp.x, ep.y - sp.y, 0.0);

            // v has the length of the text and each end moves out by v, so the path grows by twice
            // the text length: a 50 pixel segment with 80 pixel text becomes 210 pixels.
            if(l > 0.0)
                v = v.scaled(textLength / l); //extend to fit the text
            else
                v = v.normalized().scaled(textLength);

            sp.x = (int)(sp.x - v.x);
            sp.y = (int)(sp.y - v.y);

            ep.x = (int)(ep.x + v.x);
            ep.y = (int)(ep.y + v.y);
        }

        // Unflipped, the path runs left to right, or bottom to top on screen when vertical, so the
        // text reads upright. Flipped, it runs top to bottom, or left to right for horizontal
        // lines; if both points coincide the flipped path stays empty.
        if (!tFlipText) {

            if(sp.x < ep.x) {
                pathText.moveTo(sp.x, sp.y);
                pathText.lineTo(ep.x, ep.y);
            } else if(sp.x > ep.x) {
                pathText.moveTo(ep.x, ep.y);
                pathText.lineTo(sp.x, sp.y);
            } else {
                if(sp.y < ep.y) {
                    pathText.moveTo(ep.x, ep.y);
                    pathText.lineTo(sp.x, sp.y);
                } else {
                    pathText.moveTo(sp.x, sp.y);
                    pathText.lineTo(ep.x, ep.y);
                }
            }
        } else {

            if(sp.y < ep.y) {
                pathText.moveTo(sp.x, sp.y);
                pathText.lineTo(ep.x, ep.y);
            } else if(sp.y > ep.y) {
                pathText.moveTo(ep.x, ep.y);
                pathText.lineTo(sp.x, sp.y);
            } else {
                if(sp.x < ep.x) {
                    pathText.moveTo(sp.x, sp.y);
                    pathText.lineTo(ep.x, ep.y);
                } else if(sp.x > ep.x) {
                    pathText.moveTo(ep.x, ep.y);
                    pathText.lineTo(sp.x, sp.y);
                }
            }
        }

        return pathText;
    }

    public boolean isNear(Vector3 p, double dist) {

        // Any type counts as near when p is within dist of the anchor; type 1 also counts when p
        // is within reach of its line.
        if(anchor.distanceTo(p) < dist)
            return true;

        if(type == 1) //check if dimension line near
            return Geometry.isWithinReach(p, startPoint, endPoint, dist);

        return false;
    }

    /**
     * The new distances apply from the next draw of a type 2 annotation.
     */
    public void setDistances(double standard, double additional) {

        baseDistance = standard;
        extraDistance = additional;
    }
}
