package com.fendedex.designer.components.async;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Asynchronously decodes a sampled bitmap from a {@link Uri} and sets it on an {@link ImageView},
 * cancelling earlier work for the same view.
 */

public class BitmapWorkerTask extends AsyncTask<Uri, Void, Bitmap> {
	/**
	 * A weak reference, so a pending decode does not keep a discarded view alive.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private final Context obj_context;
	private final int int_width;
	private final int int_height;

	/**
	 * The result is the smaller of the rounded height and width ratios. For example, a 2000x1000
	 * image with a 500x500 request gives ratios 4 and 2, so the result is 2 and the decode is
	 * 1000x500. If exactly one requested size is 0, that ratio becomes Integer.MAX_VALUE and the
	 * other ratio wins. If both are 0, the result is 1 and the image decodes at full size. The
	 * result can round to 0, which BitmapFactory treats as 1.
	 */
	protected static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if ((height > reqHeight || width > reqWidth) && (reqHeight > 0 || reqWidth > 0)) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * This decodes twice: first bounds only, then the sampled pixels. The stream is reopened for
	 * each pass because the first pass consumes it. Missing files and I/O errors give null.
	 */
	protected static Bitmap decodeSampledBitmapFromResource(Context obj_context, Uri obj_uri, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		
		
		// Init
    	Bitmap bmp = null;
    	
    		try {  

    			// Set decoding options
    			BitmapFactory.Options options = new BitmapFactory.Options();
    			options.inJustDecodeBounds = true; 
        	
    			// Decode image size
    			InputStream obj_inputStream = obj_context.getContentResolver().openInputStream(obj_uri);
    			
    			// With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
    			// outHeight.
    			BitmapFactory.decodeStream(obj_inputStream, null, options);
    			obj_inputStream.close();
        	
    			// Calculate sample size
    			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    			// Decode image
    			options.inJustDecodeBounds = false;
    			obj_inputStream = obj_context.getContentResolver().openInputStream(obj_uri);
    			bmp = BitmapFactory.decodeStream(obj_inputStream, null, options);
    			obj_inputStream.close();
    			
    			// Check if decoding failed
    			if (bmp == null) {
    				// Activate alternative decoding mechanism
    				InputStream obj_is = obj_context.getContentResolver().openInputStream(obj_uri);
    	            // The fallback decode ignores the sample size, so it yields a full-size
    	            // bitmap, and only when the result is a BitmapDrawable.
    	            Drawable obj_tmp = Drawable.createFromStream(obj_is, obj_uri.toString());
    	            
    	            obj_is.close();
    	            
    	            // Attempt to render drawable to bitmap
    	            if (obj_tmp instanceof BitmapDrawable) {
    	            	bmp = ((BitmapDrawable) obj_tmp).getBitmap();
    	            }

    			}

    		} catch (FileNotFoundException e) {
    		    // On failure the result is null, and onPostExecute then leaves the placeholder in
    		    // place.
    		    e.printStackTrace();
    		    bmp = null;
    		} catch (IOException e) {
    		    e.printStackTrace();
    		    bmp = null;
    		}

    	return bmp;
	}


    /**
     * Returns null for a null view, for a drawable that is not a placeholder, or when the
     * placeholder's task has already been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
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
     * The URI is recorded only once doInBackground starts. A task still queued therefore counts as
     * different and is cancelled, even for the same URI.
     */
    public static boolean cancelPotentialWork(Uri obj_imageUri, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Uri bitmapData = bitmapWorkerTask.obj_imageUri;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(obj_imageUri)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }
	
	/**
	 * The placeholder is set before the task starts so that a later call for the same view can
	 * find this task and cancel it. execute uses AsyncTask's default executor.
	 */
	public static void loadBitmap(Uri obj_imageUri, ImageView imageView) {
        if (cancelPotentialWork(obj_imageUri, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(imageView.getResources(), task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(obj_imageUri);
        }
	}

	/**
	 * Same as loadBitmap(Uri, ImageView) for a local file path.
	 */
	public static void loadBitmap(String str_filePath, ImageView imageView) {
		loadBitmap(Uri.fromFile(new File(str_filePath)), imageView);
	}

    /**
     * Constructor 
     * @param imageView Input view to write to 
     */
    protected BitmapWorkerTask(ImageView imageView) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
    	this.imageViewReference = new WeakReference<ImageView>(imageView);
    	// The size is read at construction. Before layout it is 0x0, which makes
    	// calculateInSampleSize return 1.
    	this.obj_context = imageView.getContext();
    	this.int_width = imageView.getWidth();
    	this.int_height = imageView.getHeight();
    }
	
	// Decode image in background.
	@Override
	protected Bitmap doInBackground(Uri... params) {
		this.obj_imageUri = params[0];
		return decodeSampledBitmapFromResource(obj_context, this.obj_imageUri, int_width, int_height);
	}

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
	protected void onPostExecute(Bitmap bitmap) {
		// The bitmap is applied only if the view's current placeholder still points to this task.
		// A newer load replaces the placeholder, and a collected view yields null and never
		// matches.
		if (!isCancelled() && imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
	    	final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	    	
            if (this == bitmapWorkerTask) {
            	imageView.setImageBitmap(bitmap);
            }
		}
    }

    /** The uri of the image that is loaded. */ 
    protected Uri obj_imageUri;

    /**
     * A 1x1 placeholder shared by all instances. It marks the view as loading and holds its task
     * only weakly.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private static final Bitmap obj_dummyBitmap = 
        		Bitmap.createBitmap(
        				1, 
        				1, 
        				Bitmap.Config.ARGB_8888
        		);
    	private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, BitmapWorkerTask bitmapWorkerTask) {
            super(res, obj_dummyBitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

}
