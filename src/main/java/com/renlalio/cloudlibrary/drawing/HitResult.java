/*
 * Hit-test outcome holding a kind code, a distance, and an index defaulting to -1.
 */
package com.renlalio.cloudlibrary.drawing;

public class HitResult
{
	public int kind;
	public double distance;
	public int index;
	
	public HitResult(int hitKind, double hitDistance)
	{
		kind = hitKind;
		distance = hitDistance;
		index = -1;
	}
}
