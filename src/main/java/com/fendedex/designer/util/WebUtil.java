package com.fendedex.designer.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;

import com.fendedex.designer.components.Connectivity;
import com.fendedex.designer.designer.Image;
import com.fendedex.designer.provider.CatalogContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 
 * Helper class for web operations.
 * 
 */
public final class WebUtil {

	/**
	 * Java system property naming a stand-in server, e.g. "http://127.0.0.1:8080". When it is set,
	 * serverUrl swaps the scheme, host and port of each fixed address for it; unset, the fixed
	 * addresses stay.
	 */
	public static final String SERVER_PROPERTY = "com.fendedex.designer.server";

	/**
	 * Gives str_url with its origin replaced by the SERVER_PROPERTY value when set, e.g.
	 * "https://platform.example/getImage.php" becomes "http://127.0.0.1:8080/getImage.php".
	 */
	public static String serverUrl(final String str_url) {
		final String str_server = System.getProperty(SERVER_PROPERTY);
		if (str_server == null || str_server.length() == 0) {
			return str_url;
		}
		final int int_hostStart = str_url.indexOf("://") + 3;
		final int int_pathStart = str_url.indexOf('/', int_hostStart);
		final String str_base = str_server.endsWith("/") ? str_server.substring(0, str_server.length() - 1) : str_server;
		return str_base + (int_pathStart < 0 ? "" : str_url.substring(int_pathStart));
	}

	/**
	 * Server URL for FeedbackManager.register; the HockeySDK appends "api/2/apps/<id>/feedback/".
	 */
	public static String hockeyAppUrl() {
		return serverUrl("https://sdk.hockeyapp.net/");
	}

	public static String getHeaderTimeStamp(final long in_millis) {
		// Locale.US keeps day and month names in English whatever the device locale, and GMT is
		// the zone HTTP date headers use.
		final SimpleDateFormat obj_formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		obj_formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return obj_formatter.format(new Date(in_millis));
	}

	public static URL getTemplatePreviewUrl(final String in_aliaskey, final int in_targetWidth) {
		URL obj_result = null;
		try {
			obj_result = new URL(serverUrl("https://platform.example/designer/config/icons/get_icon.jpg.php") + "?frmStr_iconAliaskey=" + in_aliaskey + "&frmInt_width=" + in_targetWidth);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return obj_result;
	}
	
	public static URL getPlatformImageUrl(final String in_aliaskey, final int in_targetWidth) {
		URL obj_result = null;
		try {
			obj_result = new URL(serverUrl("https://platform.example/getImage.php") + "?frmStr_imageId=" + in_aliaskey + "&frmInt_imageWidth=" + in_targetWidth);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return obj_result;
	}
	
	public static URL getPlatformImageUrl(final String in_aliaskey, final int in_targetWidth, final int in_targetHeight) {
		URL obj_result = null;
		try {
			obj_result = new URL(serverUrl("https://platform.example/getImage.php") + "?frmStr_imageId=" + in_aliaskey + "&frmInt_imageWidth=" + in_targetWidth + "&frmInt_imageHeight=" + in_targetHeight);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return obj_result;
	}

	/**
	 * Returns the stored image, downloading it first when it is missing, dirty, older than a day
	 * or too small; returns null when it cannot be read or decoded.
	 */
	public static Image loadPlatformImage(final Context in_context, final String in_imageAliaskey, int in_targetWidth) {
		final ContentResolver obj_resolver = in_context.getContentResolver();
		boolean is_doDownload;
		boolean isNewImage = false;
	
		// try loading image file details from database
		Uri obj_imageUri = CatalogContract.Images.buildAliaskeyUri(in_imageAliaskey);
		obj_imageUri = CatalogContract.addCallerIsSyncAdapterParameter(obj_imageUri);
        final Cursor obj_imageCursor = obj_resolver.query(obj_imageUri, new String[] {
				"IMAGE_MAXWIDTH", "IMAGE_MAXHEIGHT", "IMAGE_ISDIRTY", "IMAGE_SYNCED"
		}, null, null, null);

		long int_lastSynced = 0;

		BitmapFactory.Options obj_options = new BitmapFactory.Options();
		if (obj_imageCursor != null && obj_imageCursor.moveToFirst()) {
			// A dirty flag forces a download whatever the sync time.
			is_doDownload = (obj_imageCursor.getInt(2) != 0);
			if (!is_doDownload) {
				int_lastSynced = obj_imageCursor.getLong(3);
				// stored copy is refreshed once a day
				is_doDownload = int_lastSynced + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis();
			}
			if (!is_doDownload) {
				// Set to true before the bounds check so that a failed read of the stored file
				// also ends in a download.
				is_doDownload = true;
				InputStream obj_inputStream = null;
				try {
					obj_options.inJustDecodeBounds = true;
					obj_inputStream = obj_resolver.openInputStream(obj_imageUri);
					BitmapFactory.decodeStream(obj_inputStream, null, obj_options);
					obj_inputStream.close();

					// check whether image is internally available as max-width or whether it should be downloaded
					final float flt_diffPercent = .9f;
					// Downloads only if the stored width is under 90% of the target and the
					// server's max width can serve the target. Example: with a target of 1000, a
					// stored width of 850 is under 900, so it downloads when the max width is at
					// least 1000.
					is_doDownload = (obj_options.outWidth < flt_diffPercent * in_targetWidth) && (in_targetWidth <= obj_imageCursor.getInt(0));
					if (is_doDownload) {
						// a larger copy is wanted, which the server must not answer with 304
						int_lastSynced = 0;
					}
				} catch (FileNotFoundException e) {
					// image is in database, so this should not happen unless files were deleted
					int_lastSynced = 0;
				} catch (IOException e) {
					is_doDownload = true;
					int_lastSynced = 0;
					e.printStackTrace();
				}
			}
			obj_imageCursor.close();
		} else {
			// image does not exist, needs to be downloaded
			if (obj_imageCursor != null) {
				obj_imageCursor.close();
			}
			is_doDownload = isNewImage = true;
		}

		// check connection status
		final NetworkInfo obj_info = Connectivity.getNetworkInfo(in_context);
		// A new image has no stored copy to fall back on, so there is nothing to return while
		// offline.
		if (isNewImage && !Connectivity.isConnected(obj_info)) {
			return null;
		}
		if (isNewImage && !Connectivity.isConnectedFast(obj_info)) {
			// we use bandwidth more wisely here and therefore set a lower max-width
			in_targetWidth = Math.round(.75f * in_targetWidth);
		} else if (is_doDownload && !Connectivity.isConnectedFast(obj_info)) {
			// don't load larger image sizes on slow connections
			is_doDownload = false;
		}

		// download from server
		if (is_doDownload) {
			InputStream obj_inputStream = null;
			OutputStream obj_outputStream = null;
			File obj_tmp = null;
			HttpURLConnection obj_connection = null;
			try {
				final URL obj_URL = getPlatformImageUrl(in_imageAliaskey, in_targetWidth);
				obj_connection = (HttpURLConnection)obj_URL.openConnection();
				// When int_lastSynced is 0 (a new image, an unreadable or too small stored copy), a
				// full response is wanted rather than 304.
				obj_connection.setIfModifiedSince(int_lastSynced);
				obj_connection.setDoInput(true);
				obj_connection.setReadTimeout(20000);
				obj_connection.setConnectTimeout(20000);
				obj_connection.connect();
				if (obj_connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					final int int_maxWidth = obj_connection.getHeaderFieldInt("X-Max-Width", 0);
					final int int_maxHeight = obj_connection.getHeaderFieldInt("X-Max-Height", 0);
					
					// Downloads to a temp file first, so the stored copy is overwritten only after
					// the whole body has arrived.
					obj_tmp = File.createTempFile("pre_", ".tmp");
					obj_outputStream = new FileOutputStream(obj_tmp);
					obj_inputStream = obj_connection.getInputStream();
					final long int_fileSize = FilesUtil.copyFile(obj_inputStream, obj_outputStream);
					obj_outputStream.close();
					obj_inputStream.close();

					obj_connection.disconnect();

					obj_outputStream = obj_resolver.openOutputStream(obj_imageUri);
					obj_inputStream = new FileInputStream(obj_tmp);
					FilesUtil.copyFile(obj_inputStream, obj_outputStream);
					obj_outputStream.close();
					obj_inputStream.close();

					ContentValues obj_values = new ContentValues();
					obj_values.put("IMAGE_MAXWIDTH", int_maxWidth);
					obj_values.put("IMAGE_MAXHEIGHT", int_maxHeight);
					obj_values.put("IMAGE_ISDIRTY", 0);
					obj_values.put(OpenableColumns.SIZE, int_fileSize);
					if (isNewImage) {
						obj_values.put(OpenableColumns.DISPLAY_NAME, in_imageAliaskey);
						obj_values.put("IMAGE_ALIASKEY", in_imageAliaskey);
						obj_resolver.insert(CatalogContract.Images.CONTENT_URI, obj_values);
					} else {
						obj_values.put("IMAGE_SYNCED", System.currentTimeMillis());
						obj_resolver.update(obj_imageUri, obj_values, null, null);
					}
				} else if (obj_connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED && !isNewImage) {
					ContentValues obj_values = new ContentValues();
					obj_values.put("IMAGE_SYNCED", System.currentTimeMillis());
					obj_resolver.update(obj_imageUri, obj_values, null, null);
				}
			} catch (FileNotFoundException e) {
				// image file not online: continue with the stored copy
			} catch (IOException e) {
				// image file not accessible: continue with the stored copy
			} finally {
				if (obj_tmp != null) {
					obj_tmp.delete();
				}
				if (obj_outputStream != null) {
					try {
						obj_outputStream.close();
					} catch (IOException e) {}
				}
				if (obj_inputStream != null) {
					try {
						obj_inputStream.close();
					} catch (IOException e) {}
				}
				if (obj_connection != null) {
					obj_connection.disconnect();
				}
			}
		}

		final int int_orientation = FilesUtil.getImageOrientation(in_context, obj_imageUri);
		InputStream obj_inputStream = null;
		try {
			// inJustDecodeBounds is still true only when the stored bounds were read above and
			// nothing was downloaded; otherwise the file may be new or changed, so its bounds are
			// read again.
			if (!obj_options.inJustDecodeBounds || is_doDownload) {
				// handle new, retrieved or modified file
				obj_options.inJustDecodeBounds = true;
				obj_inputStream = obj_resolver.openInputStream(obj_imageUri);
				BitmapFactory.decodeStream(obj_inputStream, null, obj_options);
				obj_inputStream.close();
			}
			obj_options.inJustDecodeBounds = false;

			// now read and scale the image to the target width
			final Image obj_result = new Image();
			// Odd multiples of 90 degrees swap width and height.
			if ((Math.abs(int_orientation) / 90) % 2 == 0) {    // 0, 180: width and height unchanged
				obj_result.int_origWidth = obj_options.outWidth;
				obj_result.int_origHeight = obj_options.outHeight;
			} else {                                            // 90, 270: width and height swapped
				obj_result.int_origWidth = obj_options.outHeight;
				obj_result.int_origHeight = obj_options.outWidth;
			}
			obj_result.obj_source = obj_imageUri;

			final int int_origMaxSide = Math.max(obj_result.int_origWidth, obj_result.int_origHeight);
			int int_origRefSide = obj_result.int_origWidth;
			// Power-of-two sample size from log2(width / target), rounded up. Example: width 3000
			// and target 1000 give a ratio of 3 and log2 of about 1.58, which rounds up to 2, so
			// the sample size is 4. A width below the target gives a value of 1 or less, which
			// decodes at full size.
			obj_options.inSampleSize = (int) Math.pow(2, Math.ceil((float) (Math.log((float) int_origRefSide / in_targetWidth) / Math.log(2))));
			obj_inputStream = obj_resolver.openInputStream(obj_imageUri);
			obj_result.obj_bitmap = BitmapFactory.decodeStream(obj_inputStream, null, obj_options);
			// Marking the image dirty makes the next call download it again.
			if (obj_result.obj_bitmap == null) {
				// image file not decodable: mark it for download
				final ContentValues obj_values = new ContentValues();
				obj_values.put("IMAGE_ISDIRTY", 1);
				obj_resolver.update(obj_imageUri, obj_values, null, null);
				return null;
			}

			// rotate bitmap when needed
			if (int_orientation != 0) {
				Matrix obj_rotationMatrix = new Matrix();
				obj_rotationMatrix.postRotate(int_orientation);
				// Rotates after decoding, so the smaller sampled bitmap is rotated.
				obj_result.obj_bitmap = Bitmap.createBitmap(obj_result.obj_bitmap, 0, 0, obj_result.obj_bitmap.getWidth(), obj_result.obj_bitmap.getHeight(), obj_rotationMatrix, true);
			}
			return obj_result;
		} catch (Exception e) {
			// image could not be read
		} finally {
			if (obj_inputStream != null) {
				try {
					obj_inputStream.close();
				} catch (IOException e) {}
			}
		}

		return null;
	}

	private WebUtil() {
		// disabled constructor
	}
}
