package com.fendedex.designer.designer.mask;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Generate path for specified width and height with specified corner 
 * radius as a fraction of the path's width.
 */
public final class RoundRectMask extends Mask {
	
	protected final float cornerRatio;	
	
	public RoundRectMask(int width, int height, float cornerRatio) {
		super(width, height);
		this.cornerRatio = cornerRatio;
		// The base constructor built the path before the ratio was set.
		changeSize(width, height);
	}

	@Override
	protected Path generatePath(int width, int height) {
		Path path = new Path();
		
		/* The corner radius depends on the width, which can change. */
		int cornerRadius = Math.round(cornerRatio * width);
		
		// The same radius on both axes gives circular corners; Math.round gives whole pixels, so
		// ratio 0.05 at width 250 gives 13.
		path.addRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, Path.Direction.CW);
		
		path.close();
		
		return path;
	}	
}
