/*
 * Snapshots a handle together with its move mode and lock flag.
 */
package com.renlalio.cloudlibrary.drawing;

class MoveRecord
{
	Handle target;
	int mode;
	boolean locked;
	MoveRecord(MoveAction moveAction)
	{
		target = moveAction.target;
		mode = moveAction.mode;
		locked = false;
	}
	MoveRecord(Handle handle)
	{
		target = handle;
		// A state of 6 gives mode 2 from the low two bits, and locked is true from the bit with
		// value 4.
		mode = handle.state & 3;
		locked = (handle.state & 4) == 4 ? true : false;
	}
}
