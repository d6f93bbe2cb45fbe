/*
 * Keeps customer images as files in the customer images folder, each named by the lowercase hex
 * SHA-256 of its content and paired with a pso_images row keyed by that checksum. importImage
 * copies a source Uri through a temporary cif_ file while hashing it, reuses an existing row on a
 * checksum match, and returns a file Uri whose last segment is the checksum. openImage decodes a
 * downsampled, orientation-corrected bitmap from any Uri. deleteUnusedImages prunes files and rows
 * that non-deleted cart layers no longer reference. getImages4Upload runs that pruning first, then
 * refreshes or expires upload data and returns the rows that still need uploading.
 */
package com.fendedex.designer.components;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.designer.Image;
import com.fendedex.designer.util.FilesUtil;
import com.fendedex.designer.util.FolderUtil;
import com.fendedex.designer.util.MathUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ImageManager {

	private ImageManager() {
	}

	/**
	 * The row is removed only after the file is gone or was already absent; if the file can't be
	 * deleted, the row stays so the file keeps its record.
	 */
	private static void deleteImage(SQLiteDatabase obj_db, Context obj_context, String str_sha256Checksum) {
		File obj_imageFile = new File(FolderUtil.customerImages(obj_context), str_sha256Checksum);
		if (obj_imageFile.exists() && !obj_imageFile.delete())
			return;
		obj_db.delete("pso_images", "`IMAGE_SHA256CHECKSUM` = ?", new String[]{str_sha256Checksum});
	}

	/**
	 * Deletes all image files that aren't in use in the cart
	 *
	 * @param obj_context The app context
	 */
	public static void deleteUnusedImages(Context obj_context) {
		SQLiteDatabase obj_db = OpenHelper.getInstance(obj_context);

		/** Phase 1: Scan the folder for files that aren't used in the database **/
		File obj_customerImageDir = FolderUtil.customerImages(obj_context);
		File[] obj_savedImages = obj_customerImageDir.listFiles();
		if (obj_savedImages != null)
			for (File obj_imageFile : obj_savedImages) {
				String str_filename = obj_imageFile.getName();
				// Names starting with cif_ are the temporary copies importImage makes before
				// renaming them to the checksum, so any found here are deleted without a database
				// check.
				if (str_filename.startsWith("cif_")) {
					obj_imageFile.delete();
					continue;
				}
				// The file name is the checksum, so a file with no matching row, or a null cursor,
				// counts as untracked and is deleted.
				Cursor obj_testImage = obj_db.query("pso_images", new String[]{"IMAGE_SHA256CHECKSUM"},
						"`IMAGE_SHA256CHECKSUM` = ?", new String[]{str_filename}, null, null, null);
				if (obj_testImage == null)
					obj_imageFile.delete();
				else {
					if (obj_testImage.getCount() < 1)
						obj_imageFile.delete();
					obj_testImage.close();
				}
			}

		/** Phase 2: Scan the database for images that aren't used on layers in the cart **/
		Cursor obj_layers = obj_db.rawQuery("SELECT DISTINCT `vpso_customerimagelayerscomplete`.`CUSTOMERIMAGELAYER_URI` FROM vpso_customerimagelayerscomplete LEFT JOIN pso_printareas ON ( `pso_printareas`.`_id` = `PRINTAREA_ID` ) LEFT JOIN vpso_currentcartitems ON ( `vpso_currentcartitems`.`_id` = `CARTITEM_ID` ) WHERE `CARTITEM_ISDELETED` = 0", null);
		// A null cursor skips phase 2 entirely, leaving every row in place.
		if (obj_layers == null)
			return;
		if (obj_layers.getCount() > 0) {
			String[] aStr_usedImages = new String[obj_layers.getCount()];
			int int_index = 0;
			while (obj_layers.moveToNext()) {
				// Layer URIs are file Uris built from the image folder and the checksum, so the
				// last path segment is the checksum to keep.
				aStr_usedImages[int_index] = Uri.parse(obj_layers.getString(0)).getLastPathSegment();
				int_index++;
			}

			// The checksums are spliced into a quoted list, e.g. {"ab","cd"} gives NOT IN
			// ('ab','cd'), and each row outside it loses its file and row through deleteImage.
			Cursor obj_unusedImages = obj_db.query("pso_images", new String[]{"IMAGE_SHA256CHECKSUM"},
					"`IMAGE_SHA256CHECKSUM` NOT IN ('" + TextUtils.join("','", aStr_usedImages) + "')",
					null, null, null, null);

			if (obj_unusedImages != null) {
				while (obj_unusedImages.moveToNext()) {
					String str_unusedImageHash = obj_unusedImages.getString(0);
					deleteImage(obj_db, obj_context, str_unusedImageHash);
				}
				obj_unusedImages.close();
			}

		} else {
			// With no layers in the cart, no image is in use, so every row and its file are
			// removed.
			Cursor obj_unusedImages = obj_db.query("pso_images", new String[]{"IMAGE_SHA256CHECKSUM"},
					null, null, null, null, null);

			if (obj_unusedImages != null) {
				for (obj_unusedImages.moveToFirst(); !obj_unusedImages.isAfterLast(); obj_unusedImages.moveToNext()) {
					String str_unusedImageHash = obj_unusedImages.getString(0);
					deleteImage(obj_db, obj_context, str_unusedImageHash);
				}
				obj_unusedImages.close();
			}
		}
		obj_layers.close();
	}

	public static Cursor getImages4Upload(Context obj_context) {
		deleteUnusedImages(obj_context);
		SQLiteDatabase obj_db = OpenHelper.getInstance(obj_context);
		File obj_customerImageDir = FolderUtil.customerImages(obj_context);
		ContentValues obj_updateValues = new ContentValues();
		obj_updateValues.put("IMAGE_ALIASKEY", "");
		obj_updateValues.put("IMAGE_DRIVERNAME", "");
		// Dates compare as Unix seconds; uploads two or more days old get their alias key and
		// driver name blanked, which moves them into the set returned at the end.
		obj_db.update("pso_images", obj_updateValues, "strftime('%s', `IMAGE_UPLOADED`) <= strftime('%s', 'now', '-2 days')", null);
		// Rows whose alias key and driver name are both non-empty and not the text null still hold
		// usable upload data, which is copied onto the matching layers.
		Cursor obj_images = obj_db.query("pso_images", new String[]{"IMAGE_SHA256CHECKSUM", "IMAGE_ALIASKEY", "IMAGE_DRIVERNAME"},
				"`IMAGE_ALIASKEY` <> '' AND `IMAGE_DRIVERNAME` <> '' AND `IMAGE_ALIASKEY` <> 'null' AND `IMAGE_DRIVERNAME` <> 'null'", null, null, null, null);
		if (obj_images != null) {
			while (obj_images.moveToNext()) {
				// The Uri is built the same way importImage builds its result, so it equals the
				// URI stored on layers that use this image.
				String str_uri = new Uri.Builder().scheme("file").encodedPath(new File(obj_customerImageDir, obj_images.getString(0)).toString()).build().toString();
				DesignerHelper.updateCustomerImageLayerData(obj_db, str_uri, obj_images.getString(1), obj_images.getString(2));
			}
			obj_images.close();
		}
		// Returns the rows missing either value, which includes fresh imports and the ones just
		// expired; the caller owns and must close this cursor.
		return obj_db.query("pso_images", new String[]{"IMAGE_SHA256CHECKSUM"},
				"IMAGE_ALIASKEY = '' OR IMAGE_DRIVERNAME = '' OR IMAGE_ALIASKEY = 'null' OR IMAGE_DRIVERNAME = 'null'", null, null, null, null, null);
	}

	public static Image openImage(Context obj_context, int int_minSize, Uri obj_imageUri) {
		int int_orientation = FilesUtil.getImageOrientation(obj_context, obj_imageUri);
		Image obj_result;
		InputStream obj_source = null;
		try {
			BitmapFactory.Options obj_options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so no pixel memory is allocated before the
			// sample size is chosen.
			obj_options.inJustDecodeBounds = true;
			obj_source = obj_context.getContentResolver().openInputStream(obj_imageUri);
			BitmapFactory.decodeStream(obj_source, null, obj_options);

			obj_result = new Image();
			// Orientation is in degrees; an odd multiple of 90 swaps width and height, e.g. -90
			// gives 1 and swaps, 180 gives 2 and keeps them.
			if ((Math.abs(int_orientation) / 90) % 2 == 0) {
				obj_result.int_origWidth = obj_options.outWidth;
				obj_result.int_origHeight = obj_options.outHeight;
			} else {
				obj_result.int_origWidth = obj_options.outHeight;
				obj_result.int_origHeight = obj_options.outWidth;
			}
			obj_options.inJustDecodeBounds = false;

			// The bounds pass has consumed the stream, so it is closed here and the Uri is
			// reopened for the pixel pass.
			obj_source.close();

			float flt_scaleFactor = (float) obj_result.int_origWidth / int_minSize;
			// Math.pow on the rounded-up value yields a power of two; when the result is 1 or less
			// the decoder uses full size.
			obj_options.inSampleSize = (int) (Math.pow(2, Math.ceil((float) MathUtil.log2(flt_scaleFactor))));

			obj_source = obj_context.getContentResolver().openInputStream(obj_imageUri);
			obj_result.obj_bitmap = BitmapFactory.decodeStream(obj_source, null, obj_options);
			// Content the decoder can't read gives null, like an unreadable file.
			if (obj_result.obj_bitmap == null)
				return null;
			// The decoded bitmap is converted to ARGB_8888 as an immutable copy before rotation.
			obj_result.obj_bitmap = obj_result.obj_bitmap.copy(Bitmap.Config.ARGB_8888, false);

			if (int_orientation != 0) {
				Matrix obj_rotationMatrix = new Matrix();
				obj_rotationMatrix.postRotate(int_orientation);
				// Rotating the pixels makes the bitmap match the width and height stored above for
				// odd multiples of 90.
				obj_result.obj_bitmap = Bitmap.createBitmap(obj_result.obj_bitmap, 0, 0, obj_result.obj_bitmap.getWidth(), obj_result.obj_bitmap.getHeight(), obj_rotationMatrix, true);
			}

			obj_result.obj_source = obj_imageUri;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			obj_result = null;
		} catch (IOException e) {
			e.printStackTrace();
			obj_result = null;
		} finally {
			if (obj_source != null)
				try {
					obj_source.close();
				} catch (IOException ignored) {
				}
		}
		return obj_result;
	}

	public static Uri importImage(Context obj_context, Uri obj_sourceUri) {
		Uri obj_result = null;
		// A file Uri with a path segment equal to the app package is treated as an already
		// imported copy and returned unchanged.
		if ("file".equals(obj_sourceUri.getScheme()) && obj_sourceUri.getPathSegments().contains("com.fendedex.designer"))
			obj_result = obj_sourceUri;
		else {
			String str_sourceUri = obj_sourceUri.toString();
			SQLiteDatabase obj_db = OpenHelper.getInstance(obj_context);
			Cursor obj_imageQuery = obj_db.query("pso_images", null,
					"`IMAGE_URI` = ?", new String[]{str_sourceUri}, null, null, null);
			// A row already recorded for this exact source Uri is reused without reading the
			// content again.
			if (obj_imageQuery.moveToFirst()) {
				int int_SHA256Idx = obj_imageQuery.getColumnIndex("IMAGE_SHA256CHECKSUM");
				File obj_imageFile = new File(FolderUtil.customerImages(obj_context), obj_imageQuery.getString(int_SHA256Idx));
				obj_result = new Uri.Builder().scheme("file").encodedPath(obj_imageFile.toString()).build();
				obj_imageQuery.close();
			} else {
				obj_imageQuery.close();
				File obj_customerImageDir = FolderUtil.customerImages(obj_context);
				if (obj_customerImageDir.exists() || obj_customerImageDir.mkdirs())
					try {
						long int_filesize = 0L;
						// The cif_ prefix lets deleteUnusedImages remove copies that never reach
						// the rename below.
						File obj_tempCopy = File.createTempFile("cif_", null, obj_customerImageDir);
						DigestInputStream obj_digestStream = new DigestInputStream(obj_context.getContentResolver().openInputStream(obj_sourceUri), MessageDigest.getInstance("SHA-256"));
						obj_digestStream.on(true);
						FileOutputStream obj_outStream = new FileOutputStream(obj_tempCopy);
						byte[] aByte_buffer = new byte[1024];
						int int_readLength;
						// Each chunk read also updates the digest, so copying, hashing and
						// counting the size take a single pass.
						while ((int_readLength = obj_digestStream.read(aByte_buffer)) != -1) {
							obj_outStream.write(aByte_buffer, 0, int_readLength);
							int_filesize += int_readLength;
						}
						obj_outStream.flush();
						obj_outStream.close();
						aByte_buffer = obj_digestStream.getMessageDigest().digest();
						obj_digestStream.close();

						// Convert the bytes to hex format
						StringBuilder obj_hashBuilder = new StringBuilder();
						for (byte aByte_hashElem : aByte_buffer)
							obj_hashBuilder.append(Integer.toString((aByte_hashElem & 0xff) + 0x100, 16).substring(1));
						String str_SHA256Hash = obj_hashBuilder.toString();
						obj_imageQuery = obj_db.query("pso_images", null,
								"`IMAGE_SHA256CHECKSUM` = '" + str_SHA256Hash + "'", null, null, null, null);
						File obj_permCopy = new File(obj_customerImageDir, str_SHA256Hash);
						obj_result = new Uri.Builder().scheme("file").encodedPath(obj_permCopy.toString()).build();
						// Identical content from another source already has a file, so only
						// IMAGE_URI is repointed to this source and the temporary copy is
						// discarded.
						if (obj_imageQuery.moveToFirst()) {
							ContentValues obj_values = new ContentValues();
							obj_values.put("IMAGE_URI", str_sourceUri);
							obj_db.update("pso_images", obj_values, "`IMAGE_SHA256CHECKSUM` = '" + str_SHA256Hash + "'", null);
							obj_tempCopy.delete();
						} else {
							String str_filename;
							// File Uris give their last segment as the name; other Uris are asked
							// for OpenableColumns.DISPLAY_NAME.
							if ("file".equals(obj_sourceUri.getScheme()))
								str_filename = obj_sourceUri.getLastPathSegment();
							else {
								Cursor obj_filenameQuery = obj_context.getContentResolver().query(obj_sourceUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
								obj_filenameQuery.moveToFirst();
								str_filename = obj_filenameQuery.getString(0);
								obj_filenameQuery.close();
							}
							String str_mimetype = obj_context.getContentResolver().getType(obj_sourceUri);
							if (str_mimetype == null) {
								// Without a dot, lastIndexOf gives -1, so the whole name is used
								// as the extension.
								String str_suffix = str_filename.substring(str_filename.lastIndexOf(".") + 1);
								str_mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(str_suffix);
							}
							if (str_mimetype == null) {
								obj_imageQuery.close();
								// The IOException is caught below and yields null, leaving the
								// cif_ copy for deleteUnusedImages to remove.
								throw new IOException("Couldn't read mimetype for Uri:'" + str_sourceUri + "'");
							}
							if (!obj_tempCopy.renameTo(obj_permCopy)) {
								obj_tempCopy.delete();
								obj_imageQuery.close();
								return null;
							}
							ContentValues obj_values = new ContentValues();
							// Blank keys and an IMAGE_UPLOADED of the epoch mark the new row as
							// never uploaded, so getImages4Upload returns it.
							obj_values.put("IMAGE_ALIASKEY", "");
							obj_values.put("IMAGE_DRIVERNAME", "");
							obj_values.put("IMAGE_SHA256CHECKSUM", str_SHA256Hash);
							obj_values.put("IMAGE_FILESIZE", int_filesize);
							obj_values.put("IMAGE_FILENAME", str_filename);
							obj_values.put("IMAGE_MIMETYPE", str_mimetype);
							obj_values.put("IMAGE_URI", str_sourceUri);
							obj_values.put("IMAGE_UPLOADED", "1970-01-01 00:00:00");
							obj_db.insert("pso_images", null, obj_values);
						}
						obj_imageQuery.close();
					} catch (FileNotFoundException e) {
						obj_result = null;
					} catch (NoSuchAlgorithmException e) {
						obj_result = null;
					} catch (IOException e) {
						obj_result = null;
					}
			}
		}
		return obj_result;
	}
}
