/*
 * Starts a manual one-key upload of a single customer's resources. uploadCustomer turns away temp
 * customers and a running background service, then chooses by network: on Wi-Fi it starts at once,
 * on mobile data it asks for confirmation first, and with neither it shows a toast.
 * startOneKeyUpload counts what is left, broadcasts that total and starts NetWorkListenerService
 * with the customer and flags. The two static helpers start or stop the same service without
 * extras.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.common.CommonUtils;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.service.NetWorkListenerService;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LogUtils;
import com.renlalio.common.utils.NetworkUtils;

public class CustomerUploader {

	public static void uploadCustomer(final Context context, final Customer customer) {
		if (customer.isTemp()) {
			Toast.makeText(context, context.getString(R.string.common_not_upload_temp_customer), Toast.LENGTH_SHORT).show();
		} else {
			// The statistics event is logged for every non-temp attempt before the network checks,
			// so it also counts attempts that end with nothing sent.
			StatService.onEvent(context, "3_manualupload", PreferenceStore.getInstance().getStringFallback("userName", "other"), 1);
			// While the service is running no new upload is started, even on Wi-Fi.
			if (NetWorkListenerService.isRunning) {
				Toast.makeText(context, context.getString(R.string.common_wait_for_background_upload), Toast.LENGTH_SHORT).show();
			} else if (CommonUtils.isWifiConnected(context)) {
				startOneKeyUpload(context, customer, false);
			} else if (NetworkUtils.isMobileConnected(context)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.common_tip_message));
				builder.setMessage(context.getString(R.string.common_not_wifi_tip));
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the OK button uploads, and it sets the mobile-data flag; Cancel
						// just closes the dialog.
						startOneKeyUpload(context, customer, true);
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.show();
			} else {
				Toast.makeText(context, context.getString(R.string.common_no_network_to_upload), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static void startOneKeyUpload(Context context, Customer customer, boolean isMobileData) {
		// Reached only from the non-temp branch, so isTemp() is false here. totals[0] minus
		// totals[1] is the count still to upload: 10 and 7 give 3. A result of zero or less means
		// there is nothing to send.
		int[] totals = new RoomListStore(customer.getCid(), customer.isTemp()).getResourceCounts();
		int needTotal = totals[0] - totals[1];
		if (needTotal > 0) {
			Toast.makeText(context, context.getString(R.string.common_start_onekey_upload), Toast.LENGTH_SHORT).show();
			Intent broadcast = new Intent("broadcast_onekeyupload");
			broadcast.putExtra("needToUploadTotal", needTotal);
			broadcast.putExtra("sourceActivity", context.getClass().getName());
			// The broadcast goes out before the service starts and carries the same total and
			// source class name as the service intent.
			BusinessHelper.sendProtectedBroadcast(context, broadcast);
			Intent serviceIntent = new Intent(context, NetWorkListenerService.class);
			serviceIntent.putExtra("customer", customer);
			serviceIntent.putExtra("sourceActivity", context.getClass().getName());
			serviceIntent.putExtra("useMobileUpload", isMobileData);
			serviceIntent.putExtra("uploadTotal", needTotal);
			try {
				context.startService(serviceIntent);
			} catch (Exception e) {
				// A failed service start is only logged, after the start toast and the broadcast
				// have already been sent.
				LogUtils.logError("startUploadTask", e.getMessage());
			}
		} else {
			Toast.makeText(context, context.getString(R.string.common_no_resource_to_upload), Toast.LENGTH_SHORT).show();
		}
	}

	public static void startUploadService(Context context) {
		Intent i = new Intent(context, NetWorkListenerService.class);
		context.startService(i);
	}

	public static void stopUploadService(Context context) {
		Intent i = new Intent(context, NetWorkListenerService.class);
		context.stopService(i);
	}

}
