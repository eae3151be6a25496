package com.renlalio.cloudlibrary.drawing;

import java.util.Comparator;

class ValueComparator implements Comparator<Object>
{
	int sortFlags = 0;
	
	ValueComparator(int sortFlags)
	{
		this.sortFlags = sortFlags;
	}

	/**
	 * Casts to ArcPolyline and orders by area(). Bit 2 set gives ascending, otherwise descending,
	 * and equal areas return 0.
	 */
	public int compare(Object lhs, Object rhs)
	{
		ArcPolyline lhsArc = (ArcPolyline) lhs;
		ArcPolyline rhsArc = (ArcPolyline) rhs;
		double lhsValue = lhsArc.area();
		double rhsValue = rhsArc.area();

		if ((sortFlags & 2) == 2) return Double.compare(lhsValue, rhsValue);
		else return Double.compare(rhsValue, lhsValue);
	}
	
}
