package com.fendedex.designer.designer.mask;

import android.graphics.Path;

/**
 * Holds a clip {@code Path} generated for the current width and height.
 * Exposes it via {@link #getClipPath()}.
 */
public abstract class Mask {
	
	private Path currentClipPath;	
	private int currentWidth;
	private int currentHeight;
	
	public Mask(int width, int height) {
		this.currentWidth = width;
		this.currentHeight = height;
		// Runs before any subclass constructor body or field initializer, so generatePath may rely
		// only on its width and height arguments.
		this.currentClipPath = generatePath(width, height);
	}	
	
	protected abstract Path generatePath(int width, int height);
	
	public void changeSize(int width, int height) {
		currentWidth = width;
		currentHeight = height;
		currentClipPath = generatePath(width, height);
	}
	
	public int getWidth() {
		return currentWidth;
	}

	public int getHeight() {
		return currentHeight;
	}

	/**
	 * Get the generated path.
	 */
	public Path getClipPath() {
		// Thrown only if generatePath returned null.
		if(currentClipPath == null) {
			throw new IllegalStateException();
		}
		return currentClipPath;
	}
}
