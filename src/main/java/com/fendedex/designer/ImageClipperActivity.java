package com.fendedex.designer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fendedex.designer.content.ImageLoader;
import com.fendedex.designer.designer.Image;
import com.fendedex.designer.designer.ImageClipper;

/**
 * Lets the user choose the clip of an image (the intent's data) in a frame of the given aspect
 * ratio and minimum size, and rotate it. OK returns the clip as fractions of the rotated image
 * (sourceX, sourceY, sourceWidth, sourceHeight) and its rotation (sourceRotation); back cancels.
 */
public class ImageClipperActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Image> {

	/** Float extra: width / height of the clip frame */
	public static final String EXTRA_CLIP_ASPECT_RATIO = "com.fendedex.designer.ImageClipperActivity.EXTRA_CLIP_ASPECT_RATIO";

	/** Int extra: minimum size of the clip in pixels of the original image */
	public static final String EXTRA_CLIP_MIN_SIZE = "com.fendedex.designer.ImageClipperActivity.EXTRA_CLIP_MIN_SIZE";

	protected ImageClipper obj_clipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_clipper);
		obj_clipper = (ImageClipper) findViewById(R.id.image_clipper);
		obj_clipper.setClipAspectRatio(getIntent().getFloatExtra(EXTRA_CLIP_ASPECT_RATIO, 1f));
		obj_clipper.setMinPixels(getIntent().getIntExtra(EXTRA_CLIP_MIN_SIZE, 0));
		setResult(RESULT_CANCELED);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_image_clipper, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_rotate_left:
				obj_clipper.rotateImageLeft();
				return true;
			case R.id.menu_rotate_right:
				obj_clipper.rotateImageRight();
				return true;
			case R.id.menu_ok:
				setResult(RESULT_OK, new Intent()
					.putExtra("sourceX", obj_clipper.getSourceX())
					.putExtra("sourceY", obj_clipper.getSourceY())
					.putExtra("sourceWidth", obj_clipper.getSourceWidth())
					.putExtra("sourceHeight", obj_clipper.getSourceHeight())
					.putExtra("sourceRotation", obj_clipper.getSourceRotation()));
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Image> onCreateLoader(int id, Bundle args) {
		return new ImageLoader(this, getIntent().getData());
	}

	@Override
	public void onLoadFinished(Loader<Image> loader, Image obj_image) {
		if (obj_image != null) {
			obj_clipper.setImage(obj_image);
		}
	}

	@Override
	public void onLoaderReset(Loader<Image> loader) {
	}
}
