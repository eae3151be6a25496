/*
 * Computes measures of polygons given as lists of Vector3 in the XY plane: area, perimeter,
 * winding, bounding size, and shape descriptors such as circularity, aspect ratio, irregularity,
 * convex-corner count, centroid and second moment. Most loops walk consecutive pairs without
 * wrapping, so they expect closed lists whose last point repeats the first; orientation wraps with
 * modulo instead. minAreaRatio builds on boundingBoxSize and area, and secondMoment builds on
 * centroid.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;
import java.util.Collections;

public class Polygons
{
	// absolute polygon area (fan of triangles from the first vertex), divided by 1e6
	public static double area(ArrayList<Vector3> coords)
	{
		double areaTotal = 0.0;
		for (int i = 0; i < coords.size() - 1; i++)
		{
			areaTotal += triangleArea(coords.get(0), coords.get(i), coords.get(i + 1));
		}

		if (areaTotal < 0.0)
			areaTotal = -areaTotal;

		// A 1000 by 1000 square yields 1.0. The first loop step is a degenerate triangle and adds
		// nothing.
		return areaTotal / (1000 * 1000);
	}

	// signed triangle area in the XY plane
	public static double triangleArea(Vector3 a, Vector3 b, Vector3 c)
	{
		// Shoelace form, positive when a, b, c turn counter-clockwise; for example
		// (0,0),(1,0),(0,1) gives 0.5.
		double area = (a.x*b.y+b.x*c.y+c.x*a.y-(a.x*c.y+b.x*a.y+c.x*b.y))/2;

		return area;
	}

	public static double perimeter(ArrayList<Vector3> coords)
	{
		double dPerimeter = 0.0;
		// No wrap-around edge is added, so the open list (0,0),(3,0),(3,4) gives 7, and only a
		// closed list counts the closing side.
		for (int i=0; i < coords.size()-1; i++){
			dPerimeter += Math.sqrt(Math.pow(coords.get(i).x - coords.get(i+1).x,2)
					+Math.pow(coords.get(i).y - coords.get(i+1).y,2));
		}

		return dPerimeter;
	}

	/**
	 * Reverses the list in place and returns true only when orientation reports 1.
	 */
	public static boolean ensureCounterClockwise(ArrayList<Vector3> polygon)
	{
		int ord = orientation(polygon);
		if (ord == 1)
		{
			Collections.reverse(polygon);
			return true;
		}
		return false;
	}

	// net turn direction of consecutive edges: -1 mostly left turns, 1 mostly right turns, 0 otherwise
	public static int orientation(ArrayList<Vector3> arrayList){
		int size = arrayList.size();

		if(size<3)
			return 0;
		int turns=0;
		for(int i=0; i<size; i++){
			// Z of the cross product of edge i→i+1 and edge i+1→i+2, with indices wrapped.
			// Collinear or repeated points give 0 and are not counted.
			double plcross = (arrayList.get((i+1)%size).x - arrayList.get(i).x)*(arrayList.get((i+2)%size).y-arrayList.get((i+1)%size).y)
							-(arrayList.get((i+1)%size).y-arrayList.get(i).y)*(arrayList.get((i+2)%size).x-arrayList.get((i+1)%size).x);
			if(plcross<0)
				turns--;
			else if(plcross>0)
				turns++;
		}
		if(turns>0)
			return -1;
		if(turns<0)
			return 1;
		return 0;
	}

	public static void boundingBoxSize(ArrayList<Vector3> coords, Vector3 size)
	{
		BoundingBox box = BoundingBox.boundsOf(coords);
		size.x = box.max.x - box.min.x;
		size.y = box.max.y - box.min.y;
		size.z = box.max.z - box.min.z;
	}

	public static double circularity(double area,double l,double w){
		double dCircularity = 0.0;
		dCircularity = Math.PI*4*area/(l*w);
		return dCircularity;
	}

	// true when the angle at b is within about 5 degrees of a right angle
	public static boolean isNearRightAngle(Vector3 a,Vector3 b,Vector3 c){
		double ac = a.distanceTo(c);
		double ab = a.distanceTo(b);
		double bc = b.distanceTo(c);
		// Law of cosines for the angle at b; 0.087 is roughly cos 85°. A zero-length side makes
		// this NaN or infinite, and either fails the range test.
		double cosv = (ab*ab + bc*bc -ac*ac)/(2*ab*bc);
		if(cosv<0.087 && cosv>-0.087)
			return true;
		return false;
	}

	// polygon area over the smallest axis-aligned bounding box found while rotating in 10 degree steps
	public static double minAreaRatio(ArrayList<Vector3> arrayList){
		// Works on copies, so the caller's points are not rotated.
		ArrayList<Vector3> minBounds = new ArrayList<Vector3>();
		for (Vector3 point : arrayList)
			minBounds.add(new Vector3(point));

		double area = 0.0;
		double minarea = 0.0;

		double angle = Math.PI/18;
		for(int i=0; i<9; i++){
			Vector3 boxsize = new Vector3();
			boundingBoxSize(minBounds,boxsize);
			area = boxsize.x*boxsize.y;
			// minarea starts at 0, so the under-0.001 test also accepts the first measured box.
			if(area<minarea||minarea<0.001){
				minarea = area;
			}
			Matrix4 rotation = new Matrix4();
			// Each pass rotates every copy another 10 degrees around the Z axis through the
			// origin; rotation leaves the polygon's area unchanged.
			rotation.setRotation(angle, Vector3.ZERO, Offset3.UNIT_Z);
			for (int j=0; j < minBounds.size(); j++)
				minBounds.get(j).transform(rotation);
		}
		// Multiplying by 1,000,000 undoes the scaling inside area, so both terms share units.
		return area(minBounds)*(1000*1000)/minarea;
	}

	public static double shapeIrregularity(ArrayList<Vector3> arrayList){
		double sumedgelength = 0.0;
		double variance = 0.0;
		for (int i = 0; i < arrayList.size()-1; i++){
			sumedgelength += arrayList.get(i).distanceTo(arrayList.get(i+1));
		}
		double avgedgelength = sumedgelength / (arrayList.size() - 1);
		for (int i = 0; i < arrayList.size() - 1; i++){
			variance += Math.pow(arrayList.get(i).distanceTo(arrayList.get(i+1))-avgedgelength,2);
		}
		variance /= (arrayList.size() - 1);

		ArrayList<Double> anglevar = new ArrayList<Double>();
		double totalangle = 0.0;
		double avgangle = 0.0;
		int length=0;

		for (int i = 0; i < arrayList.size()-1; i++){
			double angle;
			Vector3[] anglePoint=new Vector3[3];
			anglePoint[0] = arrayList.get(i);
			anglePoint[1] = arrayList.get(i+1);
			// On the last edge the closing point equals the first, so the vertex after it is index
			// 1.
			if(i == arrayList.size()-2){
				anglePoint[2] = arrayList.get(1);
			}else{
				anglePoint[2] = arrayList.get(i+2);
			}

			angle = anglePoint[0].squaredDistanceTo(anglePoint[1])+anglePoint[1].squaredDistanceTo(anglePoint[2])-anglePoint[2].squaredDistanceTo(anglePoint[0]);
			angle /= 2.0;
			angle /= anglePoint[0].distanceTo(anglePoint[1]);
			angle /= anglePoint[1].distanceTo(anglePoint[2]);

			angle = Math.acos(angle);
			Vector3 center=new Vector3((anglePoint[0].x+anglePoint[1].x+anglePoint[2].x)/3,(anglePoint[0].y+anglePoint[1].y+anglePoint[2].y)/3,0.0);

			// Builds the polygon without the middle vertex: drop the closing duplicate, remove
			// vertex i+1 (index 0 on the wrap), then close it again with the new first point.
			ArrayList<Vector3> arrayListtemp=new ArrayList<Vector3>();
			arrayListtemp.addAll(arrayList);
			arrayListtemp.remove(arrayListtemp.size()-1);
			if(i == arrayList.size()-2){
				arrayListtemp.remove(0);
			}else{
				arrayListtemp.remove(i+1);
			}
			arrayListtemp.add(arrayListtemp.get(0));
			// Only vertices whose triangle center classifies as 1 against the reduced polygon
			// contribute their angle.
			if (Geometry.classifyPointInPolygon(arrayListtemp, center, 0.000001)==1)
			{
				anglevar.add(angle);
				length++;
				totalangle += angle;
			}
		}
		avgangle = totalangle / length;
		double anglevariance = 0.0;
		for(int i=0; i<anglevar.size(); i++){
			anglevariance += Math.pow(anglevar.get(i)-avgangle,2);
		}

		// The angle term is a sum of squared deviations and is not divided by the count.
		return  Math.sqrt(variance*variance + anglevariance*anglevariance);

	}

	public static double aspectRatio(ArrayList<Vector3> arrayList){
		BoundingBox box = BoundingBox.boundsOf(arrayList);
		double aspectratio;

		aspectratio = (box.max.x - box.min.x) / (box.max.y - box.min.y);
		// Taking the larger ratio keeps the result at least 1, so a 4 by 2 box and a 2 by 4 box
		// both give 2.
		return Math.max(aspectratio, (box.max.y - box.min.y) / (box.max.x - box.min.x));

	}

	public static int countConvexCorners(ArrayList<Vector3> arrayList){
		int convexnumber = 0;
		for (int i = 0; i < arrayList.size()-1; i++){
			ArrayList<Vector3> ant = new ArrayList<Vector3>();
			ant.add(arrayList.get(i));
			ant.add(arrayList.get(i+1));
			if (i == arrayList.size()-2){
				ant.add(arrayList.get(1));
			}else
				ant.add(arrayList.get(i+2));

			Vector3 center = new Vector3((ant.get(0).x + ant.get(1).x + ant.get(2).x)/3,(ant.get(0).y + ant.get(1).y + ant.get(2).y)/3,0.0);
			ArrayList<Vector3> arrayListtemp=new ArrayList<Vector3>();
			arrayListtemp.addAll(arrayList);
			arrayListtemp.remove(arrayListtemp.size()-1);
			if(i == arrayList.size()-2){
				arrayListtemp.remove(0);
			}else{
				arrayListtemp.remove(i+1);
			}
			arrayListtemp.add(arrayListtemp.get(0));
			if (Geometry.classifyPointInPolygon(arrayListtemp, center, 0.000001)==1)
			{
				convexnumber++;
			}
		}
		return convexnumber;
	}

	/**
	 * Polygon centroid over a closed list, scaled by the signed area, so either vertex order gives
	 * the same point. A zero-area polygon divides by zero.
	 */
	public static Vector3 centroid(ArrayList<Vector3> arrayList){
		Vector3 centroid = new Vector3(Vector3.ZERO);
		double arear = 0.0;
		for(int i=0; i<arrayList.size()-1; i++){
			centroid.x += (arrayList.get(i).x+arrayList.get(i+1).x)*(arrayList.get(i).x*arrayList.get(i+1).y-arrayList.get(i).y*arrayList.get(i+1).x);
			centroid.y += (arrayList.get(i).y+arrayList.get(i+1).y)*(arrayList.get(i).x*arrayList.get(i+1).y-arrayList.get(i).y*arrayList.get(i+1).x);
			arear += (arrayList.get(i).x*arrayList.get(i+1).y-arrayList.get(i).y*arrayList.get(i+1).x)/2;
		}
		// For the closed square (0,0),(2,0),(2,2),(0,2),(0,0), the sums of 24 and an arear of 4
		// give 24/24, which is the point (1,1).
		centroid.x /= (6*arear);
		centroid.y /= (6*arear);
		return centroid;
	}

	public static double secondMoment(ArrayList<Vector3> arrayList){
		Vector3 centroid = centroid(arrayList);
		double M20 = 0.0;
		double M02 = 0.0;
		for(int i=0; i<arrayList.size()-1; i++){
			for(int j=0; j<arrayList.size(); j++){
				// Because a power of 0 is 1, M20 is (size − 1) times the sum of squared y offsets
				// over all points. M02 below is size times the sum of squared x offsets over all
				// points except the last.
				M20 += Math.pow(arrayList.get(i).x - centroid.x, 0)*Math.pow(arrayList.get(j).y - centroid.y, 2);
			}
		}
		for(int i=0; i<arrayList.size()-1; i++){
			for(int j=0; j<arrayList.size(); j++){
				M02 += Math.pow(arrayList.get(i).x - centroid.x, 2)*Math.pow(arrayList.get(j).y - centroid.y, 0);
			}
		}
		M20 += M02;
		return M20;
	}
}
