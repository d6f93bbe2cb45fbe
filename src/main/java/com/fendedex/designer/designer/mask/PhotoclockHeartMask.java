/*
 * Traces a heart from cubic Bézier segments whose coordinates are fixed fractions of the width and
 * height, multiplied in floating point so nothing is truncated. The outline starts near the bottom
 * tip, climbs the left lobe to the centre notch, crosses the notch with a short line, and comes
 * down the right lobe back to the tip.
 */
package com.fendedex.designer.designer.mask;

import android.graphics.Path;

/**
 * Heart shape with coordinates given as fractions of the width and height.
 */
public final class PhotoclockHeartMask extends Mask {
	
	public PhotoclockHeartMask(int width, int height) {
		super(width, height);
	}	
	
	@Override
	protected Path generatePath(int width, int height) {
		Path path = new Path();
		
		path.moveTo(0.54068f * width, 0.98492f * height);
		path.cubicTo(0.49852f * width, 1.01999f * height, 0.45937f * width, 0.9858f * height, 0.45937f * width, 0.9858f * height);
		path.cubicTo(0.36889f * width, 0.93232f * height, 0.10714f * width, 0.65264f * height, 0.0418f * width, 0.52654f * height);
		// Control points such as -0.08979 of the width lie outside the box and only bend the
		// curve, while every segment endpoint stays within 0 to 1 of each dimension.
		path.cubicTo(-0.08979f * width, 0.22849f * height, 0.13136f * width, 0.0547f * height, 0.13136f * width, 0.0547f * height);
		path.cubicTo(0.34041f * width, -0.08339f * height, 0.49933f * width, 0.08714f * height, 0.49933f * width, 0.08714f * height);
		path.lineTo(0.50072f * width, 0.08714f * height);
		path.cubicTo(0.50072f * width, 0.08714f * height, 0.65926f * width, -0.08295f * height, 0.86831f * width, 0.05514f * height);
		path.cubicTo(0.86831f * width, 0.05514f * height, 1.08984f * width, 0.22849f * height, 0.95825f * width, 0.52654f * height);
		path.cubicTo(0.8929f * width, 0.65264f * height, 0.63115f * width, 0.93232f * height, 0.54068f * width, 0.9858f * height);
		
		path.close();
		
		return path;
	}
}
