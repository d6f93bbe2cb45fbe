/*
 * Passes the source Uri through ImageManager.importImage and, when that returns a Uri, opens it
 * with ImageManager.openImage at int_minSize. deliverResult caches the Image in mImage, so a
 * restart delivers it again without reloading, and onReset clears it.
 */
package com.fendedex.designer.content;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.util.DisplayMetrics;

import com.fendedex.designer.components.ImageManager;
import com.fendedex.designer.designer.Image;

public class ImageLoader extends AsyncTaskLoader<Image> {
	protected Image mImage = null;
	protected final Uri obj_sourceUri;
	protected final int int_minSize;

	public ImageLoader(final Context obj_context, final Uri obj_sourceUri) {
		super(obj_context);
		this.obj_sourceUri = obj_sourceUri;
		final DisplayMetrics obj_displayMetrics = obj_context.getResources().getDisplayMetrics();
		// The default minimum size is the shorter screen side. For example, a 1080×1920 display
		// gives 1080.
		this.int_minSize = Math.min(obj_displayMetrics.widthPixels, obj_displayMetrics.heightPixels);
	}

	public ImageLoader(final Context obj_context, final Uri obj_sourceUri, final int int_minSize) {
		super(obj_context);
		this.obj_sourceUri = obj_sourceUri;
		this.int_minSize = int_minSize;
	}

	@Override
	public Image loadInBackground() {
		final Context obj_context = getContext();
		final Uri obj_uri = ImageManager.importImage(obj_context, obj_sourceUri);
		// A failed import yields null. Since null is never cached, every later start loads again.
		return null != obj_uri ? ImageManager.openImage(obj_context, int_minSize, obj_uri) : null;
	}

	@Override
	public void deliverResult(final Image obj_data) {
		super.deliverResult(obj_data);
		mImage = obj_data;
	}

	@Override
	protected void onStartLoading() {
		// Handle as active
		if (null != mImage) {
			deliverResult(mImage);
		}

		if (takeContentChanged() || null == mImage) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();
		mImage = null;
	}
}
