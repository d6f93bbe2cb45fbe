package com.fendedex.designer.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Loads the designer fonts and tells which characters they can draw.
 *
 * A family X of R.array.list_fonts is read from assets/fonts/X.ttf; its styles from
 * X-Bold.ttf, X-Italic.ttf and X-BoldItalic.ttf. A missing style file is replaced by the
 * regular file drawn in a synthetic style, a missing family by the system default font.
 */
public final class FontUtil {

	/** Folder of the font files in the assets */
	public static final String FONT_FOLDER = "fonts"; //$NON-NLS-1$

	/** Family used when none is given, the default of TextLayer */
	public static final String DEFAULT_FAMILY = "Arial"; //$NON-NLS-1$

	private static final String FONT_EXTENSION = ".ttf"; //$NON-NLS-1$

	/** Loaded typefaces by asset path */
	private static final Map<String, Typeface> obj_typefaceCache = new HashMap<String, Typeface>();

	/** File names in the font folder, listed once */
	private static Set<String> obj_fontFiles = null;

	/** Characters outside Latin-1 that the shipped fonts draw: € „ “ ” ‚ ‘ ’ – — … • */
	private static final String STR_EXTRA_CHARS = "\u20ac\u201e\u201c\u201d\u201a\u2018\u2019\u2013\u2014\u2026\u2022"; //$NON-NLS-1$

	private FontUtil() {

	}

	/**
	 * Sets the font of the given family and style on the view.
	 *
	 * @param str_fontFamily family name from R.array.list_fonts, null gives the default family
	 * @param is_bold bold style
	 * @param is_italic italic style
	 * @param obj_view the view to set the typeface on (a TextLayer)
	 */
	public static void load(final String str_fontFamily, final boolean is_bold, final boolean is_italic, final TextView obj_view) {
		String str_family = (str_fontFamily == null || str_fontFamily.length() == 0) ? FontUtil.DEFAULT_FAMILY : str_fontFamily;
		int int_style = (is_bold ? Typeface.BOLD : 0) | (is_italic ? Typeface.ITALIC : 0);
		AssetManager obj_assets = obj_view.getContext().getAssets();

		// A file made for the style is used as it is
		String str_styleSuffix;
		switch (int_style) {
		case Typeface.BOLD:
			str_styleSuffix = "-Bold"; //$NON-NLS-1$
			break;
		case Typeface.ITALIC:
			str_styleSuffix = "-Italic"; //$NON-NLS-1$
			break;
		case Typeface.BOLD_ITALIC:
			str_styleSuffix = "-BoldItalic"; //$NON-NLS-1$
			break;
		default:
			str_styleSuffix = ""; //$NON-NLS-1$
			break;
		}
		Typeface obj_typeface = FontUtil.getTypeface(obj_assets, str_family + str_styleSuffix + FontUtil.FONT_EXTENSION);
		if (obj_typeface != null) {
			obj_view.setTypeface(obj_typeface);
			return;
		}

		// Otherwise the regular file, or the system font, is drawn in a synthetic style
		obj_typeface = FontUtil.getTypeface(obj_assets, str_family + FontUtil.FONT_EXTENSION);
		if (obj_typeface == null) {
			obj_typeface = Typeface.DEFAULT;
		}
		obj_view.setTypeface(obj_typeface, int_style);
	}

	/**
	 * @return true if the shipped fonts can draw the char: line breaks, printable ASCII and
	 *         Latin-1 (German umlauts, ß) and a few typographic signs such as €.
	 */
	public static boolean isCharValid(final char chr_char) {
		return chr_char == '\n'
			|| (chr_char >= 0x20 && chr_char <= 0x7e)
			|| (chr_char >= 0xa0 && chr_char <= 0xff)
			|| FontUtil.STR_EXTRA_CHARS.indexOf(chr_char) >= 0;
	}

	/**
	 * @return true if every char of the text is valid (see {@link #isCharValid(char)}); null or
	 *         empty text is valid.
	 */
	public static boolean isCharSquenceValid(final CharSequence str_text) {
		if (str_text == null) {
			return true;
		}
		for (int int_index = 0; int_index < str_text.length(); int_index++) {
			if (!FontUtil.isCharValid(str_text.charAt(int_index))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the typeface of the font file, or null if the assets have no such file.
	 */
	private static synchronized Typeface getTypeface(final AssetManager obj_assets, final String str_fileName) {
		if (obj_fontFiles == null) {
			obj_fontFiles = new HashSet<String>();
			try {
				String[] aStr_files = obj_assets.list(FontUtil.FONT_FOLDER);
				if (aStr_files != null) {
					obj_fontFiles.addAll(Arrays.asList(aStr_files));
				}
			} catch (IOException e) {
				// no font folder: the system font is used
			}
		}
		if (!obj_fontFiles.contains(str_fileName)) {
			return null;
		}

		String str_path = FontUtil.FONT_FOLDER + "/" + str_fileName; //$NON-NLS-1$
		Typeface obj_result = obj_typefaceCache.get(str_path);
		if (obj_result == null) {
			obj_result = Typeface.createFromAsset(obj_assets, str_path);
			obj_typefaceCache.put(str_path, obj_result);
		}
		return obj_result;
	}
}
