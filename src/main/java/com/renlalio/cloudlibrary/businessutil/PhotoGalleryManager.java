/*
 * Holds an app-wide photo index built from the device's MediaStore images, plus the pictures
 * picked for posting and the path for the next camera picture. init must run before getInstance,
 * which returns null until then. loadPhotos queries images outside the app's base directory,
 * newest by date taken first. It fills one flat list and an album map keyed by parent folder name,
 * with an extra all-photos key that points at that same list. The getters hand out these live
 * collections rather than copies.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.common.CommonUtils;
import com.renlalio.cloudlibrary.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoGalleryManager {

    /**
     * Handed out live through getPostPictures; clearPostPictures empties it along with the files
     * in the PostPicture folder.
     */
    private final List<PhotoItem> postPictures = new ArrayList<>();
    private final List<PhotoItem> photos = new ArrayList<>();
    private final Map<String, List<PhotoItem>> albums = new HashMap<>();
    /**
     * Set by each newPicturePath call, so getCurrentPicturePath returns the last path handed out.
     */
    private String currentPicturePath;
    /**
     * Only read and written through isScanning and setScanning; loadPhotos uses scanInProgress
     * instead.
     */
    private boolean scanning;
    /**
     * Set while loadPhotos walks the cursor. stopScan clears it to end the loop early, and a
     * loadPhotos call made while it is set returns at once.
     */
    private boolean scanInProgress = false;
    private final Context context;
    private static PhotoGalleryManager instance;

    private PhotoGalleryManager(Context context) {
        this.context = context;
    }

    public String newPicturePath() {
        String path = StoragePaths.getBaseDirectory() + "/picture/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        // File names are the time down to the second as fourteen digits plus .jpg, so two calls
        // within one second return the same path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = sdf.format(new Date()) + ".jpg";

        currentPicturePath = path + fileName;
        return currentPicturePath;
    }

    public static PhotoGalleryManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new PhotoGalleryManager(context);
    }

    public void stopScan() {
        scanInProgress = false;
    }

    public void loadPhotos() {
        if (scanInProgress) {
            return;
        }
        Cursor cursor = queryMediaCursor();
        if (cursor == null) {
            return;
        }
        int compareSize = cursor.getCount();
        // Only the row count is compared, so a change that keeps the same number of images is not
        // rescanned. Rows whose files are missing are skipped, which leaves photos shorter than
        // the cursor, so every later call rescans.
        if (compareSize == photos.size()) {
            // 如果检测到文件数量相等，则不再扫描
            cursor.close();
            return;
        }
        photos.clear();
        albums.clear();
        scanInProgress = true;
        // After stopScan the loop ends with partial lists, and the all-photos entry below is still
        // added; the smaller size then triggers a full rescan on the next call.
        while (cursor.moveToNext() && scanInProgress) {
            // Columns 0, 1 and 2 follow the projection order in queryMediaCursor: id, file path,
            // orientation.
            int id = cursor.getInt(0);
            String path = cursor.getString(1);
            File file = new File(path);
            if (!file.exists()) {
                continue;
            }
            String thumbnailPath = getThumbnailPath(id);
            String contentPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build().toString();
            // 没有uri的图片不显示
            if (CommonUtils.isEmpty(contentPath)) {
                continue;
            }
            // An image with no thumbnail row falls back to its own content URI.
            if (CommonUtils.isEmpty(thumbnailPath)) {
                thumbnailPath = contentPath;
            }

            // Albums are keyed by folder name only, so folders with the same name in different
            // places share one album.
            String albumName = file.getParentFile().getName();
            PhotoItem photo = new PhotoItem();
            photo.setFilePath(path);
            photo.setUri(contentPath);
            photo.setThumbnailPath(thumbnailPath);
            // The stored orientation in degrees (0, 90, 180, 270): the rotation that shows the
            // photo upright.
            photo.setOrientation(cursor.getInt(2));
            photos.add(photo);
            if (albums.containsKey(albumName)) {
                albums.get(albumName).add(photo);
            } else {
                List<PhotoItem> photoItems = new ArrayList<>();
                photoItems.add(photo);
                albums.put(albumName, photoItems);
            }
        }
        // Added last, so it replaces any folder album with the same name; the value is the photos
        // list itself, not a copy.
        albums.put(context.getString(R.string.common_all_photo), photos);
        cursor.close();
        scanInProgress = false;
    }

    private Cursor queryMediaCursor() {
        // The DATA NOT LIKE prefix% filter drops every image stored under the app's base
        // directory, including the app's own camera pictures.
        String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,MediaStore.Images.Media.ORIENTATION };
        // 排除当前产品文件夹中的图片
        return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA
                + " not like ? ", new String[] { StoragePaths.getBaseDirectory() + "%" }, MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }

    private String getThumbnailPath(int imageId) {
        String[] proj = { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA };
        // Returns a content URI for the image's first thumbnail row, or null when it has none.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, proj,
                MediaStore.Images.Thumbnails.IMAGE_ID + " = ?", new String[] { imageId + "" }, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int thumbnailId = cursor.getInt(0);
            String path = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(thumbnailId)).build().toString();
            cursor.close();
            return path;
        }
        cursor.close();
        return null;
    }

    public List<PhotoItem> getPhotosInFolder(String name) {
        // Returns null for a name that has no album.
        return albums.get(name);
    }

    public void clearPostPictures() {
        postPictures.clear();
        String path = StoragePaths.getBaseDirectory() + "/PostPicture/";

        File file = new File(path);
        if (file.exists()) {
            deleteRecursively(file);
        }
    }

    /**
     * Deletes files only; directories, including the one passed in, are emptied of files but left
     * in place.
     */
    public void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
        }
    }

    public boolean hasPhotos() {
        return photos.size() > 0;
    }

    public List<PhotoItem> getPostPictures() {
        return postPictures;
    }

    public Map<String, List<PhotoItem>> getAlbums() {
        return albums;
    }

    public String getCurrentPicturePath() {
        return currentPicturePath;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    /**
     * Value type filled by loadPhotos; its file path setter is private, so only this outer class
     * can set it.
     */
    public static class PhotoItem {

        private String filePath;
        private String uri;
        private String thumbnailPath;
        private int orientation;

        public String getFilePath() {
            return filePath;
        }

        private void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }

        public void setThumbnailPath(String thumbnailPath) {
            this.thumbnailPath = thumbnailPath;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }
    }
}
