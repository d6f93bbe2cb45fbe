/*
 * Shows a picture rendered remotely from a template key plus text variables, as an image layer.
 * The constructor sets default format, fit and width on a shared S7UrlBuilder. Changing the key or
 * a variable sets a dirty flag. reloadTemplate then starts a background download of the builder's
 * URL, and the loader shows the bitmap only if that URL is still current, clearing the flag.
 * getMeta takes a snapshot of position, size, key and variables.
 */
package com.fendedex.designer.designer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.fendedex.designer.valueObjectsNew.LayerMeta;
import com.fendedex.designer.valueObjectsNew.Scene7TemplateMeta;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Scene7TemplateLayer
extends ImageLayer
{
	/**
	 * Holds this layer's template variables and request settings; getTemplateUrl and
	 * reloadTemplate both read from it.
	 */
	protected S7UrlBuilder obj_builder = new S7UrlBuilder ();
	protected String str_templateAliaskey;
	/**
	 * Starts true, so the first reloadTemplate fetches. The setters set it; setImage and a
	 * matching download clear it.
	 */
	protected boolean is_textVarChanged = true;
	
	public Scene7TemplateLayer ( Context obj_context, AttributeSet obj_attrs, int int_defStyle )
	{
		super ( obj_context, obj_attrs, int_defStyle );
		
		setDrawHint ( false );
		
		// Asks for a PNG with alpha, scaled within the box and never upscaled.
		obj_builder.setFormat ( "png-alpha" );
		obj_builder.setFit ( S7UrlBuilder.FIT_CONSTRAIN, false );
		DisplayMetrics obj_metrics = obj_context.getResources ().getDisplayMetrics ();
		// The width is the mean of the screen's sides: 1080 and 1920 give 3000 >> 1 = 1500.
		obj_builder.setWidth ( ( obj_metrics.widthPixels + obj_metrics.heightPixels ) >> 1 );
		
		str_drivername = "Scene7TemplateSrv2";
	}
	
	public Scene7TemplateLayer ( Context obj_context )
	{
		this ( obj_context, null );
	}
	
	public Scene7TemplateLayer ( Context obj_context, AttributeSet obj_attrs )
	{
		this ( obj_context, obj_attrs, 0 );
	}
	
	@Override
	protected void onMeasure ( int int_widthMeasureSpec, int int_heightMeasureSpec )
	{
		super.onMeasure ( int_widthMeasureSpec, int_heightMeasureSpec );
	}
	
	@Override
	public Scene7TemplateMeta getMeta()
	{
		// Position and size come from the current layout, so they are 0 before the view has been
		// laid out.
		Scene7TemplateMeta obj_result = new Scene7TemplateMeta ();
		obj_result.int_height = getHeight ();
		obj_result.int_width = getWidth ();
		obj_result.int_x = getLeft ();
		obj_result.int_y = getTop ();
		obj_result.str_templateAliaskey = str_templateAliaskey;
		Iterator<Map.Entry<String, String>> it_iter = obj_builder.getTemplateVars ().entrySet ().iterator ();
		Map.Entry<String, String> obj_entry;
		while ( it_iter.hasNext () )
		{
			obj_entry = it_iter.next ();
			obj_result.setTemplateVar ( obj_entry.getKey (), obj_entry.getValue () );
		}
		obj_result.str_aliaskey = str_aliaskey;
		obj_result.str_drivername = str_drivername;
		
		return obj_result;
	}
	
	@Override
	public LayerMeta.LayerType getType()
	{
		return LayerMeta.LayerType.Scene7Template;
	}
	
	public void setTemplateVar ( String str_key, String str_value )
	{
		obj_builder.setTemplateVar ( str_key, str_value );
		is_textVarChanged = true;
	}
	
	public String getTemplateVar ( String str_key )
	{
		// Reads the builder's map by the raw key, so the key must already be in sanitised form: a
		// variable set as "Name" is stored as "ame".
		return obj_builder.obj_templateVars.get ( str_key );
	}
	
	public HashMap<String, String> getTemplateVars()
	{
		return obj_builder.getTemplateVars ();
	}
	
	public String getTemplateAliaskey()
	{
		return str_templateAliaskey;
	}
	
	public void setTemplateAliaskey ( String str_aliaskey )
	{
		str_templateAliaskey = str_aliaskey;
		is_textVarChanged = true;
	}
	
	public String getTemplateUrl()
	{
		// Builds the URL with no preset; the loader compares against this string.
		return obj_builder.getUrl ( str_templateAliaskey, null );
	}
	
	@Override
	public void setImage ( Image obj_image )
	{
		if ( obj_image == null || obj_image.obj_bitmap == null )
		{
			throw new IllegalArgumentException ( "null not allowed as Image" );
		}
		
		this.obj_image = obj_image;
		obj_imageContainer.setImageBitmap ( obj_image.obj_bitmap );
		// An image set directly counts as current, so reloadTemplate skips fetching until a key or
		// variable changes.
		is_textVarChanged = false;
	}
	
	public void reloadTemplate ()
	{
		// Each call made while the layer is dirty starts a new task; onPostExecute drops results
		// whose URL is no longer current.
		if ( is_textVarChanged || obj_imageContainer.getDrawable () == null )
		{
			new TemplateImageLoader ( this ).execute (
				obj_builder.getUrl ( str_templateAliaskey, null )
			);
		}
	}
	
	public void generateNewAliaskey()
	{
		// random part of aliaskey
		SecureRandom random = new SecureRandom ();
		// Fifty random bits written in base 32 give at most 10 characters, and fewer if there are
		// leading zeros.
		String str_rand = new BigInteger ( 50, random ).toString ( 32 );
		// For a key "tpl" this gives "tpl_<random>_<seconds since epoch>".
		str_aliaskey = str_templateAliaskey + "_" + str_rand
			+ "_" + ( System.currentTimeMillis () / 1000 );
	}
	
	/**
	 * Downloads in the background and delivers the result on the UI thread through onPostExecute.
	 * The class is static, so it keeps the layer only through obj_layer.
	 */
	static class TemplateImageLoader
	extends AsyncTask<String, Void, Bitmap>
	{
		protected Scene7TemplateLayer obj_layer;
		/** The URL this load fetches; a picture for an older URL is dropped. */
		protected String str_url;
		
		public TemplateImageLoader ( Scene7TemplateLayer obj_layer )
		{
			this.obj_layer = obj_layer;
		}
		
		@Override
		protected Bitmap doInBackground ( String... arrStr_urls )
		{
			HttpURLConnection obj_urlConnection = null;
			InputStream obj_inputStream = null;
			
			try
			{
				str_url = arrStr_urls[ 0 ];
				URL obj_url = new URL ( str_url );
				obj_urlConnection = ( HttpURLConnection ) obj_url.openConnection ();
				// Waits at most 20 seconds to connect and 20 seconds between reads.
				obj_urlConnection.setReadTimeout ( 20000 );
				obj_urlConnection.setConnectTimeout ( 20000 );
				
				// Any status other than 200 gives a null bitmap, which leaves the view unchanged.
				if ( obj_urlConnection.getResponseCode () != HttpURLConnection.HTTP_OK )
				{
					return null;
				}
				
				obj_inputStream = new BufferedInputStream ( obj_urlConnection.getInputStream () );
				
				// decodeStream returns null for data it cannot decode.
				return BitmapFactory.decodeStream ( obj_inputStream );
			}
			catch ( MalformedURLException e )
			{
				e.printStackTrace ();
			}
			catch ( IOException e )
			{
				e.printStackTrace ();
			}
			finally
			{
				// Runs on every path, including the early returns, so the stream is closed and the
				// connection released.
				if ( obj_inputStream != null )
				{
					try
					{
						obj_inputStream.close ();
					}
					catch ( IOException e )
					{}
				}
				
				if ( obj_urlConnection != null )
				{
					obj_urlConnection.disconnect ();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute ( Bitmap obj_bitmap )
		{
			// Sanity check; a key or variable changed during the load keeps the flag set
			if ( obj_bitmap != null && str_url.equals ( obj_layer.getTemplateUrl () ) )
			{
				// If a variable changed during the load, getTemplateUrl no longer matches str_url,
				// so the bitmap is dropped and the next reloadTemplate fetches again.
				obj_layer.obj_imageContainer.setImageBitmap ( obj_bitmap );
				obj_layer.is_textVarChanged = false;
			}
		}
	}
}
