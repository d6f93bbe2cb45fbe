package com.fendedex.designer.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Tells which designer and which display mode a product uses, by its alias key. The lists
 * follow the product files in res/xml; alias keys compare ignoring case, a null key matches
 * nothing.
 */
public final class DesignerUtil {

	/**
	 * Products designed with templates in the ComplexDesigner. ProductOrderLoader hides those
	 * that have no start template in the catalogue.
	 */
	public static final Collection<String> COMPLEX_PRODUCT_LIST = Collections.unmodifiableList(Arrays.asList(
		"pillow" //$NON-NLS-1$
	));

	/**
	 * Engraved glass products: the print area is drawn in glass mode on a dark background.
	 */
	public static final Collection<String> GLASS_MODE_PRODUCT_LIST = Collections.unmodifiableList(Arrays.asList(
		"beerglass", //$NON-NLS-1$
		"champagneglass" //$NON-NLS-1$
	));

	/**
	 * Products printed on a white surface: the print area stays white even over the product
	 * image.
	 */
	public static final Collection<String> WHITE_BG_PRODUCT_LIST = Collections.unmodifiableList(Arrays.asList(
		"pillow" //$NON-NLS-1$
	));

	private DesignerUtil() {

	}

	/**
	 * @return true if the product is designed with the ComplexDesigner (templates).
	 */
	public static boolean useComplex(final String str_aliaskey) {
		return DesignerUtil.contains(DesignerUtil.COMPLEX_PRODUCT_LIST, str_aliaskey);
	}

	/**
	 * @return true if the product is an engraved glass, shown in glass mode.
	 */
	public static boolean isGlassModeProduct(final String str_aliaskey) {
		return DesignerUtil.contains(DesignerUtil.GLASS_MODE_PRODUCT_LIST, str_aliaskey);
	}

	/**
	 * @return true if the print area keeps a white background over the product image.
	 */
	public static boolean isWhiteBgProduct(final String str_aliaskey) {
		return DesignerUtil.contains(DesignerUtil.WHITE_BG_PRODUCT_LIST, str_aliaskey);
	}

	private static boolean contains(final Collection<String> obj_list, final String str_aliaskey) {
		if (str_aliaskey == null) {
			return false;
		}
		for (String str_entry : obj_list) {
			if (str_entry.equalsIgnoreCase(str_aliaskey)) {
				return true;
			}
		}
		return false;
	}
}
