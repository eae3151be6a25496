package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Caches display metrics in static fields shared by the whole process, and reads them from the
 * display only while a cached value is still 0.
 */
public class ScreenMetrics {
	
	public static int scrollFlag = 0;
	
	/**屏幕密度*/
	public static float screenDensity;
	
	/**屏幕高、宽*/
	public static int screenHeight , screenWidth , scrollX , scrollY;
	
	public static boolean screenDensityDirty;
	
	public static boolean flagB;
	public static boolean flagD;
	public static boolean flagC;
	
	/**
	 * 初始化屏幕属性
	 * @param context Activity 
	 */
	public static void initScreenMetrics(Activity context){
		// After the first successful read the cached size is reused. A later rotation or display
		// change is not picked up here.
		if(screenDensity==0||screenWidth==0||screenHeight==0){
			DisplayMetrics metric = new DisplayMetrics();  
			context.getWindowManager().getDefaultDisplay().getMetrics(metric);
			screenDensity = metric.density;
			screenHeight = metric.heightPixels;
			screenWidth = metric.widthPixels;
		}
		// Scroll offsets are reset on every call, even when the metrics are already cached.
		scrollX = 0;
		scrollY = 0;
	}
	
	/**
	 * 获取屏幕的高
	 * @param context Activity
	 * @return int
	 */
	public static int getScreenHeight(Activity context){
		// Refills all three cached values, not just the height, when either dimension is still 0.
		if(screenWidth==0||screenHeight==0){
			DisplayMetrics metric = new DisplayMetrics();  
			context.getWindowManager().getDefaultDisplay().getMetrics(metric);
			screenDensity = metric.density;
			screenHeight = metric.heightPixels;
			screenWidth = metric.widthPixels;
		}
		return screenHeight;
	}
	
	/**
	 * 获取屏幕的宽
	 * @param context Activity
	 * @return int
	 */
	public static int getScreenWidth(Activity context){
		
		if(screenWidth==0||screenHeight==0){
			DisplayMetrics metric = new DisplayMetrics();  
			context.getWindowManager().getDefaultDisplay().getMetrics(metric);
			screenDensity = metric.density;
			screenHeight = metric.heightPixels;
			screenWidth = metric.widthPixels;
		} 
		return screenWidth;
	}
	
	/**
	 * Bubble sort in place: the passed array is modified and the same reference is returned. For
	 * example, {3,1,2} becomes {1,2,3}. An empty array is returned unchanged, and null throws
	 * NullPointerException.
	 */
	public int[] sortAscending(int[] array){
		
		 for(int i=array.length-1;i>=0;i--){
			 for(int j=0;j<i;j++){
				 if(array[j]>array[j+1]){
					 int t = array[j];
					 array[j] = array[j+1];
					 array[j+1] = t;
				 }
			 }
		 }
		 return array;
	}
	
	
}
