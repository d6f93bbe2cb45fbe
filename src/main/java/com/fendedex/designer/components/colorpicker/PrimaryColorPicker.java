package com.fendedex.designer.components.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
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

/**
 * A colorpicker for primary colors.
 * 
 * @see ColorPicker
 */
public class PrimaryColorPicker extends ColorPicker implements
		GestureDetector.OnGestureListener, View.OnTouchListener {

	/**
	 * The primary colors to use in this colorpicker
	 */
	protected static final int[] aInt_colors = { 0xffff0000, // RED
			0xffffff00, // YELLOW
			0xff00ff00, // GREEN
			0xff00ffff, // CYAN
			0xff0000ff, // BLUE
			0xffff00ff, // MAGENTA
			0xffff0000, // RED (again)
	};

	/**
	 * The filter to apply to the colors above
	 */
	protected static final int[] aInt_colorFilter = { 0xffffff00, // RED
			0xffffff00, // YELLOW
			0xff00ffff, // GREEN
			0xff00ffff, // CYAN
			0xffff00ff, // BLUE
			0xffff00ff, // MAGENTA
			0xffff0000, // RED (again)
	};

	/**
	 * The default width
	 */
	protected int int_defaultWidth;

	/**
	 * The default height
	 */
	protected int int_defaultHeight;

	/**
	 * The horizontal padding to use
	 */
	protected int int_padding;

	/**
	 * The selector height. Width is deemed to be the component's width
	 */
	protected int int_selectorSize;

	/**
	 * Half the selector size. Cached because it is frequently used
	 */
	protected int int_selectorHalfSize;

	/**
	 * The y position of the selector
	 */
	protected int int_posY;

	/**
	 * The relative postion of the selector
	 */
	protected float flt_relativePosY;

	/**
	 * The last height used. Cached to determine if a new gradient is needed for
	 * {@link #obj_bgBitmap}
	 */
	protected int int_lastHeight;

	/** The size of each section in the vertical scale */
	protected float flt_sectionSize;

	/** The paint to use for drawing */
	protected Paint obj_bgPaint = new Paint();

	/**
	 * The y gradient to use
	 */
	protected LinearGradient obj_yGradient;

	/**
	 * The bitmap to hold the colors in the y axe
	 */
	protected Bitmap obj_bgBitmap;

	/**
	 * The bitmap canvas
	 */
	protected Canvas obj_bgCanvas;

	/** Gesture detector */
	protected GestureDetector obj_moveDetector;

	/** The image view that renders the true color selector */
	protected ImageView iv_selector;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context to use
	 */
	public PrimaryColorPicker(Context context) {
		super(context);
		this.init(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context to use
	 * @param attrs
	 *            The attributes
	 */
	public PrimaryColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context to use
	 * @param attrs
	 *            The attributes
	 * @param defStyle
	 *            The style to use
	 */
	public PrimaryColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}

	/**
	 * Initialize this component
	 */
	private void init(Context context) {
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		this.int_defaultWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources()
						.getDisplayMetrics());
		this.int_defaultHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 200, this.getResources()
						.getDisplayMetrics());
		this.int_padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources()
						.getDisplayMetrics());
		this.int_selectorSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10,
				this.getResources().getDisplayMetrics());
		// Rounding up to an even size makes the half size exact, e.g. 15 becomes 16 with half 8.
		this.int_selectorSize += this.int_selectorSize % 2;
		this.int_selectorHalfSize = this.int_selectorSize / 2;
		this.int_posY = this.int_selectorHalfSize;

		this.iv_selector = new ResizableImageView(context);
		this.iv_selector
				.setImageResource(R.drawable.primary_color_selector);
		this.iv_selector.setAdjustViewBounds(true);
		this.iv_selector.setVisibility(View.VISIBLE);
		this.addView(this.iv_selector);

		this.obj_moveDetector = new GestureDetector(context, this);
		this.obj_bgPaint.setAlpha(255);

		this.setOnTouchListener(this);
		this.obj_bgCanvas = new Canvas();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the state came from onSaveInstanceState below. Only the fraction is restored;
		// the pixel position follows in onMeasure.
		SavedState obj_state = (SavedState) state;
		super.onRestoreInstanceState(obj_state.getSuperState());
		this.flt_relativePosY = obj_state.getRelativePosY();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int int_widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int int_widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int int_heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int int_heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// AT_MOST and UNSPECIFIED both fall back to the defaults of 30 by 200 dp, ignoring any
		// given limit.
		if (int_widthMode != MeasureSpec.EXACTLY) {
			int_widthSize = this.int_defaultWidth;
		}

		if (int_heightMode != MeasureSpec.EXACTLY) {
			int_heightSize = this.int_defaultHeight;
		}

		// The selector image always takes the full width and exactly the selector height.
		this.iv_selector.measure(
				MeasureSpec.makeMeasureSpec(int_widthSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(int_selectorSize,
						MeasureSpec.EXACTLY));
		this.setMeasuredDimension(int_widthSize, int_heightSize);
		int height = int_heightSize - this.int_selectorSize;
		// Restores the absolute position from the saved fraction; e.g. height 200 and selector 10
		// leave 190, and 0.5 gives 5 + 95 = 100, before clamping.
		this.int_posY = this.int_selectorHalfSize
				+ Math.round(this.flt_relativePosY * height);
		this.int_posY = Math.max(this.int_selectorHalfSize, this.int_posY);
		this.int_posY = Math.min(this.int_posY, (int_heightSize - this.int_selectorHalfSize - 2));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			// The selector is centered on int_posY and is exactly one selector size high.
			this.iv_selector.layout(0, this.int_posY
					- this.int_selectorHalfSize, this.getWidth(),
					this.int_posY + this.int_selectorHalfSize);

			int width = this.getWidth();
			int height = this.getHeight();
			// Six sections separate the seven gradient colors; the max keeps at least one pixel
			// per section. E.g. height 200 and selector 10 give 190 / 6 = 31.67.
			this.flt_sectionSize = (float) (Math.max(height
					- this.int_selectorSize, 6)) / 6f;

			// The gradient is rebuilt only when the height changes, but the bitmap is redrawn on
			// every changed layout.
			if (height != int_lastHeight) {
				// With null positions the seven colors are spread evenly along y; CLAMP repeats
				// the end colors outside that range.
				this.obj_yGradient = new LinearGradient(0,
						this.int_selectorHalfSize + 1, 0, height
								- this.int_selectorHalfSize - 2,
						this.aInt_colors, null, Shader.TileMode.CLAMP);
			}

			this.obj_bgPaint.setShader(obj_yGradient);
			this.obj_bgBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			this.obj_bgCanvas.setBitmap(this.obj_bgBitmap);
			this.obj_bgCanvas.drawRect(this.int_padding,
					this.int_selectorHalfSize, width - this.int_padding, height
							- this.int_selectorHalfSize, this.obj_bgPaint);

			this.setBackgroundDrawable(new BitmapDrawable(
					this.getResources(), this.obj_bgBitmap));

			this.int_lastHeight = height;
		}
	}

	/**
	 * Get the color selected
	 * 
	 * @return The color selected
	 */
	public int getSelectedColor() {
		// obj_bgBitmap only exists after the first changed layout, so this must not be called
		// before that. The pixel is then masked with the filter of the section the selector is in.
		return this.obj_bgBitmap.getPixel(this.int_selectorHalfSize,
				this.int_posY)
				& this.aInt_colorFilter[(int) Math.floor((this.int_posY - this.int_selectorHalfSize)
						/ (this.getHeight() / (this.aInt_colors.length - 1)))];
	}

	/**
	 * Set the color selected
	 * 
	 * @param int_selectedColor
	 *            The color to set
	 */
	public void setSelectedColor(int int_selectedColor) {
		// Only colors with at least one zero channel (fully saturated hues) move the selector; any
		// other color leaves position and relative position unchanged.
		if (((int_selectedColor & 0xff) == 0)
				|| ((int_selectedColor & 0xff00) == 0)
				|| ((int_selectedColor & 0xff0000) == 0)) {
			// Blue is zero: the color lies in the red to yellow to green part, sections 0 to 2.
			if ((int_selectedColor & 0xff) == 0) {
				int int_g = (int_selectedColor >> 8) & 0xff;
				int int_r = (int_selectedColor >> 16) & 0xff;

				// Red to yellow, where green rises; e.g. 0xffff8000 with a section size of 31.67
				// gives posY = half size + round(31.67 * 128 / 255) = half size + 16.
				if (int_r == 0xff) {
					this.int_posY = this.int_selectorHalfSize
							+ Math.round(this.flt_sectionSize * int_g / 255f);
				} else {
					// Yellow to green, where red falls from 255 at two sections to 0 at one
					// section.
					this.int_posY = this.int_selectorHalfSize
							+ Math.round(this.flt_sectionSize * 2
									- this.flt_sectionSize * int_r / 255f);
				}
			} else {
				int int_b = int_selectedColor & 0xff;
				int int_g = (int_selectedColor >> 8) & 0xff;
				int int_r = (int_selectedColor >> 16) & 0xff;

				// Full blue sits at four sections; zero green moves down toward magenta with red,
				// otherwise up toward cyan with green.
				if (int_b == 0xff) {
					this.int_posY = this.int_selectorHalfSize
							+ Math.round(this.flt_sectionSize * 4);

					if (int_g == 0) {
						this.int_posY += Math
								.round(this.flt_sectionSize * int_r / 255f);
					} else {
						this.int_posY -= Math
								.round(this.flt_sectionSize * int_g / 255f);
					}
				} else if (int_g == 0xff) {
					// Green to cyan, counted from two sections down as blue rises.
					this.int_posY = this.int_selectorHalfSize
							+ Math.round(this.flt_sectionSize * 2);
					this.int_posY += Math
							.round(this.flt_sectionSize * int_b / 255f);
				} else {
					// Magenta to the second red, measured up from the bottom edge as blue rises.
					this.int_posY = this.getHeight() - this.int_selectorHalfSize;
					this.int_posY -= Math
							.round(this.flt_sectionSize * int_b / 255f);
				}
			}

			// Kept as a fraction of the travel range so onMeasure can place the selector again
			// after a size change.
			this.flt_relativePosY = (float) (this.int_posY - this.int_selectorHalfSize)
					/ (float) (this.getHeight() - this.int_selectorSize);
			this.iv_selector.layout(0, this.int_posY
					- this.int_selectorHalfSize, this.getWidth(),
					this.int_posY + this.int_selectorHalfSize);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Touching the picker takes focus and hides the soft keyboard.
		this.requestFocus();

		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		// The finger position is clamped so the selector and the sampled pixel stay inside the
		// drawn bar.
		this.int_posY = Math.max(this.int_selectorHalfSize, (int) e.getY());
		this.int_posY = Math.min(this.int_posY, this.getHeight()
				- this.int_selectorHalfSize - 2);
		this.flt_relativePosY = (float) (this.int_posY - this.int_selectorHalfSize)
				/ (float) (this.getHeight() - this.int_selectorSize);
		this.notifyColorSelect(this.obj_bgBitmap.getPixel(
				this.int_selectorHalfSize, this.int_posY)
				& this.aInt_colorFilter[(int) Math.floor((this.int_posY - this.int_selectorHalfSize)
						/ (this.getHeight() / (this.aInt_colors.length - 1)))]);
		this.iv_selector.layout(0, this.int_posY - this.int_selectorHalfSize,
				this.getWidth(), this.int_posY + this.int_selectorHalfSize);

		// Returning true on down makes onTouch consume the gesture, so the later scroll events
		// still arrive here.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// e2 is the current event, so the selector follows the finger rather than the start point.
		this.int_posY = Math.max(this.int_selectorHalfSize, (int) e2.getY());
		this.int_posY = Math.min(this.int_posY, this.getHeight()
				- this.int_selectorHalfSize - 2);
		this.flt_relativePosY = (float) (this.int_posY - this.int_selectorHalfSize)
				/ (float) (this.getHeight() - this.int_selectorSize);
		this.notifyColorSelect(this.obj_bgBitmap.getPixel(
				this.int_selectorHalfSize, this.int_posY)
				& this.aInt_colorFilter[(int) Math.floor((this.int_posY - this.int_selectorHalfSize)
						/ (this.getHeight() / (this.aInt_colors.length - 1)))]);
		this.iv_selector.layout(0, this.int_posY - this.int_selectorHalfSize,
				this.getWidth(), this.int_posY + this.int_selectorHalfSize);

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return this.obj_moveDetector.onTouchEvent(event);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return new SavedState(super.onSaveInstanceState(), this.flt_relativePosY);
	}

	/**
	 * Saved state of this view
	 * 
	 */
	protected static class SavedState extends BaseSavedState {

		/** The selector position */
		private final float flt_relativePosY;

		/**
		 * Constructor
		 * 
		 * @param superState
		 *            The current state
		 * @param flt_relativePosY
		 *            The selector position
		 */
		private SavedState(Parcelable superState, float flt_relativePosY) {
			super(superState);
			this.flt_relativePosY = flt_relativePosY;
		}

		/**
		 * Constructor
		 * 
		 * @param in
		 *            The parcel to get data from
		 */
		private SavedState(Parcel in) {
			super(in);
			this.flt_relativePosY = in.readFloat();
		}

		/** The selector position */
		public float getRelativePosY() {
			return this.flt_relativePosY;
		}

		@Override
		public void writeToParcel(Parcel destination, int flags) {
			super.writeToParcel(destination, flags);
			// Must be written in the same order as it is read in the parcel constructor.
			destination.writeFloat(this.flt_relativePosY);
		}

		/** Creator used to create the parcelable instance */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			/**
			 * Called to create the parcel
			 * 
			 * @param in
			 *            The parcel to get the parcelable instance from
			 * @return The parcelable instance from the parcel
			 */
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			/**
			 * Called to create an array of parcelable instances
			 * 
			 * @param size
			 *            The size of the array
			 * @return The appropriate number of parcelable instances
			 */
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
