/*
 * Lays out a stack of three child views: a background image, a print area, and an overlay image,
 * drawn in that order. onMeasure works out every child's size and stores its offset in the custom
 * LayoutParams x and y, and onLayout places each visible child at that offset plus the padding.
 * The print area is simply centred until both an area config and an image size are known, or
 * whenever only the print area is shown. After that, the background is fitted to the usable space
 * with its aspect ratio kept, and the print area is placed and sized as fractions of that fitted
 * rectangle.
 */
package com.fendedex.designer.designer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fendedex.designer.R;

public class ComplexDesignerArea extends ViewGroup {
    protected int                   int_width;
    protected int                   int_height;
    protected int                   int_bgWidth;
    protected int                   int_bgHeight;
    protected int                   int_paWidth;
    protected int                   int_paHeight;
    /**
     * Pixel size of whichever image was set most recently; the fitted layout uses only its aspect
     * ratio.
     */
    protected int                   int_origImageWidth;
    protected int                   int_origImageHeight;

    protected boolean               is_imageResolutionKnown = false;
    protected ImageView             iv_backgroundImage;
    protected ImageView             iv_overlayImage;
    protected ComplexPrintarea      obj_printarea;
    protected final BitmapFactory.Options obj_decoderOptions = new BitmapFactory.Options();

    //The printarea parameters
    protected float flt_paRelativeLeft = 0;
    protected float flt_paRelativeTop = 0;
    /**
     * Fractions of the fitted background's width (left, width) and height (top); a width of 1 lets
     * the print area span the whole background.
     */
    protected float flt_paRelativeWidth = 1;

    /**
     * Both this flag and is_imageResolutionKnown must be true before onMeasure uses the
     * fitted-background branch.
     */
    protected boolean is_areaConfigSet = false;
    protected boolean is_showJustPrintArea = false;

    public ComplexDesignerArea(final Context context) {
        super(context);
        init(context);
    }

    public ComplexDesignerArea(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ComplexDesignerArea(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public boolean isShowJustPrintArea() {
        return is_showJustPrintArea;
    }

    public void setShowJustPrintArea(boolean isShowJustPrintArea) {
        // Acts only on a real change; the hidden images are GONE, so onLayout skips them and the
        // fallback branch of onMeasure centres the print area on its own.
        if(is_showJustPrintArea != isShowJustPrintArea)
        {
            is_showJustPrintArea = isShowJustPrintArea;

            if(is_showJustPrintArea) {
                iv_backgroundImage.setVisibility(GONE);
                iv_overlayImage.setVisibility(GONE);
            }else {
                iv_backgroundImage.setVisibility(VISIBLE);
                iv_overlayImage.setVisibility(VISIBLE);
            }

            requestLayout();
        }
    }

    protected void init(final Context context) {
        // The order of addView calls sets the drawing order, so the overlay is drawn on top of the
        // print area, which is drawn on top of the background. Each addView here gets default
        // params from generateDefaultLayoutParams, which the casts in onMeasure rely on.
        iv_backgroundImage = new ImageView(context);
        iv_backgroundImage.setClickable(false);
        addView(iv_backgroundImage);

        obj_printarea = new ComplexPrintarea(context);
        addView(obj_printarea);

        iv_overlayImage = new ImageView(context);
        iv_overlayImage.setClickable(false);
        addView(iv_overlayImage);
    }

    @Override
    protected void onMeasure(final int int_widthMeasureSpec, final int int_heightMeasureSpec) {
        // The spec sizes are used whatever the spec mode, and they become this view's own measured
        // size at the end.
        int_width = MeasureSpec.getSize(int_widthMeasureSpec);
        int_height = MeasureSpec.getSize(int_heightMeasureSpec);

        final int int_horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int int_verticalPadding = getPaddingTop() + getPaddingBottom();

        final int int_usableWidth = int_width - int_horizontalPadding;
        final int int_usableHeight = int_height - int_verticalPadding;

        // In this branch the image views are not measured again; only the print area gets a size
        // and a centred position.
        if (is_showJustPrintArea || isInEditMode() || !is_areaConfigSet || !is_imageResolutionKnown)
        {
            obj_printarea.measure(
                    MeasureSpec.makeMeasureSpec(int_usableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(int_usableHeight, MeasureSpec.AT_MOST));

            int_paWidth = obj_printarea.getMeasuredWidth();
            int_paHeight = obj_printarea.getMeasuredHeight();

            LayoutParams obj_lp = (LayoutParams) obj_printarea.getLayoutParams();
            // For example, a usable width of 1000 and a print area width of 600 give x = 200.
            obj_lp.x = (int_usableWidth - int_paWidth)/2;
            obj_lp.y = (int_usableHeight - int_paHeight)/2;
        } else {
            // Width over height of the image; for example, 800x600 gives about 1.333.
            final float flt_bgRatio = (float) int_origImageWidth / (float) int_origImageHeight;
            final float flt_usableRatio = (float) int_usableWidth / (float) int_usableHeight;

            final int int_bgX;
            final int int_bgY;

            // An image narrower in ratio than the space fills the height. For example, 800x600 in
            // a usable 1000x500 (ratio 2) gives height 500, width round(666.67) = 667, and x =
            // (1000 - 667) >> 1 = 166.
            if (flt_bgRatio < flt_usableRatio) {
                int_bgHeight        = int_usableHeight;
                int_bgWidth         = Math.round(((float) int_bgHeight) * flt_bgRatio);
                int_bgY             = 0;

                int_bgX             = (int_usableWidth - int_bgWidth) >> 1;    //Center the background horizontally
            } else {
                int_bgWidth         = int_usableWidth;
                int_bgHeight        = Math.round(((float) int_bgWidth) / flt_bgRatio);
                int_bgX             = 0;

                int_bgY             = (int_usableHeight - int_bgHeight) >> 1;    //Center the background vertically
            }

            // AT_MOST caps the print area at its share of the background width and at the full
            // background height, but lets it measure smaller.
            obj_printarea.measure(
                    MeasureSpec.makeMeasureSpec(Math.round(((float) int_bgWidth) * flt_paRelativeWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(int_bgHeight, MeasureSpec.AT_MOST));

            int_paWidth = obj_printarea.getMeasuredWidth();
            int_paHeight = obj_printarea.getMeasuredHeight();

            iv_backgroundImage.measure(
                            MeasureSpec.makeMeasureSpec(int_bgWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(int_bgHeight, MeasureSpec.EXACTLY));

            iv_overlayImage.measure(
                            MeasureSpec.makeMeasureSpec(int_bgWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(int_bgHeight, MeasureSpec.EXACTLY));

            // Offsets are relative to the fitted background; for example, relativeLeft 0.25 with
            // bgWidth 667 and bgX 166 gives 166 + round(166.75) = 333. Padding is added later in
            // onLayout.
            final int int_paX = int_bgX + Math.round(((float) int_bgWidth) * flt_paRelativeLeft);
            final int int_paY = int_bgY + Math.round(((float) int_bgHeight) * flt_paRelativeTop);

            final LayoutParams obj_lp = (LayoutParams) obj_printarea.getLayoutParams();
            obj_lp.x = int_paX;
            obj_lp.y = int_paY;

            LayoutParams obj_bgLp = (LayoutParams) iv_backgroundImage.getLayoutParams();
            obj_bgLp.x = int_bgX;
            obj_bgLp.y = int_bgY;

            LayoutParams obj_overlayLp = (LayoutParams) iv_overlayImage.getLayoutParams();
            obj_overlayLp.x = int_bgX;
            obj_overlayLp.y = int_bgY;
        }

        setMeasuredDimension(int_width, int_height);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // The x and y stored in onMeasure exclude padding, so padding is added here.
                final int childLeft = lp.x + getPaddingLeft();
                final int childTop = lp.y + getPaddingTop();

                child.layout(childLeft, childTop,
                        childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params start at offset 0,0 with wrap-content size.
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        // Params of any other type fail this check and are converted through
        // generateLayoutParams(p).
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        // Because p is typed as ViewGroup.LayoutParams, the generic constructor is chosen, so only
        // width and height carry over and x and y start at 0.
        return new LayoutParams(p);
    }

    /**
     * Values are fractions of the fitted background, not pixels. Setting them turns on the fitted
     * branch in onMeasure once an image size is also known.
     */
    public void setDesignerAreaConfig(float relativeLeft, float relativeTop, float relativeWidth) {
        flt_paRelativeLeft = relativeLeft;
        flt_paRelativeTop = relativeTop;
        flt_paRelativeWidth = relativeWidth;

        is_areaConfigSet = true;
        requestLayout();
    }

    public void setBackgroundImage(Image obj_background) {
        // A null image only clears the drawable; the stored size and the resolution flag stay as
        // they were, and no new layout is requested.
        if(obj_background == null)
            iv_backgroundImage.setImageDrawable(null);
        else {
            int_origImageWidth = obj_background.int_origWidth;
            int_origImageHeight = obj_background.int_origHeight;

            iv_backgroundImage.setImageBitmap(obj_background.obj_bitmap);

            is_imageResolutionKnown = true;
            requestLayout();
        }
    }

    public void setForegroundImage(Image obj_foreground) {
        if(obj_foreground == null)
            iv_overlayImage.setImageDrawable(null);
        else {
            // Both setters write the same size fields, so the image set last decides the aspect
            // ratio that the layout fits.
            int_origImageWidth = obj_foreground.int_origWidth;
            int_origImageHeight = obj_foreground.int_origHeight;

            iv_overlayImage.setImageBitmap(obj_foreground.obj_bitmap);

            is_imageResolutionKnown = true;
            requestLayout();
        }
    }

    public ComplexPrintarea getPrintArea() {
        return obj_printarea;
    }

    /**
     * Per-child layout information associated with ComplexDesignerArea.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Offset from the padded top-left corner, written by onMeasure for the built-in children
         * or read from XML.
         */
        public int x;
        public int y;

        public LayoutParams(final ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(final LayoutParams source) {
            super(source);
            x = source.x;
            y = source.y;
        }

        public LayoutParams(final int width, final int height, final int x, final int y) {
            super(width, height);

            this.x = x;
            this.y = y;
        }

        public LayoutParams(final Context c, final AttributeSet attrs) {
            super(c, attrs);

            // Reads android:layout_x and android:layout_y through the ComplexPrintarea_Layout
            // styleable, defaulting to 0. The TypedArray must be recycled after reading.
            final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ComplexPrintarea_Layout);

            x = a.getDimensionPixelOffset(R.styleable.ComplexPrintarea_Layout_android_layout_x, 0);
            y = a.getDimensionPixelOffset(R.styleable.ComplexPrintarea_Layout_android_layout_y, 0);

            a.recycle();
        }

        @Override
        public String debug(final String output) {
            // Adds x and y to the size in the debug string for this params type.
            return output + "ComplexDesignerArea.LayoutParams={"
                    + "width=" + width + ", height=" + height
                    + " x=" + x
                    + " y=" + y + "}";
        }
    }
}
