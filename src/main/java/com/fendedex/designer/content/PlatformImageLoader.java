package com.fendedex.designer.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.fendedex.designer.components.Connectivity;
import com.fendedex.designer.designer.Image;
import com.fendedex.designer.provider.CatalogContract;
import com.fendedex.designer.util.FilesUtil;
import com.fendedex.designer.util.WebUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The image loader class fetches the image, caches it and returns the
 * scaled-down version according to the given minimum size.
 *
 * Images are loaded in multiple steps.
 * <ol>
 * <li>Check if the cached image is present, dirty or outdated</li>
 * <li>Check if the cached image is large enough</li>
 * <li>If the image needs update, load new image</li>
 * <li>Returns a scaled version of the image</li>
 * </ol>
 */
public class PlatformImageLoader extends AsyncTaskLoader<Image> {
  protected final String str_imageAliaskey;
  /**
   * Not final: a first download over a slow connection lowers it to 75% before the request is
   * built.
   */
  protected int          int_targetWidth;

  public PlatformImageLoader(Context context, String imageAliaskey, int minSize) {
    super(context);

    this.str_imageAliaskey = imageAliaskey;
    int_targetWidth = minSize;
  }

  public PlatformImageLoader(Context context, String imageAliaskey) {
    super(context);

    this.str_imageAliaskey = imageAliaskey;
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Uses the shorter screen side, so one target width serves both portrait and landscape.
    int_targetWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
  }

  @Override
  public Image loadInBackground() {
    ContentResolver resolver = getContext().getContentResolver();

    Uri imageUri = CatalogContract.Images.buildAliaskeyUri(str_imageAliaskey);
    imageUri = CatalogContract.addCallerIsSyncAdapterParameter(imageUri);

    // Columns are read by position below: 0 is the maximum width, 2 the dirty flag and 3 the last
    // sync time. Keep this order.
    Cursor imageCursor = resolver.query(imageUri, new String[] { "IMAGE_MAXWIDTH", "IMAGE_MAXHEIGHT", "IMAGE_ISDIRTY", "IMAGE_SYNCED" }, null, null, null);
    BitmapFactory.Options options = new BitmapFactory.Options();

    // Check if image exists, is not dirty and is large enough
    boolean doDownload = false;
    boolean doInsert = false;
    long synced = 0;

    if (imageCursor.moveToFirst()) {
      doDownload = doDownload || (imageCursor.getInt(2) != 0); // Dirty

      // Check if image should be loaded from server to refresh (once per day)
      if (!doDownload) {
        synced = imageCursor.getLong(3); // Last synced 
        // A cached image is refreshed at most about once a day.
        doDownload = doDownload || (synced + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis());
      }

      // Check if image is up-to-date
      if (!doDownload) {
        try {
          // Decodes only the dimensions. The flag stays true afterwards, which lets the final step
          // skip reading the bounds again.
          options.inJustDecodeBounds = true;
          InputStream imageInputStream = resolver.openInputStream(imageUri);
          BitmapFactory.decodeStream(imageInputStream, null, options);
          imageInputStream.close();

          // Check minimum size of image. If image source is larger, do download.
          doDownload = doDownload || ((options.outWidth < (int_targetWidth * .9f)) && (int_targetWidth <= imageCursor.getInt(0)));
        } catch (FileNotFoundException e) {
          // The row exists but its file is missing.
          doDownload = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
        // A missing or too small file is fetched whole, so no If-Modified-Since condition is sent.
        if (doDownload) {
          synced = 0;
        }
      }
    } else {
      // There is no row yet, so the image must be fetched and then inserted.
      doDownload = true;
      doInsert = true;
    }
    imageCursor.close();

    // Check connectivity, drop out if connection required but not available
    NetworkInfo networkInfo = Connectivity.getNetworkInfo(getContext());

    // A first load without a network gives null. Images that already have a row are still served
    // from the cache.
    if (doInsert && !Connectivity.isConnected(networkInfo)) {
      return null;
    }

    // Check connection quality, set parameters accordingly (reduce width or skip refresh)
    if (doInsert && !Connectivity.isConnectedFast(networkInfo)) {
      // A new image over a slow link is fetched at 75% width, e.g. 1080 becomes 810. An existing
      // image simply skips the refresh.
      int_targetWidth = Math.round(int_targetWidth * 0.75f);
    } else if (doDownload && !Connectivity.isConnectedFast(networkInfo)) {
      doDownload = false;
    }

    if (doDownload) {
      HttpURLConnection connection = null;
      InputStream inputStream = null;
      OutputStream outputStream = null;
      File tempFile = null;

      try {
        URL url = WebUtil.getPlatformImageUrl(str_imageAliaskey, int_targetWidth);
        connection = (HttpURLConnection) url.openConnection();
        // synced is 0 when the row was dirty or new or its file missing or too small, and 0 sends
        // no If-Modified-Since condition.
        connection.setIfModifiedSince(synced);
        connection.setDoInput(true);
        connection.setReadTimeout(20000);
        connection.setConnectTimeout(20000);

        connection.connect();

        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          // Download new image from URL
          int imageMaxWidth = connection.getHeaderFieldInt("X-Max-Width", 0);
          int imageMaxHeight = connection.getHeaderFieldInt("X-Max-Height", 0);

          // The download goes to a temporary file first, so the cached file is overwritten only
          // after the whole body has arrived.
          tempFile = File.createTempFile("pre_", ".tmp");
          outputStream = new FileOutputStream(tempFile);
          inputStream = connection.getInputStream();
          long imageSize = FilesUtil.copyFile(inputStream, outputStream);
          outputStream.close();
          inputStream.close();
          connection.disconnect();

          // Copy temporary file into the cached image - replacing cached file
          outputStream = resolver.openOutputStream(imageUri);
          inputStream = new FileInputStream(tempFile);
          FilesUtil.copyFile(inputStream, outputStream);
          outputStream.close();
          inputStream.close();
          ContentValues imageInsertValues = new ContentValues();
          imageInsertValues.put("IMAGE_MAXWIDTH", imageMaxWidth);
          imageInsertValues.put("IMAGE_MAXHEIGHT", imageMaxHeight);
          imageInsertValues.put("IMAGE_ISDIRTY", 0);
          imageInsertValues.put("_size", imageSize);

          // Insert image if not present yet, otherwise update it
          if (doInsert) {
            imageInsertValues.put("_display_name", str_imageAliaskey);
            imageInsertValues.put("IMAGE_ALIASKEY", str_imageAliaskey);
            resolver.insert(CatalogContract.Images.CONTENT_URI, imageInsertValues);
          } else {
            imageInsertValues.put("IMAGE_SYNCED", System.currentTimeMillis());
            resolver.update(imageUri, imageInsertValues, null, null);
          }
        } else if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED && !doInsert) {
          // Image on server has not been modified - update sync date for not redownloading the image the next time
          ContentValues imageUpdateValues = new ContentValues();
          imageUpdateValues.put("IMAGE_SYNCED", System.currentTimeMillis());

          resolver.update(imageUri, imageUpdateValues, null, null);
        }
      } catch (FileNotFoundException e) {
      } catch (IOException e) {
      } finally {
          // Always clean the temporary file
          if (tempFile != null) {
              tempFile.delete();
          }

        if (outputStream != null)
          try {
            outputStream.close();
          } catch (IOException e) {
          }
        if (inputStream != null)
          try {
            inputStream.close();
          } catch (IOException e) {
          }
        if (connection != null)
          connection.disconnect();
      }
    }

    Image i = null;
    InputStream imageInputStream = null;

    int imageOrientation = FilesUtil.getImageOrientation(getContext(), imageUri);

    try {
      // Bounds are read here if they were not read earlier, or if the file was just replaced.
      if (!options.inJustDecodeBounds || doDownload) {
        // Load size data from cache image
        options.inJustDecodeBounds = true;

        imageInputStream = resolver.openInputStream(imageUri);
        BitmapFactory.decodeStream(imageInputStream, null, options);
        imageInputStream.close();
      }

      options.inJustDecodeBounds = false;

      i = new Image();

      // Recalculate width and height according to the orientation
      if (Math.abs(imageOrientation) / 90 % 2 == 0) {
        i.int_origWidth = options.outWidth;
        i.int_origHeight = options.outHeight;
      } else {
        i.int_origWidth = options.outHeight;
        i.int_origHeight = options.outWidth;
      }

      i.obj_source = imageUri;

      long maxSize = Math.max(i.int_origWidth, i.int_origHeight);

      maxSize = i.int_origWidth;

      // Calculate sample size
      options.inSampleSize = (int) Math.pow(2, Math.ceil((float) (Math.log(maxSize / (float) int_targetWidth) / Math.log(2))));

      // Load bitmap from cached image
      imageInputStream = resolver.openInputStream(imageUri);
      i.obj_bitmap = BitmapFactory.decodeStream(imageInputStream, null, options);

      // An undecodable file is marked dirty, so the next load downloads it whatever its sync age.
      if (i.obj_bitmap == null) {
        // Cached image could not be decoded, mark it for redownload
        ContentValues imageDirtyValues = new ContentValues();
        imageDirtyValues.put("IMAGE_ISDIRTY", 1);

        resolver.update(imageUri, imageDirtyValues, null, null);

        return null;
      }

      if (imageOrientation != 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(imageOrientation);
        // Rotates after decoding so the bitmap is upright, matching the swapped original
        // dimensions.
        i.obj_bitmap = Bitmap.createBitmap(i.obj_bitmap, 0, 0, i.obj_bitmap.getWidth(), i.obj_bitmap.getHeight(), matrix, true);
      }
    } catch (Exception e) {
      return null;
    } finally {
      if (imageInputStream != null) {
        try {
          imageInputStream.close();
        } catch (IOException e) {
        }
      }
    }

    return i;
  }

  @Override
  protected void onStartLoading() {
    // No result is kept, so every start runs a full load again.
    forceLoad();
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  @Override
  protected void onReset() {
    super.onReset();

    // Ensure the loader is stopped
    onStopLoading();
  }
}
