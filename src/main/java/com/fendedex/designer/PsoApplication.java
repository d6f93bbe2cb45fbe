package com.fendedex.designer;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fendedex.designer.util.PreferencesUtil;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * The application: holds the Google Analytics tracker that every screen reports to, and keeps
 * Analytics silent while the user has opted out (PreferencesUtil.PREF_TRACKING).
 */
public class PsoApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** Analytics property of the app */
	private static final String GA_PROPERTY_ID = "UA-00000000-1";

	private static Tracker obj_gaTracker;

	@Override
	public void onCreate() {
		super.onCreate();

		obj_gaTracker = GoogleAnalytics.getInstance(this).getTracker(GA_PROPERTY_ID);
		GoogleAnalytics.getInstance(this).setAppOptOut(PreferencesUtil.isTrackingDisabled(this));
		// The application lives as long as the process, so it may stay registered.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * @return the app's tracker; set once the application is created
	 */
	public static Tracker getGaTracker() {
		return obj_gaTracker;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences obj_preferences, String str_key) {
		if (PreferencesUtil.PREF_TRACKING.equals(str_key)) {
			GoogleAnalytics.getInstance(this).setAppOptOut(PreferencesUtil.isTrackingDisabled(this));
		}
	}
}
