/*
 * Shows the last checkout step and submits the order: cart items, totals with any payment fee,
 * invoice and shipping addresses, expected delivery date and the chosen payment. A loader supplies
 * cart credentials, and setCartCredentials renders them into a list whose header and footer hold
 * the summary. The Continue button needs the terms checkbox and a valid payment before finishOrder
 * asks PsoServiceHelper to place the order and keeps the returned request id. The helper reports
 * back through onSuccess, onError or onFault, and the activity is registered as the listener only
 * between onResume and onPause. The pending request id and the result fields survive recreation
 * through the saved instance state, and on success the order data is passed on to
 * CartFinishedActivity.
 */
package com.fendedex.designer;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendedex.designer.checkout.Address;
import com.fendedex.designer.checkout.InvoiceData;
import com.fendedex.designer.checkout.payment.CreditCardPayment;
import com.fendedex.designer.checkout.payment.DebitPayment;
import com.fendedex.designer.checkout.payment.Payment;
import com.fendedex.designer.components.Connectivity;
import com.fendedex.designer.components.adapter.CartCursorAdapter;
import com.fendedex.designer.content.CartCredentialLoader;
import com.fendedex.designer.content.CartCredentialLoader.CartCredentials;
import com.fendedex.designer.fragment.Cou;
import com.fendedex.designer.fragment.IndeterminateLoaderDialog;
import com.fendedex.designer.fragment.NotifyDialog;
import com.fendedex.designer.fragment.Privacy;
import com.fendedex.designer.fragment.Ror;
import com.fendedex.designer.service.PsoService;
import com.fendedex.designer.service.PsoServiceHelper;
import com.fendedex.designer.util.MathUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click listener, service response listener and loader callback, so all three
 * kinds of event work on the fields below.
 */
public class CartFinalcheckActivity extends SherlockFragmentActivity implements View.OnClickListener, PsoServiceHelper.OnResponseListener, LoaderManager.LoaderCallbacks<CartCredentials> {

	/**
	 * Intent extra key under which the caller must pass a Parcelable Payment; onCreate throws if
	 * it is missing.
	 */
	public static final String ARG_PAYMENT_DATA = "com.fendedex.designer.CartFinalcheckActivity.ARG_PAYMENT_DATA";

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads, carrying the pending request
	 * and the order results across recreation.
	 */
	private static final String STATE_FINISH_REQUESTID = "com.fendedex.designer.CartFinalcheckActivity.STATE_FINISH_REQUESTID";
	private static final String STATE_INVOICENUMBER = "com.fendedex.designer.CartFinalcheckActivity.STATE_INVOICENUMBER";
	private static final String STATE_EXPECTEDDELIVERY = "com.fendedex.designer.CartFinalcheckActivity.STATE_EXPECTEDDELIVERY";
	private static final String STATE_PPLAPPROVALURL = "com.fendedex.designer.CartFinalcheckActivity.STATE_PPLAPPROVALURL";
	private static final String STATE_FINALPRICE = "com.fendedex.designer.CartFinalcheckActivity.STATE_FINALPRICE";
	
	protected PsoServiceHelper obj_service;
	/**
	 * Id of the pending order request. The empty string means none is pending, and every response
	 * callback compares against it.
	 */
	protected String str_finishRequestId = "";

	/**
	 * Progress dialog shown while the order is submitted. After recreation it is found again by
	 * tag, so a late response can still dismiss it.
	 */
	protected IndeterminateLoaderDialog dlg_progress = null;

	protected CheckBox ckb_gtcAccepted = null;
	protected TextView txt_invoiceData;
	protected TextView txt_shippingData;
	protected TextView txt_deliveryData;

	/**
	 * Payment passed in the intent. Its type sets the fee in the totals, and it is what
	 * finishOrder submits.
	 */
	protected Payment obj_payment;
	protected String str_invoiceNumber;
	protected String str_expectedDeliveryDate;
	protected String str_paypalApprovalUrl;
	protected float flt_finalPrice;

	/**
	 * Latest cart data from the loader; null until the first load finishes.
	 */
	protected CartCredentials obj_credentials;
	protected CartCursorAdapter obj_adapter;
	protected Tracker obj_gaTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			str_finishRequestId = savedInstanceState.getString(STATE_FINISH_REQUESTID);
			// A missing key yields null. It is mapped back to the empty string because onResume
			// and the callbacks call equals on this field.
			if(str_finishRequestId == null)
				str_finishRequestId = "";
			
			str_invoiceNumber = savedInstanceState.getString(STATE_INVOICENUMBER);
			str_expectedDeliveryDate = savedInstanceState.getString(STATE_EXPECTEDDELIVERY);
			str_paypalApprovalUrl = savedInstanceState.getString(STATE_PPLAPPROVALURL);
			flt_finalPrice = savedInstanceState.getFloat(STATE_FINALPRICE, 0.00f);
		}
		
		setContentView(R.layout.activity_cart_finalcheck);
		getSupportActionBar().setHomeButtonEnabled(true);

		findViewById(R.id.txt_gotoGTC).setOnClickListener(this);
		findViewById(R.id.txt_gotoROR).setOnClickListener(this);
		findViewById(R.id.txt_gotoPrivacy).setOnClickListener(this);

		obj_payment = getIntent().getParcelableExtra(ARG_PAYMENT_DATA);

		if(obj_payment == null) {
			throw new IllegalArgumentException("No PaymentData has been set!");
		}

		obj_service = PsoServiceHelper.getInstance(this);

		ckb_gtcAccepted = (CheckBox) findViewById(R.id.ckb_gtcAccepted);

		TextView txt_paymentInfo = (TextView) findViewById(R.id.txt_paymentInfo);
		// This local shadows the field: the summary shown here comes from the payment the service
		// helper holds, while the intent's payment is used for fees and submission.
		Payment obj_payment = obj_service.getPayment();
		switch(obj_payment.getType()) {
		case Debit:
			DebitPayment obj_debit = (DebitPayment) obj_payment;
			txt_paymentInfo.setText(Html.fromHtml(getString(R.string.cart_elvInfo, obj_debit.getAccountOwner(), obj_debit.getIban(), obj_debit.getBic())));
			break;

		case CreditCard:
			CreditCardPayment obj_card = (CreditCardPayment) obj_payment;
			// Only the first four characters of the card number are shown.
			txt_paymentInfo.setText(Html.fromHtml(getString(R.string.cart_cardInfo, obj_card.getCardOwner(), obj_card.getCardType().toString(), obj_card.getExpirationMonth(), obj_card.getExpirationYear(), obj_card.getCardNumber().substring(0, 4))));
			break;

		// A type with no case here, such as Invoice, leaves the text view as the layout defines
		// it.
		case PrePayment:
			txt_paymentInfo.setText(Html.fromHtml(getString(R.string.cart_prepaymentInfo)));
			break;
			
		case PayPal:
			txt_paymentInfo.setText(Html.fromHtml(getString(R.string.cart_paypalInfo)));
			break;
			
		case Klarna:
			txt_paymentInfo.setText(Html.fromHtml(getString(R.string.cart_klarnaInfo)));
			break;
		}

		LinearLayout ll_contentView = (LinearLayout) findViewById(R.id.LinearLayout1);
		ListView lv_listview = (ListView) findViewById(R.id.lv_check);

		txt_invoiceData = (TextView) findViewById(R.id.txt_invoiceAddress);
		txt_shippingData = (TextView) findViewById(R.id.txt_shippingAddress);
		txt_deliveryData = (TextView) findViewById(R.id.txt_expectedDelivery);

		// The header and footer are moved out of the layout into the ListView so the summary
		// scrolls with the items. A view must leave its parent before the list can take it, and
		// list children need AbsListView layout parameters.
		View obj_tmp = findViewById(R.id.ll_header);
		ll_contentView.removeView(obj_tmp);
		obj_tmp.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		lv_listview.addHeaderView(obj_tmp);

		obj_tmp = findViewById(R.id.ll_footer);
		ll_contentView.removeView(obj_tmp);
		obj_tmp.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		lv_listview.addFooterView(obj_tmp);

		// Starts with no cursor; setCartCredentials swaps in the loaded one.
		obj_adapter = new CartCursorAdapter(this, null, false);
		lv_listview.setAdapter(obj_adapter);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_continue).setOnClickListener(this);

		// After a rotation the framework restores a shown dialog, so it is looked up by the tag
		// finishOrder uses instead of being created again; otherwise this is null.
		dlg_progress = (IndeterminateLoaderDialog) getSupportFragmentManager().findFragmentByTag("syncDialog");

		// initLoader reuses an existing loader across recreation, so onLoadFinished may deliver
		// data that is already loaded without loading it again.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		obj_gaTracker = PsoApplication.getGaTracker();
		// Sets the screen name on the shared tracker before sending the view hit. The event hits
		// sent from onClick use this same tracker.
		obj_gaTracker.set("&cd", "Checkout.Confirmation");
		obj_gaTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Registers for responses only while in the foreground; onPause removes the listener
		// again.
		obj_service.setOnResponseListener(this);
		
		// A request that finished while paused is delivered again now, so a result that arrived
		// with no listener is not lost.
		if(!str_finishRequestId.equals("") && obj_service.isRequestFinished(str_finishRequestId)) {
			obj_service.redeliverResult(str_finishRequestId);
		}
	}

	/**
	 * Renders loaded cart data: swaps the item cursor into the adapter, then fills in the totals,
	 * addresses and delivery date.
	 */
	protected void setCartCredentials(CartCredentials obj_credentials) {
		
		this.obj_credentials = obj_credentials;
		obj_adapter.changeCursor(obj_credentials.obj_items);
		
		float flt_totalItemPrice = obj_credentials.flt_itemPrice;
		float flt_shippingCosts = obj_credentials.flt_shippingCharges;
		int int_taxPercentage = 19; // TODO: daynamisch machen!

		// The fee depends on the payment type and is added on top of the cart total. For example,
		// a total of 50.00 with a fee of 1.50 shows 51.50.
		float flt_invoiceCosts = obj_payment.getType().getCosts();
		float flt_totalPrice = (obj_credentials.flt_totalPrice + flt_invoiceCosts);
		
		TextView obj_tmp = (TextView) findViewById(R.id.txt_total);
		// The tax figure is derived from the gross total including the fee, using the 19 percent
		// rate above.
		float flt_taxes = (float) MathUtil.decalcTaxes(flt_totalPrice, int_taxPercentage);
		
		// With a fee, cart_total2 gets the fee and its German label as two extra arguments;
		// without one, cart_total1 gets only item price, total, tax and shipping. A type with no
		// case below keeps the empty label.
		if(flt_invoiceCosts > 0) {
			String str_paymentName = "";
			switch(obj_payment.getType()) {
			case Debit:
				str_paymentName = "Lastschriftgebühr";
				break;
				
			case CreditCard:
				str_paymentName = "Kreditkartengebühr";
				break;
				
			case PayPal:
				str_paymentName = "PayPal-Gebühr";
				break;
				
			case Klarna:
				str_paymentName = "Rechnungsgebühr";
				break;
				
			case Invoice:
				str_paymentName = "Rechnungsgebühr";
				break;
			}
			
			obj_tmp.setText(Html.fromHtml(getString(R.string.cart_total2, flt_totalItemPrice, flt_totalPrice, flt_taxes, flt_shippingCosts, flt_invoiceCosts, str_paymentName)));
		}
		else {
			obj_tmp.setText(Html.fromHtml(getString(R.string.cart_total1, flt_totalItemPrice, flt_totalPrice, flt_taxes, flt_shippingCosts)));
		}


		// Optional company and address-addition lines are built either as indented HTML lines
		// ending in a break or as empty strings, so a missing field leaves no blank line in the
		// formatted address.
		String str_company;
		String str_addressAddition;
		InvoiceData obj_invData = obj_credentials.obj_invoiceData;
		
		if(TextUtils.isEmpty(obj_invData.str_company)) {
			str_company = "";
		}
		else {
			str_company = "&nbsp;&nbsp;&nbsp;&nbsp; " + obj_invData.str_company + "<br />";
		}

		if(TextUtils.isEmpty(obj_invData.str_addressAddition)) {
			str_addressAddition = "";
		}
		else {
			str_addressAddition = "&nbsp;&nbsp;&nbsp;&nbsp; " + obj_invData.str_addressAddition + "<br />";
		}

		txt_invoiceData.setText(Html.fromHtml(getString(R.string.cart_invoiceAddressInfo, obj_invData.str_firstName, obj_invData.str_lastName, str_company, obj_invData.str_street, str_addressAddition, obj_invData.str_zip, obj_invData.str_city, obj_invData.str_mail, obj_invData.str_telephone, obj_invData.str_telefax)));

		// Without a separate shipping address, the shipping block is hidden.
		Address obj_address = obj_invData.getShipAddress();
		if(obj_address != null) {
			if(TextUtils.isEmpty(obj_address.str_company)) {
				str_company = "";
			}
			else {
				str_company = "&nbsp;&nbsp;&nbsp;&nbsp; " + obj_address.str_company + "<br />";
			}

			if(TextUtils.isEmpty(obj_address.str_addressAddition)) {
				str_addressAddition = "";
			}
			else {
				str_addressAddition = "&nbsp;&nbsp;&nbsp;&nbsp; " + obj_address.str_addressAddition + "<br />";
			}

			txt_shippingData.setText(Html.fromHtml(getString(R.string.cart_shippingAddressInfo, obj_address.str_firstName, obj_address.str_lastName, str_company, obj_address.str_street, str_addressAddition, obj_address.str_zip, obj_address.str_city)));
			txt_shippingData.setVisibility(View.VISIBLE);
		}
		else {
			txt_shippingData.setVisibility(View.GONE);
		}


		// The delivery date arrives in seconds since the epoch. Multiplying by 1000L makes the
		// product a long, so 1,500,000,000 seconds becomes 1,500,000,000,000 milliseconds instead
		// of overflowing int.
		Date obj_date  = new Date(obj_credentials.int_expectedDeliveryDate * 1000L);
		// Day and month names follow the device locale.
		SimpleDateFormat obj_formatter = new SimpleDateFormat("EEEE, dd. MMMM yyyy", Locale.getDefault());
		String str_date = obj_formatter.format(obj_date);

		txt_deliveryData.setText(Html.fromHtml(getString(R.string.cart_expectedDeliveryInfo, str_date)));
	}
	
	@Override
	public void onClick(View v) {
		// The legal-text links each log an analytics event and then open their dialog. Back
		// returns to the payment data screen.
		switch(v.getId()) {
		case R.id.txt_gotoGTC:
			obj_gaTracker.send(MapBuilder.createEvent("button_press", "checkout_gtc", null, null).build());
			new Cou().show(getSupportFragmentManager(), "CouDialog");
			break;

		case R.id.txt_gotoPrivacy:
			obj_gaTracker.send(MapBuilder.createEvent("button_press", "checkout_privacy", null, null).build());
			new Privacy().show(getSupportFragmentManager(), "PrivacyDialog");
			break;

		case R.id.txt_gotoROR:
			obj_gaTracker.send(MapBuilder.createEvent("button_press", "checkout_ror", null, null).build());
			new Ror().show(getSupportFragmentManager(), "RorDialog");
			break;

		case R.id.btn_back:
			NavUtils.navigateUpTo(this, new Intent(this, CartPaymentdataActivity.class));
			break;

		case R.id.btn_continue:
			// Continue checks the terms checkbox first and the payment's validity second; only
			// when both pass is the order submitted.
			if(ckb_gtcAccepted.isChecked()) {
				if(obj_payment.isValid())
					finishOrder();
				else
					NotifyDialog.getInstance(null, "Ihre Zahlungsdaten sind unvollständig!").showStateloss(getSupportFragmentManager(), "acceptCou");
			}
			else {
				NotifyDialog.getInstance(null, "Sie müssen die AGB akzeptieren.").showStateloss(getSupportFragmentManager(), "acceptCou");
			}
			break;
		}
	}
	
	/**
	 * Submits only with a connection. The progress dialog uses the tag onCreate looks up, and
	 * storing the returned id marks the request as pending.
	 */
	protected void finishOrder() {
		NetworkInfo obj_networkInfo = Connectivity.getNetworkInfo(this);

		if(Connectivity.isConnected(obj_networkInfo)) {
			dlg_progress = IndeterminateLoaderDialog.getInstance("Bestellung wird abgeschlossen.");
			dlg_progress.showStateloss(getSupportFragmentManager(), "syncDialog");

			str_finishRequestId = obj_service.finishOrder(obj_payment);
		}
		else {
			NotifyDialog.getInstance(null, getString(R.string.noInternetConnection)).showStateloss(getSupportFragmentManager(), "noInternetConnection");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b_consumed;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			b_consumed = true;
			break;
			
		default:
			b_consumed = super.onOptionsItemSelected(item);
		}

		return b_consumed;
	}
	
	@Override
	public boolean onError(String str_requestID, Object obj_error) {
		// Handles only the pending order request. For any other id it returns false and leaves the
		// state untouched.
		boolean b_consumed = false;
		
		if(str_requestID.equals(str_finishRequestId)) {
			// Clearing the id first means a redelivered copy of the same response is ignored.
			str_finishRequestId = "";
			
			if(dlg_progress != null)
				dlg_progress.dismiss();
			
			String str_title = null;
			// The error object is taken as the message text; null falls back to a generic German
			// message.
			String str_msg = (obj_error != null) ? (String) obj_error : "Unbekannter Fehler.";
			
			NotifyDialog.getInstance(str_title, str_msg).showStateloss(getSupportFragmentManager(), "errorDialog");

			b_consumed = true;
		}

		return b_consumed;	
	}
	
	@Override
	public boolean onFault(String str_requestID, Object obj_fault) {
		// Matches the request the same way as onError, but ignores the fault object and always
		// shows a fixed generic message.
		boolean b_consumed = false;
		
		if(str_requestID.equals(str_finishRequestId)) {
			str_finishRequestId = "";
			
			if(dlg_progress != null)
				dlg_progress.dismiss();
			
			String str_title = "Unbekannter Fehler!";
			String str_msg = "Bitte versuchen sie es später wieder.";
			
			NotifyDialog.getInstance(str_title, str_msg).showStateloss(getSupportFragmentManager(), "errorDialog");

			b_consumed = true;
		}

		return b_consumed;	
	}
	
	@Override
	public boolean onSuccess(String str_requestID, Object obj_result) {
		boolean b_consumed = false;
		Bundle obj_resultData = (Bundle) obj_result;
		
		if(str_requestID.equals(str_finishRequestId)) {
			str_finishRequestId = "";
			
			str_invoiceNumber = obj_resultData.getString(PsoService.RESULT_INVOICE_NUMBER);
			str_expectedDeliveryDate = obj_resultData.getString(PsoService.RESULT_EXPECTED_DELIVERYDATE);
			// Results are kept in fields as well as passed on, so onSaveInstanceState can store
			// them.
			flt_finalPrice = obj_resultData.getFloat(PsoService.RESULT_TOTALPRICE);

			Intent obj_intent = new Intent(this, CartFinishedActivity.class);
			obj_intent.putExtra(CartFinishedActivity.ARG_INVOICENUMBER, str_invoiceNumber);
			obj_intent.putExtra(CartFinishedActivity.ARG_EXPECTEDDELIVERYDATE, str_expectedDeliveryDate);
			obj_intent.putExtra(CartFinishedActivity.ARG_TOTALPRICE, flt_finalPrice);
			obj_intent.putExtra(CartFinishedActivity.ARG_PAYMENT, obj_payment);
			startActivity(obj_intent);
			// Finishing removes the confirmation screen from the back stack, so going back from
			// the next screen does not return here.
			finish();

			b_consumed = true;
		}

		return b_consumed;	
	}
	
	@Override
	protected void onPause() {
		// Removed before super.onPause so no response reaches the activity while it is in the
		// background; onResume redelivers whatever arrived in the meantime.
		obj_service.removeOnResponseListener();
		
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle b_outState) {
		super.onSaveInstanceState(b_outState);
		
		// An empty id is stored when nothing is pending, and onCreate maps a missing value back to
		// empty.
		b_outState.putString(STATE_FINISH_REQUESTID, str_finishRequestId);
		b_outState.putString(STATE_INVOICENUMBER, str_invoiceNumber);
		b_outState.putString(STATE_PPLAPPROVALURL, str_paypalApprovalUrl);
		b_outState.putString(STATE_EXPECTEDDELIVERY, str_expectedDeliveryDate);
		b_outState.putFloat(STATE_FINALPRICE, flt_finalPrice);
	}

	@Override
	public Loader<CartCredentials> onCreateLoader(int id, Bundle args) {
		// The id and arguments are ignored; every call builds a new CartCredentialLoader for this
		// activity.
		return new CartCredentialLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<CartCredentials> loader, CartCredentials data) {
		setCartCredentials(data);
	}

	@Override
	public void onLoaderReset(Loader<CartCredentials> loader) {
		// Drops the adapter's cursor when the loader's data goes away, so the list no longer
		// refers to it.
		obj_adapter.changeCursor(null);
	}
}
