/*
 * Shows the shopping cart as a list with a price footer, and lets the user delete items, change
 * quantities, edit an item or start checkout. Cart data comes from three loaders that share one
 * callback set: one only reads the cart, and the other two first change a row in the database and
 * then read the cart again. The fragment calls PsoServiceHelper for two kinds of cart sync and
 * keeps each request id in a field, with "" meaning none is pending. Results are matched to those
 * ids in onSuccess, onError and onFault. The ids survive recreation through the saved state, and a
 * result that finished while the fragment was paused is redelivered in onResume.
 */
package com.fendedex.designer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendedex.designer.CartInvoicedataActivity;
import com.fendedex.designer.ComplexDesignerActivity;
import com.fendedex.designer.PsoApplication;
import com.fendedex.designer.R;
import com.fendedex.designer.components.Connectivity;
import com.fendedex.designer.components.ProductPattern;
import com.fendedex.designer.components.ProductPatternLoader;
import com.fendedex.designer.components.adapter.EditCartCursorAdapter;
import com.fendedex.designer.content.CartCredentialLoader;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.service.PsoService;
import com.fendedex.designer.service.PsoServiceHelper;
import com.fendedex.designer.util.MathUtil;

import java.io.File;

public class CartOverview extends SherlockFragment implements View.OnClickListener, DialogInterface.OnClickListener, PsoServiceHelper.OnResponseListener, LoaderManager.LoaderCallbacks<CartCredentialLoader.CartCredentials>, EditCartCursorAdapter.OnCartActionListener {
	/**
	 * Keys for the argument Bundle that OnDeleteListener and OnAmountChangeListener pass to
	 * onCreateLoader.
	 */
	private static final String ARG_DELETION_ID = "com.fendedex.designer.fragment.CartOverview.ARG_DELETION_ID";
	private static final String ARG_UPDATE_ID = "com.fendedex.designer.fragment.CartOverview.ARG_UPDATE_ID";
	private static final String ARG_QUANTITY = "com.fendedex.designer.fragment.CartOverview.ARG_QUANTITY";
	private static final String ARG_UNITPRICE = "com.fendedex.designer.fragment.CartOverview.ARG_UNITPRICE";
	/**
	 * Loader ids. All three loaders deliver CartCredentials, so onLoadFinished handles retrieve,
	 * delete and update in the same way.
	 */
	private static final int LOADER_RETRIEVE_ID = 0x0000;
	private static final int LOADER_DELETE_ID = 0x0001;
	private static final int LOADER_UPDATE_ID = 0x0002;
	public static final String TAG = "com.fendedex.designer.fragment.CartOverview";
	public static final String RETRIEVE_TAG = "com.fendedex.designer.fragment.CartOverview.RETRIEVE_TAG";
	/**
	 * Saved-state keys, written in onSaveInstanceState and read back in onCreate.
	 */
	protected static final String KEY_CHECKOUT_SYNC_ID = "com.fendedex.designer.fragment.CartOverview.KEY_CHECKOUT_SYNC_ID";
	protected static final String KEY_START_CHECKOUT = "com.fendedex.designer.fragment.CartOverview.KEY_START_CHECKOUT";
	protected static final String KEY_UPDATE_SYNC_ID = "com.fendedex.designer.fragment.CartOverview.KEY_UPDATE_SYNC_ID";
	/**
	 * Dialog for whichever loader is running, shown under the "syncDialog" tag.
	 */
	protected IndeterminateLoaderDialog dlg_progress;
	/** The checkout sync's dialog, kept apart from the loaders' dialog so its result can dismiss it. */
	protected IndeterminateLoaderDialog dlg_checkout;
	protected EditCartCursorAdapter obj_cartAdapter;
	protected ListView obj_cartView;
	protected PsoServiceHelper obj_service;
	protected TextView txt_subtotal;
	/**
	 * Id of the background cart sync started in onStart; while it is non-empty, onStart starts no
	 * other sync.
	 */
	protected String str_updateSyncId = "";
	protected String str_checkoutSyncId = "";
	/**
	 * True from the start of a checkout sync until its result arrives; while it is true, onStart
	 * starts no update sync.
	 */
	protected boolean is_startCheckout;
	protected Tracker obj_gaTracker;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.obj_service = PsoServiceHelper.getInstance(this.getActivity());
		if (savedInstanceState != null) {
			// A restored id may be null, so it is reset to "" to keep the equals calls in the
			// response callbacks working.
			this.str_checkoutSyncId = savedInstanceState.getString(KEY_CHECKOUT_SYNC_ID);
			if (this.str_checkoutSyncId == null) {
				this.str_checkoutSyncId = "";
			}
			this.is_startCheckout = savedInstanceState.getBoolean(KEY_START_CHECKOUT, false);
			this.str_updateSyncId = savedInstanceState.getString(KEY_UPDATE_SYNC_ID);
			if (this.str_updateSyncId == null) {
				this.str_updateSyncId = "";
			}
		}
		// The dialogs are found again by tag after recreation so that the loader and the response
		// callbacks can dismiss them.
		this.dlg_progress = (IndeterminateLoaderDialog) this.getFragmentManager().findFragmentByTag("syncDialog");
		this.dlg_checkout = (IndeterminateLoaderDialog) this.getFragmentManager().findFragmentByTag("checkoutDialog");
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final LinearLayout obj_result = (LinearLayout) inflater.inflate(R.layout.activity_cart_overview, container, false);
		this.obj_cartView = (ListView) obj_result.findViewById(R.id.lv_overview);
		this.txt_subtotal = (TextView) obj_result.findViewById(R.id.txt_subtotal);
		this.txt_subtotal.setMovementMethod(LinkMovementMethod.getInstance());
		final LinearLayout ll_footer = (LinearLayout) obj_result.findViewById(R.id.ll_footer);
		// The footer is moved out of the layout and added as a list footer, so it scrolls with the
		// items; it needs AbsListView layout params for that.
		obj_result.removeView(ll_footer);
		ll_footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll_footer.setClickable(false);
		this.obj_cartView.addFooterView(ll_footer);
		this.obj_cartView.setItemsCanFocus(false);
		// txt_empty is shown instead of the list when the adapter has no rows.
		this.obj_cartView.setEmptyView(obj_result.findViewById(R.id.txt_empty));
		obj_result.findViewById(R.id.btn_overview).setOnClickListener(this);
		obj_result.findViewById(R.id.btn_checkout).setOnClickListener(this);
		return obj_result;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		this.obj_gaTracker = PsoApplication.getGaTracker();
		this.obj_gaTracker.set("&cd", "Checkout.Shoppingcart");
		this.obj_gaTracker.send(MapBuilder.createAppView().build());
		// A sync starts only when none is pending, no checkout is running and the device is
		// online; the returned id is how onSuccess later recognises the result.
		if (TextUtils.isEmpty(this.str_updateSyncId) && !this.is_startCheckout && (Connectivity.isConnected(Connectivity.getNetworkInfo(this.getActivity())))) {
			this.str_updateSyncId = this.obj_service.syncCart();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new adapter with no cursor is built on each resume; the retrieve loader restarted
		// below fills it.
		this.obj_cartAdapter = new EditCartCursorAdapter(this.getActivity(), null, false);
		this.obj_cartAdapter.setOnCartActionListener(this);
		this.obj_cartView.setAdapter(this.obj_cartAdapter);
		// The listener is removed in onPause, so results that arrive while paused are not
		// delivered; the checks below redeliver a finished request instead. A finished checkout
		// takes precedence, so at most one result is redelivered here.
		this.obj_service.setOnResponseListener(this);
		if (!TextUtils.isEmpty(this.str_checkoutSyncId) && this.obj_service.isRequestFinished(this.str_checkoutSyncId)) {
			this.obj_service.redeliverResult(this.str_checkoutSyncId);
		} else if (!TextUtils.isEmpty(this.str_updateSyncId) && this.obj_service.isRequestFinished(this.str_updateSyncId)) {
			this.obj_service.redeliverResult(this.str_updateSyncId);
		}
		this.getLoaderManager().restartLoader(LOADER_RETRIEVE_ID, null, this);
	}
	
	public void showSyncDialog() {
		// The "checkoutDialog" tag is the one onCreate looks up after recreation, so onSuccess,
		// onError and onFault can still dismiss it.
		this.dlg_checkout = IndeterminateLoaderDialog.getInstance("Daten werden \u00fcbertragen");
		this.dlg_checkout.show(this.getFragmentManager(), "checkoutDialog");
	}
	
	public void startCheckoutSync() {
		this.str_checkoutSyncId = this.obj_service.syncCart();
		// Setting the flag stops onStart from starting an update sync until the checkout result
		// clears it.
		this.is_startCheckout = true;
		this.showSyncDialog();
	}
	
	public void startCheckout() {
		final Cursor obj_cursor = this.obj_cartAdapter.getCursor();
		// A missing or empty cursor shows the no-products notice. When offline, the no-connection
		// notice is shown. A fast connection syncs at once, and a slow one first asks for
		// confirmation.
		if ((obj_cursor != null) && (obj_cursor.getCount() > 0)) {
			final NetworkInfo obj_info = Connectivity.getNetworkInfo(this.getActivity());
			if (Connectivity.isConnected(obj_info)) {
				if (Connectivity.isConnectedFast(obj_info)) {
					this.startCheckoutSync();
				} else {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
					builder.setTitle("Geringe Bandbreite!");
					builder.setMessage("M\u00f6chten sie die Bestellung trotzdem abschliessen?");
					// The positive button goes to onClick(DialogInterface, int), which starts the
					// sync; the negative button has no listener and only closes the dialog.
					builder.setPositiveButton("Weiter", this);
					builder.setNegativeButton("Abbrechen", null);
					builder.show().setCanceledOnTouchOutside(true);
				}
			} else {
				NotifyDialog.getInstance(null, this.getString(R.string.noInternetConnection), false).show(this.getFragmentManager(), "noInternetConnection");
			}
		} else {
			NotifyDialog.getInstance(null, this.getString(R.string.cart_noProducts), false).show(this.getFragmentManager(), "noProducts");
		}
	}
	
	/**
	 * Used when the cart has no valid items; the tax value is derived from the item price alone.
	 */
	protected void fillSubtotal(final float flt_itemPrice) {
		final double flt_taxes = MathUtil.decalcTaxes(flt_itemPrice, 19);
		this.txt_subtotal.setText(Html.fromHtml(this.getString(R.string.cart_subtotal, flt_itemPrice, flt_taxes)));
	}
	
	/**
	 * Used when valid items exist; tax is derived from the total price, and the arguments are
	 * passed to cart_total1 in the order item price, total, tax, shipping.
	 */
	protected void fillSubtotal(final float flt_itemPrice, final float flt_totalPrice, final float flt_shippingCharges) {
		final double flt_taxes = MathUtil.decalcTaxes(flt_totalPrice, 19);
		this.txt_subtotal.setText(Html.fromHtml(this.getString(R.string.cart_total1, flt_itemPrice, flt_totalPrice, flt_taxes, flt_shippingCharges)));
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				this.startCheckoutSync();
			break;
		}
	}
	
	/**
	 * Only the checkout sync is handled here. Errors for the update sync or other ids return
	 * false, which leaves them to other listeners and leaves str_updateSyncId as it is.
	 */
	public boolean onError(final String str_requestID, final Object obj_error) {
		boolean is_handled = false;
		if (this.str_checkoutSyncId.equals(str_requestID)) {
			this.str_checkoutSyncId = "";
			if (this.dlg_checkout != null) {
				this.dlg_checkout.dismiss();
			}
			NotifyDialog.getInstance(null, "Es ist ein Fehler aufgetreten, bitte versuchen sie es sp\u00e4ter wieder.").show(this.getFragmentManager(), "error");
			this.is_startCheckout = false;
			is_handled = true;
		}
		return is_handled;
	}
	
	/**
	 * Same handling as onError, applied to a fault result of the checkout sync.
	 */
	public boolean onFault(final String str_requestID, final Object obj_fault) {
		boolean is_handled = false;
		if (this.str_checkoutSyncId.equals(str_requestID)) {
			this.str_checkoutSyncId = "";
			if (this.dlg_checkout != null) {
				this.dlg_checkout.dismiss();
			}
			NotifyDialog.getInstance(null, "Es ist ein Fehler aufgetreten, bitte versuchen sie es sp\u00e4ter wieder.").show(this.getFragmentManager(), "error");
			this.is_startCheckout = false;
			is_handled = true;
		}
		return is_handled;
	}
	
	public boolean onSuccess(final String str_requestID, final Object obj_result) {
		// Starts as true, so only the final else branch reports the result as unhandled.
		boolean is_handled = true;
		if (this.str_checkoutSyncId.equals(str_requestID)) {
			this.str_checkoutSyncId = "";
			this.is_startCheckout = false;
			// The dialog is dismissed only if it currently has a Dialog, for example after it has
			// been restored from its tag.
			if ((this.dlg_checkout != null) && (this.dlg_checkout.getDialog() != null)) {
				this.dlg_checkout.dismiss();
			}
			// A checkout result is expected to be a Bundle. When the validity flag is missing, it
			// counts as false, and the cart is reloaded with a notice instead of moving to invoice
			// data.
			final boolean is_cartValid = ((Bundle) obj_result).getBoolean(PsoService.RESULT_CART_ITEMS_VALID, false);
			if (is_cartValid) {
				// Image upload is started before the invoice screen opens.
				this.obj_service.uploadImages();
				final Intent intent = new Intent(this.getActivity(), CartInvoicedataActivity.class);
				this.startActivity(intent);
			} else {
				this.getLoaderManager().restartLoader(LOADER_RETRIEVE_ID, null, this);
				NotifyDialog.getInstance(null, "Nicht alle Produkte sind zur Zeit lieferbar.\n\nBitte \u00fcberpr\u00fcfen sie ihren Warenkorb.").show(this.getFragmentManager(), "notAllProductsAvailable");
			}
		} else if (this.str_updateSyncId.equals(str_requestID)) {
			this.str_updateSyncId = "";
			// A finished background sync may have changed the cart, so the cart is read again.
			this.getLoaderManager().restartLoader(LOADER_RETRIEVE_ID, null, this);
		} else {
			is_handled = false;
		}
		return is_handled;
	}
	
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.btn_checkout:
				this.startCheckout();
			break;
			case R.id.btn_overview:
				// The product overview replaces this fragment in content_frame without a
				// back-stack entry.
				this.getFragmentManager().beginTransaction().replace(R.id.content_frame, new ProductOverview()).commit();
			break;
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CHECKOUT_SYNC_ID, this.str_checkoutSyncId);
		outState.putString(KEY_UPDATE_SYNC_ID, this.str_updateSyncId);
		outState.putBoolean(KEY_START_CHECKOUT, this.is_startCheckout);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with setOnResponseListener in onResume.
		this.obj_service.removeOnResponseListener();
	}
	
	
	public Loader<CartCredentialLoader.CartCredentials> onCreateLoader(final int int_id, final Bundle obj_args) {
		Loader<CartCredentialLoader.CartCredentials> obj_result = null;
		// Each known id replaces the dialog with a new one. It is shown under the "syncDialog" tag,
		// so onCreate finds it after recreation.
		if (this.dlg_progress == null) {
			this.dlg_progress = new IndeterminateLoaderDialog();
		}
		switch (int_id) {
			case LOADER_RETRIEVE_ID:
				this.dlg_progress = IndeterminateLoaderDialog.getInstance("Warenkorb wird geladen!");
				obj_result = new CartCredentialLoader(this.getActivity());
			break;
			case LOADER_DELETE_ID:
				this.dlg_progress = IndeterminateLoaderDialog.getInstance("Produkt wird gel\u00f6scht!");
				// The delete and update ids need a non-null args Bundle with the ARG_ keys; the
				// retrieve id ignores it. An unknown id returns null and shows no dialog.
				obj_result = new DeleteAction(this.getActivity(), obj_args.getLong(ARG_DELETION_ID));
			break;
			case LOADER_UPDATE_ID:
				this.dlg_progress = IndeterminateLoaderDialog.getInstance("Warenkorb wird geladen!");
				obj_result = new UpdateQuantityAction(this.getActivity(), obj_args.getLong(ARG_UPDATE_ID), obj_args.getInt(ARG_QUANTITY), obj_args.getFloat(ARG_UNITPRICE));
			break;
			default:
				this.dlg_progress = null;
			break;
		}
		if (this.dlg_progress != null) {
			this.dlg_progress.show(this.getFragmentManager(), "syncDialog");
		}
		return obj_result;
	}
	
	public void onLoadFinished(final Loader<CartCredentialLoader.CartCredentials> obj_loader, final CartCredentialLoader.CartCredentials obj_data) {
		if ((this.dlg_progress != null) && this.dlg_progress.getShowsDialog()) {
			// dismissAllowingStateLoss is used because a load can finish after the state has been
			// saved.
			this.dlg_progress.dismissAllowingStateLoss();
		}
		// If the cart has no rows and a zero item price, the subtotal is left and str_updateSyncId
		// is not cleared.
		this.obj_cartAdapter.changeCursor(obj_data.obj_items);
		// A non-empty cart, or a non-zero item price even with no rows, updates the footer.
		if ((obj_data.obj_items.getCount() > 0) || (obj_data.flt_itemPrice > 0.0f)) {
			if (obj_data.is_cartValidItemsAvailable) {
				this.fillSubtotal(obj_data.flt_itemPrice, obj_data.flt_totalPrice, obj_data.flt_shippingCharges);
			} else {
				this.fillSubtotal(obj_data.flt_itemPrice);
			}
			// Clearing the id of a finished sync lets the next onStart start a fresh one; a pending
			// one keeps its id, so onSuccess reloads the cart with its result.
			if (this.obj_service.isRequestFinished(this.str_updateSyncId)) {
				this.str_updateSyncId = "";
			}
		}
	}
	
	public void onLoaderReset(final Loader<CartCredentialLoader.CartCredentials> obj_loader) {
		// Drops the cursor so the adapter no longer uses data the loader is releasing.
		this.obj_cartAdapter.changeCursor(null);
	}
	
	/**
	 * Called by the adapter for a delete action. The preview image file is removed first, and then
	 * the delete loader changes the database and rereads the cart.
	 */
	public void OnDeleteListener(final String str_aliaskey, final long int_cartItemId, final int position) {
		final Bundle obj_args = new Bundle();
		// getItem returns the adapter's cursor moved to this row, so the column is read from the
		// tapped item; the column must exist or an exception is thrown.
		final Cursor obj_cursor = (Cursor) this.obj_cartAdapter.getItem(position);
		final int int_previewImageIdx = obj_cursor.getColumnIndexOrThrow("CARTITEM_PREVIEWIMAGE");
		// The result of delete() is ignored, so a missing file does not stop the database
		// deletion.
		new File(obj_cursor.getString(int_previewImageIdx)).delete();
		obj_args.putLong(ARG_DELETION_ID, int_cartItemId);
		this.getLoaderManager().restartLoader(LOADER_DELETE_ID, obj_args, this);
	}
	
	public void OnEditListener(final String str_aliaskey, final long int_cartItemId, final int position) {
		// Opens the designer on the existing cart item, identified by its id and alias key, with a
		// slide-in transition.
		final Intent intent = new Intent(this.getActivity().getApplicationContext(), ComplexDesignerActivity.class);
		intent.putExtra(ComplexDesignerActivity.ARG_EDIT_CART_ID, int_cartItemId);
		intent.putExtra(ComplexDesignerActivity.ARG_ALIASKEY, str_aliaskey);
		this.startActivity(intent);
		this.getActivity().overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
	}
	
	public void OnAmountChangeListener(final String str_aliaskey, final long int_cartItemId, final int position, final int int_amount) {
		// Amounts above 25 are not stored; a notice is shown instead and the quantity stays
		// unchanged.
		if (int_amount > 25) {
			NotifyDialog.getInstance(null, "Bitte kontaktieren sie unsere Hotline, falls sie eine h\u00f6here St\u00fcckzahl bestellen m\u00f6chten!").show(this.getFragmentManager(), "");
		} else {
			final Bundle obj_args = new Bundle();
			final Cursor obj_cursor = (Cursor) this.obj_cartAdapter.getItem(position);
			final int int_origUnitPriceIdx = obj_cursor.getColumnIndexOrThrow("CARTITEM_ORIGUNITPRICE");
			// The unit price is recomputed from the original unit price, not the current one, so
			// discounts never compound across changes.
			final ProductPattern obj_pattern = ProductPatternLoader.load(str_aliaskey, this.getResources());
			final float flt_discount = obj_pattern.getDiscount(int_amount);
			float flt_unitPrice = obj_cursor.getFloat(int_origUnitPriceIdx);
			// Works in whole cents to round once. Example: price 12.50, discount 0.1 gives
			// int_discount 10 and int_unitPrice 1250. int_discountValue is 12500, and (125000 -
			// 12500)/100 = 1125, so the new unit price is 11.25.
			if (flt_discount > 0) {
				final int int_discount = Math.round(flt_discount*100);
				final int int_unitPrice = Math.round(flt_unitPrice*100);
				final int int_discountValue = int_discount*int_unitPrice;
				flt_unitPrice = Math.round((int_unitPrice*100 - int_discountValue)/100f)/100f;
			}
			obj_args.putLong(ARG_UPDATE_ID, int_cartItemId);
			obj_args.putInt(ARG_QUANTITY, int_amount);
			obj_args.putFloat(ARG_UNITPRICE, flt_unitPrice);
			this.getLoaderManager().restartLoader(LOADER_UPDATE_ID, obj_args, this);
		}
	}
	

	/**
	 * Loader that calls markCartItem4delete for one cart row and then returns the same
	 * CartCredentials that a plain retrieval builds.
	 */
	private static class DeleteAction extends AsyncTaskLoader<CartCredentialLoader.CartCredentials> {
		final long int_deletionId;
		SQLiteDatabase obj_db;
		
		public DeleteAction(final Context context, final long int_deletionId) {
			super(context);
			// The database comes from OpenHelper.getInstance, which is shared with the other
			// helpers.
			this.obj_db = OpenHelper.getInstance(context);
			this.int_deletionId = int_deletionId;
		}
		

		@Override
		public CartCredentialLoader.CartCredentials loadInBackground() {
			// The row change runs first, so the cart read below already reflects it.
			DesignerHelper.markCartItem4delete(this.obj_db, this.int_deletionId);
			final CartCredentialLoader.CartCredentials obj_result = new CartCredentialLoader.CartCredentials();
			obj_result.obj_items = DesignerHelper.getCartItems(this.obj_db);
			obj_result.obj_invoiceData = DesignerHelper.getInvoiceData(this.obj_db);
			obj_result.int_expectedDeliveryDate = DesignerHelper.getExpectedDeliveryDate(this.obj_db);
			obj_result.is_cartValidItemsAvailable = DesignerHelper.isCartValid(this.obj_db);
			// Prices are read after recalcItemPrice, so the footer values come after the
			// recalculation.
			DesignerHelper.recalcItemPrice(this.obj_db);
			final float[] aFlt_prices = DesignerHelper.getCartPrices(this.obj_db);
			// getCartPrices is read by position: 0 is the item price, 1 is shipping and 2 is the
			// total.
			obj_result.flt_itemPrice = aFlt_prices[0];
			obj_result.flt_shippingCharges = aFlt_prices[1];
			obj_result.flt_totalPrice = aFlt_prices[2];
			return obj_result;
		}
		
		/**
		 * No result is cached, so every start runs loadInBackground again, repeating the database
		 * change and the reread.
		 */
		@Override
		protected void onStartLoading() {
			this.forceLoad();
		}
		
		@Override
		protected void onStopLoading() {
			this.cancelLoad();
		}
		
		/**
		 * Any load still running is cancelled when the loader is reset.
		 */
		@Override
		protected void onReset() {
			super.onReset();
			this.onStopLoading();
		}
	}
	

	/**
	 * Loader that writes a new quantity and unit price for one cart row and then rereads the cart
	 * in the same way as DeleteAction.
	 */
	private static class UpdateQuantityAction extends AsyncTaskLoader<CartCredentialLoader.CartCredentials> {
		final long int_updateId;
		final int int_amount;
		/**
		 * Already discounted and rounded to cents by OnAmountChangeListener; it is stored
		 * unchanged.
		 */
		final float flt_unitPrice;
		SQLiteDatabase obj_db;
		
		public UpdateQuantityAction(final Context context, final long int_updateId, final int int_amount, final float flt_unitPrice) {
			super(context);
			this.obj_db = OpenHelper.getInstance(context);
			this.int_updateId = int_updateId;
			this.int_amount = int_amount;
			this.flt_unitPrice = flt_unitPrice;
		}
		

		@Override
		public CartCredentialLoader.CartCredentials loadInBackground() {
			// The quantity and price are written before the cart is read, so the returned cursor
			// and prices include them.
			DesignerHelper.setCartItemQuantity(this.obj_db, this.int_updateId, this.int_amount, this.flt_unitPrice);
			final CartCredentialLoader.CartCredentials obj_result = new CartCredentialLoader.CartCredentials();
			obj_result.obj_items = DesignerHelper.getCartItems(this.obj_db);
			obj_result.obj_invoiceData = DesignerHelper.getInvoiceData(this.obj_db);
			obj_result.int_expectedDeliveryDate = DesignerHelper.getExpectedDeliveryDate(this.obj_db);
			obj_result.is_cartValidItemsAvailable = DesignerHelper.isCartValid(this.obj_db);
			// As in DeleteAction, the recalculation runs before the prices are read, which is why
			// getCartPrices comes last.
			DesignerHelper.recalcItemPrice(this.obj_db);
			final float[] aFlt_prices = DesignerHelper.getCartPrices(this.obj_db);
			obj_result.flt_itemPrice = aFlt_prices[0];
			obj_result.flt_shippingCharges = aFlt_prices[1];
			obj_result.flt_totalPrice = aFlt_prices[2];
			return obj_result;
		}
		
		/**
		 * As in DeleteAction, every start reruns the whole update instead of returning a cached
		 * result.
		 */
		@Override
		protected void onStartLoading() {
			this.forceLoad();
		}
		
		@Override
		protected void onStopLoading() {
			this.cancelLoad();
		}
		
		/**
		 * Cancels a load still in progress when the loader manager discards this loader.
		 */
		@Override
		protected void onReset() {
			super.onReset();
			this.onStopLoading();
		}
	}
	
}
