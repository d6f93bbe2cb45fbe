package com.fendedex.designer.components.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A colorpicker widget.
 * 
 */
public abstract class ColorPicker extends ViewGroup {

	/** Color select listener */
	private OnColorSelectListener obj_selectListener;

	/**
	 * Constructor
	 */
	public ColorPicker(Context context) {
		super(context);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This is called on color select
	 * 
	 * @param obj_listener
	 *            The listener to set
	 */
	public void setOnColorSelectListener(OnColorSelectListener obj_listener) {
		// Only one listener is held; setting a new one replaces the previous one, and null has the
		// same effect as removing it.
		this.obj_selectListener = obj_listener;
	}

	/**
	 * From this one can get the listener on color select
	 * 
	 * @return The listener on color select
	 */
	public OnColorSelectListener getOnColorSelectListener() {
		return this.obj_selectListener;
	}

	/**
	 * Remove the listener on color select
	 */
	public void removeOnColorSelectListener() {
		this.obj_selectListener = null;
	}

	/**
	 * Notify the color select listener if one is attached
	 * 
	 * @param int_color
	 *            The color selected
	 */
	protected void notifyColorSelect(int int_color) {
		// Without a listener the selection is dropped; nothing is queued for a listener set later.
		if (this.obj_selectListener != null) {
			// The picker passes itself, so one listener can tell several pickers apart.
			this.obj_selectListener.onColorSelect(this, int_color);
		}
	}

	/**
	 * Interface to listen for when a color has been selected.
	 */
	public interface OnColorSelectListener {

		/**
		 * Called upon change in color selection.
		 * 
		 * @param obj_picker
		 *            The colorpicker view where color selection occured
		 * @param int_color
		 *            The resulting color.
		 */
		void onColorSelect(ColorPicker obj_picker, int int_color);
	}
}
