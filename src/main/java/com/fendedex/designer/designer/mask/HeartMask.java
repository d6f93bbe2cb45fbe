/*
 * Traces a pointed heart scaled to the width and height with integer arithmetic, so every
 * coordinate is truncated toward zero. Each right-hand point mirrors a left one as width minus x,
 * and straight sides meet in a sharp tip at the bottom centre.
 */
package com.fendedex.designer.designer.mask;

import android.graphics.Path;

public final class HeartMask extends Mask {
	
	public HeartMask(int width, int height) {
		super(width, height);
	}	

	@Override
	protected Path generatePath(int width, int height) {
		Path path = new Path();
		
		int w2 = width >> 1;
		
		int a2, a3, a4;
		int c1, c2, c3, c4, c5;
		
		c1 = width / 54;
		c2 = -(height * 2 / 127); 
		a2 = width * 5 / 18;
		path.moveTo(1, height * 39 / 127);		
		path.quadTo(c1, c2, a2, 1);

		c3 = width * 97 / 270;
		c4 = height * 1 / 254;
		a3 = width * 2 / 5;
		a4 = height * 4 / 127;
		path.quadTo(c3, c4, a3, a4);		
		// For 270 by 254 this notch sits at (135, 16), lower than the lobe tops at y = 1.
		path.lineTo(w2, height / 15);		
		path.lineTo(width - a3, a4);		
		path.quadTo(width - c3, c4, width - a2, 1);
		path.quadTo(width - c1, c2, width - 1, height * 39 / 127);

		c1 = -(width / 40);
		c2 = height * 83 / 254;
		a2 = width / 25;
		a3 = height * 50 / 107;
		c3 = width * 4 / 27;
		c4 = height * 108 / 127;
		c5 = Math.round(0.96f * w2);
		path.quadTo(width - c1, c2, width - a2, a3);
		path.lineTo(w2, height - 1);
		path.lineTo(a2, a3);
		path.quadTo(c1, c2, 1, height * 39 / 127);
		
		path.close();
		
		return path;
	}
}
