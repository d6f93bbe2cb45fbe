/*
 * Reads and writes single values in the app's default SharedPreferences under the key constants
 * declared here. Getter and setter pairs share one key and one value type; each getter returns a
 * fixed default when the key was never written, and each setter writes through commit(), which
 * saves synchronously on the calling thread. No values are cached, so every call goes back to the
 * preferences obtained from the given Context.
 */
package com.fendedex.designer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preferences Utility Class
 *
 */
@SuppressWarnings({ "rawtypes" })
public final class PreferencesUtil {
	
	public static final String PREF_LICENSE = "pref_license"; //$NON-NLS-1$
	
	public static final String PREF_WELCOME_SHOWN_TIME = "pref_welcome_shown_time"; //$NON-NLS-1$
	
	public static final String PREF_SHOW_DRAWER_FIRST_TIME = "pref_show_drawer_first_time"; //$NON-NLS-1$
	
	public static final String PREF_TRACKING = "trackingPreference";
	
	public static final String PREF_PRINTAREA_ONLY = "showJustPrintArea";
	
	public static final String PREF_VERSION_CODE = "pref_version_code"; //$NON-NLS-1$
	
	public static final String PREF_VERSION = "pref_version"; //$NON-NLS-1$
	
	public static final String PREF_HIGH_TRAFFIC = "pref_high_traffic"; //$NON-NLS-1$
	
	public static final String PREF_BLOCK_UPDATE_TIME = "pref_block_update_time"; //$NON-NLS-1$
	
	public static final String PREF_BLOCK_UPDATE_VERSION = "pref_block_update_version"; //$NON-NLS-1$
	
	// Private constructor: the class is used only through its static members.
	private PreferencesUtil() {
		
	}

	// Defaults to false, so tracking counts as enabled until setTrackingDisabled stores true.
	public static boolean isTrackingDisabled(final Context obj_context) {
		return PreferenceManager.getDefaultSharedPreferences(obj_context).getBoolean(PreferencesUtil.PREF_TRACKING, false);
	}
	
	public static void setTrackingDisabled(final Context obj_context, final boolean is_disabled) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(obj_context);
		sp.edit().putBoolean(PreferencesUtil.PREF_TRACKING, is_disabled).commit();
	}
	
	// Defaults to true, so this returns true until setShowDrawerFirstTime stores false.
	public static boolean isShowDrawerFirstTime(final Context obj_context) {
		return PreferenceManager.getDefaultSharedPreferences(obj_context).getBoolean(PreferencesUtil.PREF_SHOW_DRAWER_FIRST_TIME, true);
	}
	
	public static void setShowDrawerFirstTime(final Context obj_context, final boolean is_show) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(obj_context);
		sp.edit().putBoolean(PreferencesUtil.PREF_SHOW_DRAWER_FIRST_TIME, is_show).commit();
	}

	// Returns 0 when no version code was stored yet.
	public static int getVersionCode(final Context obj_context) {
		return PreferenceManager.getDefaultSharedPreferences(obj_context).getInt(PreferencesUtil.PREF_VERSION_CODE, 0);
	}

	public static void setVersionCode(final Context obj_context, final int int_versioCode) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(obj_context);
		sp.edit().putInt(PreferencesUtil.PREF_VERSION_CODE, int_versioCode).commit();
	}	
	
	// Defaults to false until setHighTraffic stores true.
	public static boolean isHighTaffic(final Context obj_context) {
		return PreferenceManager.getDefaultSharedPreferences(obj_context).getBoolean(PreferencesUtil.PREF_HIGH_TRAFFIC, false);
	}
	
	public static void setHighTraffic(final Context obj_context, final boolean is_highTraffic) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(obj_context);
		sp.edit().putBoolean(PreferencesUtil.PREF_HIGH_TRAFFIC, is_highTraffic).commit();
	}

	// Stored as a long, with 0 returned until setBlockUpdateTime runs. Reading this key as an int
	// would throw ClassCastException, so both sides must keep the long type.
	public static long getBlockUpdateTime(final Context obj_context) {
		return PreferenceManager.getDefaultSharedPreferences(obj_context).getLong(PreferencesUtil.PREF_BLOCK_UPDATE_TIME, 0L);
	}

	public static void setBlockUpdateTime(final Context obj_context, final long int_timestamp) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(obj_context);
		sp.edit().putLong(PreferencesUtil.PREF_BLOCK_UPDATE_TIME, int_timestamp).commit();
	}

	// Int-typed key with default 0; its setter must keep using putInt for this getter to work.
	public static int getBlockUpdateVersion(final Context obj_context) {
		return PreferenceManager.getDefaultSharedPreferences(obj_context).getInt(PreferencesUtil.PREF_BLOCK_UPDATE_VERSION, 0);
	}

	public static void setBlockUpdateVersion(final Context obj_context, final int int_versionCode) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(obj_context);
		sp.edit().putInt(PreferencesUtil.PREF_BLOCK_UPDATE_VERSION, int_versionCode).commit();
	}

	// Same long type and 0 default as the block-update time, under its own key.
	public static long getWelcomeShownTime(final Context obj_context) {
		return PreferenceManager.getDefaultSharedPreferences(obj_context).getLong(PreferencesUtil.PREF_WELCOME_SHOWN_TIME, 0L);
	}

	public static void setWelcomeShownTime(final Context obj_context, final long int_timestamp) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(obj_context);
		sp.edit().putLong(PreferencesUtil.PREF_WELCOME_SHOWN_TIME, int_timestamp).commit();
	}

}
