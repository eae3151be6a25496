/*
 * Lets the user choose a photo from the camera or the gallery through a bottom popup, and turns
 * the result into a Bitmap for a callback. The host sets imagePath, anchorViewId and the callback
 * before calling showPickerDialog, then forwards its onActivityResult to handleResult. The camera
 * writes into imagePath. Picking goes through BusinessHelper with a URI built from the same path,
 * which is why handleResult can fall back to that file.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.customview.DismissablePopup;
import com.renlalio.common.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoPickDialog {

	/**
	 * Request codes given to the launched activities and matched again in handleResult, so the
	 * host must pass them through unchanged.
	 */
	public static final int REQUEST_CAMERA = 4;
	public static final int REQUEST_PICK = 5;
	public static final int REQUEST_CROP = 3;

	/**
	 * Id of the activity view the popup is shown against; set it before calling showPickerDialog.
	 */
	private int anchorViewId;

	public void setAnchorViewId(int anchorViewId) {
		this.anchorViewId = anchorViewId;
	}

	private Activity activity;
	private String imagePath;
	private PhotoCallback callback;

	public void setCallback(PhotoCallback callback) {
		this.callback = callback;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public PhotoPickDialog(Activity activity) {
		this.activity = activity;
	}

	public void showPickerDialog() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_pop_bottom, null);
		TextView takePhotoView = (TextView) view.findViewById(R.id.tv_take_photo);
		TextView pickPhotoView = (TextView) view.findViewById(R.id.tv_pick_photo);
		TextView cancelView = (TextView) view.findViewById(R.id.tv_cancel);
		final DismissablePopup pop = new DismissablePopup(view);
		pickPhotoView.setOnClickListener(v -> {
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			// Hands the gallery pick to BusinessHelper with a URI for imagePath as the target; the
			// result comes back under REQUEST_CROP.
			BusinessHelper.startPickImageActivity(activity, AppUtils.getFileUri(activity, imagePath), 150, 150, REQUEST_CROP);
		});
		takePhotoView.setOnClickListener(v -> {
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			launchCamera();
		});
		cancelView.setOnClickListener(v -> pop.dismiss());
		pop.showAt(activity.findViewById(anchorViewId), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * If no file exists at imagePath, an empty one is created first; a failure there is only
	 * logged and the camera still launches. EXTRA_OUTPUT tells the camera app to write to
	 * imagePath, so handleResult reads the photo from that file rather than from the returned
	 * Intent.
	 */
	private void launchCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File f = new File(imagePath);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(activity, imagePath));
		activity.startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * Returns null when the URI cannot be opened, and BitmapFactory also returns null for data it
	 * cannot decode. In both cases the callback receives null.
	 */
	private Bitmap decodeBitmap(Uri uri) {
		try {
			return BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The host forwards its onActivityResult here. A photo taken (REQUEST_CAMERA) is read from
	 * imagePath; a picked one (REQUEST_CROP) from the returned URI, or imagePath when the crop wrote
	 * there. The callback then gets the bitmap.
	 */
	public void handleResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result, or a missing callback, returns before anything is decoded.
		if (resultCode != Activity.RESULT_OK || callback == null) {
			return;
		}
		if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_CROP) {
			Uri uri = requestCode == REQUEST_CROP && data != null && data.getData() != null ? data.getData() : Uri.fromFile(new File(imagePath));
			callback.onBitmapReady(decodeBitmap(uri));
		}
	}

	public interface PhotoCallback {
		public void onBitmapReady(Bitmap bitmap);
	}

	/**
	 * Resolves a gallery result URI to a file path by querying its DATA column. A missing URI, a
	 * null cursor or an empty result throws inside the try, reaches the empty catch, and makes the
	 * method return null.
	 */
	public String getPathFromIntent(Intent intent) {
		try {
			Uri intentUri = intent.getData();
			String[] columnName = new String[] { MediaStore.Audio.Media.DATA };
			Cursor cursor = activity.getContentResolver().query(intentUri, columnName, null, null, null);
			cursor.moveToFirst();
			String retPath = cursor.getString(cursor.getColumnIndex(columnName[0]));
			cursor.close();
			return retPath;
		} catch (Exception e) {
		}
		return null;
	}
}
