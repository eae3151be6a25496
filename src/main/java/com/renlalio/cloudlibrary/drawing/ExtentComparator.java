package com.renlalio.cloudlibrary.drawing;

import java.util.Comparator;

/**
 * Casts to Label.Annotation, so any other type throws ClassCastException. Only left and top are
 * read.
 */
class ExtentComparator implements Comparator<Object>
{

	int sortFlags = 0;
	
	ExtentComparator(int sortFlags)
	{
		this.sortFlags = sortFlags;
	}
	
	public int compare(Object lhs, Object rhs)
	{
		Label.Annotation lhsNote = (Label.Annotation) lhs;
		Label.Annotation rhsNote = (Label.Annotation) rhs;

		double lhsExtent = 0;
		double rhsExtent = 0;
		
		// bit 1: compare the larger extent, otherwise the smaller one
		if ((sortFlags & 1) == 1)
		{
			lhsExtent = Math.max(lhsNote.left, lhsNote.top);
			rhsExtent = Math.max(rhsNote.left, rhsNote.top);
		}
		else
		{
			lhsExtent = Math.min(lhsNote.left, lhsNote.top);
			rhsExtent = Math.min(rhsNote.left, rhsNote.top);
		}
		
		// Bit 2 set gives ascending order, clear gives descending. Equal extents never return 0.
		if ((sortFlags & 2) == 2)
			return (lhsExtent > rhsExtent) ? 1 : -1;
		else
			return (lhsExtent < rhsExtent) ? 1 : -1;
	}
}
