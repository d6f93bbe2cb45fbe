/*
 * Traces a dome over a rectangle: straight sides rise from the bottom corners to 0.566 of the
 * height, and two cubic curves meet at the top centre.
 */
package com.fendedex.designer.designer.mask;

import android.graphics.Path;

public final class SnowglobeMask extends Mask {
	
	public SnowglobeMask(int width, int height) {
		super(width, height);
	}	
	
	@Override
	protected Path generatePath(int width, int height) {
		Path path = new Path();
		
		path.moveTo(width, height);
		path.lineTo(width, 0.56602f * height);
		path.cubicTo(0.99926f * width, 0.25335f * height, 0.77558f * width, 0.0f, 0.5f * width, 0.0f);
		path.cubicTo(0.22442f * width, 0.0f, 0.00112f * width, 0.25335f * height, 0.0f, 0.56602f * height);
		path.lineTo(0.0f, height);
		path.lineTo(width, height);
		path.close();
		
		return path;
	}
}
