/*
 * Shows a cropped, optionally rotated customer image in a layer: an inner image container is sized
 * larger than the layer and shifted so that only the chosen part of the image is visible. The crop
 * is four fractions of the image plus a rotation in degrees. setClip sets it, or, after
 * resetClipInfo4NextImage(true), it is computed as a centred crop for the next image by setImage
 * or onMeasure, whichever first has both a measured size and an image. onMeasure scales the
 * container by the inverse fractions, and onLayout offsets it by the negative origin. getMeta
 * reports the crop, the layer's pixel bounds and the image's source uri.
 */
package com.fendedex.designer.designer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.fendedex.designer.valueObjectsNew.CustomerImageMeta;
import com.fendedex.designer.valueObjectsNew.LayerMeta;

public class CustomerImageLayer extends ImageLayer {

    /**
     * Crop origin and size as fractions of the shown, rotated image; e.g. 0.25, 0, 0.5, 1 shows
     * the middle half of the width, and the defaults show the whole image.
     */
    protected float flt_sourceX = 0;
    protected float flt_sourceY = 0;
    protected float flt_sourceWidth = 1;
    protected float flt_sourceHeight = 1;
    /**
     * Rotation in degrees applied to the bitmap before cropping; an odd multiple of 90 swaps width
     * and height in the centred-crop calculation.
     */
    protected int int_sourceRotation;
    /**
     * One-shot flag, set by resetClipInfo4NextImage and cleared as soon as a centred crop has been
     * computed.
     */
    protected boolean is_doResetClipCoords = false;

    public CustomerImageLayer(Context context) {
        super(context);
    }

    public CustomerImageLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomerImageLayer (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }


    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Centred crop: the largest part of the image that fills the layer without distortion.
        // E.g. layer 400x200 (ratio 2) and image 1000x1000 (ratio 1): 2 > 1, so the full width is
        // used, flt_sourceHeight = 200*1/400 = 0.5 and flt_sourceY = 0.25, the middle half of the
        // height. It uses the image's original size, not the bitmap's.
        if (is_doResetClipCoords && getMeasuredWidth() > 0 && getMeasuredHeight() > 0 && obj_image != null) {
            is_doResetClipCoords = false;
            float flt_aspectRatio = (float) getMeasuredWidth() / (float) getMeasuredHeight();
            float flt_newImageAspectRatio = (float) obj_image.int_origWidth / (float) obj_image.int_origHeight;
            // For 90 or 270 degrees, and also -90 since -1 % 2 is -1, the rotated image's sides
            // are swapped, so the ratio is inverted.
            if ((int_sourceRotation / 90) % 2 != 0)
                flt_newImageAspectRatio = (float) obj_image.int_origHeight / (float) obj_image.int_origWidth;

            if (flt_aspectRatio > flt_newImageAspectRatio) {
                flt_sourceWidth = 1;
                flt_sourceX = 0;
                flt_sourceHeight = getMeasuredHeight() * flt_newImageAspectRatio / getMeasuredWidth();
                flt_sourceY = (1 - flt_sourceHeight) / 2;
            }
            else {
                // Otherwise the full height is used; e.g. layer 200x400 with a square image gives
                // flt_sourceWidth = 200/(400*1) = 0.5 and flt_sourceX = 0.25.
                flt_sourceHeight = 1;
                flt_sourceY = 0;
                flt_sourceWidth = getMeasuredWidth() / (getMeasuredHeight() * flt_newImageAspectRatio);
                flt_sourceX = (1 - flt_sourceWidth) / 2;
            }
        }

        // The container is the layer size divided by the visible fraction, so the cropped part
        // exactly fills the layer; e.g. width 300 with flt_sourceWidth 0.5 gives a 600px
        // container.
        int int_width = Math.round((float) getMeasuredWidth() / flt_sourceWidth);
        int int_height = Math.round((float) getMeasuredHeight() / flt_sourceHeight);

        int_width = View.MeasureSpec.makeMeasureSpec(int_width, View.MeasureSpec.EXACTLY);
        int_height = View.MeasureSpec.makeMeasureSpec(int_height, View.MeasureSpec.EXACTLY);

        obj_imageContainer.measure(int_width, int_height);
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        int int_width = obj_imageContainer.getMeasuredWidth();
        int int_height = obj_imageContainer.getMeasuredHeight();

        // Negative offsets move the crop origin to the layer's top-left corner; e.g. flt_sourceX
        // 0.25 of a 600px container puts its left edge at -150.
        int int_left = Math.round(-flt_sourceX * int_width);
        int int_top = Math.round(-flt_sourceY * int_height);

        obj_imageContainer.layout(int_left, int_top, int_left + int_width, int_top + int_height);

    }




    @Override
    public void setImage(Image obj_image) {
        this.obj_image = obj_image;
        // At rotation 0 the bitmap is shown as it is; otherwise a filtered, rotated copy is made.
        if(int_sourceRotation == 0)
            obj_imageContainer.setImageBitmap(obj_image.obj_bitmap);
        else {
            Matrix obj_rotationMatrix = new Matrix();
            obj_rotationMatrix.postRotate(int_sourceRotation);
            int int_bmpWidth = obj_image.obj_bitmap.getWidth();
            int int_bmpHeight = obj_image.obj_bitmap.getHeight();

            obj_imageContainer.setImageBitmap(Bitmap.createBitmap(obj_image.obj_bitmap, 0, 0, int_bmpWidth, int_bmpHeight, obj_rotationMatrix, true));
        }
        // Same centred-crop calculation as in onMeasure, done here when the layer is already
        // measured; otherwise onMeasure does it later.
        if (is_doResetClipCoords && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            is_doResetClipCoords = false;
            float flt_aspectRatio = (float) getMeasuredWidth() / (float) getMeasuredHeight();
            float flt_newImageAspectRatio = (float) obj_image.int_origWidth / (float) obj_image.int_origHeight;
            if ((int_sourceRotation / 90) % 2 != 0)
                flt_newImageAspectRatio = (float) obj_image.int_origHeight / (float) obj_image.int_origWidth;

            if (flt_aspectRatio > flt_newImageAspectRatio) {
                flt_sourceWidth = 1;
                flt_sourceX = 0;
                flt_sourceHeight = getMeasuredHeight() * flt_newImageAspectRatio / getMeasuredWidth();
                flt_sourceY = (1 - flt_sourceHeight) / 2;
            }
            else {
                flt_sourceHeight = 1;
                flt_sourceY = 0;
                flt_sourceWidth = getMeasuredWidth() / (getMeasuredHeight() * flt_newImageAspectRatio);
                flt_sourceX = (1 - flt_sourceWidth) / 2;
            }
        }
        // A new image or crop changes the container's size and offset, so it needs a new measure
        // and layout.
        requestLayout();
    }

    @Override
    public Image getImage() {
        return obj_image;
    }

    /**
     * Replaces the crop without checks and rebuilds the shown bitmap so a new rotation takes
     * effect; with no image yet only the values are stored, and setImage applies the rotation
     * later.
     */
    public void setClip(float flt_x, float flt_y, float flt_width, float flt_height, int int_rotation) {
        flt_sourceX = flt_x;
        flt_sourceY = flt_y;
        flt_sourceWidth = flt_width;
        flt_sourceHeight = flt_height;
        int_sourceRotation = int_rotation;

        if(obj_image != null) {
            if (int_sourceRotation == 0)
                obj_imageContainer.setImageBitmap(obj_image.obj_bitmap);
            else {
                Matrix obj_rotationMatrix = new Matrix();
                obj_rotationMatrix.postRotate(int_sourceRotation);
                int int_bmpWidth = obj_image.obj_bitmap.getWidth();
                int int_bmpHeight = obj_image.obj_bitmap.getHeight();

                obj_imageContainer.setImageBitmap(Bitmap.createBitmap(obj_image.obj_bitmap, 0, 0, int_bmpWidth, int_bmpHeight, obj_rotationMatrix, true));
            }
        }

        requestLayout();
    }

    /**
     * Call with true before setImage so the next image gets a centred crop instead of the stored
     * one.
     */
    public void resetClipInfo4NextImage(boolean is_doReset) {
        is_doResetClipCoords = is_doReset;
    }

    public CustomerImageMeta getMeta() {
        CustomerImageMeta obj_result = new CustomerImageMeta();
        if (obj_image != null && obj_image.obj_source != null) {
            obj_result.obj_uri = obj_image.obj_source;
        }

        obj_result.flt_sourceHeight = flt_sourceHeight;
        obj_result.flt_sourceWidth = flt_sourceWidth;
        obj_result.flt_sourceX = flt_sourceX;
        obj_result.flt_sourceY = flt_sourceY;
        obj_result.int_sourceRotation = int_sourceRotation;

        // Layer bounds in pixels from the last layout, relative to the parent.
        obj_result.int_height = getHeight();
        obj_result.int_width = getWidth();
        obj_result.int_x = getLeft();
        obj_result.int_y = getTop();

        obj_result.str_aliaskey = str_aliaskey;
        obj_result.str_drivername = str_drivername;

        return obj_result;
    }

    public LayerMeta.LayerType getType() {
        return LayerMeta.LayerType.CustomerImage;
    }
}
