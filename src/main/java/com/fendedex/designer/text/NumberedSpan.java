package com.fendedex.designer.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * Leading margin for an item of an ordered list: draws "n." in the margin before the item's
 * first line.
 */
public class NumberedSpan implements LeadingMarginSpan {
	private final int int_gap;
	private final String str_label;

	/**
	 * @param int_gap Width of the margin in pixels
	 * @param int_number Number of the list item
	 */
	public NumberedSpan(int int_gap, int int_number) {
		this.int_gap = int_gap;
		this.str_label = int_number + ".";
	}

	@Override
	public int getLeadingMargin(boolean first) {
		return int_gap;
	}

	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
			CharSequence text, int start, int end, boolean first, Layout layout) {
		// Only the line where the span starts gets the number.
		if (((Spanned) text).getSpanStart(this) == start) {
			float flt_x = dir > 0 ? x : x - p.measureText(str_label);
			c.drawText(str_label, flt_x, baseline, p);
		}
	}
}
