/*
 * Lays out and draws print-design layers inside a view whose shape is held to a fixed
 * width-to-height ratio. Every child must be a PrintAreaLayer and carries fractional LayoutParams.
 * onMeasure turns a child's width and height into parts of the fitted size, and onLayout turns its
 * x and y into offsets, so the design scales with the view. dispatchDraw clips to the optional
 * mask, fills the background, and draws the layers either directly or through a gray offscreen
 * bitmap in glass mode, then outlines the selected layer. getMeta gathers the size, the per-layer
 * metadata and the string definitions into a PrintAreaMeta.
 */
package com.fendedex.designer.designer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.fendedex.designer.R;
import com.fendedex.designer.designer.mask.Mask;
import com.fendedex.designer.valueObjectsNew.PrintAreaMeta;

import java.util.HashMap;
import java.util.Map;

public class ComplexPrintarea extends ViewGroup {

    private static final String TAG = "ComplexPrintarea";
    /** The ratio of the printview */
    protected float flt_sideRatio = 1;
    /** Whether the printarea is overprinted. */
    protected boolean is_overprinted = false;
    /** The mask of this printview. */
    protected Mask obj_mask = null;
    /**
     * Background filled behind the layers in dispatchDraw and changed by setBgColor; getMeta does
     * not report it.
     */
    protected int int_bgColor = 0xffffff;
    /** Definitions for this print project. */
    protected HashMap<String, String> obj_definitions = new HashMap<>();

    /**
     * Layer outlined with a dashed rectangle; setSelectedLayer only sets it to a current child,
     * and unselect clears it.
     */
    protected View obj_selectedLayer = null;

    /**
     * When true, layers are drawn into mBitmap and then through obj_glassModeFilter, so mBitmap
     * must exist before drawing; setGlassMode and onSizeChanged create it once a size is known.
     */
    protected boolean is_glassMode = false;
    /**
     * Each of the red, green and blue rows takes the same weighted sum of the input red, green and
     * blue, so every pixel comes out gray; the last row keeps 0.8 of the alpha, which makes the
     * layers partly see-through.
     */
    private static final float[] aFloat_glassModeColorMatrix = {
            0.213F, 0.715F, 0.072F, 0F, 0F,
            0.213F, 0.715F, 0.072F, 0F, 0F,
            0.213F, 0.715F, 0.072F, 0F, 0F,
            0F,     0F,     0F,     0.8F,   0F};

    private static final ColorMatrixColorFilter obj_glassModeFilter = new ColorMatrixColorFilter(new ColorMatrix(aFloat_glassModeColorMatrix));
    /**
     * Created once in the constructor and only rebound when a new mBitmap is made, so layers drawn
     * into it land in the current bitmap.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;
    protected final Paint obj_glassModePaint;

    protected final Rect obj_rect = new Rect();
    protected final Paint obj_selectedLayerPaint = new Paint();

    /**
     * 2dp converted to pixels, e.g. 6px at density 3; used both as the outline's stroke width and
     * as its inset in dispatchDraw.
     */
    protected final int int_strokeWidth;
    /**
     * Selection outline dashes: 20px drawn, then a 10px gap.
     */
    protected final DashPathEffect obj_effect = new DashPathEffect(new float[]{20, 10}, 0);

    public ComplexPrintarea(Context context) {
        this(context, null);
    }

    public ComplexPrintarea (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComplexPrintarea (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists from API 11 on, so the software layer is only requested there.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mCanvas = new Canvas();

        int_strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        ColorMatrix cm = new ColorMatrix();

        cm.setSaturation(0);

        float flt_whiteScale = 0.50F;
        cm.getArray()[18] = flt_whiteScale;

        obj_glassModePaint = new Paint();
        obj_glassModePaint.setColorFilter(obj_glassModeFilter);

        obj_selectedLayerPaint.setColor(getResources().getColor(R.color.color_pso));
        obj_selectedLayerPaint.setStyle(Paint.Style.STROKE);
        obj_selectedLayerPaint.setPathEffect(obj_effect);
        obj_selectedLayerPaint.setStrokeWidth(int_strokeWidth);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "onMeasure()");
        // The view takes the largest size of ratio flt_sideRatio that fits the offered sizes,
        // whatever the spec mode. E.g. offered 1000x800 with ratio 1: 1.25 is not below 1, so
        // width becomes 800*1 and the view is 800x800; offered 600x800 gives height 600/1 = 600.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float flt_currentRatio = (float) width / (float) height;
        if (flt_currentRatio < flt_sideRatio) {
            height = (int) (width / flt_sideRatio);
        }
        else {
            width = (int) (height * flt_sideRatio);
        }

        setMeasuredDimension(width, height);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Text size follows the fitted height, e.g. relativeFontSize 0.05 at height 800
                // gives 40px. It is set before child.measure so the text layer measures with the
                // new size.
                if (child instanceof TextLayer) {
                    TextLayer obj_layer = (TextLayer) child;
                    obj_layer.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * lp.relativeFontSize);
                }

                int childWidthMeasureSpec;
                // lp.width holds either a sentinel (WRAP_CONTENT -2 or FILL_PARENT -1) or a
                // fraction of the fitted width; e.g. 0.5 at width 800 asks for exactly 400px.
                if (lp.width == LayoutParams.WRAP_CONTENT) {
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                }
                else if (lp.width == LayoutParams.FILL_PARENT) {
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                }
                else {
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(lp.width * width), MeasureSpec.EXACTLY);
                }

                int childHeightMeasureSpec;
                // Same rule for the height, as a fraction of the fitted height.
                if (lp.height == LayoutParams.WRAP_CONTENT) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                }
                else if (lp.height == LayoutParams.FILL_PARENT) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                }
                else {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(lp.height * height), MeasureSpec.EXACTLY);
                }

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

            }
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "onSizeChanged()");

        super.onSizeChanged(w, h, oldw, oldh);

        // The offscreen bitmap exists only in glass mode and must match the view size. The old one
        // is recycled first. An empty size keeps the old one, as a bitmap needs both sides.
        if(is_glassMode && w > 0 && h > 0) {
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap);
        }
        // Keeps the mask's clip path matched to the view's new size.
        if(obj_mask != null) {
            obj_mask.changeSize(w, h);
        }
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        Log.d(TAG, "onLayout()");

        final int count = getChildCount();
        // x and y are fractions of the measured size, used as the child's top-left corner; e.g. x
        // 0.25 at width 800 puts the left edge at 200. The child keeps the size from onMeasure,
        // and rotation is not applied here.
        final int int_width = getMeasuredWidth();
        final int int_height = getMeasuredHeight();
        View child;
        int childLeft = 0;
        int childTop = 0;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                childLeft = Math.round(lp.x * int_width);
                childTop = Math.round(lp.y * int_height);

                child.layout(childLeft, childTop,	                // left, top
                        childLeft + child.getMeasuredWidth(),		// right
                        childTop + child.getMeasuredHeight());		// bottom

            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Log.d(TAG, "draw()");

        // Clipping first keeps the background, the layers and the selection outline inside the
        // mask path.
        if(obj_mask != null) {
            canvas.clipPath(obj_mask.getClipPath());
        }

        if(is_glassMode) {
            // The bitmap is cleared to the background on each frame so no earlier frame shows
            // through. The layers are drawn into it, and the filtered result is drawn at 0,0.
            mBitmap.eraseColor(int_bgColor);

            super.dispatchDraw(mCanvas);

            canvas.drawBitmap(mBitmap, 0f, 0f, obj_glassModePaint);
        }
        else {
            canvas.drawColor(int_bgColor);
            super.dispatchDraw(canvas);
        }



        // The outline is drawn after the layers so it sits on top. The inset by the full stroke
        // width keeps the centred dashed stroke inside the layer's bounds. A removed layer has none.
        if(obj_selectedLayer != null && obj_selectedLayer.getParent() == this) {
            obj_selectedLayer.getHitRect(obj_rect);
            obj_rect.inset(int_strokeWidth, int_strokeWidth);
            canvas.drawRect(obj_rect, obj_selectedLayerPaint);
        }


    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children without params get half the width and height at offset 0.25, which centres
        // them, e.g. 400x400 at 200,200 in an 800x800 view.
        return new LayoutParams(0.5f, 0.5f, 0.25f, 0.25f, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams pass, so any other params on an added child are replaced
        // through generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Any params that fail checkLayoutParams become the same centred default box; nothing is
        // carried over from p.
        return new LayoutParams(0.5f, 0.5f, 0.25f, 0.25f, 0);
    }

    /**
     * Position and size as fractions of the print area's fitted size, not pixels. These float
     * width and height fields hide the int ones of ViewGroup.LayoutParams, and onMeasure reads the
     * float ones.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public float width;
        public float height;
        public float x;
        public float y;
        public int rotation;

        /**
         * Text size as a fraction of the area height; onMeasure applies it only to TextLayer
         * children.
         */
        public float relativeFontSize;


        public LayoutParams(LayoutParams source) {
            // Copies both the inherited int size and these float fields.
            super(source);
            width = source.width;
            height = source.height;
            x = source.x;
            y = source.y;
            relativeFontSize = source.relativeFontSize;
            rotation = source.rotation;
        }

        public LayoutParams (float width, float height, float x, float y, int rotationDegrees) {
            // The inherited int width and height are set to 0; layout uses only the float fields.
            super(0, 0);
            this.width = width;
            this.height = height;
            this.x = x;
            this.y = y;
            relativeFontSize = 0;
            rotation = rotationDegrees;
        }

        public LayoutParams (Context c, AttributeSet attrs) {
            super(c, attrs);

            // Reads x, y and rotation from XML attributes; width, height and relativeFontSize stay
            // 0 here.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ComplexPrintarea_Layout);
            x = a.getDimensionPixelOffset(R.styleable.ComplexPrintarea_Layout_android_layout_x, 0);
            y = a.getDimensionPixelOffset(R.styleable.ComplexPrintarea_Layout_android_layout_y, 0);
            rotation = a.getDimensionPixelOffset(R.styleable.ComplexPrintarea_Layout_android_rotation, 0);
            a.recycle();
        }

        public String debug(String output) {
            return output + "ComplexPrintarea.LayoutParams={width="+ width +", height="+ height +" x="+x+" y="+y+", rotation="+ rotation +"}";
        }
    }


    public void setBgColor(int int_bgColor) {
        this.int_bgColor = int_bgColor;

        invalidate();
    }

    public void setGlassMode(boolean is_glassMode) {
        this.is_glassMode = is_glassMode;
        // If the view has not been measured yet, onSizeChanged creates the bitmap once a size
        // arrives. Turning glass mode off leaves the bitmap in place.
        if(is_glassMode && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            mBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap);
        }
        invalidate();
    }

    public void setOverprinted(boolean is_overprinted) {
        // Only stores the flag; nothing in this class redraws or otherwise reads it except
        // isOverprinted.
        if (is_overprinted != this.is_overprinted) {
            this.is_overprinted = is_overprinted;
        }
    }
    public boolean isOverprinted() {
        return is_overprinted;
    }

    public PrintAreaMeta getMeta() {
        PrintAreaMeta obj_result = new PrintAreaMeta();
        // The reported colour depends only on glass mode, black there and white otherwise, not on
        // int_bgColor.
        obj_result.int_bgColor = (is_glassMode ? Color.BLACK : Color.WHITE);
        obj_result.int_width = getMeasuredWidth();
        obj_result.int_height = getMeasuredHeight();

        int int_layerCount = getChildCount();
        PrintAreaLayer obj_layer;
        // Each child is a PrintAreaLayer, as addView enforces, and is added under its child index,
        // so drawing order becomes layer order.
        for(int int_index=0; int_index<int_layerCount; int_index++) {
            obj_layer = (PrintAreaLayer) getChildAt(int_index);
            obj_result.addLayer(obj_layer.getMeta(), int_index);
        }

        // Definitions are copied in the HashMap's iteration order, which is not the order they
        // were set in.
        for (Map.Entry<String,String> obj_entry : obj_definitions.entrySet()) {
            obj_result.setDefinition(obj_entry.getKey(), obj_entry.getValue());
        }

        return obj_result;
    }


    /**
     * Adds a view to this Printarea.
     * @param obj_layer The new layer.
     * @param <T> The type of the layer, has to be derivated from {@link android.view.View} as well as {@link com.fendedex.designer.designer.PrintAreaLayer}.
     */
    public <T extends View & PrintAreaLayer> void addLayer(T obj_layer) {
        // Goes through the overridden addView below, so the layer check applies here too.
        addView(obj_layer);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Every ViewGroup addView overload reaches this one, so a child that is not a
        // PrintAreaLayer is refused with an exception and never added; the cast in getMeta depends
        // on this.
        if (!(child instanceof PrintAreaLayer)) {
            throw new UnsupportedOperationException();
        }
        super.addView(child, index, params);
    }

    /**
     * Sets the mask for the Printarea (or null to remove it).
     * @param obj_mask The new mask.
     */
    public void setMask(Mask obj_mask) {
        this.obj_mask = obj_mask;

        if (obj_mask != null) {
            // The mask is sized to the current size at once; before the first layout that is 0x0,
            // and onSizeChanged resizes it later.
            obj_mask.changeSize(getWidth(), getHeight());
        }

        invalidate();
    }

    /**
     * Returns the mask.
     * @return The mask.
     */
    public Mask getMask() {
        return obj_mask;
    }

    /**
     * Sets the ratio of the printview; values not greater than zero are ignored.
     * @param flt_sideRatio Width divided by Height.
     */
    public void setSideRatio (float flt_sideRatio) {
        // Takes effect only on the next measure, because nothing here requests a layout.
        if (flt_sideRatio > 0)
            this.flt_sideRatio = flt_sideRatio;
    }

    /**
     * Returns the ratio of the printview.
     * @return Width divided by Height.
     */
    public float getSideRatio() {
        return flt_sideRatio;
    }


    public void setSelectedLayer(View obj_layer) {
        // A null or a view that is not a child is ignored and any earlier selection stays;
        // unselect clears it.
        if (obj_layer != null) {
            int idx = indexOfChild(obj_layer);
            if (idx > -1) {
                obj_selectedLayer = obj_layer;
                invalidate();
            }
        }
    }

    public void unselect() {
        obj_selectedLayer = null;
        invalidate();
    }


    /**
     * Defines a new definition; characters other than letters, digits, '-' and '_' are removed from the key.
     * @param str_key The key of the definition.
     * @param str_value The value of the definition.
     */
    public void setDefinition(String str_key, String str_value) {
        // Removes every character that is not a letter a-z in either case, a digit, '-' or '_',
        // e.g. "my key!" becomes "mykey". Keys that differ only in removed characters share one
        // entry, and a later value replaces an earlier one. A null key throws
        // NullPointerException.
        String str_cleanKey = str_key.replaceAll("(?i)[^-_a-z0-9]", "");
        obj_definitions.put(str_cleanKey, str_value);
    }

    /**
     * Returns a copy of all definitions.
     * @return The copied HashMap containing all definitions of this Printarea.
     */
    public HashMap<String, String> getDefinitions() {
        return new HashMap<>(obj_definitions);
    }

    /**
     * Returns a specific definition.
     * @param str_key The key of the definition.
     * @return The corresponding value, null if none found.
     */
    public String getDefinition(String str_key) {
        // The key is looked up as given, without the cleaning setDefinition applies, so callers
        // must pass the cleaned form.
        return obj_definitions.get(str_key);
    }

    /**
     * Removes a specific definition.
     * @param str_key The key of the definition.
     */
    public void removeDefinition(String str_key) {
        // As in getDefinition, the key is used without cleaning.
        obj_definitions.remove(str_key);
    }

    /**
     * Removes all definition.
     */
    public void clearDefinitions() {
        obj_definitions.clear();
    }
}
