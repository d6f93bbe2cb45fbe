package com.fendedex.designer;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.ShippingAddress;
import com.fendedex.designer.checkout.payment.Payment;
import com.fendedex.designer.checkout.payment.PaymentType;
import com.fendedex.designer.content.CartCredentialLoader;
import com.fendedex.designer.util.Configuration;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Activity shown after the order was sent to the server
 *
 * Shows order info and, depending on the payment type, the prepayment instruction
 * or a button to pay via PayPal
 */
public class CartFinishedActivity extends SherlockFragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<CartCredentialLoader.CartCredentials>
{
	/** Constants */
	//Activity arguments
	public static final String ARG_INVOICENUMBER = "com.fendedex.designer.CartFinishedActivity.ARG_INVOICENUMBER";
	public static final String ARG_EXPECTEDDELIVERYDATE = "com.fendedex.designer.CartFinishedActivity.ARG_EXPECTEDDELIVERYDATE";
	public static final String ARG_PAYMENT = "com.fendedex.designer.CartFinishedActivity.ARG_PAYMENT";
	public static final String ARG_TOTALPRICE = "com.fendedex.designer.CartFinishedActivity.ARG_TOTALPRICE";
	public static final String ARG_PAYPAL_APPROVAL_URL = "com.fendedex.designer.CartFinishedActivity.ARG_PAYPAL_APPROVAL_URL";
	
	//Request Code for onActivityResult() [Paypal Activity]
	private static final int PAYPAL_REQUEST_CODE = 100;
	
	//Saving a state that tells whether paypal was paid
	public static final String STATE_IS_PAYPAL_PAID = "com.fendedex.designer.CartFinishedActivity.STATE_IS_PAYPAL_PAID";
	
	
	/** Members */
	protected Tracker obj_gaTracker;
	protected Payment obj_payment;
	
	protected String str_invoiceNumber;
	protected String str_expectedShippingDate;
	/**
	 * Only set for prepayment, and defaults to 0 when the extra is missing.
	 */
	protected float flt_totalPrice;
	
	protected boolean is_paypalPaid = false; //boolean whether paypal was paid 
	
	protected Button btn_paypalPayNow; //payment button
	/**
	 * Null until onLoadFinished. Read only by startPaypalPayment.
	 */
	private CartCredentialLoader.CartCredentials obj_credentials; //credentials loaded for the paypal payment

    /**
    * Sets layout
    * Wires up "Pay now" Button
    * Loads credentials for paypal transaction
    */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart_finished);
		
		/** ActionBar */
		getSupportActionBar().setHomeButtonEnabled(true);
		
		/** Get passed arguments */
		Intent obj_intent = getIntent();
		this.str_invoiceNumber = obj_intent.getStringExtra(ARG_INVOICENUMBER);
		this.str_expectedShippingDate = obj_intent.getStringExtra(ARG_EXPECTEDDELIVERYDATE);
		// The switch below dereferences this, so the intent must always carry ARG_PAYMENT.
		this.obj_payment = obj_intent.getParcelableExtra(ARG_PAYMENT);
		
		// restore instance state if possible
		if(savedInstanceState != null) {
			// This is restored before the payment switch, so a recreated activity after a
			// successful payment hides the button and never starts the service or loader again.
			is_paypalPaid = savedInstanceState.getBoolean(STATE_IS_PAYPAL_PAID, false);
		}
		
		/** Related to the type of payment: display paypal button or prepayment */
		switch(this.obj_payment.getType())
		{
			case PayPal:
				btn_paypalPayNow = (Button) findViewById(R.id.btn_paypalPayNow);
				if(is_paypalPaid) {
					btn_paypalPayNow.setVisibility(View.GONE);
					findViewById(R.id.txt_paypalPaymentReceived).setVisibility(View.VISIBLE);
				} else {
					// animated drawable at button's left
					AnimationDrawable anim = (AnimationDrawable) btn_paypalPayNow.getCompoundDrawables()[0];
					// This cast requires the button's left compound drawable to be an
					// AnimationDrawable. It is swapped for the PayPal logo once credentials
					// arrive.
					anim.start();
					
					/** Start up paypal service */
					Intent obj_paypalIntent = new Intent(this, PayPalService.class);
					obj_paypalIntent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, Configuration.PAYPAL_CONFIG);
					
					// Start the PayPal service
					startService(obj_paypalIntent);
					
					// Wire up OnClick-Listener for "pay now" button
					btn_paypalPayNow.setOnClickListener(this);
					btn_paypalPayNow.setVisibility(View.VISIBLE);
					
					getSupportLoaderManager().initLoader(0, null, this);
				}
				findViewById(R.id.txt_prepaymentInstruction).setVisibility(View.GONE);
				break;
			case PrePayment:
				this.flt_totalPrice = obj_intent.getFloatExtra(ARG_TOTALPRICE, 0.00f);
				TextView txt_prepaymentExtended = (TextView) findViewById(R.id.txt_prepaymentInstruction);
				// Format arguments are the total price first, then the invoice number, matching
				// the string resource.
				txt_prepaymentExtended.setText(Html.fromHtml(getString(R.string.cart_prepaymentInstruction, this.flt_totalPrice, this.str_invoiceNumber)));
				txt_prepaymentExtended.setVisibility(View.VISIBLE);
				findViewById(R.id.btn_paypalPayNow).setVisibility(View.GONE);
				break;
			
			default: //other payment types
				findViewById(R.id.btn_paypalPayNow).setVisibility(View.GONE);
				findViewById(R.id.txt_prepaymentInstruction).setVisibility(View.GONE);
				break;
		}
		
		/** Set some info to user */
		TextView txt_orderInfo = (TextView) findViewById(R.id.txt_finishInfo);
		txt_orderInfo.setText(getString(R.string.cart_finishedInfo, this.str_invoiceNumber, this.str_expectedShippingDate));
		
		/** Set instruction to user */
        TextView txt_orderInfo2 = (TextView) findViewById(R.id.txt_msg);
        txt_orderInfo2.setMovementMethod(LinkMovementMethod.getInstance());
        txt_orderInfo2.setText(Html.fromHtml(getString(R.string.cart_confirmationMailInfo, this.str_invoiceNumber)));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		this.obj_gaTracker = PsoApplication.getGaTracker();
		// "&cd" is the screen-name field for the app view sent next.
		this.obj_gaTracker.set("&cd", "Checkout.FinishOrder"); //Screen
		
		this.obj_gaTracker.send(MapBuilder.createAppView().build());
	}
	
	/**
	 * OnClickListener for "pay now" button
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_paypalPayNow:
				startPaypalPayment();
				break;
		}
	}
	
	/**
	 * Starts up the PayPal activities to transfer the user to PayPal
	 */
	protected void startPaypalPayment() {
		final float flt_paymentCosts = this.obj_payment.getType().getCosts();
		// new BigDecimal(float) keeps the exact binary value, for example 0.1f becomes
		// 0.1000000014901161..., so every amount is rounded to cents before any arithmetic.
		final BigDecimal obj_paymentCosts = new BigDecimal(flt_paymentCosts).setScale(2, RoundingMode.HALF_UP);
		// obj_credentials stays null until onLoadFinished, so this method must only run after the
		// loader delivers and enables the button.
		BigDecimal obj_totalSum = new BigDecimal(obj_credentials.flt_totalPrice).setScale(2, RoundingMode.HALF_UP);
		
		// Add the payment costs to the total sum
		if(flt_paymentCosts > 0)
			obj_totalSum = obj_totalSum.add(obj_paymentCosts);
		
		PayPalPayment obj_payPalPayment = new PayPalPayment(obj_totalSum, "EUR", "Fendedex "+this.str_invoiceNumber, "sale");
		// The invoice address is supplied below instead of letting PayPal pick a shipping address.
		obj_payPalPayment.enablePayPalShippingAddressesRetrieval(false);
		obj_payPalPayment.invoiceNumber(this.str_invoiceNumber);
		
		/** Put all items / products into items array */
		int int_itemCount = obj_credentials.obj_items.getCount();
		PayPalItem[] obj_payPalItems;
		// If there are payment costs, add an extra item to be paid (to the array)
		int int_shippingItemPosition;
		if(flt_paymentCosts > 0) {
			// Array layout: cart items at 0..n-1, the PayPal cost item at n, and shipping always
			// at the last index.
			obj_payPalItems = new PayPalItem[int_itemCount + 2];
			int_shippingItemPosition = int_itemCount + 1;
			obj_payPalItems[int_itemCount] = new PayPalItem("PayPal Geb\u00fchren", 1, obj_paymentCosts, "EUR", "paymentcharges");
			// The payment was already built with the gross sum, and BigDecimal is immutable, so
			// this reassignment only affects the shipping calculation below. The sum drops back to
			// the goods total so the shipping line holds just the remainder.
			obj_totalSum = obj_totalSum.subtract(obj_paymentCosts);
		}
		else {
			obj_payPalItems = new PayPalItem[int_itemCount + 1];
			int_shippingItemPosition = int_itemCount;
		}
		// The shipping costs have to be determined => total price - price of all items
		BigDecimal obj_shippingCharges = obj_totalSum;
		
		// Column indices for the PayPalItem's constructor
		final int int_nameIdx         = obj_credentials.obj_items.getColumnIndexOrThrow("CARTITEM_NAME");
		final int int_quantityIdx     = obj_credentials.obj_items.getColumnIndexOrThrow("CARTITEM_QUANTITY");
		final int int_aliaskeyIndex   = obj_credentials.obj_items.getColumnIndexOrThrow("PRODUCT_ID");
		final int int_unitPriceIdx    = obj_credentials.obj_items.getColumnIndexOrThrow("CARTITEM_UNITPRICE");
		// Cursor rows are read from last to first, and each row fills the array slot with the same
		// index.
		for(int int_count = int_itemCount; int_count > 0; int_count--) { // create PayPalItems in this loop (descending)
			obj_credentials.obj_items.moveToPosition(int_count - 1); // move cursor
			final float flt_itemPrice = obj_credentials.obj_items.getFloat(int_unitPriceIdx); // save item price
			final BigDecimal obj_itemPrice = new BigDecimal(flt_itemPrice).setScale(2, RoundingMode.HALF_UP);
			// The rounded unit price is subtracted once per unit of the row's quantity.
			obj_shippingCharges = obj_shippingCharges.subtract(obj_itemPrice.multiply(new BigDecimal(obj_credentials.obj_items.getInt(int_quantityIdx)))); // subtract item price from total price
			obj_payPalItems[int_count-1] = new PayPalItem(
				obj_credentials.obj_items.getString(int_nameIdx), obj_credentials.obj_items.getInt(int_quantityIdx),
				obj_itemPrice, "EUR", 
				obj_credentials.obj_items.getString(int_aliaskeyIndex)); // Enter PayPalItem to Array
		}
		
		/** Set the shipping costs (total sum - item costs) */
		obj_payPalItems[int_shippingItemPosition] = new PayPalItem("Versand", 1, obj_shippingCharges, "EUR", "shippingcharges");

		obj_payPalPayment.items(obj_payPalItems);
		
		/** Provide the invoice address as shipping address */
		obj_payPalPayment.providedShippingAddress(
				new ShippingAddress()
					.city(obj_credentials.obj_invoiceData.getCity())
					.city(obj_credentials.obj_invoiceData.getCity())
					.countryCode(obj_credentials.obj_invoiceData.getCountryCode())
					.line1(obj_credentials.obj_invoiceData.getStreet())
					.postalCode(obj_credentials.obj_invoiceData.getZip())
					.recipientName(obj_credentials.obj_invoiceData.getFirstName() + " " + obj_credentials.obj_invoiceData.getLastName())
		);
		
		/** Start up payment Activity */
		Intent obj_intent = new Intent(this, PaymentActivity.class);
		
		obj_intent.putExtra(PaymentActivity.EXTRA_PAYMENT, obj_payPalPayment);
		startActivityForResult(obj_intent, PAYPAL_REQUEST_CODE);
	}
	
	/**
	 * Handles result from paypal Activity
	 * Hides the pay button and shows the received message on success
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PAYPAL_REQUEST_CODE) {
			switch (resultCode) {
				
				case RESULT_OK:
					is_paypalPaid = true;
					btn_paypalPayNow.setVisibility(View.GONE);
					findViewById(R.id.txt_paypalPaymentReceived).setVisibility(View.VISIBLE);
					break;

				// A cancelled or failed PayPal flow leaves the button visible, so the user can
				// retry.
				default:
					break;
			}
	    }
	}
	 
	/** 
	 * Handles a click on the ActionBar Home button
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean b_handled = false;
		
		switch(item.getItemId())
		{
			case android.R.id.home: //"Home" [up in hierarchy / move to product list]
				Intent obj_mainIntent = new Intent(this, MainActivity.class);
				obj_mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(obj_mainIntent);
				this.finish();
				
				b_handled = true;
				break;
			
			default:
				b_handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return b_handled;
	}
	
	@Override
	public void onBackPressed()
	{
		Intent obj_mainIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP returns to an existing MainActivity and drops the activities above it, so back
		// cannot reopen the finished checkout.
		obj_mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(obj_mainIntent);
		this.finish();
	}
	
	
    /**
     * Instantiate and return a new Loader for the credential data.
     */
    @Override public Loader<CartCredentialLoader.CartCredentials> onCreateLoader(int loaderId, Bundle args) {
    	return new CartCredentialLoader(this, this.str_invoiceNumber);
    }

    @Override public void onLoadFinished(Loader<CartCredentialLoader.CartCredentials> loader, CartCredentialLoader.CartCredentials data) {
    	// Once paid, the delivered credentials are ignored and the button is left hidden.
    	if(!is_paypalPaid) {
			obj_credentials = data;
			btn_paypalPayNow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logo_paypal, 0, 0, 0);
			btn_paypalPayNow.setEnabled(true);
    	}
    }

    @Override public void onLoaderReset(Loader<CartCredentialLoader.CartCredentials> loader) {
    }
	
	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_IS_PAYPAL_PAID, is_paypalPaid);
	}

	@Override
	protected void onDestroy() {
		// Stop service when done
		if(obj_payment.getType() == PaymentType.PayPal)
			stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}
}
