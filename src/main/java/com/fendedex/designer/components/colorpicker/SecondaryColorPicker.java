/*
 * Provides a square saturation and brightness picker: a background bitmap is painted with a
 * horizontal white-to-source-color gradient multiplied by a vertical white-to-black gradient, and
 * a small selector image marks the chosen point. Layout builds the bitmap and places the selector,
 * touch handling moves the selector and reports the pixel under it through notifyColorSelect, and
 * setSelectedColor works the other way, deriving the source color and position from a given color.
 * The relative coordinates are the state that survives resizing and instance saving; the absolute
 * position is recomputed from them.
 */
package com.fendedex.designer.components.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.fendedex.designer.R;
import com.fendedex.designer.components.ResizableImageView;

public class SecondaryColorPicker extends ColorPicker implements GestureDetector.OnGestureListener, View.OnTouchListener {

	protected int int_selectedColor = Color.RED;
	/**
	 * Hue shown at the right end of the horizontal gradient; full red until set.
	 */
	protected int int_sourceColor = Color.RED;
	protected Paint obj_bgPaint = new Paint();
	
	/**
	 * Absolute selector center in pixels; the relative pair below holds fractions of width and
	 * height so the point keeps its place across size changes.
	 */
	protected int int_posX;
	protected int int_posY;
	protected float flt_relativePosX;
	protected float flt_relativePosY;
	
	/**
	 * Bound to obj_bgBitmap, which the background drawable wraps, so redrawing through this canvas
	 * changes what the background shows.
	 */
	protected Canvas obj_bgCanvas;
	protected Bitmap obj_bgBitmap;
	
	protected LinearGradient obj_xGradient;
	protected LinearGradient obj_yGradient;
	
	/**
	 * Size at the last rebuild, used to skip recreating a gradient whose axis length did not
	 * change.
	 */
	protected int int_lastWidth;
	protected int int_lastHeight;
	
	protected GestureDetector obj_moveDetector;
	
	/**
	 * Kept even so that the half size centers the selector on the chosen pixel.
	 */
	protected int int_selectorSize;
	protected int int_selectorHalfSize;
	protected ImageView iv_selector;
	
	protected int int_defaultSize;
	
	public SecondaryColorPicker(Context context) {
		super(context);
		init(context);
	}
	
	public SecondaryColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SecondaryColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@SuppressLint("NewApi")
	private void init(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		
        // Fallback side used when the parent gives no size constraint.
        int_defaultSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        int_selectorSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        // Rounds an odd pixel count up, e.g. 15 px at density 0.75 becomes 16, with a half size of
        // 8.
        int_selectorSize += int_selectorSize % 2;
        int_selectorHalfSize = int_selectorSize / 2;
        
		iv_selector = new ResizableImageView(context);
        iv_selector.setImageResource(R.drawable.secondary_color_selector);
        iv_selector.setAdjustViewBounds(true);
        iv_selector.setVisibility(View.VISIBLE);
        // The selector is a child so it can be placed by calling layout on it directly.
        addView(iv_selector);
        
		obj_moveDetector = new GestureDetector(context, this);
		obj_bgPaint.setAlpha(255);
		setOnTouchListener(this);
		obj_bgCanvas = new Canvas();
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only the source color and fractions are restored; the absolute position and bitmap
		// follow in the next onLayout.
		SavedState obj_state = (SavedState)state;
		super.onRestoreInstanceState(obj_state.getSuperState());
		int_sourceColor = obj_state.getSourceColor();
		flt_relativePosX = obj_state.getRelativePosX();
		flt_relativePosY = obj_state.getRelativePosY();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        iv_selector.measure(MeasureSpec.makeMeasureSpec(int_selectorSize, MeasureSpec.EXACTLY),
        		MeasureSpec.makeMeasureSpec(int_selectorSize, MeasureSpec.EXACTLY));
        
		int int_widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int int_widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int int_heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int int_heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (int_widthMode == MeasureSpec.UNSPECIFIED) int_widthSize = int_defaultSize;
        if (int_heightMode == MeasureSpec.UNSPECIFIED) int_heightSize = int_defaultSize;
        // Take the min between both specs
        int_widthSize = Math.min(int_widthSize, int_heightSize);
        // Both sides equal keeps the view square, e.g. a 300 by 500 spec measures as 300 by 300.
        int_heightSize = int_widthSize;
        setMeasuredDimension(int_widthSize, int_heightSize);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getWidth();
		int height = getHeight();
		
		// Fractions back to pixels, clamped to the last pixel: with width 300 and fraction 1.0,
		// round gives 300, so the position becomes 299.
		int_posX = Math.min(Math.round(flt_relativePosX * width), width - 1);
		int_posY = Math.min(Math.round(flt_relativePosY * height), height - 1);
        iv_selector.layout(int_posX - int_selectorHalfSize,
        		int_posY - int_selectorHalfSize,
        		int_posX + int_selectorHalfSize,
        		int_posY + int_selectorHalfSize);
		
		// The bitmap is rebuilt only when the bounds changed; otherwise only the selector moves.
		if (changed) {
			if (width != int_lastWidth) obj_xGradient =
					new LinearGradient(2, 0, width - 2, 0, Color.WHITE, int_sourceColor, Shader.TileMode.CLAMP);
			if (height != int_lastHeight) obj_yGradient =
				new LinearGradient(0, 2, 0, height - 3, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
			// Multiplying the gradients makes the top row run from white to the source color and
			// darkens each column toward black at the bottom.
			obj_bgPaint.setShader(new ComposeShader(obj_xGradient, obj_yGradient, PorterDuff.Mode.MULTIPLY));
			obj_bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			obj_bgCanvas.setBitmap(obj_bgBitmap);
			obj_bgCanvas.drawRect(0, 0, width, height, obj_bgPaint);
			setBackgroundDrawable(new BitmapDrawable(getResources(), obj_bgBitmap));
			int_lastWidth = width;
			int_lastHeight = height;
		}
	}
	
	public int getSelectedColor() {
		// Reads the rendered pixel under the selector, so at least one layout pass must have built
		// the bitmap.
		return obj_bgBitmap.getPixel(int_posX, int_posY);
	}
	
	public void setSelectedColor(int int_selectedColor) {
		// Zero low 24 bits means black of any alpha, which goes to the bottom-left corner in the
		// else branch.
		if (int_selectedColor % 0x1000000 != 0) { // Not black
			int int_b = int_selectedColor & 0xFF;
			int int_g = (int_selectedColor >> 8) & 0xFF;
			int int_r = (int_selectedColor >> 16) & 0xFF;
			
			// The source color keeps the hue, with the largest channel set to 255, the smallest to
			// 0 and the middle one scaled between them.
			int int_maxColor = int_r;
			int_maxColor = Math.max(Math.max(int_maxColor, int_g), int_b);
			int int_minColor = int_r;
			int_minColor = Math.min(Math.min(int_minColor, int_g), int_b);
			int int_tmpSourceColor = 0xFF;
			// For 0xFF804020 (r 128, g 64, b 32), red is max and blue is min, so the else branch
			// builds 0xFFFF00, adds round(255 * 32 / 96) = 85 as 0x55 and shifts to give
			// 0xFFFF5500. Ties go to red first, then green.
			if (int_maxColor == int_r) {
				int_tmpSourceColor = (int_tmpSourceColor << 8) | 0xFF;
				if (int_minColor == int_g) {
					int_tmpSourceColor = int_tmpSourceColor << 16;
					// When all channels are equal the float division is 0/0, Math.round of NaN
					// gives 0, and the source becomes pure red.
					int_tmpSourceColor |= Math.min(0xFF, Math.round((255f * (int_b - int_g)) / (int_r - int_g)));
				} else {
					int_tmpSourceColor = int_tmpSourceColor << 8;
					int_tmpSourceColor = (int_tmpSourceColor | Math.min(0xFF, Math.round((255f * (int_g - int_b)) / (int_r - int_b)))) << 8;
				}
			} else if (int_maxColor == int_g) {
				int_tmpSourceColor = (int_tmpSourceColor << 16) | 0xFF;
				if (int_minColor == int_r) {
					int_tmpSourceColor = int_tmpSourceColor << 8;
					int_tmpSourceColor |= Math.min(0xFF, Math.round((255f * (int_b - int_r)) / (int_g - int_r)));
				} else {
					int_tmpSourceColor = (int_tmpSourceColor | ((Math.min(0xFF, Math.round((255f * (int_r - int_b)) / (int_g - int_b))) << 8))) << 8;
				}
			} else {
				int_tmpSourceColor = (int_tmpSourceColor << 24) | 0xFF;
				if (int_minColor == int_r) {
					int_tmpSourceColor = int_tmpSourceColor | Math.min(0xFF, Math.round((255f * (int_g - int_r)) / (int_b - int_r))) << 8;
				} else {
					int_tmpSourceColor = int_tmpSourceColor | Math.min(0xFF, Math.round((255f * (int_r - int_g)) / (int_b - int_g))) << 16;
				}
			}
			
			int width = getWidth() - 1;
			int height = getHeight() - 1;
			// With the example color, relative Y is 1 - 128/255, about 0.498, and relative X is 1
			// - 32/128 = 0.75.
			flt_relativePosY = 1 - (int_maxColor / 255f);
			flt_relativePosX = 1 - ((float)int_minColor / (float)int_maxColor);
			int_posY = Math.round(height - height * int_maxColor / 255f);
			int_posX = Math.round(width - (int_minColor * 255 / int_maxColor) * width / 255f);
			
			// Scaling by width - 1 and height - 1 puts full saturation and brightness on the last
			// pixel rather than past it.
			int_posY = Math.round(height * flt_relativePosY);
			int_posX = Math.round(width * flt_relativePosX);
	        iv_selector.layout(int_posX - int_selectorHalfSize,
	        		int_posY - int_selectorHalfSize,
	        		int_posX + int_selectorHalfSize,
	        		int_posY + int_selectorHalfSize);
			
			// Only a hue change repaints the bitmap; before the first layout the new source color
			// is just stored for onLayout to use.
			if (int_tmpSourceColor != int_sourceColor) {
				int_sourceColor = int_tmpSourceColor;
				if (obj_bgBitmap != null ) {
					obj_xGradient = new LinearGradient(2, 0, getWidth() - 2, 0, Color.WHITE, int_sourceColor, Shader.TileMode.CLAMP);
					obj_bgPaint.setShader(new ComposeShader(obj_xGradient, obj_yGradient, PorterDuff.Mode.MULTIPLY));
					obj_bgCanvas.drawRect(0, 0, getWidth(), getHeight(), obj_bgPaint);
					invalidate();
				}
			}
		} else {
			// Fractions 0 and 1 keep black at the bottom-left after relayout, where onLayout
			// clamps Y to height - 1.
			flt_relativePosX = 0;
			flt_relativePosY = 1;
			int_posX = 0;
			int_posY = getHeight() - 1;
	        iv_selector.layout(-int_selectorHalfSize,
	        		getHeight() - int_selectorHalfSize,
	        		int_selectorHalfSize,
	        		getHeight() + int_selectorHalfSize);
		}
	}
	
	public int getSourceColor() {
		return int_sourceColor;
	}
	
	/**
	 * Repaints the bitmap in place with the new hue, reusing the vertical gradient; the selector
	 * stays put and no selection callback is made here.
	 */
	public void setSourceColor(int int_sourceColor) {
		if (this.int_sourceColor != int_sourceColor) {
			this.int_sourceColor = int_sourceColor;
			if (obj_bgBitmap != null) {
				obj_xGradient = new LinearGradient(2, 0, getWidth() - 2, 0, Color.WHITE, int_sourceColor, Shader.TileMode.CLAMP);
				obj_bgPaint.setShader(new ComposeShader(obj_xGradient, obj_yGradient, PorterDuff.Mode.MULTIPLY));
				obj_bgCanvas.drawRect(0, 0, getWidth(), getHeight(), obj_bgPaint);
				invalidate();
			}
		}
	}
	
	/**
	 * Clamps the touch into the bitmap, stores it as fractions, reports the pixel color and moves
	 * the selector; returning true lets the detector keep delivering the drag.
	 */
	public boolean onDown(MotionEvent e) {
		requestFocus();
		InputMethodManager obj_manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		obj_manager.hideSoftInputFromWindow(getWindowToken(), 0);
		int_posX = Math.max(0, (int)e.getX());
		int_posY = Math.max(0, (int)e.getY());
		int_posX = Math.min(int_posX, getWidth() - 1);
		int_posY = Math.min(int_posY, getHeight() - 1);
		flt_relativePosX = int_posX / (float)getWidth();
		flt_relativePosY = int_posY / (float)getHeight();
		notifyColorSelect(obj_bgBitmap.getPixel(int_posX, int_posY));
		iv_selector.layout(int_posX - int_selectorHalfSize,
				int_posY - int_selectorHalfSize,
				int_posX + int_selectorHalfSize,
				int_posY + int_selectorHalfSize);
        return true;
	}
	public void onShowPress(MotionEvent e) {}
	public boolean onSingleTapUp(MotionEvent e) {return false;}
	/**
	 * Follows the drag with the same steps as onDown, using the current point e2, so moving past
	 * an edge sticks to the border.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		int_posX = Math.max(0, (int)e2.getX());
		int_posY = Math.max(0, (int)e2.getY());
		int_posX = Math.min(int_posX, getWidth() - 2);
		int_posY = Math.min(int_posY, getHeight() - 2);
		flt_relativePosX = int_posX / (float)getWidth();
		flt_relativePosY = int_posY / (float)getHeight();
		notifyColorSelect(obj_bgBitmap.getPixel(int_posX, int_posY));
        iv_selector.layout(int_posX - int_selectorHalfSize,
        		int_posY - int_selectorHalfSize,
        		int_posX + int_selectorHalfSize,
        		int_posY + int_selectorHalfSize);
        return true;
	}
	public void onLongPress(MotionEvent e) {}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	public boolean onTouch(View view, MotionEvent event) {
		// The detector's result decides whether this view keeps receiving the gesture's later
		// events.
		return obj_moveDetector.onTouchEvent(event);
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// Saves the position as fractions of the current size, so a restore at another size keeps
		// the same relative point.
		return new SavedState(super.onSaveInstanceState(), int_sourceColor, int_posX / (float)getWidth(), int_posY / (float)getHeight());
	}
	
	protected static class SavedState extends BaseSavedState {
		private final int int_sourceColor;
		private final float flt_relativePosX;
		private final float flt_relativePosY;
		
		private SavedState(Parcelable obj_superState, int int_sourceColor, float flt_relativePosX, float flt_relativePosY) {
			super(obj_superState);
			this.int_sourceColor = int_sourceColor;
			this.flt_relativePosX = flt_relativePosX;
			this.flt_relativePosY = flt_relativePosY;
		}
		
		/**
		 * Reads the fields in the order writeToParcel writes them; the two must stay in step.
		 */
		private SavedState(Parcel in) {
			super(in);
			this.int_sourceColor = in.readInt();
			this.flt_relativePosX = in.readFloat();
			this.flt_relativePosY = in.readFloat();
		}
		
		public int getSourceColor() {
			return int_sourceColor;
		}
		
		public float getRelativePosX() {
			return flt_relativePosX;
		}
		
		public float getRelativePosY() {
			return flt_relativePosY;
		}
		
		@Override
		public void writeToParcel(Parcel destination, int flags) {
			super.writeToParcel(destination, flags);
			destination.writeInt(int_sourceColor);
			destination.writeFloat(flt_relativePosX);
			destination.writeFloat(flt_relativePosY);
		}
		
		  /**
		   * Lets the framework rebuild SavedState from a parcel during restore.
		   */
		  public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			 
			  public SavedState createFromParcel(Parcel in) {
				  return new SavedState(in);
			  }
	
			  public SavedState[] newArray(int size) {
				  return new SavedState[size];
			  }
		  };
		  
	}
}
