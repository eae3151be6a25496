/*
 * Uploads one local file to the object storage bucket named in the app resources. It returns a
 * two-slot array holding either the public URL or an error message. Each call builds a new OSS
 * client from the configured endpoint and the class's fixed key pair, then does a blocking put, so
 * callers should not run it on the main thread.
 */
package com.renlalio.cloudlibrary.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;

/**
 * Uploads the pan-tilt measure files (the photos' zip, a hand-drawn sketch) to the Aliyun OSS
 * bucket that the settings url_oss (endpoint) and oss_bucket name.
 */
public class MeasureUploader {
    private static final String accessKeyId = "YOUR_ACCESS_KEY_ID";
    private static final String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";

    /** Blocks until the upload ends: {the object's URL, null}, or {null, the reason}. */
    public static String[] uploadMeasureData(String localPath, String objectName) {
        String bucket = YfApplication.getResString(R.string.oss_bucket);
        OSS oss = new OSSClient(YfApplication.getInstance(), YfApplication.getResString(R.string.url_oss),
                new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret));
        try {
            oss.putObject(new PutObjectRequest(bucket, objectName, localPath));
            // On success, slot 0 holds the URL and slot 1 holds null; callers tell the outcome
            // apart by which slot is non-null.
            return new String[]{oss.presignPublicObjectURL(bucket, objectName), null};
        } catch (ClientException | ServiceException e) {
            // Client-side errors (network, local file) and server-side rejections both collapse
            // into the message text alone.
            return new String[]{null, e.getMessage()};
        }
    }
}
