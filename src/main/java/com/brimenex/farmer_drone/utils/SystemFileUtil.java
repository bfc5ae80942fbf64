/*
 * Registers a video file with the platform media store by inserting one row of its path, time,
 * type, size and duration into the external video table.
 */
package com.brimenex.farmer_drone.utils;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

public class SystemFileUtil {

    /**
     * Adds the video to the system media store.
     */
    public static void insertVideoToMediaStore(Context context, String filePath, long createTime, int width, int height, long duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, filePath);
        // MediaStore keeps DATE_TAKEN and DURATION in milliseconds. The MIME type is always
        // video/mp4, whatever the file holds.
        values.put(MediaStore.Video.Media.DATE_TAKEN, createTime);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.WIDTH, width);
        values.put(MediaStore.Video.Media.HEIGHT, height);
        values.put(MediaStore.Video.Media.DURATION, duration);
        // The uri of the new row is discarded.
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
