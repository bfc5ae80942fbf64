package com.brimenex.farmer_drone.utils;

import android.content.Context;

import com.brimenex.farmer_drone.main.FileUtil;

import java.io.File;

public class VideoUtil {

    /**
     * The path of the app-storage folder of that name, made if it is missing.
     */
    public static String getTrimmedVideoDir(Context context, String dirName) {
        File dir = FileUtil.getAbsoluteFilePath(context, dirName);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
