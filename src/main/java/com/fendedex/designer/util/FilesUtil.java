package com.fendedex.designer.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File and image helpers.
 */
public final class FilesUtil {

	private FilesUtil() {
	}

	/**
	 * Copies the input to the output. Neither stream is closed.
	 *
	 * @return Number of bytes copied
	 */
	public static long copyFile(InputStream obj_input, OutputStream obj_output) throws IOException {
		byte[] aByte_buffer = new byte[8192];
		long int_total = 0;
		int int_read;
		while ((int_read = obj_input.read(aByte_buffer)) != -1) {
			obj_output.write(aByte_buffer, 0, int_read);
			int_total += int_read;
		}
		return int_total;
	}

	/**
	 * Rotation of an image in degrees (0, 90, 180 or 270). File Uris are read with ExifInterface,
	 * MediaStore Uris from the orientation column. Other Uris (such as the catalog provider's PNGs)
	 * and unreadable images give 0.
	 */
	public static int getImageOrientation(Context obj_context, Uri obj_imageUri) {
		int int_result = 0;
		if ("file".equals(obj_imageUri.getScheme())) {
			try {
				ExifInterface obj_exif = new ExifInterface(obj_imageUri.getPath());
				switch (obj_exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						int_result = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						int_result = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						int_result = 270;
						break;
				}
			} catch (IOException e) {
				int_result = 0;
			}
		} else if (MediaStore.AUTHORITY.equals(obj_imageUri.getAuthority())) {
			Cursor obj_cursor = obj_context.getContentResolver().query(obj_imageUri,
					new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (obj_cursor != null) {
				if (obj_cursor.moveToFirst()) {
					int_result = obj_cursor.getInt(0);
				}
				obj_cursor.close();
			}
		}
		return int_result;
	}

	/**
	 * A file Uri is valid when its file can be read; a content Uri when it names a provider and an
	 * item in it.
	 */
	public static boolean isValidUri(Uri obj_uri) {
		if ("file".equals(obj_uri.getScheme())) {
			return new File(obj_uri.getPath()).canRead();
		}
		return "content".equals(obj_uri.getScheme())
				&& !TextUtils.isEmpty(obj_uri.getAuthority())
				&& !TextUtils.isEmpty(obj_uri.getPath());
	}

	/**
	 * One chooser for picking an image from the gallery or taking one with a camera app. Each camera
	 * app gets its own ACTION_IMAGE_CAPTURE intent writing to obj_cameraOutputUri. A camera result
	 * comes back without data or with that action; a gallery result carries the picked Uri as data.
	 *
	 * @param obj_cameraOutputUri Where a camera app stores the photo
	 */
	public static Intent openImageIntent(Context obj_context, Uri obj_cameraOutputUri) {
		Intent obj_captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager obj_packageManager = obj_context.getPackageManager();
		List<ResolveInfo> obj_cameras = obj_packageManager.queryIntentActivities(obj_captureIntent, 0);
		List<Intent> obj_cameraIntents = new ArrayList<Intent>();
		for (ResolveInfo obj_camera : obj_cameras) {
			Intent obj_intent = new Intent(obj_captureIntent);
			obj_intent.setClassName(obj_camera.activityInfo.packageName, obj_camera.activityInfo.name);
			obj_intent.putExtra(MediaStore.EXTRA_OUTPUT, obj_cameraOutputUri);
			obj_cameraIntents.add(obj_intent);
		}

		Intent obj_galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		obj_galleryIntent.setType("image/*");
		obj_galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

		Intent obj_chooser = Intent.createChooser(obj_galleryIntent, null);
		obj_chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, obj_cameraIntents.toArray(new Parcelable[obj_cameraIntents.size()]));
		return obj_chooser;
	}
}
