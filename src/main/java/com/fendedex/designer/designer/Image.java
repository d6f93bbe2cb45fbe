package com.fendedex.designer.designer;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Just some kind of struct that keeps the bitmap, the source uri and some other information together.
 */
@SuppressWarnings("WeakerAccess")
public class Image {

    /** Bitmap. */
    public Bitmap obj_bitmap;
    /** Uri of the original source. */
    public Uri obj_source;
    /** Original width. */
    public int int_origWidth;
    /** Original height. */
    public int int_origHeight;

    /** Show the hint. */
    public boolean is_showHint = true;

}
