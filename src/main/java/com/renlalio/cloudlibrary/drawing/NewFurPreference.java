/*
 * Keeps the chosen row numbers in ascending order without duplicates; getSelected hands out the
 * live set, which callers change directly.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.Collection;
import java.util.TreeSet;

/**
 * The rows picked in the furniture grid; GridImageAdapter highlights them.
 */
public class NewFurPreference {

	private final TreeSet<Integer> selected = new TreeSet<Integer>();

	public Collection<Integer> getSelected() {
		return selected;
	}
}
