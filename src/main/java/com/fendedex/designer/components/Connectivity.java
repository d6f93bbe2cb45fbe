package com.fendedex.designer.components;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state helpers. A null NetworkInfo (no active network) counts as not connected.
 * Needs the ACCESS_NETWORK_STATE permission.
 */
public final class Connectivity {

	private Connectivity() {
	}

	/**
	 * @param obj_context Any context
	 * @return The active network, or null when there is none
	 */
	public static NetworkInfo getNetworkInfo(Context obj_context) {
		ConnectivityManager obj_manager = (ConnectivityManager) obj_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return obj_manager.getActiveNetworkInfo();
	}

	/**
	 * @param obj_info Network from getNetworkInfo, may be null
	 * @return true when the network is connected
	 */
	public static boolean isConnected(NetworkInfo obj_info) {
		return obj_info != null && obj_info.isConnected();
	}

	/**
	 * Wifi, ethernet and WiMAX count as fast, and so do mobile networks of 3G or better;
	 * 2G mobile (GPRS, EDGE, CDMA, 1xRTT, iDEN) and unknown subtypes count as slow.
	 *
	 * @param obj_info Network from getNetworkInfo, may be null
	 * @return true when the network is connected and fast
	 */
	public static boolean isConnectedFast(NetworkInfo obj_info) {
		if (!isConnected(obj_info)) {
			return false;
		}
		switch (obj_info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_ETHERNET:
			case ConnectivityManager.TYPE_WIMAX:
				return true;
			case ConnectivityManager.TYPE_MOBILE:
				switch (obj_info.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_NR:
						return true;
					default:
						return false;
				}
			default:
				return false;
		}
	}
}
