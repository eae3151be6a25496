/*
 * Checks for an app update while a spinning popup is shown over the anchor view. onPreExecute
 * builds and shows the popup, doInBackground loads the version bundle from the given URL, and
 * onPostExecute either reports the outcome in the popup text or opens the update screen. The
 * popup's dismiss listener sets the dismissed flag and drops every view and activity reference.
 * The later steps check that flag and leave the UI alone once the user has closed the popup.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.customview.DismissablePopup;
import com.renlalio.common.AppConfigUtil;

public class CheckUpdateTask extends AsyncTask<String, Integer, Bundle> {

	private Activity activity;
	private DismissablePopup dialog;
	private ImageView icon;
	private TextView dialogText;
	private View anchorView;

	private boolean dismissed;
	private boolean ignoreLatest;

	public CheckUpdateTask(Activity activity, View anchorView, boolean ignoreLatest) {
		this.ignoreLatest = true;
		this.activity = activity;
		this.ignoreLatest = ignoreLatest;
		this.anchorView = anchorView;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_check_update, null);
		icon = (ImageView) v.findViewById(R.id.waiting_icon);
		dialogText = (TextView) v.findViewById(R.id.waiting_dialog_text);

		dialog = new DismissablePopup(v);
		dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Set before the references below are cleared, because doInBackground and
				// onPostExecute read this flag to skip all work on the nulled fields.
				dismissed = true;
				icon.clearAnimation();
				dialog = null;
				icon = null;
				dialogText = null;
				activity = null;
				anchorView = null;
			}
		});

		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.rotate_loading);
		dialogText.setText(activity.getString(R.string.common_check_version_info));
		icon.startAnimation(anim);
		dialog.showAt(anchorView, Gravity.CENTER);
	}

	@Override
	protected Bundle doInBackground(String... params) {
		if(!dismissed) {
			String updateUrl = params[0];
			// params[0] must be the update URL; a null result is reported in onPostExecute as a
			// failed fetch.
			Bundle result = AppConfigUtil.loadCurrentBundle(activity, updateUrl);
			try {
				// The result is returned only after a one-second pause, so the spinner stays up at
				// least that long after the load.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return result;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bundle result) {
		super.onPostExecute(result);
		if(!dismissed) {
			icon.setVisibility(View.GONE);
			icon.clearAnimation();
			if(result == null) {
				dialogText.setText(activity.getString(R.string.common_get_online_version_info_fail));
			} else {
				String newVer = result.getString("name");
				if(TextUtils.isEmpty(newVer)) {
					dialogText.setText(activity.getString(R.string.common_get_online_version_info_error));
				} else {
					// When ignoreLatest is false the update screen opens even if the installed
					// version is already current. Only when it is true and isVersionAtLeast passes
					// does the popup show the up-to-date message, and then it stays open.
					if(ignoreLatest && AppConfigUtil.isVersionAtLeast(activity, newVer)) {
						dialogText.setText(activity.getString(R.string.common_your_version_is_lastest));
						activity = null;
						anchorView = null;
						return;
					} else {
						Intent i = new Intent();
						// The whole fetched bundle is passed to the update screen under "vdoc".
						i.putExtra("vdoc", result);
						((BaseActivity)activity).startActivityByName("com.renlalio.common.AutoupdateActivity", i);
						dialog.dismiss();
					}
				}
			}
		}
		activity = null;
		anchorView = null;
	}

}
