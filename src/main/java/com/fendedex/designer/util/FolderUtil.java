package com.fendedex.designer.util;

import android.content.Context;

import java.io.File;

/**
 * App-private folders. All of them lie under the app's internal files dir, which is always
 * available and readable only by the app. Each folder is created when it is asked for, so the
 * returned File can be listed at once.
 */
public final class FolderUtil {

	private FolderUtil() {
	}

	/**
	 * @return Folder of the cart preview PNGs
	 */
	public static File cartPreview(Context obj_context) {
		return folder(obj_context, "cartPreview");
	}

	/**
	 * @return Folder of the imported customer images, each named by its SHA-256 checksum
	 */
	public static File customerImages(Context obj_context) {
		return folder(obj_context, "customerImages");
	}

	/**
	 * @return Folder of the template preview PNGs served by the catalog provider
	 */
	public static File templatePreviewImages(Context obj_context) {
		return folder(obj_context, "templatePreviewImages");
	}

	/**
	 * @return Folder of the platform images served by the catalog provider
	 */
	public static File image(Context obj_context) {
		return folder(obj_context, "image");
	}

	private static File folder(Context obj_context, String str_name) {
		File obj_folder = new File(obj_context.getFilesDir(), str_name);
		obj_folder.mkdirs();
		return obj_folder;
	}
}
