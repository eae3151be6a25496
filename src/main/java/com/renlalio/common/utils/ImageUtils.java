/*
 * Decodes and shrinks bitmaps without loading them at full size. Both public methods first read
 * only the image bounds, then let sampleSize pick a power-of-two inSampleSize so the decoder skips
 * pixels, and then decode a second time. compressImage also scales the sampled bitmap to the exact
 * target and writes it back over the source file as JPEG.
 */
package com.renlalio.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap decoding and shrinking.
 */
public class ImageUtils {

    /** The largest power-of-two sample size that keeps the image at least reqWidth x reqHeight. */
    private static int sampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
        int sample = 1;
        // Example: 4000 x 3000 toward 1000 x 750 doubles to 2 (2000 x 1500), then to 4 (1000 x
        // 750), then stops because 500 is below 1000, giving 4.
        while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Decodes a stream at the smallest size still covering width x height. The stream is read twice
     * (bounds, then pixels), so it is buffered and marked.
     */
    public static Bitmap decodeSampledStream(InputStream in, int width, int height) throws IOException {
        BufferedInputStream stream = new BufferedInputStream(in, 64 * 1024);
        // The mark limit lets reset succeed however many bytes the bounds pass consumed; the
        // buffer grows past 64 KB as needed.
        stream.mark(Integer.MAX_VALUE);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, opts);
        stream.reset();
        opts.inSampleSize = sampleSize(opts, width, height);
        opts.inJustDecodeBounds = false;
        // Returns null when the data cannot be decoded; the stream is left open for the caller.
        return BitmapFactory.decodeStream(stream, null, opts);
    }

    /**
     * Shrinks the JPEG at path in place so that it fits maxWidth x maxHeight (either orientation).
     * Smaller pictures stay as they are. Returns false when the file cannot be read or written.
     */
    public static boolean compressImage(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        if (width <= 0 || height <= 0) {
            return false;
        }
        // Portrait pictures swap the limits so each limit applies to the matching side: limits of
        // 1920 x 1080 for a 3000 x 4000 picture become 1080 x 1920, and scale = min(0.36, 0.48) =
        // 0.36, targeting 1080 x 1440.
        if (width < height) {
            int swap = maxWidth;
            maxWidth = maxHeight;
            maxHeight = swap;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        if (scale >= 1f) {
            // A picture already inside the limits stays untouched on disk and counts as success.
            return true;
        }
        opts.inJustDecodeBounds = false;
        // opts still holds the full size from the bounds pass; for 3000 x 4000 toward 1080 x 1440
        // this gives 2, decoding 1500 x 2000 before the exact scaling below.
        opts.inSampleSize = sampleSize(opts, (int) (width * scale), (int) (height * scale));
        Bitmap decoded = BitmapFactory.decodeFile(path, opts);
        if (decoded == null) {
            return false;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.round(width * scale),
                Math.round(height * scale), true);
        try {
            // The source file is opened for writing, and so emptied, only after the bitmap is
            // already in memory.
            OutputStream out = new FileOutputStream(path);
            try {
                return scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogUtils.logError("compressImage", e.getMessage());
            return false;
        }
    }
}
