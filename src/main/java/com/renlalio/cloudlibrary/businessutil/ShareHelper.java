/*
 * Offers a share popup for a piece of text, anchored on the activity's lc_report view, with three
 * targets: WeChat chat, QQ, or a caller-supplied rewrite action. WeChat sharing sends a text
 * message through the WeChat SDK. QQ sharing starts QQ's share activity directly with a plain-text
 * intent and shows a toast if that fails.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.customview.DismissablePopup;
import com.renlalio.common.utils.AppUtils;

public class ShareHelper {

	/**
	 * Hides the soft keyboard before showing the popup. The activity must have a view with id
	 * lc_report, and the WeChat button always sends to a single chat, never to the timeline.
	 */
	public static void showShareMenu(final Activity activity, final String text, final View.OnClickListener listener) {
		AppUtils.hideSoftKeyboard(activity);
		View contentView = activity.getLayoutInflater().inflate(R.layout.popupwindow_measure_report, null);
		Button wxImageBtn = (Button) contentView.findViewById(R.id.btn_wx_share);
		Button qqImageBtn = (Button) contentView.findViewById(R.id.btn_qq_share);
		TextView writeBtn = (TextView) contentView.findViewById(R.id.btn_rewrite);
		final DismissablePopup popWindow = new DismissablePopup(contentView);
		wxImageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareText(activity, text, false);
				popWindow.dismiss();
			}
		});
		qqImageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareToQQ(activity, text);
				popWindow.dismiss();
			}
		});
		writeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// listener must not be null; it receives the tapped button's view before the popup
				// closes.
				listener.onClick(v);
				popWindow.dismiss();
			}
		});
		popWindow.showAt(activity.findViewById(R.id.lc_report), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * toTimeline true posts to the timeline scene; false sends to a single chat session.
	 */
	public static void shareText(Context context, String txt, boolean toTimeline) {
		// Each call creates and registers a new API instance, and sendReq is called with no
		// installed-app or version check first.
		String key = AppConfig.getWeixinShareKey(context);
		IWXAPI api = WXAPIFactory.createWXAPI(context, key, true);
		api.registerApp(key);

		WXTextObject textObj = new WXTextObject();
		textObj.text = txt;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = txt;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Uses the same scheme as CustomerZipShare.buildUniqueId; for example, tag "text" at time
		// 123 gives "text123".
		req.transaction = buildUniqueId("text");
		req.message = msg;
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	public static String buildUniqueId(String tag) {
		return tag == null ? String.valueOf(System.currentTimeMillis()) : (tag + System.currentTimeMillis());
	}

	/**
	 * True when the installed WeChat reports an API level at or above the SDK's
	 * TIMELINE_SUPPORTED_SDK_INT.
	 */
	public static boolean isShareApiSupported(IWXAPI api) {
		int supportSdkVer = api.getWXAppSupportAPI();
		return supportSdkVer >= Build.TIMELINE_SUPPORTED_SDK_INT;
	}

	public static void shareToQQ(Context context, String text) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		try {
			// Targets QQ's activity by explicit class name. If QQ is not installed, startActivity
			// throws ActivityNotFoundException, which the catch below turns into the no-QQ toast.
			intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.common_no_qq_tip), Toast.LENGTH_SHORT).show();
		}
	}
}
