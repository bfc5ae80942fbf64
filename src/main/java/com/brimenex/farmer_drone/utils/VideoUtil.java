package com.brimenex.farmer_drone.utils;

import android.content.Context;

import java.io.File;

public class VideoUtil {

    /**
     * The path of the app-storage folder of that name, made if it is missing.
     */
    public static String getTrimmedVideoDir(Context context, String dirName) {
        File dir = new File(context.getExternalFilesDir(null), dirName);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
