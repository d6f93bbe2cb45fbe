/*
 * Downloads one image from a fixed URL inside a support-library loader and returns it as an Image
 * with its bitmap, original dimensions and source URI, or null when the load fails. The last
 * delivered result is cached in mImage. onStartLoading redelivers that cached result at once and
 * reloads only when there is none or the content has changed. onReset cancels any load and drops
 * the cache.
 */
package com.fendedex.designer.content;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.fendedex.designer.designer.Image;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebImageLoader extends AsyncTaskLoader<Image> {
	protected final String str_imageURL;
	protected Image mImage = null;
	
	public WebImageLoader(Context context, String url) {
		super(context);
		
		str_imageURL = url;
	}
	
	@Override
	public Image loadInBackground(){
		Image image;
		HttpURLConnection conn = null;
		InputStream in = null;
		
		try {
        	URL url = new URL(str_imageURL);
        	
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.connect();
            
            // A non-200 response yields null without reading the body.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(conn.getInputStream());
                
                image = new Image();
                image.obj_bitmap = BitmapFactory.decodeStream(in);
                
                if (image.obj_bitmap != null){
	                // The server may report full-size dimensions in these headers; when a header
	                // is missing or malformed, the decoded size is used, so an 800-pixel-wide
	                // bitmap with no header gives 800.
	                image.int_origWidth = conn.getHeaderFieldInt("X-Max-Width", image.obj_bitmap.getWidth());
	                image.int_origHeight = conn.getHeaderFieldInt("X-Max-Height", image.obj_bitmap.getHeight());
	                image.obj_source = Uri.parse(str_imageURL);
                }
                else image = null;
            } else {
            	image = null;
            }
        } catch (MalformedURLException e){
        	// A bad URL or a network failure also yields null, so callers must handle a null
        	// result.
        	image = null;
		} catch (IOException e) {
			image = null;
		} finally {
            if (in != null) {
                try {
                	in.close();
                }
                catch (IOException e) {}
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        
        return image;
	}
	
	/**
     * Keeps a reference to the delivered image so it can be delivered again
     **/
    @Override
    public void deliverResult(Image image) {
        super.deliverResult(image);
        
        // A null result is cached as null, so the next start loads again.
        mImage = image;
    }
    
    /** if we already own a result, deliver it again immediately. Load if there is none or the content changed **/
    @Override
    protected void onStartLoading() {
        if (mImage != null) {
            deliverResult(mImage);
        }
        
        // Checked even after redelivery, so changed content replaces a cached image with a fresh
        // load.
        if (takeContentChanged() || mImage == null) {
            forceLoad();
        }
    }
    
    /** stop loading this **/
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /** and clear out the results, freeing the bitmap up to the garbage collector. **/
    @Override
    protected void onReset() {
        super.onReset();
        
        onStopLoading();
        
        // Dropping the reference lets the bitmap be collected and forces a new download on the
        // next start.
        mImage = null;
    }
}
