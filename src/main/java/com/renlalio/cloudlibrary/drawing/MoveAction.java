/*
 * Records a pending handle move with its mode, offset and sort order, and replays it on the
 * handle.
 */
package com.renlalio.cloudlibrary.drawing;

class MoveAction
{
	int order = 0;
	Handle target;
	int mode;
	Offset3 offset;

	MoveAction(Handle target, int mode, Offset3 offset, int order)
	{
		this.target = target;
		this.mode = mode;
		this.offset = new Offset3(offset);
		
		this.order = order;
	}
	
	/**
	 * Modes 1, 2 and 3 go straight to applyMove; any other mode does nothing.
	 */
	public void apply()
	{
		Wall wall = target.owner;
		if (this.mode == 3)
		{
			target.applyMove(offset, 3);
		}
		else if (this.mode == 1)
		{
			target.applyMove(offset, 1);
		}
		else if (this.mode == 2)
		{
			target.applyMove(offset, 2);
		}
	}
}
