/*
 * Reads app-wide settings from Android string and string-array resources, so each build's
 * resources decide which features are on, which brand is active and which third-party keys are
 * used. Feature switches count as on only when the resource text is exactly "true". Room lookups
 * pair the room_type and room_id arrays by index. The other getters return resource text as it is,
 * or parse it with a fallback.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;

import com.renlalio.cloudlibrary.R;

public class AppConfig {
	/**
	 * The test is case-sensitive: "True", " true", "1" or any text other than exactly "true" turns
	 * the feature off. Every is...Enabled method below uses this same comparison.
	 */
	public static boolean isCustomCameraEnabled(Context context) {
		return "true".equals(context.getString(R.string.SWITCH_CUSTOM_CAMERA));
	}

	public static boolean isCustomKeyboardEnabled(Context context) {
		return "true".equals(context.getString(R.string.SWITCH_CUSTOM_KEYBOARD));
	}
	
	public static boolean isPhotoAccuracyEnabled(Context context) {
		return "true".equals(context.getString(R.string.SWITCH_PHOTO_ACCURACY));
	}
	
	public static boolean isOrderManagerEnabled(Context context) {
		return "true".equals(context.getString(R.string.ORDER_MANAGER));
	}
	
	public static boolean isMyDesignIslandEnabled(Context context) {
		return "true".equals(context.getString(R.string.MY_DESIGN_ISLAND));
	}
	
	public static boolean isNearCustomerEnabled(Context context) {
		return "true".equals(context.getString(R.string.NEAR_CUSTOMER));
	}
	
	public static boolean isYuntaiMeasureEnabled(Context context) {
		return "true".equals(context.getString(R.string.YUNTAI_MEASURE));
	}
	
	public static boolean isMeasureTipEnabled(Context context) {
		return "true".equals(context.getString(R.string.MEASURE_TIP));
	}
	
	public static boolean isShijingAnliEnabled(Context context) {
		return "true".equals(context.getString(R.string.SHIJING_ANLI));
	}
	
	public static boolean isOnekeyUploadEnabled(Context context) {
		return "true".equals(context.getString(R.string.ONEKEY_UPLOAD));
	}
	
	public static boolean isMergeCustomerEnabled(Context context) {
		return "true".equals(context.getString(R.string.MERGE_CUSTOMER));
	}
	
	public static boolean isBluetoothListEnabled(Context context) {
		return "true".equals(context.getString(R.string.BLUETOOTH_LIST));
	}
	
	public static boolean isDataBackupEnabled(Context context) {
		return "true".equals(context.getString(R.string.DATA_BACKUP));
	}
	
	public static boolean isMeasureRegisterEnabled(Context context) {
		return "true".equals(context.getString(R.string.MEASURE_REGISTER));
	}
	
	public static boolean isCustomerNeedEnabled(Context context) {
		return "true".equals(context.getString(R.string.CUSTOMER_NEED));
	}
	
	public static boolean isGouTongBaoEnabled(Context context) {
		return "true".equals(context.getString(R.string.GOU_TONG_BAO));
	}
	
	public static boolean isMeasureMagazineEnabled(Context context) {
		return "true".equals(context.getString(R.string.MEASURE_MAGAZINE));
	}
	
	public static boolean isMyWorksEnabled(Context context) {
		return "true".equals(context.getString(R.string.MY_WORKS));
	}
	
	public static boolean isTeachingVideoEnabled(Context context) {
		return "true".equals(context.getString(R.string.TEACHING_VIDEO));
	}
	
	public static boolean isSendToComputerEnabled(Context context) {
		return "true".equals(context.getString(R.string.SEND_TO_COMPUTER));
	}
	
	public static boolean isSendToWeixinEnabled(Context context) {
		return "true".equals(context.getString(R.string.SEND_TO_WEIXIN));
	}
	
	public static boolean isMessageCenterEnabled(Context context) {
		return "true".equals(context.getString(R.string.MESSAGE_CENTER));
	}
	
	public static boolean isSoftwareMeasureEnabled(Context context) {
		return "true".equals(context.getString(R.string.SOFTWARE_MEASURE));
	}

	/**
	 * Pairs the arrays by position, so room_id[i] belongs to room_type[i] and both arrays must
	 * stay in the same order. If room_type is shorter than room_id, a match past its end throws
	 * ArrayIndexOutOfBoundsException. Returns the name for the first matching id, or "" when none
	 * matches; a null id matches nothing.
	 */
	public static String findRoomNameById(Context context, String id) {
		String[] roomNames = getRoomTypes(context);
		String[] roomIds = getRoomIds(context);
		for (int i = 0; i < roomIds.length; i++) {
			if (roomIds[i].equals(id))
				return roomNames[i];
		}
		return "";
	}

	/**
	 * This is the reverse of findRoomNameById. It loops over room_id's length but reads room_type
	 * at each index. When two rooms share a name, the id of the first one is returned; an unknown
	 * name gives "".
	 */
	public static String findRoomIdByName(Context context, String name) {
		String[] roomNames = getRoomTypes(context);
		String[] roomIds = getRoomIds(context);
		for (int i = 0; i < roomIds.length; i++) {
			if (roomNames[i].equals(name))
				return roomIds[i];
		}
		return "";
	}

	public static String[] getRoomTypes(Context context) {
		return context.getResources().getStringArray(R.array.room_type);
	}

	public static String[] getRoomIds(Context context) {
		return context.getResources().getStringArray(R.array.room_id);
	}

	public static String getBrandId(Context context) {
		return context.getResources().getString(R.string.BRAND_ID);
	}

	/**
	 * Brand checks ignore case, so "YF" and "yf" both match, but the whole id is compared without
	 * trimming.
	 */
	public static boolean isBrandYf(Context context) {
		return getBrandId(context).equalsIgnoreCase("yf");
	}

	public static boolean isBrandWy(Context context) {
		return getBrandId(context).equalsIgnoreCase("wy");
	}

	public static boolean isBrandSp(Context context) {
		return getBrandId(context).equalsIgnoreCase("sp");
	}

	public static String getQqAppKey(Context context) {
		return context.getString(R.string.QQ_APP_KEY);
	}

	public static String getBaiduTtsAppId(Context context) {
		return context.getString(R.string.BAIDUTTS_APPID_KEY);
	}

	public static String getBaiduTtsApiKey(Context context) {
		return context.getString(R.string.BAIDUTTS_API_KEY);
	}

	public static String getBaiduTtsSecretKey(Context context) {
		return context.getString(R.string.BAIDUTTS_SECRET_KEY);
	}

	public static String getWeixinShareKey(Context context) {
		return context.getString(R.string.WEIXIN_SHARE_KEY);
	}

	public static String getPushApiKey(Context context) {
		return context.getString(R.string.PUSH_API_KEY);
	}

	/**
	 * Falls back to 3 whenever introduce_count is not a plain integer. For example, "three" or "
	 * 4" with a leading space both give 3, while "05" parses to 5.
	 */
	public static int getIntroduceCount(Context context) {
		String count = context.getString(R.string.introduce_count);
		try {
			return Integer.parseInt(count);
		} catch (NumberFormatException e) {
			return 3;
		}
	}

	/**
	 * login_activity holds a fully qualified class name that is resolved by reflection. If no
	 * class has that name, the stack trace is printed and null is returned, so callers must handle
	 * null.
	 */
	public static Class getLoginActivityClass(Context context) {
		String cls = context.getString(R.string.login_activity);
		try {
			return Class.forName(cls);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getBrandPrivatePermission(Context context) {
		return context.getString(R.string.brand_private_permission);
	}

}
