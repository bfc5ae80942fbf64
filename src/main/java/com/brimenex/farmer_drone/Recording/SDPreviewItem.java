/*
 * Holds one candidate cover frame as a bitmap plus a selection flag; the adapter reads both to
 * draw a thumbnail and its border, and the cover picker toggles the flag.
 */
package com.brimenex.farmer_drone.Recording;

import android.graphics.Bitmap;

public class SDPreviewItem {
    private Bitmap preview;
    private boolean isSelected;

    public Bitmap getPreview() {
        return preview;
    }

    public void setPreview(Bitmap preview) {
        this.preview = preview;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public SDPreviewItem(Bitmap preview, boolean isSelected) {
        this.preview = preview;
        this.isSelected = isSelected;
    }
}
