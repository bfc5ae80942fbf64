/*
 * Writes, reads and re-encodes PNG bitmaps in the app's internal files directory. Save and load
 * both resolve names through localBitmapPath, so an image saved under a name is loaded by that
 * same name, and both writing paths share writePng.
 */
package com.brimenex.farmer_drone.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the video's cover image in the app's own storage.
 */
public class ImageSaveUtil {

    /**
     * Resolves against getFilesDir, the internal files directory, unlike the external one FileUtil
     * uses.
     */
    public static File localBitmapPath(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static void saveCameraBitmap(Context context, Bitmap bitmap, String name) {
        writePng(bitmap, localBitmapPath(context, name));
    }

    /**
     * The saved image, or null when there is none.
     */
    public static Bitmap loadCameraBitmap(Context context, String name) {
        return BitmapFactory.decodeFile(localBitmapPath(context, name).getAbsolutePath());
    }

    /**
     * Re-encodes the image at path with RGB_565, in place.
     */
    public static void compressRGB565(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding to RGB_565 drops alpha and the low colour bits, and writing that bitmap back as
        // lossless PNG keeps the reduced colours in the file.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            writePng(bitmap, new File(path));
        }
    }

    private static void writePng(Bitmap bitmap, File file) {
        // A failure to open or write the file is printed and swallowed, so callers get no signal
        // of it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
