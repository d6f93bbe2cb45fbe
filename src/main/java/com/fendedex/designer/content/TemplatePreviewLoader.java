/*
 * Loads a template's preview bitmap into an ImageView off the UI thread and drops loads that a
 * recycled view no longer needs. loadBitmap puts a placeholder AsyncDrawable into the view that
 * holds a weak reference to the task, so a later request or the finished task can tell which task
 * the view belongs to now. In the background, the task reads a dirty flag for the alias key from
 * the content resolver. If the flag is set, it downloads a preview sized to 150dp, stores it as
 * PNG through the same URI and clears the flag; otherwise it decodes the stored copy.
 * onPostExecute sets the bitmap only while the view still shows this task's placeholder.
 */
package com.fendedex.designer.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;
import android.util.TypedValue;
import android.widget.ImageView;

import com.fendedex.designer.provider.CatalogContract;
import com.fendedex.designer.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class TemplatePreviewLoader extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Pixel width of 150dp on this device, passed to the preview URL; at a display density of 2.0
	 * it is 300.
	 */
	protected final int int_previewImageWidth;
	/**
	 * Written in doInBackground on the worker thread and read by cancelPotentialWork; it stays
	 * null until the task starts running.
	 */
	protected String str_templateAliaskey;
    /**
     * Weak, so a pending task does not keep a discarded view alive.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final Context context;
    
    /**
     * Placeholder drawable linking an ImageView to the task loading into it; the shared 1x1 bitmap
     * only satisfies BitmapDrawable's constructor.
     */
    static class AsyncDrawable extends BitmapDrawable {
    	private static final Bitmap dummyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    	
        private final WeakReference<TemplatePreviewLoader> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, TemplatePreviewLoader bitmapWorkerTask) {
            super(res, dummyBitmap);
            bitmapWorkerTaskReference = new WeakReference<TemplatePreviewLoader>(bitmapWorkerTask);
        }

        public TemplatePreviewLoader getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns null for a null view, for a view showing any other drawable, or when the task
     * reference has been cleared.
     */
    private static TemplatePreviewLoader getBitmapWorkerTask(ImageView imageView) {
       if (imageView != null) {
           Drawable drawable = imageView.getDrawable();
           if (drawable instanceof AsyncDrawable) {
               AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
               return asyncDrawable.getBitmapWorkerTask();
           }
        }
        return null;
    }

    /**
     * True means a new load should start: no task is attached, or the attached task was cancelled
     * because its key differs or is not yet recorded. False means the same key is already loading,
     * so the duplicate request is dropped.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        TemplatePreviewLoader bitmapWorkerTask = getBitmapWorkerTask(imageView);

        boolean result = true;
        
        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.str_templateAliaskey;

            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(data)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                result = false;
            }
        }
        
        return result;
    }

    public static void loadBitmap(String aliaskey, ImageView imageView) {
        if (cancelPotentialWork(aliaskey, imageView)) {
        	final TemplatePreviewLoader task = new TemplatePreviewLoader(imageView);
        	// The placeholder must be in the view before execution so that onPostExecute and later
        	// calls can identify this task.
        	final AsyncDrawable drawable = new AsyncDrawable(imageView.getResources(), task);
        	
        	imageView.setImageDrawable(drawable);
        	// Runs in parallel, so several previews can load at once instead of queuing one after
        	// another.
        	AsyncTaskCompat.executeParallel(task, aliaskey);
        }
    }

    protected TemplatePreviewLoader(ImageView view) {
        imageViewReference = new WeakReference<ImageView>(view);
        
        context = view.getContext();
        int_previewImageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());
    }

    // Load the preview image in background, from the web if it is dirty, otherwise from the local copy.
    @Override
    protected Bitmap doInBackground(String... params) {
    	// Recorded first so that cancelPotentialWork can compare keys while the load runs.
    	str_templateAliaskey = params[0];
    	final Uri imageUri = CatalogContract.Templates.buildAliaskeyUri(str_templateAliaskey);
    	
    	//query the database for the image information
    	Cursor c = context.getContentResolver().query(imageUri, new String[] {"TEMPLATE_PREVIEWDIRTY", "TEMPLATE_MODIFIED"}, null, null, null);
    	Bitmap bitmap = null;
    	
    	// A null or empty cursor leaves bitmap null, so the view keeps its placeholder.
    	if (c != null && c.moveToFirst()){
    		// A flag of 1 sends the load to the network; any other value reads the stored copy.
    		if (c.getInt(0) == 1){
	        	HttpURLConnection conn = null;
	            InputStream in = null;
	            OutputStream out = null;
	            
	            try {
	            	final URL url = WebUtil.getTemplatePreviewUrl(str_templateAliaskey, int_previewImageWidth);
	                conn = (HttpURLConnection) url.openConnection();
	                conn.setReadTimeout(20000);
	                conn.setConnectTimeout(20000);
	                
	                in = new BufferedInputStream(conn.getInputStream());
	                
	                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                	//decode the response
	                	bitmap = BitmapFactory.decodeStream(in);
	                	
	                	if (bitmap != null){
	                		// Writes the download back through the same URI, so later loads take
	                		// the local branch.
	                		out = new BufferedOutputStream(context.getContentResolver().openOutputStream(imageUri));
	                    	// PNG is lossless, so the quality value 80 has no effect on the
	                    	// output.
	                    	bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
	                    	// Closed before the flag is cleared, so a failed final write keeps it dirty.
	                    	out.close();
	                    	
	                    	//mark the image as not dirty
	                    	ContentValues values = new ContentValues();
	                    	values.put("TEMPLATE_PREVIEWDIRTY", 0);
	                    	context.getContentResolver().update(imageUri, values, null, null);
	                	}
	                }
	            } catch (FileNotFoundException e){
	            	e.printStackTrace();
	            } catch (IOException e) {
	            	e.printStackTrace();
	            } finally {
	                if (conn != null) {
	                    conn.disconnect();
	                }
	                if (in != null) {
	                    try {
	                    	in.close();
	                    }
	                    catch (IOException e) {}
	                }
	                if (out != null){
	                	try {
							out.close();
						} catch (IOException e) {}
	                }
	            }
    		} else {
    			InputStream in = null;
    			
    			try {
    				in = new BufferedInputStream(context.getContentResolver().openInputStream(imageUri));
    				bitmap = BitmapFactory.decodeStream(in);
    			} catch (FileNotFoundException e){
    			} finally {
    				if (in != null){
    					try {
							in.close();
						} catch (IOException e) {
						}
    				}
    			}
    		}
    		
    		// The cursor is non-null on this path and is closed after either branch.
    		c.close();
    	} else if (c != null) {
    		c.close();
    	}
        
    	return bitmap;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task's result is discarded even if decoding finished.
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            final TemplatePreviewLoader bitmapWorkerTask =  getBitmapWorkerTask(imageView);
            
            // The view may have been reused for another key, so only the task whose placeholder is
            // still shown may set the image.
            if (this == bitmapWorkerTask) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
