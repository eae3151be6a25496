package com.renlalio.cloudlibrary.drawing;

import java.util.Comparator;

/**
 * Sorts the HullUtils Candidates by the lengths of the edges beside their vertex.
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
		Candidate lhsCandidate = (Candidate) lhs;
		Candidate rhsCandidate = (Candidate) rhs;

		double lhsExtent = 0;
		double rhsExtent = 0;
		
		// bit 1: compare the larger extent, otherwise the smaller one
		if ((sortFlags & 1) == 1)
		{
			lhsExtent = Math.max(lhsCandidate.prevLen, lhsCandidate.currLen);
			rhsExtent = Math.max(rhsCandidate.prevLen, rhsCandidate.currLen);
		}
		else
		{
			lhsExtent = Math.min(lhsCandidate.prevLen, lhsCandidate.currLen);
			rhsExtent = Math.min(rhsCandidate.prevLen, rhsCandidate.currLen);
		}
		
		// Bit 2 set gives ascending order, clear gives descending. Equal extents return 0.
		if ((sortFlags & 2) == 2)
			return Double.compare(lhsExtent, rhsExtent);
		else
			return Double.compare(rhsExtent, lhsExtent);
	}
}
