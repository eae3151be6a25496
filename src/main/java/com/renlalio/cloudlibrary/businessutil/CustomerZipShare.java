/*
 * Zips a customer's saved room files and sends the archive to WeChat. shareCustomer first requires
 * Wi-Fi or mobile data; shareToWeChat then registers the app with the share key and starts
 * ZipShareTask. The task builds the zip in the background inside the customer's own directory.
 * Back on the UI thread it either hands the file to the WeChat app through a FileProvider share
 * intent (Android 9 and later) or sends it as a WeChat file message through the SDK (earlier
 * versions).
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.utils.NetworkUtils;
import com.renlalio.common.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CustomerZipShare {

	public static void shareCustomer(Context context, Customer customer) {
		boolean hasNetwork = false;
		if (NetworkUtils.isWifiAvailable(context)) {
			hasNetwork = true;
		} else if (NetworkUtils.isMobileAvailable(context)) {
			hasNetwork = true;
		}

		if (hasNetwork) {
			shareToWeChat(context, customer);
		} else {
			Toast.makeText(context, context.getString(R.string.common_no_network), Toast.LENGTH_SHORT).show();
		}
	}

	private static void shareToWeChat(Context context, Customer customer) {
		String appKey = AppConfig.getWeixinShareKey(context);
		IWXAPI wxApi = WXAPIFactory.createWXAPI(context, appKey, true);
		wxApi.registerApp(appKey);
		//只有在android9以下手机才会检查微信是否安装
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !wxApi.isWXAppInstalled()) {
			Toast.makeText(context, context.getString(R.string.common_no_wechat_tip), Toast.LENGTH_SHORT).show();
		} else {
			new ZipShareTask(context, customer, wxApi).execute();
		}
	}

	/**
	 * Appends the current time in milliseconds to tag; for example, "zip" at time 123 gives
	 * "zip123". Two calls within the same millisecond return the same id.
	 */
	public static String buildUniqueId(String tag) {
		return tag == null ? String.valueOf(System.currentTimeMillis()) : (tag + System.currentTimeMillis());
	}

	private static class ZipShareTask extends AsyncTask<String, Void, String> {

		private Context context;
		private Customer customer;
		private IWXAPI api;

		public ZipShareTask(Context context, Customer customer, IWXAPI api) {
			this.context = context;
			this.customer = customer;
			this.api = api;
		}

		/**
		 * The archive is named "<name>-<phone>.zip" and written into the same customer directory
		 * that is being zipped. The filter returns true for paths ending in .zip, .thumb or .xml.
		 * An IOException returns null, which sendZipFile turns into the send-failed toast.
		 */
		protected String zipCustomerFiles(String... params) {
			String zipFilePath = null;
			String zipSrc = this.customer.getCname() + "-" + this.customer.getCtel() + ".zip";
			zipFilePath = StoragePaths.getCustomerDirectory(this.customer.getCid(), this.customer.isTemp()) + File.separator + zipSrc;
			RoomListStore roomStore = new RoomListStore(this.customer.getCid(), this.customer.isTemp());
			final String materialPath = StoragePaths.getCustomerDirectory(this.customer.getCid(), this.customer.isTemp());

			List<RoomBean> roomList = roomStore.listRooms();
			try {
				HouseExportUtil.zipRoomsDirectory(roomList, materialPath, new StringBuilder(), zipFilePath, new ZipUtils.EntryFilter() {
					@Override
					public boolean accept(String path) {
						return path.endsWith(".zip") || path.endsWith(".thumb") || path.endsWith(".xml");
					}
				});
				return zipFilePath;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Runs on the UI thread through onPostExecute. A null path means zipping failed and shows
		 * the send-fail toast; a path whose file no longer exists shows the not-found toast.
		 */
		protected void sendZipFile(String filePath) {
			super.onPostExecute(filePath);
			try {
				if (filePath != null) {
					File file = new File(filePath);
					if (file.exists()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
							// Replaces the process-wide VM policy with an empty one, so no VM
							// checks are active when the file is sent.
							StrictMode.VmPolicy vmPolicy=new StrictMode.VmPolicy.Builder().build();
							StrictMode.setVmPolicy(vmPolicy);
							// Casts the task's context to Activity, so this branch needs the task
							// to have been created with an Activity. Any other Context throws
							// ClassCastException, which is caught and printed below.
							this.sendFileViaIntent((Activity) this.context, file);
						} else {
							WXFileObject fileObj = new WXFileObject();
							fileObj.filePath = filePath;

							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = fileObj;
							msg.title = this.customer.getCname() + "-" + this.customer.getCtel() + ".zip";
							msg.description = context.getString(R.string.common_qqfav_dataline_description);

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildUniqueId("zip");
							req.message = msg;
							// WXSceneSession sends the file to a single chat, and the message
							// title repeats the zip's file name.
							req.scene = SendMessageToWX.Req.WXSceneSession;
							api.sendReq(req);
						}
					} else
						Toast.makeText(this.context, this.context.getString(R.string.common_zip_not_found), Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(this.context, this.context.getString(R.string.common_send_fail), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return zipCustomerFiles(params);
		}

		@Override
		protected void onPostExecute(String result) {
			sendZipFile(result);
		}

		private void sendFileViaIntent(Context context, File file) {
			// The authority is the package name plus ".fileprovider". The manifest's provider must
			// declare that authority, with paths covering the customer directory, or getUriForFile
			// throws IllegalArgumentException. The read grant and setPackage together limit the
			// share to the WeChat app.
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			context.grantUriPermission("com.tencent.mm",uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/zip");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setPackage("com.tencent.mm");
			context.startActivity(intent);
		}
	}
}
