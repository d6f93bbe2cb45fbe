package com.fendedex.designer.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import com.fendedex.designer.checkout.InvoiceData;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;

/**
 * Loads cart items, invoice data, delivery date and prices from the local database. A null invoice
 * number is passed unchanged to every query. The items cursor goes to the receiver, and this
 * loader closes it only when the result is cancelled.
 */
public class CartCredentialLoader extends AsyncTaskLoader<CartCredentialLoader.CartCredentials> {
	public static class CartCredentials {
		public Cursor obj_items = null;
		public float flt_itemPrice = 0f, flt_totalPrice = 0f, flt_shippingCharges = 0f;
		public InvoiceData obj_invoiceData = null;
		public boolean is_cartValidItemsAvailable = false;
		public long int_expectedDeliveryDate = -1;
	}

	protected final String str_queryInvoiceNumber;

	public CartCredentialLoader(final Context obj_context) {
		super(obj_context);
		str_queryInvoiceNumber = null;
	}

	public CartCredentialLoader(final Context obj_context, final String str_queryInvoiceNumber) {
		super(obj_context);
		// Accepts 1–3 lowercase letters, a digit 1–9, then 3–10 digits, e.g. "ab1234". Null skips
		// the check.
		if (null != str_queryInvoiceNumber && !str_queryInvoiceNumber.matches("[a-z]{1,3}[1-9][0-9]{3,10}")) {
			throw new IllegalArgumentException("str_queryInvoiceNumber is not valid.");
		}
		this.str_queryInvoiceNumber = str_queryInvoiceNumber;
	}

	@Override
	public CartCredentials loadInBackground() {
		final SQLiteDatabase obj_db = OpenHelper.getInstance(getContext());
		final CartCredentials obj_result = new CartCredentials();
		obj_result.obj_items = DesignerHelper.getCartItems(obj_db, str_queryInvoiceNumber);
		obj_result.obj_invoiceData = DesignerHelper.getInvoiceData(obj_db, str_queryInvoiceNumber);
		obj_result.int_expectedDeliveryDate = DesignerHelper.getExpectedDeliveryDate(obj_db, str_queryInvoiceNumber);
		obj_result.is_cartValidItemsAvailable = DesignerHelper.isCartValid(obj_db, str_queryInvoiceNumber);
		// The recalculation must run before getCartPrices so the returned prices reflect it.
		if (!obj_result.is_cartValidItemsAvailable) {
			DesignerHelper.recalcItemPrice(obj_db);
		}
		final float[] aFlt_prices = DesignerHelper.getCartPrices(obj_db, str_queryInvoiceNumber);
		// The array order is item price, shipping, then total.
		obj_result.flt_itemPrice = aFlt_prices[0];
		obj_result.flt_shippingCharges = aFlt_prices[1];
		obj_result.flt_totalPrice = aFlt_prices[2];
		return obj_result;
	}

	@Override
	protected void onStartLoading() {
		// Nothing is cached, so every start queries the database again.
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(final CartCredentials obj_data) {
		// A cancelled result reaches no receiver, so its items cursor is closed here.
		if (obj_data != null && obj_data.obj_items != null) {
			obj_data.obj_items.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
	}
}
