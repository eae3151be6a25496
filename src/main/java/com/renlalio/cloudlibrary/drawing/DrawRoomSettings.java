/*
 * Holds drawing-wide settings as mutable statics: the grid cell size in pixels, a palette of RGB
 * colors, and the name of a private preferences file. clearPreferences empties that file.
 * initGridUnit derives the grid size from the screen width, but only when gridUnit is 0.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 各种设置项
 */
public class DrawRoomSettings {

	//单位网格像素
	public static int gridUnit = 40;


	// 颜色
	public static int colorRed = Color.rgb(255, 0, 0);       // red;
	public static int colorDarkGray = Color.rgb(98, 98, 98);
	public static int colorBlack = Color.rgb(0, 0, 0);     // black;
	public static int colorOrange = Color.rgb(255, 97, 0);   // orange;
	public static int colorGray96 = Color.rgb(96, 96, 96);   // gray 96;
	public static int colorLightGray = Color.rgb(203, 203, 203);
	public static int colorBlack2 = Color.rgb(0, 0, 0);
	public static int colorLightGray2 = Color.rgb(203, 203, 203);

	public static int colorBlack3 = Color.rgb(0, 0, 0);
	public static int colorOrange2 = Color.rgb(255, 97, 0);   // orange;

	public static int colorDarkGray2 = Color.rgb(98, 98, 98);
	public static int colorBlue = Color.rgb(0, 105, 255);   // blue;
	public static int colorBlack4 = Color.rgb(0, 0, 0);
	public static int colorOrange3 = Color.rgb(255, 97, 0);   // orange;
	public static int colorGray96b = Color.rgb(96, 96, 96);   // gray 96;
	public static int colorDarkGray3 = Color.rgb(98, 98, 98);

	public static int colorCyan = Color.rgb(0, 255, 255);   // cyan;

	public static int colorBlack5 = Color.rgb(0, 0, 0);
	public static int colorOrange4 = Color.rgb(255, 97, 0);   // orange;
	public static int colorGray96c = Color.rgb(96, 96, 96);   // gray 96;

	// 设置文件
	public static final String PREFERENCES_NAME = "DrawRoomActivity.pre";

	/**
	 * Removes every key in the DrawRoomActivity.pre private preferences file; commit writes
	 * synchronously, and its boolean result is ignored.
	 */
	public static void clearPreferences(Activity context) {

		SharedPreferences settings = context.getSharedPreferences(
				DrawRoomSettings.PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();

		ed.clear().commit();
	}

	/**
	 * Recomputes gridUnit as one twentieth of the default display width, so a 1080-pixel-wide
	 * screen gives 54. Because gridUnit starts at 40, the branch runs only after something sets it
	 * to 0. Any exception leaves the old value in place.
	 */
	public static void initGridUnit(Context context){
		SharedPreferences settings = context.getSharedPreferences(
				DrawRoomSettings.PREFERENCES_NAME, Context.MODE_PRIVATE);
		try {
			if(gridUnit==0) {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int width = display.getWidth();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				// Integer division truncates, so a width of 1000 pixels gives 50 and a width of
				// 1010 also gives 50.
				gridUnit = width / 20;
			}
		}
		catch (Exception e)
		{

		}
	}
}
