package com.renlalio.cloudlibrary.drawing;

/**
 * Follows a drag from origin along one direction, locking in once the drag snaps to an axis.
 */
class DirectionTracker {

	Vector3 origin = null;
	Offset3 direction = null;
	boolean locked = false;
	int index;
	
	DirectionTracker(Vector3 origin, Offset3 direction, int index) {
		this.origin = new Vector3(origin);
		this.direction = new Offset3(direction);
		this.index = index;
		// Starts locked when the direction is already axis-aligned, meaning a component under 1
		// unit.
		if(Math.abs(this.direction.x) < 1 || Math.abs(this.direction.y) < 1) {
			this.locked = true;
		}
	}
	
	public boolean update(Vector3 newPoint, int snapTolerance) {
		
		Offset3 delta = snapDirection(origin, newPoint, snapTolerance);
		// A point on the origin gives no direction to lock to or project on: the one held stays.
		if (delta.length() == 0)
			return true;
		
		/* Have we already snapped to a cardinal direction? If so lock in. */
		if(!locked) {
			if(Math.abs(delta.x) < 1 || Math.abs(delta.y) < 1) {
				this.direction = delta;
				this.locked = true;
				return true;
			}
		}

		// Accepts points within 0.2 rad of the direction or its opposite. The direction is
		// rescaled to the projected length, which is negative when the point lies opposite.
		double angle = delta.signedAngleTo(this.direction, Offset3.UNIT_Z);
		
		if(Math.abs(angle) < 0.2 || Math.abs(angle - Math.PI) < 0.2 || Math.abs(angle - (Math.PI * 2)) < 0.2) {
			
			/* Project the delta vector on to the direction, and scale the direction accordingly. */
			double factor = Math.cos(angle) * newPoint.distanceTo(this.origin) / this.direction.length();
			this.direction = this.direction.scaled(factor);
			return true;
		}
		
		return false;
	}

	void advance(Vector3 newPoint) {

		// Projects onto the direction without the angle check in update.
		Offset3 delta = newPoint.differenceTo(origin);
		double angle = delta.signedAngleTo(direction, Offset3.UNIT_Z);
		double factor = delta.length() * Math.cos(angle) / direction.length();
		direction = direction.scaled(factor);
	}

	Offset3 snapDirection(Vector3 origin, Vector3 newPoint, int pixelThreshold) {

		Offset3 delta = newPoint.differenceTo(origin);
		
		// Snaps to an axis when one component is over 3 times the other and under the pixel
		// threshold.
		if(Math.abs(delta.x) / Math.abs(delta.y) > 3 && Math.abs(delta.y) < pixelThreshold) {
			delta.y = 0;
  		}
		else if(Math.abs(delta.y) / Math.abs(delta.x) > 3 && Math.abs(delta.x) < pixelThreshold) {
			delta.x = 0;
  	  	}
		
		return delta;
	}
	
	Vector3 getEndPoint() {
		return origin.plus(direction);
	}

}
