/*
 * Stand-in for the QQ open SDK's Tencent (com.tencent.tauth), which no registry serves (the
 * current SDK has no sendToMyComputer). It does what the SDK does on the phone: hands the files
 * to the QQ app, whose "My Computer" passes them on, and tells the listener.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

public class Tencent {

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** params: title, description, app_name, req_type (5: files), file_data (the file paths). */
    public void sendToMyComputer(Activity activity, Bundle params, IUiListener listener) {
        ArrayList<Uri> files = new ArrayList<Uri>();
        for (String path : params.getStringArrayList("file_data")) {
            files.add(Uri.fromFile(new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setPackage("com.tencent.mobileqq")
                .setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
                .putExtra(Intent.EXTRA_TITLE, params.getString("title"))
                .putExtra(Intent.EXTRA_TEXT, params.getString("description"))
                .putExtra("app_id", appId);
        try {
            activity.startActivity(intent);
            listener.onComplete(params);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ is not installed", e.getMessage()));
        }
    }

    public void releaseResource() {
    }
}
