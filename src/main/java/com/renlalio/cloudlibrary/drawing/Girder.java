/*
 * Models a girder as an Edge axis with a width and height, and supplies the geometry the plan
 * needs: its two side lines, a closed outline for drawing, the meeting point of two girders'
 * sides, and sliding along the wall at its start. endpoints gives the side lines, and solve and
 * solveBetween combine them; clearance and slideAlong measure against the side of startEdge that
 * fits the outline, so both need startEdge set. Info marks are kept in infos and found by the
 * identity of their joints.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

/**
 * A girder drawn as an axis segment, with width as its depth across the axis. startEdge and
 * endEdge are the walls at its ends.
 */
public class Girder extends Edge
{
	// ---------------------------------------------------------------- instance vars
	double width = 200;		// girder line is used as an axis
	/**
	 * Defaults to 2600, and the copy constructor carries it over.
	 */
	double height = 2600;

	boolean flipped = false;
	ArrayList<Annotation> infos = new ArrayList<Annotation>();

	/**
	 * The walls at the girder's ends; endpointsOn only accepts one of these two as its side.
	 */
	Wall startEdge = null;
	Wall endEdge = null;


	// ---------------------------------------------------------------- constructor & cloning

	protected Girder copyGirder()
	{
		// All copying goes through the copy constructor, so every copy keeps only width and
		// height.
		return new Girder( this );
	}

	Girder()
	{
		// Both constructors override the field default of 200 with 120.
		width = 120;
	}

	Girder( Vector3 r1, Vector3 s1 )
	{
		super( r1, s1 );
		width = 120;
	}

	/**
	 * The copy takes width and height only. flipped is false, infos is empty and both wall links
	 * are null.
	 */
	Girder( Girder win )
	{
		super( win );
		width = win.width;
		height = win.height;
	}


	// ---------------------------------------------------------------- Geometry

	public boolean solveBetween( Girder girder, Outline owner, Vector3 target, Vector3 result )
	{
		// Returns false when owner is on neither side of this girder. The flag picks which side's
		// lines are used.
		boolean left;
		// Each girder chooses its own side from where owner sits, so left and right say which side
		// of each girder is used, not how the two are paired.
		if ( leftChain == owner )
			left = true;
		else if ( rightChain == owner )
			left = false;
		else
			return false;

		boolean right;
		if ( girder.leftChain == owner )
			right = true;
		else if ( girder.rightChain == owner )
			right = false;
		else
			return false;

		return solve( girder, target, result, left, right );
	}

	public boolean solve( Girder girder, Vector3 target, Vector3 result, boolean left, boolean right )
	{
		// side lines of both girders
		Vector3 l1 = new Vector3(), r1 = new Vector3();
		Vector3 l2 = new Vector3(), r2 = new Vector3();
		// Each girder's chosen side line becomes a temporary Edge for the intersection.
		endpoints( left, l1, r1 );
		Edge w1 = new Edge( l1, r1 );
		girder.endpoints( right, l2, r2 );
		Edge w2 = new Edge( l2, r2 );

		int par[] = new int[1];
		Vector3 dummy = new Vector3();

		// shared endpoints
		if ( l1.distanceTo( l2 ) < 1e-6 || l1.distanceTo( r2 ) < 1e-6 )
		{
			// l1 is tested first, so when both of its ends touch the other girder, l1 is returned.
			result.copyFrom( l1 );
			return true;
		}
		if ( r1.distanceTo( l2 ) < 1e-6 || r1.distanceTo( r2 ) < 1e-6 )
		{
			result.copyFrom( r1 );
			return true;
		}

		// otherwise intersect the two side lines
		return w1.intersect( w2, result, dummy, par, 3 );
	}

	public void endpoints( boolean left, Vector3 l, Vector3 r )
	{
		// The perpendicular of the direction gives one side and its negation the other; with width
		// 120 on an axis along x, the two lines lie 60 above and 60 below it.
		Offset3 n = getDirection();		// direction of the line
		n.normalized();
		n = n.perpendicular();

		// the other side uses the opposite normal
		if ( !left )
		{
			n.x = -n.x;
			n.y = -n.y;
			n.z = -n.z;
		}
		// Each side line sits half the width off the axis: 60 for a width of 120.
		double w2 = width * 0.5;

		// both ends shifted by half the width
		l.set( start.x + n.x * w2, start.y + n.y * w2, start.z + n.z * w2 );
		r.set( end.x + n.x * w2, end.y + n.y * w2, end.z + n.z * w2 );
	}

	/**
	 * The corners run start+n, end+n, end−n, start−n, so the outline goes round without crossing
	 * itself.
	 */
	public double[] corners()
	{
		// Five x,y points, with the first corner repeated at the end to close the outline.
		double[] res = new double[10];    // closed outline 0-1-2-3-0

		Offset3 n = getDirection().perpendicular();

		// corner 1
		Vector3 co = start.plus( n.scaled( width / 2 ) );
		res[0] = co.x;
		res[1] = co.y;

		// corner 2
		co = end.plus( n.scaled( width / 2 ) );
		res[2] = co.x;
		res[3] = co.y;

		// corner 3
		co = end.minus( n.scaled( width / 2 ) );
		res[4] = co.x;
		res[5] = co.y;

		// corner 4
		co = start.minus( n.scaled( width / 2 ) );
		res[6] = co.x;
		res[7] = co.y;

		// corner 1
		res[8] = res[0];
		res[9] = res[1];

		return res;
	}

	@Override
	protected Edge duplicate()
	{
		// Every copy path goes through the copy constructor, so all copies lose the same fields.
		return copyGirder();
	}

	/**
	 * Returns a Girder copy instead of calling super.clone, so it never throws
	 * CloneNotSupportedException.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return copyGirder();
	}

	@Override
	protected Line copy()
	{
		return copyGirder();
	}


	// ---------------------------------------------------------------- editing

	public void endpointsOn( Wall side, Vector3 l, Vector3 r )
	{
		// end point moved to the wall face, then spread along the wall by the girder width
		Offset3 n = side.getDirection();
		Vector3 off;
		if ( startEdge == side )
			off = start.plus( getDirection().scaled( side.thickness / 2 ) );
		else if ( endEdge == side )
			off = end.minus( getDirection().scaled( side.thickness / 2 ) );
		else
			off = null;
		l.copyFrom( off.minus( n.scaled( width / 2 ) ) );
		r.copyFrom( off.plus( n.scaled( width / 2 ) ) );
	}

	/**
	 * Free length from the girder edge to the nearer end of the wall side. With distances 300 and
	 * 900 and width 120, it is 240. Overlaps under 1 unit count as 0, and it stays 0 when no side
	 * fits. Requires startEdge.
	 */
	double clearance( Outline outline )
	{
		double d = 0;
		Edge side = new Edge();
		Wall wall = startEdge;
		Vector3 ref = start;
		if ( wall.fitSide( outline, side ) )
		{
			Vector3 split = new Vector3();
			// The girder's start is projected onto the side within the wall's thickness; the
			// nearer side end, less half the width, gives the result.
			side.projectPoint( ref, split, wall.thickness );
			double d1 = split.distanceTo( side.start );
			double d2 = split.distanceTo( side.end );
			d = ( d1 < d2 ? d1 : d2 ) - width / 2;
			if ( d < 0 && Math.abs( d ) < 1 )
				d = 0;
		}
		return d;
	}

	/**
	 * Slides the girder along the wall by dt. The girder is left unchanged when no side fits or
	 * either end would leave its wall.
	 */
	public boolean slideAlong( double dt, Outline outline )
	{
		// find the wall side to slide along
		Edge side = new Edge();
		if ( !startEdge.fitSide( outline, side ) )
			return false;

		// compute intersections to ends, compare candidate and current
		Vector3 endpts[] = new Vector3[2];
		endpts[0] = new Vector3();
		endpts[1] = new Vector3();
		Vector3 intersect[] = new Vector3[2];
		intersect[0] = new Vector3();
		intersect[1] = new Vector3();
		// The two footprint points on startEdge are dropped onto the side line and then given
		// signed distances to the side's ends, positive when their projection lies within 1 unit
		// of the side.
		endpointsOn( startEdge, endpts[0], endpts[1] );

		Geometry.distanceToLine( endpts[0], side.start, side.end, intersect[0] );
		Geometry.distanceToLine( endpts[1], side.start, side.end, intersect[1] );

		// compute side distances
		double dsign[] = new double[2];
		if ( side.projectPoint( intersect[0], endpts[0], 1 ) )
			dsign[0] = endpts[0].distanceTo( side.start );
		else
			dsign[0] = -endpts[0].distanceTo( side.start );
		if ( side.projectPoint( intersect[1], endpts[1], 1 ) )
			dsign[1] = endpts[1].distanceTo( side.end );
		else
			dsign[1] = -endpts[1].distanceTo( side.end );

		// res is the girder start projected onto the side; the shift runs along the line between
		// res and the chosen side end, with length dt minus that end's signed distance, so dt 500
		// against 300 gives a 200-unit shift.
		Vector3 res = new Vector3();
		side.projectPoint( start, res, startEdge.thickness );
		Offset3 n;
		// The slide is measured from whichever end has the smaller signed distance.
		if ( dsign[0] < dsign[1] )
		{
			n = res.differenceTo( side.start ).normalized();
			n = n.scaled( dt - dsign[0] );
		}
		else
		{
			n = res.differenceTo( side.end ).normalized();
			n = n.scaled( dt - dsign[1] );
		}

		// moved line ends
		Vector3 newStart = start.plus( n );
		// The check below needs each moved end to project onto its own wall within 50 units.
		Vector3 newEnd = end.plus( n );

		// test on validity
		if ( startEdge.projectPoint( newStart, res, 50 ) && endEdge.projectPoint( newEnd, res, 50 ) )
		{
			// update
			start = newStart;
			// start and end are replaced with new objects rather than changed in place.
			end = newEnd;
			return true;
		}
		return false;
	}


	// ---------------------------------------------------------------- info

	public Annotation addInfo( String s, int col, Vector3 p )
	{
		// col goes in as the Annotation's first constructor argument, and the new mark is returned
		// for the caller to use.
		Annotation info = new Annotation( col, s, p );
		infos.add( info );
		return info;
	}

	public boolean removeInfo( Vertex joint )
	{
		// Removes only the first mark whose joint is this exact object.
		Annotation info = findInfo( joint );
		if ( info != null )
		{
			infos.remove( info );
			return true;
		}
		return false;
	}

	public Annotation findInfo( Vertex joint )    // a pointer search of info
	{
		for ( int i = 0; i < infos.size(); ++i )
		{
			Annotation info = infos.get( i );
			if ( info.joint == joint )
				return info;
		}
		return null;
	}


	// ---------------------------------------------------------------- picking

	public boolean pickSegment( Vector3 p, Vector3 c, double d )
	{
		// c receives the projected point; DrawRoomActivity.pick calls this with its pick reach.
		return projectPoint( p, c, d );
	}
}
