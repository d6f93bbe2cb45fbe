/*
 * Builds an ellipse clip path that fills the whole width-by-height box, sweeping a full 360
 * degrees from the right-hand side.
 */
package com.fendedex.designer.designer.mask;

import android.graphics.Path;
import android.graphics.RectF;

public final class ArcMask extends Mask {
	
	public ArcMask(int width, int height) {
		super(width, height);
	}	

	@Override
	protected Path generatePath(int width, int height) {
		Path path = new Path();
		
		path.addArc(new RectF(0, 0, width, height), 0.0f, 360.0f);
		path.close();
		
		return path;
	}
}
