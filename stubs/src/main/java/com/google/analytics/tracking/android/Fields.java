/*
 * Stand-in for Google Analytics v3's Fields: the parameter names of a hit.
 */
package com.google.analytics.tracking.android;

/**
 * Holds the hit parameter names as string constants; the private constructor keeps the class from
 * being instantiated.
 */
public final class Fields {

	public static final String TRACKING_ID = "&tid";
	public static final String HIT_TYPE = "&t";
	public static final String SCREEN_NAME = "&cd";
	public static final String EVENT_CATEGORY = "&ec";
	public static final String EVENT_ACTION = "&ea";
	public static final String EVENT_LABEL = "&el";
	public static final String EVENT_VALUE = "&ev";
	public static final String TRANSACTION_ID = "&ti";
	public static final String TRANSACTION_AFFILIATION = "&ta";
	public static final String TRANSACTION_REVENUE = "&tr";
	public static final String TRANSACTION_TAX = "&tt";
	public static final String TRANSACTION_SHIPPING = "&ts";
	public static final String CURRENCY_CODE = "&cu";
	public static final String ITEM_NAME = "&in";
	public static final String ITEM_SKU = "&ic";
	public static final String ITEM_CATEGORY = "&iv";
	public static final String ITEM_PRICE = "&ip";
	public static final String ITEM_QUANTITY = "&iq";

	private Fields() {
	}
}
