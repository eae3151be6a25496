/*
 * Represents one furniture piece on a 2D room plan. It keeps persisted placement data (id, insert
 * point, size, placement matrix, angle, annotations) and 2D geometry derived from a linked
 * DrawingModel (outlines, bounds, docking frames, rotated thumbnail). parse and write move the
 * persisted fields through XmlNode. linkFloorplan must find the DrawingModel before updateFrom can
 * build the derived geometry. transform, reposition, findSupport and attachTo dereference bounds
 * and the three frames, so they rely on updateFrom having run. draw and hitTest read that
 * geometry; placeOn uses findSupport to pick a wall and attachTo to snap the piece against it.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.renlalio.common.XmlNode;

import java.util.ArrayList;
import java.util.HashMap;

public class FurnModel
{
	// ---------------------------------------------------------------- instance vars
	int modelId = 0;			// id of the linked DrawingModel
	/**
	 * Stored and reloaded as an integer; the default of 1 applies when the XML has no autonear
	 * child.
	 */
	int autoNear = 1;			// whether to automatically put near wall
	/**
	 * Reference point of the piece; applyTransform and rotate move it together with matrix, and
	 * findSupport measures wall distances from it.
	 */
	Vector3 insertPoint = new Vector3();
	/**
	 * Placement matrix; updateFrom combines it with a size-derived scale to place the floorplan
	 * geometry.
	 */
	Matrix4 matrix = new Matrix4();

	/**
	 * Found by modelId in linkFloorplan and never written to XML, so it must be relinked after
	 * parse.
	 */
	DrawingModel floorplan = null;		// model for 2d view
	Bitmap thumbnail = null;		// cached rotated model texture

	/**
	 * Rebuilt by updateFrom from floorplan.dockingPts; these are the only shapes used for bounds
	 * in updateFrom and for hit testing.
	 */
	ArrayList<ArcPolyline> parts = new ArrayList<ArcPolyline>(); 	// model outlines
	/**
	 * Inner shapes from floorplan.innerPts, filled only when updateFrom is called with hidden
	 * false.
	 */
	ArrayList<ArcPolyline> extras = new ArrayList<ArcPolyline>();
	/**
	 * Null until updateFrom runs; hitTest checks for that, but the other geometry methods do not.
	 */
	BoundingBox bounds = null;		// model bounding box
	ArrayList<Annotation> infos = new ArrayList<Annotation>();	// extra info

	String name = null;				// furniture name
	/**
	 * Anchor of the move icon, kept a fixed gap below the bottom of bounds.
	 */
	Vector3 center = new Vector3();
	/**
	 * Target footprint; only x and y enter the scale computed in updateFrom.
	 */
	Vector3 size = new Vector3();

	// frame for docking
	Line topFrame = null;
	/**
	 * Like topFrame, null until updateFrom assigns a transformed copy of the floorplan edge.
	 */
	Line leftFrame = null;
	Line rightFrame = null;

	/**
	 * Summed by addAngle and reset to 0 when it reaches about one full turn.
	 */
	double angleBackup = 0;			// accumulated rotation angle


	// ---------------------------------------------------------------- constructor
	FurnModel()
	{
	}

	FurnModel( int id )
	{
		modelId = id;
	}


	// ---------------------------------------------------------------- file parsing

	static FurnModel parse( XmlNode node )
	{
		// Nodes not named Model yield null; inside a Model, unknown children are skipped and
		// missing ones leave the field defaults.
		if ( !node.getName().equals( "Model" ) )
			return null;

		FurnModel fur = new FurnModel();
		int count = node.getChildCount();
		for ( int i = 0; i < count; ++i )
		{
			XmlNode child = node.getChildAt( i );
			String childName = child.getName();

			if ( childName.equals( "id" ) )
			{
				// Single-value children are read with a null attribute key, the same key write
				// uses to store them.
				fur.modelId = DrawingUtil.parseInt( child.getAttribute( null ) );
			}
			else if ( childName.equals( "inspt" ) )
			{
				fur.insertPoint.x = DrawingUtil.parseDouble( child.getAttribute( "x" ) );
				fur.insertPoint.y = DrawingUtil.parseDouble( child.getAttribute( "y" ) );
				fur.insertPoint.z = DrawingUtil.parseDouble( child.getAttribute( "z" ) );
			}
			else if ( childName.equals( "size" ) )
			{
				fur.size.x = DrawingUtil.parseDouble( child.getAttribute( "x" ) );
				fur.size.y = DrawingUtil.parseDouble( child.getAttribute( "y" ) );
				fur.size.z = DrawingUtil.parseDouble( child.getAttribute( "z" ) );
			}
			else if ( childName.equals( "matrix" ) )
			{
				DrawingUtil.readMatrix( child, fur.matrix );
			}
			else if ( childName.equals( "autonear" ) )
			{
				fur.autoNear = DrawingUtil.parseInt( child.getAttribute( null ) );
			}
			else if ( childName.equals( "anglebak" ) )
			{
				fur.angleBackup = DrawingUtil.parseDouble( child.getAttribute( null ) );
			}
			else if ( childName.equals( "Infos" ) )
			{
				DrawingUtil.readInfos( child, fur.infos );
			}
			else if ( childName.equals( "name" ) )
			{
				// name stays null when there is no name child.
				fur.name = child.getAttribute( null );
			}
		}

		return fur;
	}

	static void write( XmlNode parent, FurnModel fur )
	{
		// Child order here does not matter to parse, which matches children by name.
		XmlNode node = parent.createChild( "Model", true );
		node.createChild( "id", false ).setAttribute( null, String.format( "%d", fur.modelId ) );
		node.createChild( "name", false ).setAttribute( null, fur.name );

		// write vectors
		XmlNode c1 = node.createChild( "inspt", false );
		// One decimal place, so a coordinate of 12.345 is saved as 12.3 and reloads as 12.3.
		c1.setAttribute( "x", String.format( "%.1f", fur.insertPoint.x ) );
		c1.setAttribute( "y", String.format( "%.1f", fur.insertPoint.y ) );
		c1.setAttribute( "z", String.format( "%.1f", fur.insertPoint.z ) );

		c1 = node.createChild( "size", false );
		c1.setAttribute( "x", String.format( "%.1f", fur.size.x ) );
		c1.setAttribute( "y", String.format( "%.1f", fur.size.y ) );
		c1.setAttribute( "z", String.format( "%.1f", fur.size.z ) );

		// write matrix
		c1 = node.createChild( "matrix", false );
		DrawingUtil.writeMatrix( c1, fur.matrix );

		// write integers
		c1 = node.createChild( "autonear", false );
		c1.setAttribute( null, String.format( "%d", fur.autoNear ) );

		// write doubles
		c1 = node.createChild( "anglebak", false );
		// Six decimals keep the angle close enough for addAngle's 0.001 full-turn test after a
		// reload.
		c1.setAttribute( null, String.format( "%.6f", fur.angleBackup ) );

		// write extra info
		if ( fur.infos.size() != 0 )
			DrawingUtil.writeInfos( node, fur.infos );
	}


	// ---------------------------------------------------------------- transformation

	void transform( Offset3 d )
	{
		// translate 2d shape by vector
		bounds.shift( d );
		// Pure translation of the derived geometry; matrix and insertPoint are left alone, so
		// callers pair it with applyTransform.
		for ( int i = 0; i < parts.size(); ++i )
			parts.get( i ).translate( d );
		center.copyFrom( center.plus( d ) );

		for ( int i = 0; i < extras.size(); ++i )
			extras.get( i ).translate( d );
		topFrame.translate( d );
		leftFrame.translate( d );
		rightFrame.translate( d );
	}

	void reposition( Matrix4 m )
	{
		// Gap between center and the bottom edge of the old bounds. For example, midpoint (0,0),
		// height 10 and center (0,-8) give 8 - 5 = 3.
		double old = bounds.getMidpoint().distanceTo( center ) - bounds.getHeight() / 2;

		// reset bounds before accumulation
		bounds = new BoundingBox();
		// Unlike updateFrom, both parts and extras are grown into the new bounds here.
		for ( int i = 0; i < parts.size(); ++i )
		{
			ArcPolyline shape = parts.get( i );
			// Each outline is passed through mirror with m in place, then its extent is added to
			// the fresh bounds.
			shape.mirror( m );
			shape.accumulateBounds( bounds );
		}
		for ( int i = 0; i < extras.size(); ++i )
		{
			ArcPolyline shape = extras.get( i );
			shape.mirror( m );
			shape.accumulateBounds( bounds );
		}
		topFrame.transform( m );
		leftFrame.transform( m );
		rightFrame.transform( m );

		// update center
		center = bounds.getMidpoint().
				plus( new Offset3( 0, -bounds.getHeight() / 2 - old, 0 ) );
	}


	// ---------------------------------------------------------------- updating shape for dimension change

	void updateFrom( boolean hidden, ZoomController transform )
	{
		// Without a linked floorplan, the geometry from any earlier call is kept unchanged.
		if ( floorplan == null )
			return;

		// scale 2d model
		double ux = size.x / floorplan.dimension.x;
		double uy = size.y / floorplan.dimension.y;

		// combine scaling with the placement matrix
		Matrix4 scaler = new Matrix4();
		Matrix4 full = new Matrix4( matrix );		// matrix is position and orientation
		scaler.setScale( ux, uy, 1.0, Vector3.ZERO );
		// full joins placement and scale, so every later shape, frame and thumbnail angle comes
		// from this single matrix.
		full.multiply( scaler );

		// Both lists are emptied first, so repeated calls rebuild the geometry rather than add to
		// it.
		parts.clear();
		extras.clear();

		// apply transform to the 2d geometry
		bounds = new BoundingBox();
		for ( int i = 0; i < floorplan.dockingPts.size(); ++i )
		{
			ArcPolyline shape = floorplan.dockingPts.get( i ).copy();
			shape.mirror( full );
			shape.accumulateBounds( bounds );

			parts.add( shape );
		}

		// flatten bounds for 2D
		bounds.min.z = 0;
		bounds.max.z = 0;

		// center sits below the bounds
		center = bounds.getMidpoint();
		// The offset is two grid units converted to world units. With height 40, gridUnit 10 and
		// 0.5 units per pixel, center ends 20 + 10 = 30 below the midpoint.
		center.y -= bounds.getHeight() / 2 + 2 * DrawRoomSettings.gridUnit *
				transform.getUnitsPerPixel();
		center.z = 0;

		// transformed docking frames
		Line tmp = new Line( floorplan.topEdge );
		tmp.transform( full );
		topFrame = tmp;
		tmp = new Line( floorplan.leftEdge );
		tmp.transform( full );
		leftFrame = tmp;
		tmp = new Line( floorplan.rightEdge );
		tmp.transform( full );
		rightFrame = tmp;

		// original model data may include some inner shapes
		if ( !hidden )
		{
			for ( int i = 0; i < floorplan.innerPts.size(); ++i )
			{
				ArcPolyline item = floorplan.innerPts.get( i ).copy();
				item.mirror( full );
				extras.add( item );
			}
		}

		// get the angle and use it again when updating thumbnail
		double angle = DrawingUtil.matrixAngle( full );
		if ( floorplan.texture == null )
			return;

		// generate rotated thumbnail from model texture
		int w = floorplan.texture.getWidth();
		int h = floorplan.texture.getHeight();
		Matrix saver = new Matrix();
		// Radians become negated degrees, so an angle of π/2 rotates the bitmap by -90.
		saver.postRotate( (float) (-angle * 180 / Math.PI) );
		thumbnail = Bitmap.createBitmap( floorplan.texture, 0, 0, w, h, saver, true );
	}


	// ---------------------------------------------------------------- rendering

	public void draw( ShapeRenderer renderer, int brush, boolean alt, DrawRoomActivity activity )
	{
		// Nothing is drawn until updateFrom has produced parts.
		if ( parts.size() == 0 )
			return;

		// draw lines
		for ( int i = 0; i < parts.size(); ++i )
		{
			ArcPolyline shape = parts.get( i );
			// Outlines get a stroke of two screen pixels, converted to world units; extras get
			// width 0.
			renderer.drawShape( shape, brush, renderer.transform.getUnitsPerPixel() * 2, 0 );
		}
		for ( int i = 0; i < extras.size(); ++i )
		{
			ArcPolyline shape = extras.get( i );
			renderer.drawShape( shape, brush, 0, 0 );
		}

		// draw title
		if ( !DrawingUtil.isEmptyString( name ) )
		{
			// The title is centered on the bounds midpoint, not on center.
			Vector3 mid = bounds.getMidpoint();
			Point pt = new Point();
			renderer.transform.worldToScreenPoint( mid.x, mid.y, pt );

			renderer.labelPaint.setTextAlign( Paint.Align.CENTER );
			renderer.canvas.drawText( name, pt.x, pt.y, renderer.labelPaint );
		}

		// move indicator
		if ( alt && activity.editState.mode == 3 )
		{
			Point pt = new Point();
			renderer.transform.worldToScreenPoint( center.x, center.y, pt );

			Paint paint = new Paint( Paint.DITHER_FLAG );
			if ( alt )
				paint.setAlpha( 255 );
			else
				paint.setAlpha( 150 );

			Rect rect = new Rect();
			// The icon fills a square reaching one grid unit in screen pixels on each side of
			// center.
			rect.set( pt.x - DrawRoomSettings.gridUnit, pt.y - DrawRoomSettings.gridUnit,
					pt.x + DrawRoomSettings.gridUnit, pt.y + DrawRoomSettings.gridUnit );
			Rect rect2 = new Rect();
			rect2.set( 0, 0, activity.moveIcon.getWidth(), activity.moveIcon.getHeight() );
			renderer.canvas.drawBitmap( activity.moveIcon, rect2, rect, paint );
		}

		if ( thumbnail == null )
			return;

		// draw cached thumbnail stretched over the bounds
		Point pt1 = new Point();
		Point pt2 = new Point();
		renderer.transform.worldToScreenPoint( bounds.min.x, bounds.min.y, pt1 );
		renderer.transform.worldToScreenPoint( bounds.max.x, bounds.max.y, pt2 );
		// The rectangle spans the projected min and max corners, with pt2.y as its top edge and
		// pt1.y as its bottom edge.
		Rect rect = new Rect( pt1.x, pt2.y, pt2.x, pt1.y );

		Paint paint = new Paint( Paint.DITHER_FLAG );
		// Alpha 120 leaves the outlines visible under the texture.
		paint.setAlpha( 120 );

		Rect src = new Rect( 0, 0, thumbnail.getWidth(), thumbnail.getHeight() );
		renderer.canvas.drawBitmap( thumbnail, src, rect, paint );
	}


	// ---------------------------------------------------------------- picking

	public boolean hitTest( Vector3 input, Vector3 result, double threshold )
	{
		if ( bounds == null )
			return false;

		// first consider bbox
		Point2D as2dInput = new Point2D( input.x, input.y );
		// A cheap bounding-box reject comes first; only points inside it are tested against each
		// outline.
		if ( !bounds.containsPoint( input ) )
			return false;

		// then actual shape
		for ( int i = 0; i < parts.size(); ++i )
		{
			ArcPolyline shape = parts.get( i );
			// A positive classification from any part counts as a hit, and result receives the
			// input point as is.
			if ( shape.classifyPoint( as2dInput, threshold ) > 0 )
			{
				result.copyFrom( input );
				return true;
			}
		}
		return false;
	}


	// ---------------------------------------------------------------- transform

	public void applyTransform( Matrix4 t )
	{
		// t is multiplied in front of matrix, so it acts after the existing placement. Derived
		// geometry is not touched; attachTo follows this with transform or reposition.
		insertPoint.transform( t );
		matrix.set( Matrix4.product( t, matrix ) );
		DrawingUtil.transformInfosByMatrix( infos, t );
	}

	/**
	 * Returns m so the caller can move the derived geometry by the same matrix.
	 */
	public Matrix4 rotate( Vector3 pos, double theta )
	{
		// compute transform matrix
		Matrix4 m = computeRotation( pos, theta );

		// apply transform
		matrix.set( m.multiply( matrix ) );
		insertPoint.copyFrom( pos );
		DrawingUtil.transformInfosByMatrix( infos, m );
		return m;
	}

	Matrix4 computeRotation( Vector3 pos, double theta )
	{
		// translation part of the current matrix
		Vector3 t = new Vector3();
		// Start of the translation part of the current placement.
		Geometry.extractTranslation( matrix, t );

		Matrix4 full = new Matrix4();
		Matrix4 move = new Matrix4();
		Matrix4 rot = new Matrix4();
		move.setScale( t.x, t.y, t.z, Vector3.ZERO );
		rot.setRotation( theta, Offset3.UNIT_Z );
		full.setTranslation( pos.toOffset() );    // accumulate transform
		rot.multiply( move );
		full.multiply( rot );
		// The inverse of matrix ends the chain, so rotate and attachTo, which premultiply matrix
		// by the result, cancel the old placement instead of stacking on it.
		full.multiply( matrix.inverse() );

		return full;
	}


	// ---------------------------------------------------------------- modification

	public boolean linkFloorplan( HashMap<Integer, DrawingModel> floors )
	{
		// On a miss, the current floorplan is kept and false is returned.
		DrawingModel cand = floors.get( new Integer( modelId ) );
		if ( cand != null )
			floorplan = cand;
		else
			return false;
		return true;
	}

	/**
	 * Only records the new size; the outlines change on the next updateFrom.
	 */
	public void setSize( double newX, double newY )		// floorplan is required
	{
		if ( floorplan == null )
			return;
		size.x = newX;
		size.y = newY;
	}

	public void addAngle( double delta )	// a full turn resets the backup angle to 0
	{
		angleBackup += delta;
		// Resets when the magnitude is within 0.001 of 2π, so four turns of π/2 end at 0; a sum
		// such as 3π is kept as is.
		if ( Math.abs( Math.abs( angleBackup ) - 2 * Math.PI ) < 0.001 )
			angleBackup = 0;
		Matrix4 m = new Matrix4();
		m.setRotation( delta, Offset3.UNIT_Z );
		// Right-multiplied, the reverse order of applyTransform's product.
		matrix.multiply( m );
	}


	// ---------------------------------------------------------------- container checking

	public void placeOn( Editor editor, double maxGap )
	{
		Vector3 out = new Vector3();
		// A missing editor or outline leaves the piece where it is.
		if ( editor == null || editor.outline == null )
			return;

		// A zero offset tests the current position, and maxGap caps how far a wall may be.
		Wall wall = findSupport( editor.outline, new Offset3( 0, 0, 0 ), out, maxGap );
		if ( wall != null )
			attachTo( wall, out, editor );	// attach to the wall found
	}

	public Wall findSupport( Outline outline, Offset3 offset, Vector3 out, double guess )
	{
		Vector3 start = new Vector3();
		Vector3 end = new Vector3();

		Line top = new Line( topFrame );
		top.translate( offset );
		// The top frame's direction is used to sort walls into parallel and crossing ones.
		Offset3 norm = top.getDirection();

		// nearest walls found by each test, with their distances
		Wall crossWall = null, sideWall = null, leftWall = null, rightWall = null;
		// Every distance starts at guess, so only walls closer than guess are recorded.
		double crossDist = guess, sideDist = guess, leftDist = guess, rightDist = guess;

		for ( int i = 0; i < outline.edges.size(); ++i )
		{
			Wall wall = (Wall) outline.edges.get( i );

			double d;
			Offset3 wallV = wall.getDirection();
			double det = wallV.cross( norm ).length();
			if ( Math.abs( det ) < 0.0001 )		// parallel to the top frame
			{
				Vector3 mid = Geometry.midpoint( top.start, top.end );	// get midpoint of side
				// Only counts when the foot of the top frame's midpoint falls within the wall
				// segment (t in [0,1]).
				double t = Geometry.projectOntoLine( mid, wall.start, wall.end, start );
				if ( t >= 0 && t <= 1 )
				{
					// Distance to the wall face: 50 to the centerline with thickness 20 gives 40.
					d = mid.distanceTo( start ) - wall.thickness / 2;
					if ( d < sideDist )		// only record minimum side distance
					{
						sideWall = wall;
						sideDist = d;
					}
					else
					{
						// A parallel wall that is not the closest so far is still tested as a side
						// stop against the left and right frames.
						Line fr;
						// check left side distance, and push a min
						fr = new Line( leftFrame );
						fr.translate( offset );
						// A result of 0 is taken as a hit, and the distance between the two output
						// points becomes the candidate.
						if ( Geometry.intersectSegments( fr, wall, start, end ) == 0 )
						{
							d = start.distanceTo( end );
							if ( d < leftDist )
							{
								leftWall = wall;
								leftDist = d;
							}
						}

						// check right side distance, and push a min
						fr = new Line( rightFrame );
						fr.translate( offset );
						if ( Geometry.intersectSegments( fr, wall, start, end ) == 0 )
						{
							d = start.distanceTo( end );
							if ( d < rightDist )
							{
								rightWall = wall;
								rightDist = d;
							}
						}
					}
				}
			}
			else if ( Geometry.intersectSegments( top, wall, start, end ) == 0 )
			{
				d = start.distanceTo( end );
				if ( d < crossDist )
				{
					crossDist = d;
					crossWall = wall;
				}
			}
		}

		// choose the wall: crossing or parallel first, then left and right sides
		if ( crossWall != null || sideWall == null )
		{
			if ( crossWall != null && sideWall == null )
				sideWall = crossWall;
			else
			{
				// Reaching here means both are set or both are null, so this branch runs only when
				// both were found.
				if ( crossWall != null || sideWall != null )
				{
					// both found: the side of the insertion point decides
					double D[] = new double[2];
					// out is filled here by the foot on sideWall, even when crossWall is returned.
					if ( Geometry.distanceToLineWithFoot( insertPoint.plus( offset ), sideWall.start, sideWall.end, D, out ) == 1 )
						return sideWall;
					return crossWall;
				}
				if ( leftWall != null )
					sideWall = leftWall;
				else
				{
					if ( rightWall == null )
						return null;
					sideWall = rightWall;
				}
			}
		}

		if ( sideWall != null )
		{
			// out receives the projection of the insert point onto the chosen wall, which attachTo
			// uses as its target.
			Geometry.projectOntoLine( insertPoint.plus( offset ), sideWall.start, sideWall.end, out );
			return sideWall;
		}
		return outline.findClosestSegment( insertPoint.plus( offset ), out, guess, false );
	}

	public void attachTo( Wall wall, Vector3 target, Editor editor )
	{
		ArrayList<Handle> holes = new ArrayList<Handle>();
		// locateSide fills holes, and its returned handle later limits the slide.
		Handle added = wall.locateSide( editor, holes, target );

		Offset3 axis = wall.getTransform( editor.outline );

		// move target onto the wall face
		Vector3 foot = new Vector3();
		Geometry.projectOntoLine( target, wall.start, wall.end, foot );
		// target is overwritten with the point on the wall face, half a thickness off the centerline
		// along axis.
		target.copyFrom( foot.plus( axis.scaled( wall.thickness / 2 ) ) );

		// difference between current rotation and the wall direction
		double theta1 = Geometry.getRotationAngle( matrix );
		// Angle from (0,-1,0) to axis about Z; an axis of (1,0,0) gives π/2.
		double theta2 = new Offset3( 0, -1, 0 ).signedAngleTo( axis, Offset3.UNIT_Z );
		double theta = theta1 - theta2;

		// nearly aligned: only translate, otherwise rotate to the wall
		Matrix4 full;
		// Below 0.1 rad the piece is only moved; otherwise it is turned to theta2 about the
		// target.
		if ( Math.abs( theta ) < 0.1 )
		{
			// axis is reused for the move vector, so in this case the trim and slide below use it
			// rather than the wall axis.
			axis = target.differenceTo( insertPoint );
			full = new Matrix4();
			full.setTranslation( axis );
		}
		else
			full = computeRotation( target, theta2 );

		// test the moved top frame against the wall
		Line fr = new Line( topFrame );
		fr.transform( full );
		// The result decides whether axis is added as an extra slide.
		boolean slide = Geometry.trimSegmentAgainstEdges( fr, added, holes, axis );

		if ( Math.abs( theta ) < 0.1 )
		{
			Offset3 off = target.differenceTo( insertPoint );
			if ( slide )
				off.add( axis );
			// Moves of 1 unit or less are skipped; otherwise the same offset drives both the
			// persisted transform and the derived geometry.
			if ( off.length() > 1 )
			{
				full.setTranslation( off );
				applyTransform( full );
				transform( off );
			}
		}
		else
		{
			if ( slide )		// additional slide
			{
				Matrix4 m = new Matrix4();
				m.setTranslation( axis );
				// The slide is multiplied in front, so it applies after the rotation.
				full.set( m.multiply( full ) );
			}

			applyTransform( full );
			// reposition rebuilds bounds and center from the same matrix that applyTransform
			// stored.
			reposition( full );
		}
	}


	// ---------------------------------------------------------------- Info handling

	public Annotation addInfo( String text, int colorLong, Vector3 pt )
	{
		// Appended with no duplicate check.
		Annotation info = new Annotation( colorLong, text, pt );
		infos.add( info );
		return info;
	}

	public boolean removeInfo( Vertex joint )
	{
		// Removes only the first annotation bound to joint.
		Annotation orig = findInfo( joint );
		if ( orig != null )
		{
			infos.remove( orig );
			return true;
		}
		return false;
	}

	public Annotation findInfo( Vertex joint )
	{
		for ( int i = 0; i < infos.size(); ++i )
		{
			Annotation info = infos.get( i );
			// Compared by identity, not equals, so only the very Vertex object matches.
			if ( info.joint == joint )
				return info;
		}
		return null;
	}
}
