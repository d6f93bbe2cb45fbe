/*
 * Stand-in for Google Analytics v3's MapBuilder: builds the parameter map of a hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a hit's parameter map: each factory sets the hit type plus its own fields, set skips null
 * values and returns the builder for chaining, and build returns a copy, so later sets leave a
 * built map unchanged.
 */
public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set(Fields.HIT_TYPE, "appview");
	}

	public static MapBuilder createEvent(final String category, final String action, final String label, final Long value) {
		return new MapBuilder().set(Fields.HIT_TYPE, "event").set(Fields.EVENT_CATEGORY, category)
				.set(Fields.EVENT_ACTION, action).set(Fields.EVENT_LABEL, label)
				.set(Fields.EVENT_VALUE, value == null ? null : value.toString());
	}

	public static MapBuilder createTransaction(final String transactionId, final String affiliation, final Double revenue,
			final Double tax, final Double shipping, final String currencyCode) {
		return new MapBuilder().set(Fields.HIT_TYPE, "transaction").set(Fields.TRANSACTION_ID, transactionId)
				.set(Fields.TRANSACTION_AFFILIATION, affiliation).set(Fields.TRANSACTION_REVENUE, text(revenue))
				.set(Fields.TRANSACTION_TAX, text(tax)).set(Fields.TRANSACTION_SHIPPING, text(shipping))
				.set(Fields.CURRENCY_CODE, currencyCode);
	}

	public static MapBuilder createItem(final String transactionId, final String name, final String sku, final String category,
			final Double price, final Long quantity, final String currencyCode) {
		return new MapBuilder().set(Fields.HIT_TYPE, "item").set(Fields.TRANSACTION_ID, transactionId)
				.set(Fields.ITEM_NAME, name).set(Fields.ITEM_SKU, sku).set(Fields.ITEM_CATEGORY, category)
				.set(Fields.ITEM_PRICE, text(price)).set(Fields.ITEM_QUANTITY, quantity == null ? null : quantity.toString())
				.set(Fields.CURRENCY_CODE, currencyCode);
	}

	private static String text(final Double value) {
		return value == null ? null : value.toString();
	}

	public MapBuilder set(final String key, final String value) {
		if (value != null) {
			map.put(key, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
