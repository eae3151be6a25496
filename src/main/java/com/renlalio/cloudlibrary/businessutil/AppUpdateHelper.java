/*
 * Drives app self-update: it starts a version check or a background download against a beta or a
 * regular URL, chosen by BusinessHelper.isOddBuildVersion, and it judges whether an apk already on
 * disk can be installed. startDownload first sends DownloadAppService an intent with isStop set,
 * then runs CheckUpdateTask. startDownloadService instead hands the URL to the service itself.
 * isApkValid compares the apk on disk with the expected version and with the sizes recorded in a
 * string map, and deletes the apk's whole parent folder when it rejects a file.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.service.DownloadAppService;
import com.renlalio.common.utils.FileUtils;

import java.io.File;
import java.util.Map;

public class AppUpdateHelper
{
    /**
     * Key under which the version-data map given to isApkValid holds the recorded version name,
     * compared there with the version being fetched.
     */
    public static final String VERSION_NAME_KEY = "VERSION_NAME";

    public static void startDownload(Activity activity,View anchorView )
    {
        Intent intent = new Intent(activity, DownloadAppService.class);
        // The service is started with isStop set before the check runs; what that extra does is
        // decided inside DownloadAppService.
        intent.putExtra("isStop",true);
        activity.startService(intent);

        // Both branches build the same task with the third argument true and differ only in the
        // URL resource they pass.
        if (BusinessHelper.isOddBuildVersion(activity))
            new CheckUpdateTask(activity,anchorView, true).execute(activity.getString(R.string.url_app_beta));
        else
            new CheckUpdateTask(activity,anchorView, true).execute(activity.getString(R.string.url_app));
    }

    public static void startDownloadService(Activity activity)
    {
        Intent intent = new Intent(activity, DownloadAppService.class);
        if (BusinessHelper.isOddBuildVersion(activity))
            intent.putExtra("url",activity.getString(R.string.url_app_beta));
        else
            intent.putExtra("url",activity.getString(R.string.url_app));
        activity.startService(intent);
    }

    /**
     * 判断apk是否有效
     * 1.本地是否有记录文件
     * 2.记录文件是否是需要下载的版本
     * 3.记录文件中保存的下载大小和本地文件大小是否一致
     * 4.返回false，删除本地无效文件
     * @param data 版本数据 <br/>
     * @param apkPath apk路径 <br/>
     * @param fetchedVersion 需要下载的版本
     * @return apk是否有效
     */
    public static boolean isApkValid(Context context,Map<String, String> data,
                               String apkPath, String fetchedVersion)
    {
        // A null path or an empty version skips every check, so nothing is deleted and false is
        // returned.
        if (apkPath != null && !TextUtils.isEmpty(fetchedVersion))
        {
            File apkFile = new File(apkPath);
            // An absent or zero-length file is rejected at once, and the deletion removes the
            // apk's parent folder, not just the apk.
            if (!apkFile.exists()
                    || apkFile.length() == 0)
            {
                //如果文件不存在，或文件大小为0，删除
                FileUtils.deleteRecursive(apkFile.getParentFile()
                        .getAbsolutePath());
                return false;
            }
            PackageInfo packageArchiveInfo = context.getPackageManager()
                    .getPackageArchiveInfo(apkPath,
                            PackageManager.GET_ACTIVITIES);
            // Only an archive that the package manager can parse can give true; an unparsable file
            // ends as false whether or not it is kept on disk.
            if (packageArchiveInfo == null)
            {
                // apk压缩包出错
                // apk正在下载
                if (fetchedVersion.equals(data
                        .get(AppUpdateHelper.VERSION_NAME_KEY)))
                {
                    String downloadSizeStr = data
                            .get("downloadsize");
                    String fileSizeStr = data
                            .get("filesize");
                    if (fileSizeStr == null)
                    {
                        // 没有记录文件大小，删除
                        FileUtils.deleteRecursive(apkFile.getParentFile()
                                .getAbsolutePath());
                        return false;
                    }

                    long fileSize = 0;
                    try
                    {
						/*
						 * 由于fileSize可能
						 * 为空("")，因此，fileSize可能抛出异常，需要捕获异常。
						 */
                        fileSize = Long
                                .parseLong(fileSizeStr);
                    }
                    catch (NumberFormatException e)
                    {
                        // do nothing
                    }

                    // A file that has reached the recorded total size but still fails to parse is
                    // removed; e.g. filesize "5000" and a 5000-byte unparsable file. An unparsable
                    // filesize leaves 0, which no non-empty file matches here.
                    if (apkFile.length() == fileSize)
                    {
                        // 如果是已经下载完毕，没有正确安装的文件，删除
                        FileUtils.deleteRecursive(apkFile.getParentFile()
                                .getAbsolutePath());
                    }
                    long downloadSize = 0;
                    try
                    {

                        // Long.parseLong also throws NumberFormatException for null, so a missing
                        // downloadsize falls back to 0 as well.
                        downloadSize = Long
                                .parseLong(downloadSizeStr);
                    }
                    catch (NumberFormatException e)
                    {
                        // do nothing
                    }
                    // Removes the file when it is shorter than the recorded downloaded amount or
                    // when that amount is 0; e.g. downloadsize "3000" with a 3000-byte file keeps
                    // it on disk, though the method still returns false.
                    if (apkFile.length() < downloadSize
                            || downloadSize == 0)
                    {
                        FileUtils.deleteRecursive(apkFile.getParentFile()
                                .getAbsolutePath());
                    }

                }
                else
                {
                    // 正在下载，服务器跟手机记录的版本不一致
                    FileUtils.deleteRecursive(apkFile.getParentFile()
                            .getAbsolutePath());
                }
            }
            else
            {
                // A parsable apk of another version is removed; a matching one is left in place
                // and reported valid.
                if (packageArchiveInfo.versionName
                        .equals(fetchedVersion))
                {
                    // 正在下载，而且下载完整的apk，返回true
                    return true;
                }

                FileUtils.deleteRecursive(apkFile.getParentFile()
                        .getAbsolutePath());
            }
        }
        return false;
    }

}
