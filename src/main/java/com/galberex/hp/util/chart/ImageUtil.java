/*
 * Bitmap helpers that share one decoding pattern. A bounds-only pass reads the picture's size,
 * sampleSize turns that size into a power-of-two sub-sampling factor, and a second pass decodes at
 * that factor, so large photos are never loaded at full size. Failures are logged through Logger
 * and become a null result, or, for saveBitmap, a false status passed to the callback.
 * getPathFromUri and drawableToBitmap are independent conversions.
 */
package com.galberex.hp.util.chart;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.Logger;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Decodes pictures no larger than needed, saves bitmaps and finds the file behind a Uri.
 */
public class ImageUtil {

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A drawable with no intrinsic size, such as a plain colour that reports -1, would make
        // createBitmap throw, so each side is at least 1 pixel.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes a file:// or content:// picture sub-sampled to about maxWidth x maxHeight; null if
     * it cannot be read.
     */
    public static Bitmap decodeBitmapFromUri(Uri uri, int maxWidth, int maxHeight) {
        ContentResolver resolver = O2obApplication.getInstance().getContentResolver();
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // The first stream is closed here because the same variable is reused for the second
            // opening; finally only closes the last stream.
            in.close();
            // The bounds pass fills outWidth and outHeight without allocating pixels, and it
            // consumes the stream, so the Uri is opened a second time for the real decode.
            options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Logger.logThrowable("ImageUtil", e);
            // A null stream from openInputStream also ends here, because the close above then
            // throws a NullPointerException.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                Logger.logThrowable("ImageUtil", e);
            }
        }
    }

    /**
     * Decodes a picture file sub-sampled to about maxWidth x maxHeight; null if it cannot be read.
     */
    public static Bitmap decodeBitmapFromFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // If the file cannot be decoded, outWidth is not positive, so sampleSize returns 1 and the
        // final decodeFile returns null.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest power of two that keeps both sides at least as large as asked.
     */
    private static int sampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int sample = 1;
        if (options.outWidth > 0 && options.outHeight > 0) {
            // Example: a 4000 x 3000 picture with max 800 x 600. The loop fits 2000 x 1500 and
            // then 1000 x 750, but 500 is below 800, so it stops with sample 4 and the decode
            // gives 1000 x 750.
            while (options.outWidth / (sample * 2) >= maxWidth
                    && options.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
        }
        return sample;
    }

    /**
     * The file path of a file:// Uri, or the MediaStore path of a content:// Uri; null otherwise.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } catch (Exception e) {
                Logger.logThrowable("ImageUtil", e);
            } finally {
                if (cursor != null) {
                    // Runs in every case, including after the return above, so the cursor is
                    // released.
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Writes the bitmap to fullPath as PNG, then reports true, or false if it could not be
     * written. The callback may be null, and is called on the caller's thread.
     */
    public static void saveBitmap(Bitmap bitmap, String fullPath, TimeoutCallback callback) {
        boolean saved = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fullPath);
            // PNG is lossless, so the quality of 100 is ignored; compress returns false if it
            // could not write the data.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            Logger.logThrowable("ImageUtil", e);
            saved = false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                Logger.logThrowable("ImageUtil", e);
            }
        }
        // The status is reported only after the stream has been closed.
        if (callback != null) {
            callback.onStatus(saved);
        }
    }
}
