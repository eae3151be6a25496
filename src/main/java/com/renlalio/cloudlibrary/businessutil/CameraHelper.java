/*
 * Launches photo capture into a room's folder and shrinks the result before it is recorded in the
 * room's resource list. startCapture makes sure the folder named by the intent's photoPathRoot
 * extra exists. It then opens either the in-app capture activity or the system camera, depending
 * on the SETTING_USERCAM preference (default on). Only the system-camera path returns a file path;
 * the in-app path returns an empty string. compressPicture picks a size limit from SETTING_PICMODE
 * and device memory, and addRoomPhoto runs it before adding the entry.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.ImageUtils;

import java.io.File;

public class CameraHelper {

    public static String startCapture(BaseActivity activity, Intent captureIntent, int requestCode) {
        String cameraPath = "";
        // Reports a capture event to Baidu statistics, tagged with the stored userName or an empty
        // string.
        StatService.onEvent(activity, "capture", PreferenceStore.getInstance().getStringOrDefault("userName", ""));

        String photoPath = captureIntent.getStringExtra("photoPathRoot");
        File file = new File(photoPath);
        if (!file.exists())
            file.mkdirs();


        if (PreferenceStore.getInstance().getBoolean("SETTING_USERCAM", true)) {
            //自定义拍照
            String camActivity = "com.renlalio.cloudlibrary.activity.CaptureActivity";
            activity.startActivityByClassName(camActivity, captureIntent, requestCode);
        } else {
            //调用系统拍照
            cameraPath = photoPath + File.separator
                    + BusinessHelper.createPhotoFileName();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(activity, cameraPath));
            activity.startActivityForResult(intent, requestCode);
        }
        return cameraPath;
    }

    public static void compressPicture(Context context, String cameraPath) {
        boolean picMode = PreferenceStore.getInstance().getBoolean("SETTING_PICMODE", true);
        // On API 16 and later, a device whose AppUtils.getTotalMemory reports at most 512 always
        // gets the smaller limit, overriding the preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AppUtils.getTotalMemory(context) <= 512L)
            picMode = false;
        // Limits are 1600x1200 in the high mode and 1024x768 otherwise.
        int maxWidth = picMode ? 1600 : 1024;
        int maxHeight = picMode ? 1200 : 768;
        ImageUtils.compressImage(cameraPath,  maxWidth,
                maxHeight);
    }

    /**
     * A photo the camera took into a room's folder: shrunk, then listed among the room's files
     * ("/room_id/name", not yet uploaded).
     */
    public static void addRoomPhoto(Context context, RoomListStore store, RoomBean room, String cameraPath) {
        compressPicture(context, cameraPath);
        // Only the file name survives from cameraPath; e.g. room_id 7 and /x/photos/a.jpg give
        // /7/a.jpg with '/' as separator, added with false.
        store.addResource(room, File.separator + room.room_id + File.separator + new File(cameraPath).getName(), false);
    }
}
