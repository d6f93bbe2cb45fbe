/*
 * Maps a Product to a background name (prefix designer_), a foreground name (prefix overlay_) and
 * a Mask, choosing by the product's str_aliaskey and, for some products, by the str_value of one
 * entry read from obj_features. The three static methods are independent: each runs its own
 * if-else chain over the alias and returns null when nothing matches, so a product can have a
 * background, a foreground, a mask, any mix of them, or none. No state is kept between calls, and
 * getMask builds a new Mask object on every matching call.
 */
package com.fendedex.designer.util;

import com.fendedex.designer.designer.mask.ArcMask;
import com.fendedex.designer.designer.mask.HeartMask;
import com.fendedex.designer.designer.mask.Mask;
import com.fendedex.designer.designer.mask.PhotoclockHeartMask;
import com.fendedex.designer.designer.mask.RoundRectMask;
import com.fendedex.designer.designer.mask.RoundedHeartMask;
import com.fendedex.designer.designer.mask.SnowglobeMask;
import com.fendedex.designer.valueObjectsNew.FeatureMeta;
import com.fendedex.designer.valueObjectsNew.Product;

public final class ImageResourceUtil {

	/**
	 * Returns the background name for the product, or null if its alias matches no branch. Alias
	 * comparisons ignore case, so "Bag" and "BAG" both give "designer_bag". A null alias fails
	 * every comparison without throwing and yields null. The product itself must not be null,
	 * since every branch reads its alias field.
	 */
	public static final String getBackgroundImageResource(Product obj_product) {
		String obj_result = null;
		if ("bag".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_bag";
		} else if ("beerglass".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_beerglass";
		} else if ("button".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_button";
		} else if ("chocolate".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_chocolate";
		} else if ("champagneglass".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_champagneglass";
		} else if ("cookiejar".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_cookiejar";
		} else if ("cup".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_cup";
		} else if ("engravedlantern".equalsIgnoreCase(obj_product.str_aliaskey)) {
			// Feature-dependent branches read the feature by a fixed key; if the lookup yields
			// null, reading str_value throws NullPointerException, so products with these aliases
			// must carry that feature. The same holds for every feature lookup in this class.
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			// Feature values are compared case-sensitively with equals, unlike the alias, so "Red"
			// does not match here and falls through to the nocolor name.
			if ("red".equals(str_value)) {
				obj_result = "designer_engravedlantern_red";
			} else if ("grey".equals(str_value)) {
				obj_result = "designer_engravedlantern_grey";
			} else if ("green".equals(str_value)) {
				obj_result = "designer_engravedlantern_green";
			} else if ("rose".equals(str_value)) {
				obj_result = "designer_engravedlantern_rose";
			} else if ("gold".equals(str_value)) {
				obj_result = "designer_engravedlantern_gold";
			} else if ("purple".equals(str_value)) {
				obj_result = "designer_engravedlantern_purple";
			} else {
				obj_result = "designer_engravedlantern_nocolor";
			}
		} else if ("glassheart".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_glassheart";
		} else if ("glassnecklace".equalsIgnoreCase(obj_product.str_aliaskey)) {
			// Only gp_oval and gp_rectangle are matched explicitly; every other Format value,
			// including null, gets the heart variant.
			FeatureMeta obj_feature = obj_product.obj_features.get("Format");
			String str_value = obj_feature.str_value;
			if ("gp_oval".equals(str_value)) {
				obj_result = "designer_glassnecklace_gp_oval";
			} else if ("gp_rectangle".equals(str_value)) {
				obj_result = "designer_glassnecklace_gp_rectangle";
			} else {
				obj_result = "designer_glassnecklace_gp_heart";
			}
		} else if ("glasspendant".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Format");
			String str_value = obj_feature.str_value;
			// Anything other than exactly "gp_light" selects the nolight image.
			if ("gp_light".equals(str_value)) {
				obj_result = "designer_glasspendant_gp_light";
			} else {
				obj_result = "designer_glasspendant_gp_nolight";
			}
		} else if ("glassphoto".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_glassphoto";
		} else if ("glosscup".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			// Six colours are matched by name; red has no test of its own and is reached through
			// the else branch together with every unknown value.
			if ("blue".equals(str_value)) {
				obj_result = "designer_glosscup_blue";
			} else if ("black".equals(str_value)) {
				obj_result = "designer_glosscup_black";
			} else if ("green".equals(str_value)) {
				obj_result = "designer_glosscup_green";
			} else if ("yellow".equals(str_value)) {
				obj_result = "designer_glosscup_yellow";
			} else if ("rose".equals(str_value)) {
				obj_result = "designer_glosscup_rose";
			} else if ("orange".equals(str_value)) {
				obj_result = "designer_glosscup_orange";
			} else {
				obj_result = "designer_glosscup_red";
			}
		} else if ("heartpillow".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_heartpillow";
		} else if ("lantern".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_lantern";
		} else if ("magiccup".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_magiccup";
		} else if ("magnet".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_magnet";
		} else if ("metalbox".equalsIgnoreCase(obj_product.str_aliaskey)) {
			// Returns the _metal suffixed name without consulting any feature.
			obj_result = "designer_metalbox_metal";
		} else if ("padlock".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_padlock";
		} else if ("paperblock".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_paperblock";
		} else if ("pillow".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_pillow";
		} else if ("placemat".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_placemat";
		} else if ("vase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_vase";
		} else if ("waterglass".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_waterglass";
		} else if ("wheatbeerglass".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_wheatbeerglass";
		} else if ("whiskyglass".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_whiskyglass";
		} else if ("wineglass".equalsIgnoreCase(obj_product.str_aliaskey)) {
			// Format picks the variant; "red" is the fallback for any value other than pinotnoir
			// or white.
			FeatureMeta obj_feature = obj_product.obj_features.get("Format");
			String str_value = obj_feature.str_value;
			if ("pinotnoir".equals(str_value)) {
				obj_result = "designer_wineglass_pinotnoir";
			} else if ("white".equals(str_value)) {
				obj_result = "designer_wineglass_white";
			} else {
				obj_result = "designer_wineglass_red";
			}
		} else if ("thermomug".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "designer_thermomug";
		}
		// Null here means the alias named no background; adventcalendar and the phone-case
		// aliases, for example, reach this point with null.
		return obj_result;
	}

	/**
	 * Returns the foreground name or null, following the same rules as the background method:
	 * alias compared ignoring case, feature value compared exactly. Chocolate is the only alias
	 * that gets a name from both methods.
	 */
	public static final String getForegroundImageResource(Product obj_product) {
		String obj_result = null;
		if ("adventcalendar".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "overlay_adventcalendar";
		} else if ("bauble".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "overlay_bauble";
		} else if ("chocolate".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "overlay_chocolate";
		} else if ("chunks".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "overlay_chunks";
		} else if ("coloredglassphoto".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "overlay_coloredglassphoto";
		} else if ("galaxys2case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			// The phone-case branches that read Color (all but iphonecase) recognise only "white";
			// black is the default for any other value, so a case with Color "silver" gets the
			// _black image.
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_galaxys2case_white";
			} else {
				obj_result = "overlay_galaxys2case_black";
			}
		} else if ("galaxys3case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_galaxys3case_white";
			} else {
				obj_result = "overlay_galaxys3case_black";
			}
		} else if ("galaxys3minicase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_galaxys3minicase_white";
			} else {
				obj_result = "overlay_galaxys3minicase_black";
			}
		} else if ("galaxys4case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_galaxys4case_white";
			} else {
				obj_result = "overlay_galaxys4case_black";
			}
		} else if ("galaxys4minicase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_galaxys4minicase_white";
			} else {
				obj_result = "overlay_galaxys4minicase_black";
			}
		} else if ("galaxys5case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_galaxys5case_white";
			} else {
				obj_result = "overlay_galaxys5case_black";
			}
		} else if ("galaxys5minicase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_galaxys5minicase_white";
			} else {
				obj_result = "overlay_galaxys5minicase_black";
			}
		} else if ("galaxys6case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_galaxys6case_white";
			} else {
				obj_result = "overlay_galaxys6case_black";
			}
		} else if ("glasscuttingboard".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "overlay_glasscuttingboard";
		} else if ("htconecase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_htconecase_white";
			} else {
				obj_result = "overlay_htconecase_black";
			}
		} else if ("htconexpluscase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_htconexpluscase_white";
			} else {
				obj_result = "overlay_htconexpluscase_black";
			}
		} else if ("iphone4case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_iphone4case_white";
			} else {
				obj_result = "overlay_iphone4case_black";
			}
		} else if ("iphonecase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "overlay_iphonecase";
		} else if ("iphone6case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_iphone6case_white";
			} else {
				obj_result = "overlay_iphone6case_black";
			}
		} else if ("iphone6pluscase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_iphone6pluscase_white";
			} else {
				obj_result = "overlay_iphone6pluscase_black";
			}
		} else if ("mousepad".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "overlay_mousepad";
		} else if ("pendant".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "overlay_pendant";
		} else if ("photoclock".equals(obj_product.str_aliaskey)) {
			// Style "heart" selects the heart overlay and any other value the circle one; getMask
			// branches on the same feature and value, so overlay and mask choice stay paired.
			FeatureMeta obj_feature = obj_product.obj_features.get("Style");
			String str_value = obj_feature.str_value;
			if ("heart".equals(str_value)) {
				obj_result = "overlay_photoclock_heart";
			} else {
				obj_result = "overlay_photoclock_circle";
			}
		} else if ("puzzle".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = "overlay_puzzle";
		} else if ("snowglobe".equals(obj_product.str_aliaskey)) {
			// Reads the Flakes feature rather than Color or Style; "heart" selects the heart
			// overlay, everything else the snowflakes one.
			FeatureMeta obj_feature = obj_product.obj_features.get("Flakes");
			String str_value = obj_feature.str_value;
			if ("heart".equals(str_value)) {
				obj_result = "overlay_snowglobe_heart";
			} else {
				obj_result = "overlay_snowglobe_snowflakes";
			}
		} else if ("xperiaz2case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Color");
			String str_value = obj_feature.str_value;
			if ("white".equals(str_value)) {
				obj_result = "overlay_xperiaz2case_white";
			} else {
				obj_result = "overlay_xperiaz2case_black";
			}
		}
		// Null for aliases with no foreground, e.g. bag or cup.
		return obj_result;
	}

	/**
	 * Returns a newly constructed Mask for the product, or null. Every mask is built with 100 and
	 * 100 as its first two arguments, and RoundRectMask also takes a per-product float. Branch
	 * order matters because one test below is a substring match rather than an equality check.
	 */
	public static final Mask getMask(Product obj_product) {
		Mask obj_result = null;
		// Four aliases share this single ArcMask branch; photoclock without the heart style also
		// ends up with an ArcMask further down.
		if ("button".equalsIgnoreCase(obj_product.str_aliaskey) || "pendant".equalsIgnoreCase(obj_product.str_aliaskey) || "chunks".equalsIgnoreCase(obj_product.str_aliaskey) || "bauble".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new ArcMask(100, 100);
		} else if ("galaxys2case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.1107f);
		} else if ("galaxys3case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.181f);
		} else if ("galaxys3minicase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.129f);
		} else if ("galaxys4case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.143f);
		} else if ("galaxys4minicase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.195f);
		} else if ("galaxys5case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			// galaxys5case, galaxys5minicase and galaxys6case pass the same float, as do
			// iphone6case and iphone6pluscase (0.138), mousepad and metalbox (0.0661), and magnet
			// and placemat (0.0531); each is a separate literal, so changing one of a pair does
			// not change the other.
			obj_result = new RoundRectMask(100, 100, 0.071f);
		} else if ("galaxys5minicase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.071f);
		} else if ("galaxys6case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.071f);
		} else if ("glasscuttingboard".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.0261f);
		} else if ("htconecase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.125f);
		} else if ("htconexpluscase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.1158f);
		} else if ("iphone4case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.159f);
		} else if ("iphonecase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.1397f);
		} else if ("iphone6case".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.138f);
		} else if ("iphone6pluscase".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.138f);
		} else if ("mousepad".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.0661f);
		} else if ("metalbox".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.0661f);
		} else if ("magnet".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.0531f);
		} else if ("photoclock".equals(obj_product.str_aliaskey)) {
			FeatureMeta obj_feature = obj_product.obj_features.get("Style");
			String str_value = obj_feature.str_value;
			if ("heart".equals(str_value)) {
				obj_result = new PhotoclockHeartMask(100, 100);
			} else {
				obj_result = new ArcMask(100, 100);
			}
		} else if ("placemat".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new RoundRectMask(100, 100, 0.0531f);
		} else if ("glassheart".equalsIgnoreCase(obj_product.str_aliaskey)) {
			obj_result = new HeartMask(100, 100);
		} else if (obj_product.str_aliaskey.contains("heart")) {
			obj_result = new RoundedHeartMask(100, 100);
		} else if ("snowglobe".equals(obj_product.str_aliaskey)) {
			obj_result = new SnowglobeMask(100, 100);
		}
		// Null for aliases with no mask, e.g. bag, cup or wineglass.
		return obj_result;
	}

}
