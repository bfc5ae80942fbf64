/*
 * Fills a DisplayMetrics from the activity's default display and returns its width and height in
 * pixels as an android.util.Size.
 */
package com.brimenex.farmer_drone.main;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Size;

public class WindowUntil {

    /**
     * The display's width and height in pixels.
     */
    public static Size getAndroiodScreenProperty(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }
}
