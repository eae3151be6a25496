/*
 * Static helpers for plane and 3D geometry on Vector3 points, Offset3 vectors and Matrix4
 * transforms. They cover angle normalisation, projection onto lines, circle/line and circle/circle
 * intersection clipped to arc sweeps, point-in-polygon tests, bulge-arc centres, arc bounding
 * boxes and removing scale or Z rotation from a matrix. Most arc code relies on
 * normalizeAngleRange and atan2Positive to test whether a point lies inside a counter-clockwise
 * sweep. distanceToLineWithFoot and projectOntoLine are the shared projection kernels for the line
 * tests. The class keeps no mutable state, and most results are written into caller-supplied
 * output objects.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class Geometry {
    /**
     * The methods below repeat 1.0E-6 and 1.0E-8 as literals instead of reading these constants,
     * so editing a constant does not change their tolerances.
     */
    static final double EPS_LINEAR = 1.0E-6D;
    static final double EPS_ANGLE = 1.0E-8D;
    static final double PI = Math.PI;
    static final double TWO_PI = 6.283185307179586D;

    public Geometry() {
    }

    /**
     * Writes the point at polar offset (dLength, dAngle) from ptBase in the XY plane and keeps
     * ptBase.z. Each coordinate reads only ptBase, so ptTip may be the same object as ptBase.
     * Example: base (1,1,5), angle PI/2, length 2 gives about (1,3,5).
     */
    public static void advancePoint(Vector3 ptBase, double dAngle, double dLength, Vector3 ptTip) {
        ptTip.x = ptBase.x + dLength * Math.cos(dAngle);
        ptTip.y = ptBase.y + dLength * Math.sin(dAngle);
        ptTip.z = ptBase.z;
    }

    /**
     * Maps the unit X and Y vectors through m and crosses them. It returns true only when that
     * normal's dot product with unit Z is within 1e-5 of -1. An identity matrix gives +1 and so
     * returns false, while a matrix that flips Y gives (0,0,-1) and returns true.
     */
    static boolean isHorizontalPlane(Matrix4 m) {
        Offset3 vx = new Offset3(1.0D, 0.0D, 0.0D);
        Offset3 vy = new Offset3(0.0D, 1.0D, 0.0D);
        vx.transform(m);
        vy.transform(m);
        Offset3 vNormal = vx.cross(vy);
        return Math.abs(1.0D + Offset3.UNIT_Z.dot(vNormal)) < 1.0E-5D;
    }

    public static boolean isOnNegativeSide(Vector3 normPos, Offset3 vn, Vector3 pt) {
        // The test is the sign of the Z component of the unit offset between pt and normPos
        // crossed with vn, so only the XY orientation of the two vectors matters.
        return pt.differenceTo(normPos).normalized().cross(vn).z < 0.0D;
    }

    /**
     * Returns an angle in [0, TWO_PI). Null input, or tip and base closer than 1e-8 on both axes,
     * returns 0. Example: base (0,0), tip (0,-1): atan2 gives -PI/2, which is shifted to 3PI/2.
     */
    public static double directionAngle(Vector3 ptBase, Vector3 ptTip) {
        if (ptBase != null && ptTip != null) {
            double dx = ptTip.x - ptBase.x;
            double dy = ptTip.y - ptBase.y;
            if (Math.abs(dx) < 1.0E-8D && Math.abs(dy) < 1.0E-8D) {
                return 0.0D;
            } else {
                double dAngle = Math.atan2(dy, dx);
                return dAngle < 0.0D ? dAngle + TWO_PI : dAngle;
            }
        } else {
            return 0.0D;
        }
    }

    public static boolean isWithinReach(Vector3 pt, Vector3 ptLineStart, Vector3 ptLineEnd, double dReach) {
        // dReach serves both as the distance tolerance and as how far the segment is extended past
        // each end, and the foot point written into the scratch vector is discarded.
        return tryNearestPointOnSegment(pt, ptLineStart, ptLineEnd, new Vector3(), dReach);
    }

    /**
     * Accepts pt when its projection parameter falls on the segment extended by dEps at both ends
     * and the foot is within dEps. Example: segment (0,0)-(10,0), dEps 1: the allowed range is
     * [-0.1, 1.1]; pt (10.5,0.3) projects to t=1.05 with foot (10.5,0) at distance 0.3, so the
     * result is true. In the non-degenerate branch, point holds the foot even when false is
     * returned.
     */
    public static boolean tryNearestPointOnSegment(Vector3 pt, Vector3 ptLineStart, Vector3 ptLineEnd, Vector3 point, double dEps) {
        Offset3 vLine = ptLineEnd.differenceTo(ptLineStart);
        if (vLine.length() < 1.0E-6D) {
            // degenerate segment: compare against its start point only
            if (pt.distanceTo(ptLineStart) < dEps) {
                point.copyFrom(ptLineStart);
                return true;
            } else {
                return false;
            }
        } else {
            Offset3 dir = vLine.normalized();
            Vector3 vt0 = ptLineStart.minus(dir.scaled(dEps));
            Vector3 vt1 = ptLineEnd.plus(dir.scaled(dEps));
            // For segment length L, these two parameters come out as -dEps/L and 1+dEps/L. The
            // 1e-10 slack below keeps points exactly on the extended ends.
            double dFactor = signedDistanceToLine(vt0, ptLineStart, ptLineEnd);
            double dFactor0 = signedDistanceToLine(vt1, ptLineStart, ptLineEnd);
            double dFactor1 = projectOntoLine(pt, ptLineStart, ptLineEnd, point);
            return dFactor1 > dFactor - 1.0E-10D && dFactor1 <= dFactor0 + 1.0E-10D && point.distanceTo(pt) <= dEps;
        }
    }

    /**
     * Computes the XY bounding box of the arc, not just its ends: pt gets the minimum corner and
     * pt1 the maximum. Neither z is written. A negative radius is used as its absolute value.
     */
    public static void computeArcEnds(Vector3 center, double dr, double dAngleStart, double dAngleEnd, Vector3 pt, Vector3 pt1) {
        Vector3[] vertArc = new Vector3[]{new Vector3(), new Vector3()};
        if (dr < 0.0D) {
            dr = -dr;
        }

        // After normalisation, start lies in [0, TWO_PI) and end is at or after start, possibly
        // past TWO_PI. The threshold tests below rely on this ordering.
        double[] da = normalizeAngleRange(dAngleStart, dAngleEnd);
        dAngleStart = da[0];
        dAngleEnd = da[1];
        vertArc[0].x = center.x + dr * Math.cos(dAngleStart);
        vertArc[0].y = center.y + dr * Math.sin(dAngleStart);
        vertArc[1].x = center.x + dr * Math.cos(dAngleEnd);
        vertArc[1].y = center.y + dr * Math.sin(dAngleEnd);
        // These indices pick which arc endpoint has the larger X and Y. The opposite index
        // supplies the minimum when the sweep does not reach that side's extreme.
        short sIndMaxX = (short) (vertArc[1].x > vertArc[0].x ? 1 : 0);
        short sIndMaxY = (short) (vertArc[1].y > vertArc[0].y ? 1 : 0);
        // pt1 receives the maximum corner, pt the minimum corner of the arc's bounding box
        pt1.x = dAngleEnd > TWO_PI ? center.x + dr : vertArc[sIndMaxX].x;
        // Each threshold is the first angle at or after the start where the circle reaches that
        // side's extreme (top here, then left, then bottom). If the end passes it, the box edge is
        // centre ± radius. Example: centre origin, r 1, 0..PI gives max (1,1) and min (-1,0).
        double dAngle = PI / 2D < dAngleStart ? 7.853981633974483D : 1.5707963267948966D;
        pt1.y = dAngleEnd > dAngle ? center.y + dr : vertArc[sIndMaxY].y;
        dAngle = PI < dAngleStart ? 9.42477796076938D : PI;
        pt.x = dAngleEnd > dAngle ? center.x - dr : vertArc[sIndMaxX == 1 ? 0 : 1].x;
        dAngle = 4.71238898038469D < dAngleStart ? 10.995574287564276D : 4.71238898038469D;
        pt.y = dAngleEnd > dAngle ? center.y - dr : vertArc[sIndMaxY == 1 ? 0 : 1].y;
    }

    /**
     * Returns the projection parameter of pt00 along vBase→vTip (0 at vBase, 1 at vTip), not a
     * distance. With vBase equal to vTip the division is by zero, giving NaN or an infinity rather
     * than an exception.
     */
    public static double signedDistanceToLine(Vector3 pt00, Vector3 vBase, Vector3 vTip) {
        Offset3 vef = pt00.differenceTo(vBase);
        Offset3 ve1 = vTip.differenceTo(vBase);
        double ds = vef.dot(ve1) / ve1.lengthSquared();
        return ds;
    }

    /**
     * Same parameter as signedDistanceToLine, and also writes the foot on the infinite line into
     * ps00. Example: line (0,0)-(4,0), pt (1,3): ds 0.25, foot (1,0).
     */
    public static double projectOntoLine(Vector3 pt00, Vector3 vBase, Vector3 vTip, Vector3 ps00) {
        Offset3 vef = pt00.differenceTo(vBase);
        Offset3 ve1 = vTip.differenceTo(vBase);
        double ds = vef.dot(ve1) / ve1.lengthSquared();
        ps00.copyFrom(vBase.plus(ve1.scaled(ds)));
        return ds;
    }

    /**
     * Perpendicular distance to the infinite line, with the foot in ptLine. The bounds flag is
     * ignored. For a zero-length line, distanceToLineWithFoot writes nothing, so this returns 0
     * and leaves ptLine unchanged.
     */
    public static double distanceToLine(Vector3 pt, Vector3 lineStart, Vector3 lineEnd, Vector3 ptLine) {
        double[] ds = new double[]{0.0D};
        distanceToLineWithFoot(pt, lineStart, lineEnd, ds, ptLine);
        return ds[0];
    }

    /**
     * The projection is not clamped, so this measures distance to the infinite line through the
     * two points. The foot is left in foot for the caller.
     */
    static boolean isCloseToSegmentWithFoot(Vector3 pt, Vector3 lineStart, Vector3 lineEnd, Vector3 foot, double dTol) {
        projectOntoLine(pt, lineStart, lineEnd, foot);
        return foot.distanceTo(pt) <= dTol;
    }

    /**
     * Same test as isCloseToSegmentWithFoot with a throwaway foot; the parameter range is not
     * checked here either.
     */
    static boolean isCloseToSegment(Vector3 pt, Vector3 lineStart, Vector3 lineEnd, double dTol) {
        Vector3 vert = new Vector3();
        projectOntoLine(pt, lineStart, lineEnd, vert);
        return vert.distanceTo(pt) <= dTol;
    }

    /**
     * Mostly returns an angle in [0, TWO_PI); both inputs under 1e-300 in magnitude return 0. When
     * x is negligible, or |y| exceeds |x| by more than 300 decades, it returns +PI/2 for positive
     * y and -PI/2 otherwise. That -PI/2 is not shifted into range.
     */
    public static double atan2Positive(double y, double x) {
        boolean bAtan2 = false;
        double ax = Math.abs(x);
        if (ax < 1.0E-300D) {
            double ay = Math.abs(y);
            if (ay < 1.0E-300D) {
                return 0.0D;
            }

            bAtan2 = true;
        }

        if (!bAtan2) {
            double ay = Math.abs(y);
            if (ay >= 1.0E-300D && Math.log10(ay) - Math.log10(ax) > 300.0D) {
                bAtan2 = true;
            }
        }

        if (bAtan2) {
            return y > 0.0D ? 1.5707963267948966D : -1.5707963267948966D;
        } else {
            double angle = Math.atan2(y, x);
            return angle < 0.0D ? angle + TWO_PI : angle;
        }
    }

    /**
     * Intersects the full circle with the line through pt and pt1 and writes the two candidates
     * into pt2 and pt3, with z forced to 0 even on failure. Returns -1 for radius under 1e-8, a
     * zero-length line, null points or no real intersection. Otherwise it returns bit flags: 1 and
     * 4 when pt2 and pt3 lie within the segment, and 2 and 8 when they lie within the arc sweep.
     */
    public static int intersectCircleLine(Vector3 pt, Vector3 pt1, Vector3 center, double dr, double dAngleStart, double dAngleEnd, Vector3 pt2, Vector3 pt3) {
        byte cFlags = 0;
        Vector3 vtIntersect = new Vector3();
        double[] ds = new double[1];
        double dExt = 0.0D;
        pt3.z = 0.0D;
        pt2.z = 0.0D;
        if (dr < 0.0D) {
            dr = -dr;
        }

        if (dr < 1.0E-8D) {
            return -1;
        } else if (distanceToLineWithFoot(center, pt, pt1, ds, vtIntersect) < 0) {
            return -1;
        } else {
            // Slightly negative values, down to -1e-8 times r squared, are accepted as tangency:
            // dExt stays 0, so both outputs get the same point.
            double dRadicand = dr * dr - ds[0] * ds[0];
            if (dRadicand < -1.0E-8D * dr * dr) {
                return -1;
            } else {
                if (dRadicand >= 0) {
                    dExt = Math.sqrt(dRadicand);
                }

                Vector3[] vtIntersection = new Vector3[]{pt2, pt3};
                double dx = pt1.x - pt.x;
                double dy = pt1.y - pt.y;
                double dTmp;
                // Normal case: the points lie ±dExt from the perpendicular foot along the line
                // direction, built by rotating the centre-to-foot vector. Example: centre origin,
                // r 5, line y=3: foot (0,3), dExt 4, giving (-4,3) and (4,3).
                if (ds[0] / dr > 1.0E-8D) {
                    double dvx = vtIntersect.x - center.x;
                    double dvy = vtIntersect.y - center.y;
                    dTmp = dExt / ds[0];
                    vtIntersection[0].x = vtIntersect.x - dTmp * dvy;
                    vtIntersection[1].x = vtIntersect.x + dTmp * dvy;
                    vtIntersection[0].y = vtIntersect.y + dTmp * dvx;
                    vtIntersection[1].y = vtIntersect.y - dTmp * dvx;
                } else {
                    // When the line passes through the centre there is no usable centre-to-foot
                    // vector, so the points are placed at ±r along the segment direction instead.
                    dExt = dr / Math.sqrt(dx * dx + dy * dy);
                    vtIntersection[0].x = center.x + dExt * dx;
                    vtIntersection[1].x = center.x - dExt * dx;
                    vtIntersection[0].y = center.y + dExt * dy;
                    vtIntersection[1].y = center.y - dExt * dy;
                }

                boolean bIntersectedSeg1Point1 = true;
                boolean bIntersectedSeg1Point2 = true;
                double dEps1 = 1.0E-6D;
                // The segment test uses the dominant axis of the segment. A point is inside when
                // its coordinate lies between the ends, meaning the product is at most 1e-6 in
                // squared drawing units.
                if (Math.abs(dx) > Math.abs(dy)) {
                    bIntersectedSeg1Point1 = (vtIntersection[0].x - pt.x) * (vtIntersection[0].x - pt1.x) <= dEps1;
                    bIntersectedSeg1Point2 = (vtIntersection[1].x - pt.x) * (vtIntersection[1].x - pt1.x) <= dEps1;
                } else {
                    bIntersectedSeg1Point1 = (vtIntersection[0].y - pt.y) * (vtIntersection[0].y - pt1.y) <= dEps1;
                    bIntersectedSeg1Point2 = (vtIntersection[1].y - pt.y) * (vtIntersection[1].y - pt1.y) <= dEps1;
                }

                double dEps = 1.0E-8D;
                // Each intersection angle is re-normalised against the arc start, so it comes out
                // at or after the start. It is on the arc if it does not pass the normalised end.
                // For the y=3 example with arc 0..PI/2, only (4,3) passes, so the result is 1|4|8
                // = 13.
                double[] da = normalizeAngleRange(dAngleStart, dAngleEnd);
                double dAngleLimit = da[1];
                dTmp = atan2Positive(vtIntersection[0].y - center.y, vtIntersection[0].x - center.x);
                da = normalizeAngleRange(da[0], dTmp);
                double dAngleK1 = da[1];
                dTmp = atan2Positive(vtIntersection[1].y - center.y, vtIntersection[1].x - center.x);
                da = normalizeAngleRange(da[0], dTmp);
                double dAngleK2 = da[1];
                boolean bIntersectedSeg2Point1 = dAngleK1 <= dAngleLimit + dEps;
                boolean bIntersectedSeg2Point2 = dAngleK2 <= dAngleLimit + dEps;

                if (bIntersectedSeg1Point1) {
                    cFlags = (byte) (cFlags | 1);
                }

                if (bIntersectedSeg2Point1) {
                    cFlags = (byte) (cFlags | 2);
                }

                if (bIntersectedSeg1Point2) {
                    cFlags = (byte) (cFlags | 4);
                }

                if (bIntersectedSeg2Point2) {
                    cFlags = (byte) (cFlags | 8);
                }

                return cFlags;
            }
        }
    }

    /**
     * Brings start into about [0, TWO_PI) and returns end as an angle at or after it, so end minus
     * start is the counter-clockwise sweep below TWO_PI. Example: (3PI/2, PI/2) becomes (3PI/2,
     * 5PI/2), a sweep of PI. Equal inputs give a zero sweep, not a full circle. The first loops
     * subtract coarse multiples of TWO_PI so the final single-step loops stay short.
     */
    public static double[] normalizeAngleRange(double dAngleStart, double dAngleEnd) {
        while (dAngleStart > 628318.5307179586D) {
            dAngleStart -= 628318.5307179586D;
        }

        while (dAngleStart < -628318.5307179586D) {
            dAngleStart += 628318.5307179586D;
        }

        while (dAngleStart > 6283.185307179586D) {
            dAngleStart -= 6283.185307179586D;
        }

        while (dAngleStart < -6283.185307179586D) {
            dAngleStart += 6283.185307179586D;
        }

        // The 1e-8 slack keeps values just below 0 or just at TWO_PI where they are, instead of
        // wrapping them by a full turn.
        if (dAngleStart + 1.0E-8D < 0.0D) {
           do {
                dAngleStart += TWO_PI;
            } while (dAngleStart + 1.0E-8D < 0.0D);
        } else if (dAngleStart - 1.0E-8D >= TWO_PI) {
            do {
                dAngleStart -= TWO_PI;
            } while (dAngleStart - 1.0E-8D >= TWO_PI);
        }

        while (dAngleEnd > 628318.5307179586D) {
            dAngleEnd -= 628318.5307179586D;
        }

        while (dAngleEnd < -628318.5307179586D) {
            dAngleEnd += 628318.5307179586D;
        }

        while (dAngleEnd > 6283.185307179586D) {
            dAngleEnd -= 6283.185307179586D;
        }

        while (dAngleEnd < -6283.185307179586D) {
            dAngleEnd += 6283.185307179586D;
        }

        if (dAngleEnd + 1.0E-8D < 0.0D) {
            do {
                dAngleEnd += TWO_PI;
            } while (dAngleEnd + 1.0E-8D < 0.0D);
        } else if (dAngleEnd - 1.0E-8D >= TWO_PI) {
            do {
                dAngleEnd -= TWO_PI;
            } while (dAngleEnd - 1.0E-8D >= TWO_PI);
        }

        // End is moved a full turn forward only when it is behind start by more than 1e-8.
        // Near-equal angles therefore keep a zero sweep.
        if (dAngleEnd < dAngleStart && Math.abs(dAngleEnd - dAngleStart) > 1.0E-8D) {
            dAngleEnd += TWO_PI;
        }

        return new double[]{dAngleStart, dAngleEnd};
    }

    /**
     * Intersects two circles and writes the points into pt4 and pt5, with z taken from vtCenter2.
     * Returns -1 for a tiny radius, circles too far apart, one circle inside the other, or
     * concentric centres. Otherwise bits 1 and 2 mean pt4 is on arc 1 and arc 2, and bits 4 and 8
     * mean pt5 is on arc 1 and arc 2.
     */
    public static int intersectArcs(Vector3 vtCenter1, double dr1, double dStartAngle1, double dEndAngle1, Vector3 vtCenter2, double dr2, double dStartAngle2, double dEndAngle2, Vector3 pt4, Vector3 pt5) {
        byte cFlags = 0;
        pt5.z = vtCenter2.z;
        pt4.z = pt5.z;
        if (dr1 < 0.0D) {
            dr1 = -dr1;
        }

        if (dr2 < 0.0D) {
            dr2 = -dr2;
        }

        double dx = vtCenter2.x - vtCenter1.x;
        double dy = vtCenter2.y - vtCenter1.y;
        double dDistanceCenterToCenter = Math.sqrt(dx * dx + dy * dy);
        if (dr1 < 1.0E-8D || dr2 < 1.0E-8D || dr1 + dr2 < dDistanceCenterToCenter - 1.0E-8D || Math.abs(dr1 - dr2) > dDistanceCenterToCenter + 1.0E-8D) {
            return -1;
        } else if (dDistanceCenterToCenter < 1.0E-8D) {
            return -1;
        } else {
            // The product expands to (r1² + d² - r2²)/(2·d·r1), the law-of-cosines cosine of the
            // angle at centre 1. Values beyond 1 plus a small slack mean no intersection.
            double dTmp = (dr1 + dDistanceCenterToCenter + dr2) * (dr1 + dDistanceCenterToCenter - dr2) / (2D * dDistanceCenterToCenter * dr1) - 1D;
            if (Math.abs(dTmp) > 1.00000001D) {
                return -1;
            } else {
                double dDet = dTmp * dr1;
                double dDetDx = dDet / dDistanceCenterToCenter;
                dDet = dr1 * dr1 - dDet * dDet;
                double dDetDy = dDet < 0.0D ? 0.0D : Math.sqrt(dDet);
                dDetDy /= dDistanceCenterToCenter;
                // Each point lies a distance r1·cos along the centre line, offset by the half
                // chord perpendicular to it. Example: centres (0,0) and (8,0), both radii 5: cos
                // 0.8, along 4, half chord 3, giving pt4 (4,3) and pt5 (4,-3).
                pt4.x = vtCenter1.x + dDetDx * dx - dDetDy * dy;
                pt5.x = vtCenter1.x + dDetDx * dx + dDetDy * dy;
                pt4.y = vtCenter1.y + dDetDx * dy + dDetDy * dx;
                pt5.y = vtCenter1.y + dDetDx * dy - dDetDy * dx;
                double[] decomposed1 = new double[]{dStartAngle1, dEndAngle1};
                decomposed1 = normalizeAngleRange(decomposed1[0], decomposed1[1]);
                double dAngle1 = decomposed1[0];
                double dAngle2 = decomposed1[1];
                decomposed1 = normalizeAngleRange(dAngle1, atan2Positive(pt4.y - vtCenter1.y, pt4.x - vtCenter1.x));
                dAngle1 = decomposed1[0];
                double dA1Kn = decomposed1[1];
                decomposed1 = normalizeAngleRange(dAngle1, atan2Positive(pt5.y - vtCenter1.y, pt5.x - vtCenter1.x));
                dAngle1 = decomposed1[0];
                double dA1Kx = decomposed1[1];
                // Arc membership allows 1e-8 on both sides of the normalised range. Each
                // intersection angle was lifted to at or after the start by the preceding
                // normalisation.
                boolean bA1K1 = dA1Kn >= dAngle1 - 1.0E-8D && dA1Kn <= dAngle2 + 1.0E-8D;
                boolean bA1K2 = dA1Kx >= dAngle1 - 1.0E-8D && dA1Kx <= dAngle2 + 1.0E-8D;
                double[] decomposed2 = new double[]{dStartAngle2, dEndAngle2};
                decomposed2 = normalizeAngleRange(decomposed2[0], decomposed2[1]);
                double dAngle3 = decomposed2[0];
                double dAngle4 = decomposed2[1];
                decomposed2 = normalizeAngleRange(dAngle3, atan2Positive(pt4.y - vtCenter2.y, pt4.x - vtCenter2.x));
                dAngle3 = decomposed2[0];
                double dA2Kn = decomposed2[1];
                decomposed2 = normalizeAngleRange(dAngle3, atan2Positive(pt5.y - vtCenter2.y, pt5.x - vtCenter2.x));
                dAngle3 = decomposed2[0];
                double dA2Kx = decomposed2[1];
                boolean bA2K1 = dA2Kn >= dAngle3 - 1.0E-8D && dA2Kn <= dAngle4 + 1.0E-8D;
                boolean bA2K2 = dA2Kx >= dAngle3 - 1.0E-8D && dA2Kx <= dAngle4 + 1.0E-8D;
                if (bA1K1) {
                    cFlags = (byte) (cFlags | 1);
                }

                if (bA2K1) {
                    cFlags = (byte) (cFlags | 2);
                }

                if (bA1K2) {
                    cFlags = (byte) (cFlags | 4);
                }

                if (bA2K2) {
                    cFlags = (byte) (cFlags | 8);
                }

                return cFlags;
            }
        }
    }

    /**
     * Returns 1 when ln1.intersect reports no intersection. It returns 0 when both projectPoint
     * calls succeed. Otherwise each output is first set to the segment end nearest the
     * intersection point. Then it checks whether that end's foot falls within the other segment.
     * It returns 2 if neither foot does, and 0 if at least one does.
     */
    static int intersectSegments(Line ln1, Line ln2, Vector3 pt, Vector3 pt1) {
        Vector3[] vt = new Vector3[]{new Vector3()};
        Vector3[] vti = new Vector3[]{new Vector3()};
        Vector3[] vtp0 = new Vector3[]{new Vector3()};
        Vector3[] vtp1 = new Vector3[]{new Vector3()};
        int[] ip = new int[]{0, 0};
        boolean bIntersectionDetected = ln1.intersect(ln2, vt[0], vti[0], ip, 3);
        if (!bIntersectionDetected) {
            return 1;
        } else if (ln1.projectPoint(vt[0], pt, 1.0D) && ln2.projectPoint(vt[0], pt1, 1.0D)) {
            return 0;
        } else {
            // This check runs only when assertions are enabled.
            assert ip[0] == 1;

            if (ln1.start.distanceTo(vt[0]) < ln1.end.distanceTo(vt[0])) {
                pt.copyFrom(ln1.start);
            } else {
                pt.copyFrom(ln1.end);
            }

            if (ln2.start.distanceTo(vt[0]) < ln2.end.distanceTo(vt[0])) {
                pt1.copyFrom(ln2.start);
            } else {
                pt1.copyFrom(ln2.end);
            }

            double[] dd = new double[]{0.0D};
            // A flag of 1 means the foot lies within the other segment's bounds. A degenerate
            // segment returns -1, leaving the foot at its default.
            Boolean bOnSegment1 = distanceToLineWithFoot(pt, ln2.start, ln2.end, dd, vtp1[0]) == 1;
            Boolean bOnSegment2 = distanceToLineWithFoot(pt1, ln1.start, ln1.end, dd, vtp0[0]) == 1;
            int ret;
            // If only one end's foot is inside, the other output moves to that foot. If both are,
            // the pair with the shorter gap is adjusted.
            if (!bOnSegment1 || bOnSegment2) {
                if (bOnSegment1 || !bOnSegment2) {
                    if (!bOnSegment1 || !bOnSegment2) {
                        return 2;
                    }

                    if (vtp1[0].distanceTo(pt) < vtp0[0].distanceTo(pt1)) {
                        pt1.copyFrom(vtp1[0]);
                    } else {
                        pt.copyFrom(vtp0[0]);
                    }

                    ret = 0;
                    return ret;
                }

                pt.copyFrom(vtp0[0]);
            } else {
                pt1.copyFrom(vtp1[0]);
            }

            ret = 0;
            return ret;
        }
    }

    /**
     * Returns -2 for a null among the first three points and -1 for a zero-length line; in both
     * cases dist and ptLine are untouched. Otherwise it writes the perpendicular distance and the
     * foot (each optional) and returns 1 if the foot lies within the segment, else 0. Example:
     * line (0,0,0)-(10,1,0), point (12,0,0): foot about (11.9,1.19), so it returns 0.
     */
    public static short distanceToLineWithFoot(Vector3 vt, Vector3 vt1, Vector3 vt2, double[] dist, Vector3 ptLine) {
        short sBWithinBoundsFlag = -1;
        Vector3 ve = new Vector3();
        Vector3 ve2Pt = new Vector3();
        Vector3 pt = new Vector3();
        Vector3 vr = new Vector3();
        double d0 = 0.0D;
        double d1 = 0.0D;
        double dl = 0.0D;
        double dm = 0.0D;
        short sFlag = -2;
        if (vt != null && vt1 != null && vt2 != null) {
            ve.x = vt2.x - vt1.x;
            ve.y = vt2.y - vt1.y;
            ve.z = vt2.z - vt1.z;
            ve2Pt.x = vt.x - vt1.x;
            ve2Pt.y = vt.y - vt1.y;
            ve2Pt.z = vt.z - vt1.z;
            d0 = Math.sqrt(ve2Pt.x * ve2Pt.x + ve2Pt.y * ve2Pt.y + ve2Pt.z * ve2Pt.z);
            d1 = Math.sqrt(ve.x * ve.x + ve.y * ve.y + ve.z * ve.z);
            if (d1 == 0.0D) {
                pt.x = vt1.x;
                pt.y = vt1.y;
                pt.z = vt1.z;
                return -1;
            } else {
                ve.x /= d1;
                ve.y /= d1;
                ve.z /= d1;
                dl = ve2Pt.x * ve.x + ve2Pt.y * ve.y + ve2Pt.z * ve.z;
                pt.x = vt1.x + ve.x * dl;
                pt.y = vt1.y + ve.y * dl;
                pt.z = vt1.z + dl * ve.z;
                vr.x = vt.x - pt.x;
                vr.y = vt.y - pt.y;
                vr.z = vt.z - pt.z;
                dm = Math.sqrt(vr.x * vr.x + vr.y * vr.y + vr.z * vr.z);
                // choose the dominant axis of the line direction for the bounds test
                byte lAA = 0;
                if (Math.abs(ve.y) > Math.abs(ve.x)) {
                    lAA = 1;
                }

                if (lAA == 0) {
                    if (Math.abs(ve.z) > Math.abs(ve.x)) {
                        lAA = 2;
                    }
                } else if (Math.abs(ve.z) > Math.abs(ve.y)) {
                    lAA = 2;
                }

                // The foot is inside when its coordinate on the chosen axis lies between the two
                // end coordinates (product at most 0). Using the dominant axis avoids an axis on
                // which the segment is almost flat.
                if (lAA == 0) {
                    sBWithinBoundsFlag = (short) ((pt.x - vt1.x) * (pt.x - vt2.x) <= 0.0D ? 1 : 0);
                } else if (lAA == 1) {
                    sBWithinBoundsFlag = (short) ((pt.y - vt1.y) * (pt.y - vt2.y) <= 0.0D ? 1 : 0);
                } else if (lAA == 2) {
                    sBWithinBoundsFlag = (short) ((pt.z - vt1.z) * (pt.z - vt2.z) <= 0.0D ? 1 : 0);
                }

                sFlag = sBWithinBoundsFlag;
                if (ptLine != null) {
                    ptLine.x = pt.x;
                    ptLine.y = pt.y;
                    ptLine.z = pt.z;
                }

                if (dist != null) {
                    dist[0] = dm;
                }

                return sFlag;
            }
        } else {
            return -2;
        }
    }

    public static int classifyPointInPolygon(ArrayList<Vector3> pts, Vector3 pt, double dEps) {
        // Copies the list into an array and classifies the point against it as an implicitly
        // closed ring.
        Vector3[] vt = new Vector3[pts.size()];
        pts.toArray(vt);
        return classifyPointAgainstRing(vt, pts.size(), pt, dEps);
    }

    /**
     * Returns 2 when pt is within dEps of any edge, 1 when inside and 0 when outside. Only the
     * first nPtCount entries are used, and the last vertex connects back to the first. A count of
     * zero returns 0.
     */
    public static int classifyPointAgainstRing(Vector3[] vt, int nPtCount, Vector3 pt, double dEps) {
        int nPtCn = nPtCount;
        byte bCrossings = 0;

        int i;
        for(i = 0; i < nPtCn; ++i) {
            Vector3 v0 = vt[i];
            Vector3 v1 = vt[(i + 1) % nPtCn];
            // Edges shorter than 1e-6 are skipped here so repeated vertices are not treated as
            // boundary hits.
            if (!(v0.distanceTo(v1) < 1.0E-6D) && isWithinReach(pt, vt[i], vt[(i + 1) % nPtCn], dEps)) {
                return 2;
            }
        }

        // even-odd ray crossing test
        int j = nPtCn - 1;
        for(i = 0; i < nPtCn; ++i) {
            // The half-open y test counts a vertex shared by two edges once and skips horizontal
            // edges, so the division never sees equal y values. Example: square
            // (0,0),(4,0),(4,4),(0,4), pt (1,1): only the edge at x=4 lies right of the point, so
            // the result is 1.
            if ((vt[i].y <= pt.y && pt.y < vt[j].y || vt[j].y <= pt.y && pt.y < vt[i].y) && pt.x < (vt[j].x - vt[i].x) * (pt.y - vt[i].y) / (vt[j].y - vt[i].y) + vt[i].x) {
                bCrossings = (byte) (bCrossings ^ 1);
            }
            j = i;
        }

        return bCrossings;
    }

    public static Vector3 midpoint(Vector3 pt1, Vector3 pt2) {
        return new Vector3((pt1.x + pt2.x) / 2.0D, (pt1.y + pt2.y) / 2.0D, (pt1.z + pt2.z) / 2.0D);
    }

    /**
     * Finds an offset that would snap an end of ln onto an end of the base edge, or onto an end of
     * an orthogonal handle. vOffset is written only when true is returned. Both ends' projection
     * parameters on the base line steer the choice; the distances 150 and 500 are in the points'
     * units.
     */
    public static boolean trimSegmentAgainstEdges(Line ln, Handle base, ArrayList<Handle> orthogonals, Offset3 vOffset) {
        Offset3 vDelta = new Offset3();
        Vector3 pj0 = new Vector3();
        Vector3 pj1 = new Vector3();
        double f0 = projectOntoLine(ln.start, base.start, base.end, pj0);
        double f1 = projectOntoLine(ln.end, base.start, base.end, pj1);
        double df0 = 1.0E10D;
        double df1 = 1.0E10D;
        boolean bIntersects = true;
        // Both ends project onto the base edge. Each end is measured to its nearer base end, and
        // the closer pair within 150 gives the offset. A parameter of exactly 0.5 leaves that
        // end's distance at 1e10.
        if (f0 >= 0.0D && f0 <= 1.0D && f1 >= 0.0D && f1 <= 1.0D) {
            if (Math.abs(f0) < Math.abs(1.0D - f0)) {
                df0 = pj0.distanceTo(base.start);
            } else if (Math.abs(f0) > Math.abs(1.0D - f0)) {
                df0 = pj0.distanceTo(base.end);
            }

            if (Math.abs(f1) < Math.abs(1.0D - f1)) {
                df1 = pj1.distanceTo(base.start);
            } else if (Math.abs(f1) > Math.abs(1.0D - f1)) {
                df1 = pj1.distanceTo(base.end);
            }

            if (Math.min(df0, df1) < 150.0D) {
                if (df0 < df1) {
                    if (Math.abs(f0) < Math.abs(1.0D - f0)) {
                        vDelta.copyFrom(base.start.differenceTo(ln.start));
                    } else {
                        vDelta.copyFrom(base.end.differenceTo(ln.start));
                    }
                } else if (Math.abs(f1) < Math.abs(1.0D - f1)) {
                    vDelta.copyFrom(base.start.differenceTo(ln.end));
                } else {
                    vDelta.copyFrom(base.end.differenceTo(ln.end));
                }
            } else {
                bIntersects = false;
            }
        } else {
            // one end projects outside the base edge, the other inside
            boolean bEndOutside = true;
            // Only one end projects outside while the other is strictly inside. That outer foot is
            // measured to the base end it passed, and the other distance stays at 1e10.
            if (f0 < 0.0D && f1 > 0.0D && f1 < 1.0D) {
                df0 = pj0.distanceTo(base.start);
            } else if (f0 > 1.0D && f1 > 0.0D && f1 < 1.0D) {
                df0 = pj0.distanceTo(base.end);
            } else if (f1 < 0.0D && f0 > 0.0D && f0 < 1.0D) {
                df1 = pj1.distanceTo(base.start);
            } else if (f1 > 1.0D && f0 > 0.0D && f0 < 1.0D) {
                df1 = pj1.distanceTo(base.end);
            } else {
                bEndOutside = false;
            }

            // With one orthogonal the snap is unconditional; with several it needs a gap under
            // 150. With none it falls through to the search below.
            if (bEndOutside && (orthogonals.size() == 1 || orthogonals.size() > 1 && Math.min(df0, df1) < 150.0D)) {
                if (df0 <= df1) {
                    if (f0 < 0.0D) {
                        vDelta.copyFrom(base.start.differenceTo(ln.start));
                    } else {
                        vDelta.copyFrom(base.end.differenceTo(ln.start));
                    }
                } else if (df0 > df1) {
                    if (f1 < 0.0D) {
                        vDelta.copyFrom(base.start.differenceTo(ln.end));
                    } else {
                        vDelta.copyFrom(base.end.differenceTo(ln.end));
                    }
                }
            } else {
                Vector3 pj0Near = new Vector3();
                Vector3 pj1Near = new Vector3();
                double df_min = 1.0E10D;

                // Finds the orthogonal endpoint nearest either foot. The offset joins that
                // endpoint to that foot when the gap is under 500. With an empty list, df_min
                // stays 1e10, and when bEndOutside is true, true is returned with a zero offset.
                for(int i = 0; i < orthogonals.size(); ++i) {
                    Handle hObj = orthogonals.get(i);
                    double df0Curr = pj0.distanceTo(hObj.start);
                    if (df0Curr < df_min) {
                        df_min = df0Curr;
                        pj0Near.copyFrom(hObj.start);
                        pj1Near.copyFrom(pj0);
                    }

                    df0Curr = pj0.distanceTo(hObj.end);
                    if (df0Curr < df_min) {
                        df_min = df0Curr;
                        pj0Near.copyFrom(hObj.end);
                        pj1Near.copyFrom(pj0);
                    }

                    df0Curr = pj1.distanceTo(hObj.start);
                    if (df0Curr < df_min) {
                        df_min = df0Curr;
                        pj0Near.copyFrom(hObj.start);
                        pj1Near.copyFrom(pj1);
                    }

                    df0Curr = pj1.distanceTo(hObj.end);
                    if (df0Curr < df_min) {
                        df_min = df0Curr;
                        pj0Near.copyFrom(hObj.end);
                        pj1Near.copyFrom(pj1);
                    }
                }

                if (df_min < 500.0D) {
                    vDelta.copyFrom(pj0Near.differenceTo(pj1Near));
                } else {
                    bIntersects = bEndOutside;
                }
            }
        }

        if (bIntersects) {
            vOffset.copyFrom(vDelta);
        }

        return bIntersects;
    }

    /**
     * Finds the centre of the arc from pt1 to pt2 whose bulge is tan(sweep/4). It returns false
     * only when the points coincide in XY. The radius is chord·|b + 1/b|/4. Example: (0,0) to
     * (2,0) with bulge 0.5 gives radius 1.25 and centre (1,0.75); bulge 1 gives centre (1,0). A
     * zero bulge makes the radius infinite, so the centre comes out non-finite.
     */
    public static boolean computeArcCenter(Vector3 pt1, Vector3 pt2, double dBulge, Vector3 center) {
        double[] displacements = new double[]{0.0D, 0.0D};
        double dx = pt2.x - pt1.x;
        double dy = pt2.y - pt1.y;
        double dDistance = Math.sqrt(dx * dx + dy * dy);
        if (dDistance == 0.0D) {
            return false;
        }

        double dRadius = Math.abs((dBulge + 1.0D / dBulge) * dDistance / 4.0D);
        double dRadicand = dRadius * dRadius - dDistance * dDistance / 4.0D;
        displacements[0] = Math.sqrt(dRadicand < 0.0D ? 0.0D : dRadicand) / dDistance;
        // This branch covers bulges in [-1,0] and at least 1, placing the centre on the (dy,-dx)
        // side of the chord midpoint. Bulges below -1 or strictly between 0 and 1 use the opposite
        // side.
        if (!(dBulge < -1.0D) && (!(dBulge > 0.0D) || !(dBulge < 1.0D))) {
            center.x = (pt1.x + pt2.x) / 2.0D + displacements[0] * dy;
            center.y = (pt1.y + pt2.y) / 2.0D - displacements[0] * dx;
        } else {
            center.x = (pt1.x + pt2.x) / 2.0D - displacements[0] * dy;
            center.y = (pt1.y + pt2.y) / 2.0D + displacements[0] * dx;
        }

        return true;
    }

    /**
     * Measures the counter-clockwise sweep from start to end about the centre and returns
     * tan(sweep/4), which is not negative beyond the 1e-8 slack. Example: centre origin, start
     * (1,0), end (0,1): sweep PI/2, bulge about 0.414. Coincident directions give 0.
     */
    public static double bulgeFactor(Vector3 ptStart, Vector3 ptEnd, Vector3 center) {
        double dAngle1 = directionAngle(center, ptEnd);
        double dAngle2 = directionAngle(center, ptStart);
        double[] da = normalizeAngleRange(dAngle2, dAngle1);
        double dStartAngle = da[0];
        double dEndAngle = da[1];
        double dBulge = Math.tan((dEndAngle - dStartAngle) / 4.0D);
        return dBulge;
    }

    public static double[] toCoordinateArray(ArrayList<Vector3> vtPath) {
        // Coordinates are interleaved as x0,y0,x1,y1,...; z is dropped. Example: [(1,2),(3,4)]
        // becomes {1,2,3,4}.
        double[] coordinateArray = new double[2 * vtPath.size()];

        for(int i = 0; i < vtPath.size(); ++i) {
            coordinateArray[2 * i] = (vtPath.get(i)).x;
            coordinateArray[2 * i + 1] = (vtPath.get(i)).y;
        }

        return coordinateArray;
    }

    /**
     * The translation column is (1-s)·ptBase per axis, so ptBase maps to s·p + (1-s)·p = p and
     * stays fixed. removeScale runs first, so trans has its axis lengths divided out before xf is
     * multiplied in.
     */
    public static void scaleAboutPoint(Matrix4 trans, double sx, double sy, double sz, Vector3 ptBase) {
        Matrix4 xf = new Matrix4();
        xf.values[0][0] = sx;
        xf.values[1][1] = sy;
        xf.values[2][2] = sz;
        xf.values[0][3] = (1D - sx) * ptBase.x;
        xf.values[1][3] = (1D - sy) * ptBase.y;
        xf.values[2][3] = (1D - sz) * ptBase.z;
        removeScale(trans);
        trans.multiply(xf);
    }

    /**
     * Writes the lengths of the images of the three unit axes under trans into displacement; it
     * does not read a translation column.
     */
    public static void extractTranslation(Matrix4 trans, Vector3 displacement) {
        Offset3 vxt = new Offset3(Offset3.UNIT_X);
        vxt.transform(trans);
        Offset3 vyt = new Offset3(Offset3.UNIT_Y);
        vyt.transform(trans);
        Offset3 vzt = new Offset3(Offset3.UNIT_Z);
        vzt.transform(trans);
        displacement.x = vxt.length();
        displacement.y = vyt.length();
        displacement.z = vzt.length();
    }

    /**
     * Measures the signed angle, about Z, from unit X to its image and multiplies trans by a
     * rotation of the opposite angle.
     */
    public static void removeZRotation(Matrix4 trans) {
        Offset3 vTransformed = new Offset3(Offset3.UNIT_X);
        vTransformed.transform(trans);
        Offset3 vo = new Offset3(Offset3.UNIT_X);
        double dz = vo.signedAngleTo(vTransformed, Offset3.UNIT_Z);
        Matrix4 tzz = new Matrix4();
        tzz.setRotation(-dz, Offset3.UNIT_Z);
        trans.multiply(tzz);
    }

    /**
     * Builds a diagonal matrix of the three transformed axis lengths and multiplies trans by its
     * inverse.
     */
    public static void removeScale(Matrix4 trans) {
        Offset3 vReferenceX0 = new Offset3(Offset3.UNIT_X);
        vReferenceX0.transform(trans);
        Offset3 vReferenceY0 = new Offset3(Offset3.UNIT_Y);
        vReferenceY0.transform(trans);
        Offset3 vReferenceZ0 = new Offset3(Offset3.UNIT_Z);
        vReferenceZ0.transform(trans);
        Matrix4 trns = new Matrix4();
        trns.values[0][0] = vReferenceX0.length();
        trns.values[1][1] = vReferenceY0.length();
        trns.values[2][2] = vReferenceZ0.length();
        trans.multiply(trns.inverse());
    }

    /**
     * Signed angle about Z from unit X to its image under trans.
     */
    public static double getRotationAngle(Matrix4 trans) {
        Offset3 ux = new Offset3(Offset3.UNIT_X);
        ux.transform(trans);
        return Offset3.UNIT_X.signedAngleTo(ux, Offset3.UNIT_Z);
    }

    /**
     * Trapezoid (shoelace) sum, with the sign removed so vertex order does not matter. Fewer than
     * 3 vertices returns -1. Example: square (0,0),(4,0),(4,4),(0,4) sums to -16 and returns 16.
     */
    public static double polygonArea(ArrayList<Vector3> vtPolygon) {
        int nVertexCount = vtPolygon.size();
        if (nVertexCount < 3) {
            return -1.0D;
        } else {
            double dArea = 0.0D;

            for(int i = 0; i < nVertexCount; ++i) {
                dArea += (vtPolygon.get((i + 1) % nVertexCount).x - vtPolygon.get(i).x) * (vtPolygon.get(i).y + vtPolygon.get((i + 1) % nVertexCount).y) / 2.0D;
            }

            return dArea < 0.0D ? -dArea : dArea;
        }
    }
}
