/*
 * Manages the login session: the privilege check, logout behind a confirmation popup, opening the
 * login screen, and brand checks on the saved account. Logout and a brand mismatch both call the
 * user manager's logout and PushSwitch.stopPush before login is opened. The login screen opens in
 * one of two ways. From any Context it starts as a new task, which is the path used when a token
 * is rejected. From an Activity it starts for result, with CLEAR_TOP set and a request code
 * derived from the login string resource id.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.customview.DismissablePopup;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.CommonUtils;
import com.renlalio.cloudlibrary.R;

public class LoginSessionUtil {

	/**
	 * 判断用户是否有权限
	 */
	public static boolean hasPrivilege() {
		PreferenceStore preference = PreferenceStore.getInstance();
		String priv = preference.getStringOrDefault("priv", "");
		// An absent or non-numeric value leaves p at 8. The result is true only when bit 8 is
		// clear: "4" gives true, "12" gives false, and a missing value gives false.
		int p = 8;
		try {
			p = Integer.parseInt(priv);
		} catch (NumberFormatException e) {
		}
		boolean hasPrivilege = (p & 8) != 8;
		return hasPrivilege;
	}

	/**
	 * 显示离开当前账号弹出框
	 */
	public static void showExitPopup(final BaseActivity activity) {
		// The popup anchors to the about_me view, so the calling activity's layout has to contain
		// it; it opens at bottom center.
		View parent = activity.findViewById(R.id.about_me);
		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.popupwindow_exit_login, null);
		TextView exist = (TextView) contentView.findViewById(R.id.tv_exist);
		TextView cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
		final DismissablePopup popup = new DismissablePopup(contentView);
		exist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				exitLogin(activity);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.showAt(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * 退出当前账号
	 */
	public static void exitLogin(BaseActivity activity) {
		// In offline mode, logout and the push shutdown are skipped and login opens directly.
		// Online, logout needs a network; without one the user stays logged in and only sees a
		// message.
		if (!YfApplication.offlineMode) {
			if (CommonUtils.isNetworkAvailable(activity)) {
				((YfApplication)activity.getApplication()).getUserManager().logout();
				PushSwitch.stopPush(activity);
				// false reaches the login screen in the canBack extra.
				startLoginForResultWithBack(activity, false);
			} else {
				activity.showMessage(R.string.common_exit_tip);
			}
		} else {
			startLoginForResultWithBack(activity, false);
		}
	}

	public static void handleTokenInvalid(final Context context) {
		Toast.makeText(context, context.getString(R.string.common_token_invalid), Toast.LENGTH_SHORT).show();
		// startLoginActivity adds NEW_TASK, so this also works from a non-Activity context such as
		// the upload task's context.
		startLoginActivity(context);
	}
	
	/**
	 * 跳转登陆页面
	 */
	public static void startLoginActivity(Context context) {
		Class<? extends Activity> loginActivityClass = AppConfig.getLoginActivityClass(context);
		Intent intent = new Intent(context, loginActivityClass);
		// Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * 开启登陆页面
	 */
	public static void startLoginForResult(Activity activity) {
		Class<? extends Activity> loginActivityClass = AppConfig.getLoginActivityClass(activity);
		Intent intent = new Intent(activity, loginActivityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The request code is the login string id passed through toUnsignedShort, so a result
		// handler has to compare against the same expression; CLEAR_TOP brings an existing login
		// activity in the task forward and clears what sits above it.
		activity.startActivityForResult(intent, CommonUtils.toUnsignedShort(R.string.common_login));
	}

	/**
	 * 开启登陆页面，可选择是否返回
	 */
	public static void startLoginForResultWithBack(Activity activity, boolean canBack) {
		Class<? extends Activity> loginActivityClass = AppConfig.getLoginActivityClass(activity);
		Intent intent = new Intent(activity, loginActivityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("canBack", canBack);
		activity.startActivityForResult(intent, CommonUtils.toUnsignedShort(R.string.common_login));
	}

	/**
	 * 检查品牌
	 * 
	 * @return true,品牌匹配；false,品牌不兼容
	 */
	public static boolean checkBrandValid(final Activity activity) {
		PreferenceStore preference = PreferenceStore.getInstance();
		String savedBrand = preference.getStringOrDefault("userBrand", "");
		String appBrand = AppConfig.getBrandId(activity);
		// A saved brand of HK passes without any comparison. Otherwise the app brand must match
		// the saved one, ignoring case. On a mismatch the session ends at once, and false is
		// returned while the dialog is still showing; the dialog's only button opens login.
		if ("HK".equals(savedBrand)) {
			return true;
		} else if (appBrand.compareToIgnoreCase(savedBrand) != 0) {
			((YfApplication)activity.getApplication()).getUserManager().logout();
			PushSwitch.stopPush(activity);
			AlertDialog.Builder brandBuilder = new AlertDialog.Builder(activity);
			brandBuilder.setTitle(activity.getString(R.string.common_tip));
			brandBuilder.setMessage(activity.getString(R.string.brand_error));
			brandBuilder.setCancelable(false);
			brandBuilder.setPositiveButton(activity.getString(R.string.common_comfirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startLoginForResult(activity);
				}
			});
			brandBuilder.show();
			return false;
		}
		return true;
	}

	/**
	 * 品牌不符时提示重新登录或下载对应应用
	 */
	public static void showBrandErrorDialog(final Activity activity, final View v) {
		PreferenceStore preference = PreferenceStore.getInstance();
		String savedBrand = preference.getStringOrDefault("userBrand", "");
		String appBrand = AppConfig.getBrandId(activity);
		// Unlike checkBrandValid, this has no HK exception. The dialog can also be cancelled,
		// which leaves the user logged out with no screen opened.
		if (appBrand.compareToIgnoreCase(savedBrand) != 0) {
			((YfApplication)activity.getApplication()).getUserManager().logout();
			PushSwitch.stopPush(activity);
			AlertDialog.Builder brandBuilder = new AlertDialog.Builder(activity);
			brandBuilder.setTitle(activity.getString(R.string.common_tip));
			brandBuilder.setMessage(activity.getString(R.string.not_sp_brand_error));
			brandBuilder.setCancelable(true);
			brandBuilder.setPositiveButton(activity.getString(R.string.common_relogin), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startLoginForResult(activity);
				}
			});
			brandBuilder.setNegativeButton(activity.getString(R.string.common_download_weiyi), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Odd build versions download from the beta URL and others from the release
					// URL; v is handed to CheckUpdateTask.
					if (BusinessHelper.isOddBuildVersion(activity)) {
						new CheckUpdateTask(activity, v, false).execute(activity.getString(R.string.url_app_wy_beta));
					} else {
						new CheckUpdateTask(activity, v, false).execute(activity.getString(R.string.url_app_wy));
					}
				}
			});
			brandBuilder.show();
		}
	}

}
