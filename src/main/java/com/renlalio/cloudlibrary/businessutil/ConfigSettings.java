package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.common.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSettings {

	/**
	 * 检测配置文件版本是否更新，如果有更新，则使用资源中的默认配置值更新之。
	 * @param context Context
	 */
	public static void checkConfigVersion(Context context){
		// A stored version that is empty or differs from the CONFIG_VERSION resource counts as an
		// upgrade. Every key written by saveDefaultSettings is then reset to its resource value,
		// overwriting what the user or server had stored.
		String cfgver = PreferenceStore.getInstance().getStringOrDefault(PreferenceKeys.configVersion, "");
		String version = context.getResources().getString(R.string.CONFIG_VERSION);
		
		if(TextUtils.isEmpty(cfgver)||!cfgver.equals(version)){
			//升级了，配置文件重置
			
			saveDefaultSettings(context);
		}
	}
	
	/**
	 * Expects {"string":[{"name":...,"content":...}, ...]}. All writes go into one editor and are
	 * committed together at the end. A null json writes nothing.
	 */
	public static void saveSettingsFromJson(Context context , JSONObject json){
		if(json==null) return ;
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			// A missing "string" array throws JSONException before any write. A non-object element
			// throws mid-loop, which also skips the commit. In both cases the stored settings stay
			// as they were.
			JSONArray strings = json.getJSONArray("string");
			
			for(int i=0;i<strings.length();i++){
				JSONObject str = strings.getJSONObject(i);
				String name = str.optString("name", "null");
				if("USER_REMNAME".equals(name)||"USER_REMPASSWORD".equals(name)||"key_url_order".equals(name)||"key_url_order_comment".equals(name)){
					//these keys are never overwritten here.
					continue;
				}
				// An absent, empty or "null" content leaves the existing stored value for that key
				// untouched.
				String content = str.optString("content", "null");
				if("".equals(content)||"null".equals(content)){
					
				}else if("true".equals(content)||"false".equals(content)){
					boolean flag = Boolean.parseBoolean(content);
					editor.putBoolean(name, flag);
				}else if("CLIENT_STAGE".equals(name)||"TEMPCLIENT_MAXCNT".equals(name)||"TEMPCLIENT_MERGEMODE".equals(name)||"NEWROOM_OPTION".equals(name)||"AVALIBLE_WORKMODE".equals(name)||"AVALIBLE_CONTINUEDRAW".equals(name)){
					//integer-valued settings
					try{
						int val = Integer.parseInt(content);
						editor.putInt(name, val);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}else{
					editor.putString(name, content);
				}
			}
			
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes every default from string resources and commits them in one batch. Booleans use
	 * Boolean.parseBoolean, so any text other than "true" (any case) gives false.
	 */
	private static void saveDefaultSettings(Context context){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("SETTING_PUSH", Boolean.parseBoolean(context.getResources().getString(R.string.SETTING_PUSH)));
		editor.putBoolean(PreferenceKeys.userTempLogin, Boolean.parseBoolean(context.getResources().getString(R.string.USER_TEMP_LOGIN)));
		editor.putBoolean("USER_REMPASS", Boolean.parseBoolean(context.getResources().getString(R.string.USER_REMPASS)));
		editor.putBoolean("SHARE_LOCATION", Boolean.parseBoolean(context.getResources().getString(R.string.SHARE_LOCATION)));
		editor.putBoolean("BACK_DOOR", Boolean.parseBoolean(context.getResources().getString(R.string.BACK_DOOR)));
		editor.putBoolean("WEB_LOGIN", Boolean.parseBoolean(context.getResources().getString(R.string.WEB_LOGIN)));
		editor.putBoolean("BLUE_TOOTH", Boolean.parseBoolean(context.getResources().getString(R.string.BLUE_TOOTH)));
		editor.putBoolean("KEY_BLUE_LIST_SHOW", Boolean.parseBoolean(context.getResources().getString(R.string.KEY_BLUE_LIST_SHOW)));
		editor.putBoolean("CUSTOMER_BLUE", Boolean.parseBoolean(context.getResources().getString(R.string.CUSTOMER_BLUE)));
		editor.putBoolean("CONTINUOUS_LABEL_MODE", Boolean.parseBoolean(context.getResources().getString(R.string.CONTINUOUS_LABEL_MODE)));
		editor.putBoolean("INVALIDCUSTOM_DIALOG", Boolean.parseBoolean(context.getResources().getString(R.string.INVALIDCUSTOM_DIALOG)));
		editor.putBoolean("SETTING_BURST", Boolean.parseBoolean(context.getResources().getString(R.string.SETTING_BURST)));
		editor.putBoolean("drawroom_show_tooltip1", Boolean.parseBoolean(context.getResources().getString(R.string.key_drawroom_show_tooltip1)));
		editor.putBoolean("drawroom_show_tooltip2", Boolean.parseBoolean(context.getResources().getString(R.string.key_drawroom_show_tooltip2)));
		editor.putBoolean("drawroom_show_tooltip3", Boolean.parseBoolean(context.getResources().getString(R.string.key_drawroom_show_tooltip3)));
		editor.putBoolean("drawroom_show_tooltip4", Boolean.parseBoolean(context.getResources().getString(R.string.key_drawroom_show_tooltip4)));
		editor.putBoolean("SETTING_USERCAM", Boolean.parseBoolean(context.getResources().getString(R.string.SETTING_USERCAM)));
		editor.putBoolean("SETTING_HIGHQUALITY", Boolean.parseBoolean(context.getResources().getString(R.string.SETTING_HIGHQUALITY)));
		editor.putBoolean("SETTING_PICMODE", Boolean.parseBoolean(context.getResources().getString(R.string.SETTING_PICMODE)));
		editor.putBoolean("SETTING_KEYBOARD", Boolean.parseBoolean(context.getResources().getString(R.string.SETTING_KEYBOARD)));
		editor.putBoolean("SHOW_HELPDLG_INDIM", Boolean.parseBoolean(context.getResources().getString(R.string.SHOW_HELPDLG_INDIM)));
		editor.putBoolean("AUTOCONTACTS", Boolean.parseBoolean(context.getResources().getString(R.string.AUTOCONTACTS)));
		editor.putBoolean("UIUPLOAD_TEMP", Boolean.parseBoolean(context.getResources().getString(R.string.UIUPLOAD_TEMP)));
		editor.putBoolean("WIFI_UPLOAD", Boolean.parseBoolean(context.getResources().getString(R.string.WIFI_UPLOAD)));
		// Integer.parseInt throws NumberFormatException on a non-numeric resource. That aborts the
		// method before commit, so no default is saved and the exception reaches
		// checkConfigVersion.
		editor.putInt("CLIENT_STAGE", Integer.parseInt(context.getResources().getString(R.string.CLIENT_STAGE)));
		editor.putInt("TEMPCLIENT_MAXCNT", Integer.parseInt(context.getResources().getString(R.string.TEMPCLIENT_MAXCNT)));
		editor.putInt("TEMPCLIENT_MERGEMODE", Integer.parseInt(context.getResources().getString(R.string.TEMPCLIENT_MERGEMODE)));
		editor.putBoolean("TEMPCLIENT_FROMSERVER", Boolean.parseBoolean(context.getResources().getString(R.string.TEMPCLIENT_FROMSERVER)));
		editor.putBoolean("USEMAP", Boolean.parseBoolean(context.getResources().getString(R.string.USEMAP)));
		editor.putBoolean("MULTISMS", Boolean.parseBoolean(context.getResources().getString(R.string.MULTISMS)));
		editor.putBoolean("CLIENT_DETAIL", Boolean.parseBoolean(context.getResources().getString(R.string.CLIENT_DETAIL)));
		editor.putBoolean("CLIENT_SEND", Boolean.parseBoolean(context.getResources().getString(R.string.CLIENT_SEND)));
		editor.putBoolean("MD5FILE", Boolean.parseBoolean(context.getResources().getString(R.string.CLIENT_MD5FILE)));
		editor.putBoolean("CLIENT_LABEL", Boolean.parseBoolean(context.getResources().getString(R.string.CLIENT_LABEL)));
		editor.putBoolean("CLIENT_REFRENCE", Boolean.parseBoolean(context.getResources().getString(R.string.CLIENT_REFRENCE)));
		editor.putBoolean("CLIENT_BOOKIN", Boolean.parseBoolean(context.getResources().getString(R.string.CLIENT_BOOKIN)));
		editor.putBoolean("MEASURE_CLARIFICATION", Boolean.parseBoolean(context.getResources().getString(R.string.MEASURE_CLARIFICATION)));
		editor.putBoolean("BLE_MEMBERCENTER", Boolean.parseBoolean(context.getResources().getString(R.string.AVALIBLE_MEMBERCENTER)));
		editor.putInt("NEWROOM_OPTION", Integer.parseInt(context.getResources().getString(R.string.NEWROOM_OPTION)));
		editor.putBoolean("DRAWINGBTN_ONLIST", Boolean.parseBoolean(context.getResources().getString(R.string.DRAWINGBTN_ONLIST)));
		editor.putBoolean("DRAWROOM_ENABLE", Boolean.parseBoolean(context.getResources().getString(R.string.DRAWROOM_ENABLE)));
		editor.putInt("AVALIBLE_WORKMODE", Integer.parseInt(context.getResources().getString(R.string.AVALIBLE_WORKMODE)));
		editor.putBoolean("USEFURN", Boolean.parseBoolean(context.getResources().getString(R.string.USEFURN)));
		editor.putBoolean("USEMATCH", Boolean.parseBoolean(context.getResources().getString(R.string.USEMATCH)));
		editor.putBoolean("USECLOUDPLAN", Boolean.parseBoolean(context.getResources().getString(R.string.USECLOUDPLAN)));
		editor.putBoolean("USEARRANGE", Boolean.parseBoolean(context.getResources().getString(R.string.USEARRANGE)));
		editor.putBoolean("PICONWALL", Boolean.parseBoolean(context.getResources().getString(R.string.PICONWALL)));
		editor.putBoolean("SPARRANGE", Boolean.parseBoolean(context.getResources().getString(R.string.SPARRANGE)));
		editor.putInt("AVALIBLE_CONTINUEDRAW", Integer.parseInt(context.getResources().getString(R.string.AVALIBLE_CONTINUEDRAW)));
		editor.putString(PreferenceKeys.urlWdzp, context.getResources().getString(R.string.key_url_wdzp));
		editor.putString(PreferenceKeys.urlUploadImage, context.getResources().getString(R.string.key_url_upload_image));
		editor.putString(PreferenceKeys.urlUploadImage2, context.getResources().getString(R.string.key_url_upload_image2));
		editor.putString(PreferenceKeys.urlUploadXtd, context.getResources().getString(R.string.key_url_upload_xtd));
		editor.putString(PreferenceKeys.urlUploadHead, context.getResources().getString(R.string.key_url_upload_head));
		editor.putString(PreferenceKeys.urlRequestHead, context.getResources().getString(R.string.key_url_requst_head));
		editor.putString(PreferenceKeys.urlApplyPrivate, context.getResources().getString(R.string.key_url_apply_private));
		editor.putString(PreferenceKeys.urlApplyPrivatePar, context.getResources().getString(R.string.key_url_apply_private_par));
		editor.putString(PreferenceKeys.urlDeleteResrc, context.getResources().getString(R.string.key_url_deleteresrc));
		editor.putString(PreferenceKeys.urlDeleteResrcPar, context.getResources().getString(R.string.key_url_deleteresrc_par));
		editor.putString(PreferenceKeys.urlDeleteResrcBat, context.getResources().getString(R.string.key_url_deleteresrcbat));
		editor.putString(PreferenceKeys.urlDeleteResrcBatPar, context.getResources().getString(R.string.key_url_deleteresrcbat_par));
		editor.putString(PreferenceKeys.urlReqDeleteRoom, context.getResources().getString(R.string.key_url_reqdeleteroom));
		editor.putString(PreferenceKeys.urlReqDeleteRoomPar, context.getResources().getString(R.string.key_url_reqdeleteroom_par));
		editor.putString("key_url_delete_customer", context.getResources().getString(R.string.key_url_delete_customer));
		editor.putString("key_url_customer_info", context.getResources().getString(R.string.key_url_customer_info));
		editor.putString("key_url_match", context.getResources().getString(R.string.key_url_match));
		editor.putString("key_url_cloudplan", context.getResources().getString(R.string.key_url_cloudplan));
		editor.putString("key_url_arrange", context.getResources().getString(R.string.key_url_arrange));
		editor.putString(PreferenceKeys.urlAsync, context.getResources().getString(R.string.key_url_async));
		editor.putString(PreferenceKeys.urlUploadCrashs, context.getResources().getString(R.string.key_url_upload_crashs));
		editor.putString(PreferenceKeys.urlOrder, context.getResources().getString(R.string.key_url_order));
		editor.putString(PreferenceKeys.urlCustomer, context.getResources().getString(R.string.key_url_customer));
		editor.putString(PreferenceKeys.urlRecommendGallery, context.getResources().getString(R.string.key_url_recommend_gallery));
		editor.putString(PreferenceKeys.urlRecommendGalleryPar, context.getResources().getString(R.string.key_url_recommend_gallery_par));
		editor.putString(PreferenceKeys.urlRecommendDetail, context.getResources().getString(R.string.key_url_recommend_detail));
		editor.putString(PreferenceKeys.urlOrderComment, context.getResources().getString(R.string.key_url_order_comment));
		editor.putString(PreferenceKeys.urlHelp, context.getResources().getString(R.string.key_url_help));
		editor.putString(PreferenceKeys.urlFeedback, context.getResources().getString(R.string.key_url_feedback));
		editor.putString(PreferenceKeys.urlJifen, context.getResources().getString(R.string.key_url_jifen));
		editor.putString(PreferenceKeys.urlBackenRefresh, context.getResources().getString(R.string.key_url_backen_refresh));
		editor.putString(PreferenceKeys.urlXiaoguo, context.getResources().getString(R.string.key_url_xiaoguo));
		editor.putString(PreferenceKeys.urlAddtempYf, context.getResources().getString(R.string.key_url_addtemp_yf));
		editor.putString(PreferenceKeys.urlShare1, context.getResources().getString(R.string.key_url_share1));
		editor.putString(PreferenceKeys.urlUploadCustomer, context.getResources().getString(R.string.key_url_upload_customer));
		editor.putString(PreferenceKeys.urlUploadRoomLabel, context.getResources().getString(R.string.key_url_upload_room_label));
		editor.putString(PreferenceKeys.urlPushMeCustomer, context.getResources().getString(R.string.key_url_push_me_customer));
		editor.putString(PreferenceKeys.urlHomeTribeActivity, context.getResources().getString(R.string.key_url_home_tribe_activity));
		editor.putString(PreferenceKeys.urlQrcode, context.getResources().getString(R.string.key_url_qrcode));
		editor.putString(PreferenceKeys.urlSjsxy, context.getResources().getString(R.string.key_url_sjsxy));
		editor.putString(PreferenceKeys.urlGood, context.getResources().getString(R.string.key_url_good));
		editor.putString(PreferenceKeys.urlLcck, context.getResources().getString(R.string.key_url_lcck));
		editor.putString(PreferenceKeys.urlAttache, context.getResources().getString(R.string.key_url_attache));
		editor.putString(PreferenceKeys.urlLcdj, context.getResources().getString(R.string.key_url_lcdj));
		editor.putString("url_yf_login", context.getResources().getString(R.string.url_yf_login));
		// The version is written in the same commit as the defaults. The next checkConfigVersion
		// therefore sees a match and does not reset again, unless the commit failed.
		editor.putString(PreferenceKeys.configVersion, context.getResources().getString(R.string.CONFIG_VERSION));

		editor.commit();
	}
}
