/*
 * Loads a drawable resource by id on a background thread and sets it on an ImageView, holding the
 * view only weakly so it can be collected meanwhile.
 */
package com.fendedex.designer.components.async;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class DrawableLoader extends AsyncTask<Integer, Void, Drawable> {
    WeakReference<ImageView> target;

    public DrawableLoader(ImageView iv_image) {
        target = new WeakReference<ImageView>(iv_image);
    }

	// Load drawable in background.
	@Override
	protected Drawable doInBackground(Integer... params) {

		View iv_image = this.target.get();

		// A collected view yields null, which onPostExecute skips.
		if (iv_image != null) {
			// Only the first argument is read, as the resource id.
			return iv_image.getResources().getDrawable(params[0]);
		}

		return null;
 	}

    // Once complete, see if ImageView is still around and set drawable.
    @Override
    protected void onPostExecute(Drawable d) {
        if (target != null && d != null) {
            final ImageView iv_image = target.get();
            if (iv_image != null) {
            	iv_image.setImageDrawable(d);
            }
        }
    }
}
