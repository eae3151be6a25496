/*
 * Holds the message codes for stage messages, a bundle key for click positions and a debug flag.
 */
package com.renlalio.cloudlibrary.drawing;

public class DrawConstants {
	public static final int WHAT_STAGE = 1;
	public static final int WHAT_LAST_STAGE = 2;
	public static final String KEY_CLICK_POSITION = "bundle_click_position";
	
	public static final boolean DEBUG_ENABLED = false;
}
