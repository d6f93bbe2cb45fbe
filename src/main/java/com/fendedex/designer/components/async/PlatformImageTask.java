package com.fendedex.designer.components.async;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.fendedex.designer.designer.Image;
import com.fendedex.designer.util.WebUtil;

import java.lang.ref.WeakReference;

/**
 * This task should be used to load platform images. Furthermore, it makes sure that images set to 
 * the same view get cancelled. This is critical since images are often loaded asynchronously in a 
 * scrolling list when cells are reused.
 */
public class PlatformImageTask extends AsyncTask<String, Void, Bitmap> {
	
	/** Reference to the target image view where the bitmap will be loaded */ 
	private final WeakReference<ImageView> imageViewReference;
	
	/** Context */
	private final Context obj_context;
	
	/** Requested width */
	private final int int_width;
	
    /** The alias key of the image that is loaded. */ 
    String str_imageAliaskey = "";
	
    /**
     * @param imageView The view to inspect
     * @return The task currently loading into the view, or null
     */
    private static PlatformImageTask getBitmapWorkerTask(ImageView imageView) {
       // Returns null for a null view, for a drawable that is not a placeholder, or when the
       // placeholder's task has already been collected.
       if (imageView != null) {
           final Drawable drawable = imageView.getDrawable();
           if (drawable instanceof AsyncDrawable) {
               final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
               return asyncDrawable.getBitmapWorkerTask();
           }
        }
        return null;
    }
	
    /**
     * @param str_imageAliaskey Alias key of the image to load
     * @param imageView The target view
     * @return false if the same image is already being loaded into the view, true otherwise
     */
    public static boolean cancelPotentialWork(String str_imageAliaskey, ImageView imageView) {
        // The alias key is recorded only in doInBackground. Until then a queued task for the same
        // key compares as different and is cancelled and replaced.
        final PlatformImageTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.str_imageAliaskey;
            // The same work is already in progress
            if (bitmapData.equals((str_imageAliaskey))) {
            	return false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }
        
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }
	
    /**
     * Main method for image loading. 
     * 
     * @param str_imageAliaskey Alias key of the image to load 
     * @param imageView ImageView to display the image once loaded
     * @param int_width Requested width
     */
	public static void loadBitmap(String str_imageAliaskey, ImageView imageView, int int_width) {
        // The placeholder is set before the task starts so that a recycled row's next load can
        // find and cancel it. The thread pool executor lets several rows load in parallel.
        if (cancelPotentialWork(str_imageAliaskey, imageView)) {
            final PlatformImageTask task = new PlatformImageTask(imageView, int_width);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(imageView.getResources(), task);
            imageView.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, str_imageAliaskey);
        }
	}

	
    /**
     * Initialize a new instance of this image loader.
     * 
     * @param imageView ImageView to load the image in 
     * @param int_width Requested width 
     */
    protected PlatformImageTask(ImageView imageView, int int_width) {
    	// Use a WeakReference to ensure the ImageView can be garbage collected
    	this.imageViewReference = new WeakReference<ImageView>(imageView);
    	// The application context is kept, so a running task does not hold on to an activity.
    	this.obj_context = imageView.getContext().getApplicationContext();
    	this.int_width = int_width;
    }
	
	/**
	 * Load image in background.
	 * 
	 * @param aStr_parameter Only the first parameter is used and represents the image alias key
	 */
	@Override
	protected Bitmap doInBackground(String... aStr_parameter) {
		// Only the first parameter is used.
		this.str_imageAliaskey = aStr_parameter[0];
		Image obj_result = WebUtil.loadPlatformImage(
				obj_context,
				this.str_imageAliaskey, 
				this.int_width
		);
		// A null result from loadPlatformImage gives a null bitmap, and onPostExecute then leaves
		// the placeholder in place.
		return (obj_result != null ? obj_result.obj_bitmap : null);
	}

    /**
     * Once complete, see if ImageView is still around and set bitmap.
     */
    @Override
	protected void onPostExecute(Bitmap bitmap) {
		if (!isCancelled() && imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
	    	final PlatformImageTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	    	
            // The bitmap is applied only if this task is still the view's current one. Rows reused
            // for another key have already swapped in a new placeholder.
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageDrawable(new BitmapDrawable(obj_context.getResources(), bitmap));
            }
		}
    }
    
    
    /**
     * A 1x1 placeholder shared by all instances. It links the view to its loading task through a
     * weak reference.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private static final Bitmap obj_dummyBitmap = 
        		Bitmap.createBitmap(
        				1, 
        				1, 
        				Bitmap.Config.ARGB_8888
        		);
    	private final WeakReference<PlatformImageTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, PlatformImageTask bitmapWorkerTask) {
            super(res, obj_dummyBitmap);
            bitmapWorkerTaskReference = new WeakReference<PlatformImageTask>(bitmapWorkerTask);
        }

        public PlatformImageTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

}
