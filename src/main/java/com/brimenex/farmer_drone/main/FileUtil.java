package com.brimenex.farmer_drone.main;

import android.content.Context;

import java.io.File;

public class FileUtil {

    /**
     * The file's name up to and including the dot before its extension: "clip." for clip.mp4, so
     * that callers can append another extension.
     */
    public static String getFileName(String path) {
        String name = new File(path).getName();
        return name.substring(0, name.lastIndexOf('.') + 1);
    }

    public static String getFilePathWithoutFileName(String path) {
        return new File(path).getParent();
    }

    /**
     * A file in the app's own storage.
     */
    public static File getAbsoluteFilePath(Context context, String fileName) {
        return new File(context.getExternalFilesDir(null), fileName);
    }
}
