package com.renlalio.cloudlibrary.drawing;

import android.graphics.Bitmap;

import com.renlalio.cloudlibrary.activity.BaseActivity;

/**
 * The floor-plan drawing screen. Only the members the plan model reads are here; the screen itself
 * (layout, tools, dialogs, meter input) is still to be written.
 */
public class DrawRoomActivity extends BaseActivity {

	/** Screen size in pixels; ShapeRenderer sizes its buffer by it. */
	static int screenWidth;
	static int screenHeight;

	/** Whether the plan's sizes were confirmed (GeneralSet IsSure in the project file). */
	int isSure = 0;

	Bitmap activeMarker;
	Bitmap inactiveMarker;
	Bitmap moveIcon;

	EditState editState = new EditState();

	/** The current editing mode; 3 moves the picked part. */
	static class EditState {
		int mode = 0;
	}
}
