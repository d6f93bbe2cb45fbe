package com.fendedex.designer;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Pictures a test makes, the device's media store that hands them out as content Uris (and scans
 * the files Android turns into content Uris when it starts a camera), and a camera app the chooser
 * can offer.
 */
public final class Pictures {

	public static final String GALLERY = MediaStore.AUTHORITY;

	private Pictures() {
	}

	/**
	 * Writes a blue JPEG of the given size, its top left corner marked red, with the given EXIF
	 * orientation (ExifInterface.ORIENTATION_*).
	 */
	public static File jpeg(File file, int width, int height, int orientation) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(bitmap).drawRect(0, 0, width / 4, height / 4, red);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	/** Installs a camera app and the gallery's provider, as a device has them. */
	public static void installApps() {
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		Robolectric.setupContentProvider(Gallery.class, GALLERY);
	}

	/** The media store's Uri of a file. */
	public static Uri galleryUri(File file) {
		return new Uri.Builder().scheme("content").authority(GALLERY).path("external/images/media" + file.getAbsolutePath()).build();
	}

	/** The media store: hands out files by their path; a scanned file keeps its file Uri. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return result;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// the name, or 0 for the other columns (an orientation the EXIF data gives)
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int index = 0; index < row.length; index++) {
				row[index] = OpenableColumns.DISPLAY_NAME.equals(projection[index]) ? uri.getLastPathSegment() : (Object) 0;
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(uri.getPath().substring("/external/images/media".length())), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
