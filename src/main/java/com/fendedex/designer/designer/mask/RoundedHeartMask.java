/*
 * Traces a heart like the pointed version but built wholly from quadratic curves, so both the
 * centre notch and the bottom tip are rounded. Coordinates use integer arithmetic, and the right
 * side mirrors the left as width minus x.
 */
package com.fendedex.designer.designer.mask;

import android.graphics.Path;

public final class RoundedHeartMask extends Mask {
	
	public RoundedHeartMask(int width, int height) {
		super(width, height);
	}	

	@Override
	protected Path generatePath(int width, int height) {
		Path path = new Path();
		
		int w2 = width >> 1;
		
		int a2, a3, a4, a5;
		
		int c1, c2, c3, c4, c5, c6;
		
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
		
		c5 = width * 127 / 270;
		c6 = height * 8 / 127;
		path.quadTo(c5, c6, w2, height / 17);
		path.quadTo(width - c5, c6, width - a3, a4);
		
		path.quadTo(width - c3, c4, width - a2, 1);
		path.quadTo(width - c1, c2, width - 1, height * 39 / 127);

		c1 = -(width / 270);
		c2 = height * 83 / 254;
		a2 = width / 135;
		a3 = height * 50 / 127;
		c3 = width * 4 / 27;
		c4 = height * 108 / 127;
		a4 = Math.round(0.96f * w2);
		a5 = Math.round(0.99f * height);
		path.quadTo(width - c1, c2, width - a2, a3);
		path.quadTo(width - c3, c4, width - a4, a5);
		// For 270 by 254, a4 is 130 and a5 is 251, so the tip arcs from (140, 251) to (130, 251),
		// pulled down toward (135, 254).
		path.quadTo(w2, height, a4, a5);
		path.quadTo(c3, c4, a2, a3);
		path.quadTo(c1, c2, 1, height * 39 / 127);
		
		path.close();
		
		return path;
	}
}
