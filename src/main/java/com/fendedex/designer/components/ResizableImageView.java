/*
 * Makes an image view take the full width offered to it and derive its height from the drawable's
 * aspect ratio, capped by the value last passed to setMaxHeight. onMeasure lets ImageView measure
 * first and then replaces the result whenever a drawable is set. setMaxHeight stores the cap both
 * in ImageView and in this class's own field, which the override reads.
 */
package com.fendedex.designer.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

    protected int maxHeightLimit;

    public ResizableImageView(Context context) {
        super(context);

        // Without a cap, the computed height is used unchanged.
        maxHeightLimit = Integer.MAX_VALUE;
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable d = getDrawable();

        // Turned off so the base measurement applies no aspect correction of its own before the
        // size set below replaces it.
        setAdjustViewBounds(false);

        // Still runs so that a valid measurement exists when no drawable is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(d != null) {
            // Width 600 with a 400x300 drawable gives ceil(600*300/400) = 450, which a cap of 400
            // lowers to 400; the width spec's size is used whatever its mode.
            int widthMode   = MeasureSpec.getMode  (widthMeasureSpec),
                heightMode  = MeasureSpec.getMode  (heightMeasureSpec),
                widthSize   = MeasureSpec.getSize  (widthMeasureSpec),
                heightSize;

            // Calculate Height always by setting image Width
            heightSize = (int)Math.ceil(
                        (float)widthSize * (float)d.getIntrinsicHeight() /
                        (float)d.getIntrinsicWidth());

            // Set this component Final Size, limited to the MAX Height
            setMeasuredDimension(widthSize, maxHeightLimit < heightSize ? maxHeightLimit : heightSize);
        }
    }


    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);

        // Kept here because onMeasure applies the cap itself.
        this.maxHeightLimit = maxHeight;
    }
}
