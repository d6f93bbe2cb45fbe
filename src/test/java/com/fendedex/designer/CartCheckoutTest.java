/*
 * Drives the cart and checkout screens end to end under Robolectric, against a StubServer started
 * before each test and stopped after it. Assertions check both what the screens show and what the
 * server recorded in its carts, uploads and orders. Most steps go through the Checkout and Host
 * helpers. A test clicks a view, then idles the main looper, settles until a condition holds, or
 * runs started services by hand, so background work lands before the next assertion. Some tests
 * pause, resume or rebuild an activity from a saved Bundle to check that state and late results
 * are not lost.
 */
package com.fendedex.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fendedex.designer.checkout.InvoiceData;
import com.fendedex.designer.checkout.payment.KlarnaPayment;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.fragment.ProductOverview;
import com.fendedex.designer.service.PsoService;
import com.fendedex.designer.upload.PsoUpload3;
import com.fendedex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpinnerAsOnDevice.class)
public class CartCheckoutTest {

	/**
	 * Reassigned by paymentMethodWithoutSurchargeFailsTheSync, so tearDown stops whichever server
	 * the field holds at the end.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Checkout.startServer();
	}

	@After
	public void tearDown() {
		Checkout.stopServer(server);
	}

	private static String text(View view) {
		return Host.texts(view);
	}

	/**
	 * Fails unless the server holds exactly one cart, so every caller also checks that repeated
	 * checkouts reused one cart instead of adding another.
	 */
	private JSONObject onlyCart() throws Exception {
		Map<String, JSONObject> carts = server.getCarts();
		assertEquals(1, carts.size());
		return carts.values().iterator().next();
	}

	/**
	 * A dialog counts as shown once its fragment is attached under the tag; the dialog window
	 * itself is not inspected.
	 */
	private static boolean shown(Activity activity, String tag) {
		return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null;
	}

	/** J9: the cart lists the saved items, edits one, syncs at checkout, flags what the server refuses, deletes. */
	@Test
	public void cartListsEditsChecksOutFlagsAndDeletes() throws Exception {
		long cup = Checkout.saveItem("cup", "Inside", "inside_red", 2.0f);
		long pillow = Checkout.saveItem("pillow", "Size", "size_50", 5.0f);
		MainActivity main = Checkout.openCart();
		assertEquals(2, Checkout.rows(main).getCount());
		String rows = text(Checkout.row(main, 0)) + text(Checkout.row(main, 1));
		// Prices use German formatting with a comma decimal, and the two rows may come in either
		// order, so their texts are joined before the check.
		assertTrue(rows, rows.contains("14,90 \u20ac") && rows.contains("24,90 \u20ac"));
		final ImageView preview = (ImageView) Checkout.row(main, 0).findViewById(R.id.iv_productPreviewImage);
		// The preview loads in the background; settleUntil runs the looper for up to 3000 ms until
		// a bitmap is set, and the assert then reports a timeout.
		Host.settleUntil(3000, () -> preview.getDrawable() instanceof BitmapDrawable);
		assertTrue(preview.getDrawable() instanceof BitmapDrawable);

		// Row order is not fixed, so the cup's row is found by comparing the adapter's item id
		// with the id saveItem returned.
		int cupRow = Checkout.rows(main).getItemId(0) == cup ? 0 : 1;
		Checkout.row(main, cupRow).findViewById(R.id.txt_edit).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(ComplexDesignerActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(cup, edit.getLongExtra(ComplexDesignerActivity.ARG_EDIT_CART_ID, -1));
		assertEquals("cup", edit.getStringExtra(ComplexDesignerActivity.ARG_ALIASKEY));

		Checkout.cart(main).getView().findViewById(R.id.btn_checkout).performClick();
		// Nothing is started until the checkout sync has answered, so the test waits for the
		// started activity before reading the server's cart.
		Checkout.settleUntilStarted(main);
		assertEquals(CartInvoicedataActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		JSONObject cart = onlyCart();
		assertEquals(2, cart.getJSONObject("_embedded").getJSONArray("cartitems").length());
		// Worked: the rows show 14,90 and 24,90, and the server's final product price must be
		// their sum, 39.80.
		assertEquals(39.80, cart.getJSONObject("_embedded").getJSONObject("cartoptions").getJSONObject("Products").getDouble("FINALPRODUCTPRICE"), 0.001);

		// With the pillow out of stock the second checkout stops at a notice: no activity starts,
		// and only the pillow's row carries the not-valid text.
		server.setOutOfStock("pillow", true);
		Checkout.cart(main).getView().findViewById(R.id.btn_checkout).performClick();
		Host.settleUntil(10000, () -> shown(main, "notAllProductsAvailable"));
		assertTrue(shown(main, "notAllProductsAvailable"));
		assertNull(shadowOf(main).getNextStartedActivity());
		Host.settle(300);
		// The resource holds HTML, so it is compared as rendered plain text, the form in which it
		// appears in the row.
		String notValid = Html.fromHtml(main.getString(R.string.cart_notValid)).toString();
		int pillowRow = Checkout.rows(main).getItemId(0) == pillow ? 0 : 1;
		assertTrue(text(Checkout.row(main, pillowRow)).contains(notValid));
		assertFalse(text(Checkout.row(main, 1 - pillowRow)).contains(notValid));

		// Row 0 is deleted twice because the remaining row moves up after the first delete.
		Checkout.row(main, 0).findViewById(R.id.txt_delete).performClick();
		Host.settle(300);
		assertEquals(1, Checkout.rows(main).getCount());
		Checkout.row(main, 0).findViewById(R.id.txt_delete).performClick();
		Host.settle(300);
		assertEquals(0, Checkout.rows(main).getCount());

		// With the cart empty, the overview button swaps in ProductOverview;
		// executePendingTransactions makes the swap visible to Checkout.cart at once.
		Checkout.cart(main).getView().findViewById(R.id.btn_overview).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(Checkout.cart(main) instanceof ProductOverview);
	}

	/** J9: the checkout's progress ends with its sync, also when the cart was left and resumed meanwhile. */
	@Test
	public void checkoutProgressEndsAfterPauseDuringSync() throws Exception {
		Checkout.saveItem("cup", "Inside", "inside_white", 0f);
		// With ARG_ACTION 1 the activity opens on the cart; the controller is kept so the test can
		// pause and resume the activity later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Checkout.app(), MainActivity.class).putExtra(MainActivity.ARG_ACTION, 1)).setup();
		MainActivity main = controller.get();
		Host.settleUntil(5000, () -> Checkout.rows(main).getCount() == 1);
		Checkout.cart(main).getView().findViewById(R.id.btn_checkout).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// The latest dialog is the checkout's progress, and it must be showing before the pause.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// left and resumed while the sync waits: the cart reloads meanwhile
		controller.pause().resume();
		// Idles the main looper in 20 ms steps for up to 5 s until the reloaded cart has its row
		// again.
		for (long end = System.currentTimeMillis() + 5000; Checkout.rows(main).getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The sync is handled only here, after the resume, so the progress must still be dismissed
		// by a result that arrives after the cart reloaded.
		Host.runStartedServices();
		Checkout.settleUntilStarted(main);
		assertEquals(CartInvoicedataActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(progress.isShowing());
	}

	/** J10: prefilled from stored data, a notice for an empty field, ship address taken, images uploaded with progress. */
	@Test
	public void invoiceFormChecksUploadsAndOpensPayment() throws Exception {
		// Invoice data stored beforehand must appear prefilled in the invoice form.
		InvoiceData stored = new InvoiceData();
		stored.str_firstName = "Max"; stored.str_lastName = "Muster"; stored.str_street = "Ring 1"; stored.str_zip = "50667";
		stored.str_city = "K\u00f6ln"; stored.str_mail = "max@example.org"; stored.str_telephone = "0221 55";
		DesignerHelper.setInvoiceData(OpenHelper.getInstance(Checkout.app()), stored);
		Checkout.saveItem("cup", "Inside", "inside_white", 0f);
		MainActivity main = Checkout.openCart();
		Checkout.cart(main).getView().findViewById(R.id.btn_checkout).performClick();
		// only the sync runs; the upload the cart starts is still waiting when the form is sent
		Intent sync = shadowOf(Checkout.app()).getNextStartedService();
		// The IntentService is built, handed the sync intent and destroyed synchronously; idling
		// the looper then delivers its result to the cart.
		Robolectric.buildIntentService(PsoService.class, sync).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		CartInvoicedataActivity invoice = Checkout.next(main, CartInvoicedataActivity.class).get();

		assertEquals("Max", ((EditText) invoice.findViewById(R.id.txt_firstName)).getText().toString());
		// Emptying one required field blocks continue: the German notice names the city and no
		// activity starts.
		Checkout.type(invoice, R.id.txt_city, "");
		Checkout.click(invoice, R.id.btn_continue);
		assertEquals("Sie m\u00fcssen die Stadt auf der Rechnungsadresse angeben!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(invoice).getNextStartedActivity());

		Checkout.type(invoice, R.id.txt_city, "Bonn");
		Checkout.fillShipAddress(invoice);
		Checkout.click(invoice, R.id.btn_continue);
		// Kept right after the click so its progress can be read once the upload has finished.
		ProgressDialog upload = (ProgressDialog) ShadowDialog.getLatestDialog();
		Checkout.settleUntilStarted(invoice);
		Checkout.next(invoice, CartPaymentdataActivity.class);

		assertEquals(100, upload.getProgress());
		// The imported image is read back and its SHA-256 recomputed; the server must hold an
		// upload keyed HASH_ followed by the lowercase hex digest.
		File image = new File(com.fendedex.designer.util.FolderUtil.customerImages(Checkout.app()).listFiles()[0].getPath());
		StringBuilder hash = new StringBuilder("HASH_");
		for (byte b : MessageDigest.getInstance("SHA-256").digest(java.nio.file.Files.readAllBytes(image.toPath()))) {
			// b & 0xff gives the unsigned value, so byte -1 becomes 255 and is written ff, and
			// %02x pads 10 to 0a.
			hash.append(String.format("%02x", b & 0xff));
		}
		assertTrue(server.getUploads().containsKey(hash.toString()));
		NotificationManager notifications = (NotificationManager) Checkout.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Upload complete", shadowOf(notification).getContentText().toString());
		// The shipping data is a JSON string inside the cart, so it is parsed a second time.
		JSONObject shipping = new JSONObject(onlyCart().getString("SHIPPINGDATAJSON"));
		assertEquals("Bonn", shipping.getString("ORDER_INVCITY"));
		// The ship first name is the one typed by Checkout.fillShipAddress, and the invoice city
		// is the Bonn entered after the notice.
		assertEquals("Anna", shipping.getString("ORDER_SHIPFIRSTNAME"));
	}

	/** J10: turned with the city still empty, the form shows no notice and keeps the ship address typed in. */
	@Test
	public void invoiceFormTurnedWhileIncompleteKeepsShipAddress() throws Exception {
		Checkout.saveItem("cup", "Inside", "inside_white", 0f);
		MainActivity main = Checkout.openCart();
		Checkout.cart(main).getView().findViewById(R.id.btn_checkout).performClick();
		Checkout.settleUntilStarted(main);
		ActivityController<CartInvoicedataActivity> controller = Checkout.next(main, CartInvoicedataActivity.class);
		Checkout.fillInvoice(controller.get());
		Checkout.type(controller.get(), R.id.txt_city, "");
		Checkout.fillShipAddress(controller.get());

		// No city notice is expected here; the latest alert is recorded so that assertSame after
		// saving state proves no new alert appeared.
		android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		Bundle saved = new Bundle();
		controller.pause().saveInstanceState(saved).stop();
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		// A fresh activity built from the same intent and the saved Bundle acts as the turned
		// screen; the ship-address checkbox and typed fields must come back from that state.
		CartInvoicedataActivity turned = Robolectric.buildActivity(CartInvoicedataActivity.class, controller.getIntent()).setup(saved).get();
		assertTrue(((CheckBox) turned.findViewById(R.id.ckb_shipAddress)).isChecked());
		assertEquals("Anna", ((EditText) turned.findViewById(R.id.txt_shipFirstName)).getText().toString());
	}

	/** J11: methods and surcharges from the server; Klarna refused under 18; the payment goes on and survives recreation. */
	@Test
	public void paymentMethodsFromServerAndKlarnaAge() throws Exception {
		Checkout.saveItem("cup", "Inside", "inside_white", 0f);
		ActivityController<CartPaymentdataActivity> controller;
		CartInvoicedataActivity invoice = Checkout.checkout(Checkout.openCart());
		Checkout.fillInvoice(invoice);
		Checkout.click(invoice, R.id.btn_continue);
		Checkout.settleUntilStarted(invoice);
		controller = Checkout.next(invoice, CartPaymentdataActivity.class);
		final CartPaymentdataActivity payment = controller.get();
		// Payment methods come from the server; the price-addition text turning visible marks that
		// they have loaded.
		Host.settleUntil(5000, () -> payment.findViewById(R.id.txt_priceAddition).getVisibility() == View.VISIBLE);

		assertEquals(10, ((RadioGroup) payment.findViewById(R.id.rgp_paymentSelect)).getChildCount());
		// Each label is a string resource filled with the surcharge the server sent, 1.5 for
		// PayPal and 1.95 for rbn_klarna.
		assertEquals(payment.getString(R.string.cart_paypalPriceAddition, 1.5f), ((RadioButton) payment.findViewById(R.id.rbn_paypal)).getText().toString());
		assertEquals(payment.getString(R.string.cart_klarnaPriceAddition, 1.95f), ((RadioButton) payment.findViewById(R.id.rbn_klarna)).getText().toString());

		((RadioButton) payment.findViewById(R.id.rbn_klarna)).setChecked(true);
		Checkout.type(payment, R.id.txt_phoneNumber, "0171 1234567");
		Calendar now = Calendar.getInstance();
		// A birthday 17 years back from today must be refused with ageError, and nothing may
		// start.
		pickBirthday(payment, now.get(Calendar.YEAR) - 17, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		Checkout.click(payment, R.id.btn_continue);
		assertTrue(shown(payment, "ageError"));
		assertNull(shadowOf(payment).getNextStartedActivity());

		// Months are zero-based as in Calendar, so 4 means May and the chosen payment's birthday
		// reads 12.05.1980.
		pickBirthday(payment, 1980, 4, 12);
		Checkout.click(payment, R.id.btn_continue);
		Intent finalCheck = shadowOf(payment).getNextStartedActivity();
		KlarnaPayment chosen = finalCheck.getParcelableExtra("com.fendedex.designer.CartFinalcheckActivity.ARG_PAYMENT_DATA");
		assertEquals("12.05.1980", chosen.str_birthday);

		// the screen rebuilt from its saved state, as after the process was ended in the background
		Bundle saved = new Bundle();
		// The checked method and the birthday text must be restored from the saved Bundle.
		controller.pause().saveInstanceState(saved).stop();
		CartPaymentdataActivity recreated = Robolectric.buildActivity(CartPaymentdataActivity.class, controller.getIntent()).setup(saved).get();
		Host.settleUntil(5000, () -> recreated.findViewById(R.id.txt_priceAddition).getVisibility() == View.VISIBLE);
		assertTrue(((RadioButton) recreated.findViewById(R.id.rbn_klarna)).isChecked());
		assertEquals("12.05.1980", ((EditText) recreated.findViewById(R.id.txt_birthday)).getText().toString());
	}

	/**
	 * Focusing the birthday field opens the date picker; the date is set and confirmed with the
	 * positive button, and idling lets the field take the text.
	 */
	private static void pickBirthday(CartPaymentdataActivity payment, int year, int month, int day) {
		payment.findViewById(R.id.txt_birthday).requestFocus();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** J12: the summary, the three dialogs, no order without the GTC, then the order, its invoice number and "Herr" tapped on a first checkout. */
	@Test
	public void finalCheckNeedsGtcThenPlacesOrder() throws Exception {
		Checkout.saveItem("cup", "Inside", "inside_red", 2.0f);
		CartInvoicedataActivity invoice = Checkout.checkout(Checkout.openCart());
		Checkout.fillShipAddress(invoice);
		CartFinalcheckActivity check = Checkout.choosePayment(Checkout.submitInvoice(invoice), R.id.rbn_prepayment);
		Checkout.loaded(check);
		String screen = text(check.getWindow().getDecorView());
		// Worked: 19.85 is the 14.90 cup plus 4.95 shipping, formatted with the default locale's
		// decimal sign.
		assertTrue(screen, screen.contains("Erika") && screen.contains("Heidestra\u00dfe 17") && screen.contains(String.format("%.2f", 19.85f)));
		assertTrue(screen.contains(Html.fromHtml(check.getString(R.string.cart_prepaymentInfo)).toString()));

		Checkout.click(check, R.id.txt_gotoGTC);
		Checkout.click(check, R.id.txt_gotoROR);
		Checkout.click(check, R.id.txt_gotoPrivacy);
		// Each of the three links adds its own dialog fragment under its own tag.
		assertTrue(shown(check, "CouDialog") && shown(check, "RorDialog") && shown(check, "PrivacyDialog"));

		Checkout.click(check, R.id.btn_continue);
		// Without the GTC box ticked, continue only shows acceptCou; after a settle the server
		// still has no order and nothing has started.
		assertTrue(shown(check, "acceptCou"));
		Host.settle(300);
		assertTrue(server.getOrders().isEmpty());
		assertNull(shadowOf(check).getNextStartedActivity());

		((CheckBox) check.findViewById(R.id.ckb_gtcAccepted)).setChecked(true);
		Checkout.click(check, R.id.btn_continue);
		Checkout.settleUntilStarted(check);
		CartFinishedActivity finished = Checkout.next(check, CartFinishedActivity.class).get();
		assertEquals(1, server.getOrders().size());
		String invoiceNumber = server.getOrders().keySet().iterator().next();
		// The finished screen must show the invoice number the server assigned, and the cart must
		// carry the same number.
		assertTrue(text(finished.findViewById(R.id.txt_finishInfo)).contains(invoiceNumber));
		JSONObject ordered = onlyCart();
		assertEquals(invoiceNumber, ordered.getString("USERAPICART_INVOICENUMBER"));
		JSONObject shipping = new JSONObject(ordered.getString("SHIPPINGDATAJSON"));
		// Both addresses carry salutation 2, the value the server records for the salutation set
		// during checkout.
		assertEquals(2, shipping.getInt("ORDER_INVSALUTATION"));
		assertEquals(2, shipping.getInt("ORDER_SHIPSALUTATION"));
	}

	/** J13: the prepayment instruction; the PayPal payment built from the ordered cart adds up. */
	@Test
	public void finishedScreenPrepaymentAndPayPal() throws Exception {
		Checkout.saveItem("cup", "Inside", "inside_red", 2.0f);
		// Checkout.order runs the whole flow with prepayment; the instruction must name the
		// invoice number and the 19.85 total.
		CartFinishedActivity prepaid = Checkout.order(R.id.rbn_prepayment);
		String invoiceNumber = server.getOrders().keySet().iterator().next();
		String instruction = text(prepaid.findViewById(R.id.txt_prepaymentInstruction));
		assertTrue(instruction, instruction.contains(invoiceNumber) && instruction.contains(String.format("%.2f", 19.85f)));

		Checkout.saveItem("pillow", "Size", "size_40", 0f);
		MainActivity main = Checkout.openCart();
		// Quantity 2 on the pillow row changes the amount that goes to PayPal.
		Checkout.chooseQuantity(main, 0, 2);
		CartFinalcheckActivity check = Checkout.choosePayment(Checkout.submitInvoice(Checkout.checkout(main)), R.id.rbn_paypal);
		Checkout.loaded(check);
		((CheckBox) check.findViewById(R.id.ckb_gtcAccepted)).setChecked(true);
		Checkout.click(check, R.id.btn_continue);
		Checkout.settleUntilStarted(check);
		final CartFinishedActivity paypal = Checkout.next(check, CartFinishedActivity.class).get();
		// Idles the looper in 20 ms steps for up to 5 s until the PayPal button is enabled.
		for (long end = System.currentTimeMillis() + 5000; !paypal.findViewById(R.id.btn_paypalPayNow).isEnabled() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		Checkout.click(paypal, R.id.btn_paypalPayNow);
		Intent pay = shadowOf(paypal).getNextStartedActivity();
		assertEquals(com.paypal.android.sdk.payments.PaymentActivity.class.getName(), pay.getComponent().getClassName());
		JSONObject payment = ((com.paypal.android.sdk.payments.PayPalPayment) pay.getParcelableExtra("com.paypal.android.sdk.payment")).toJSONObject();
		// 2 pillows at 19.90, 4.95 shipping, 1.50 PayPal fee
		assertEquals("46.25", payment.getString("amount"));
		// Worked: 2 x 19.90 = 39.80, plus 4.95 and 1.50, gives 46.25; the item prices times
		// quantities must reach that same sum, so shipping and fee are listed as items too, and
		// BigDecimal keeps the sum exact.
		org.json.JSONArray items = payment.getJSONObject("item_list").getJSONArray("items");
		java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
		for (int i = 0; i < items.length(); i++) {
			sum = sum.add(new java.math.BigDecimal(items.getJSONObject(i).getString("price")).multiply(new java.math.BigDecimal(items.getJSONObject(i).getString("quantity"))));
		}
		assertEquals(new java.math.BigDecimal("46.25"), sum);

		// An OK result from the payment activity hides the pay button and shows the received note.
		shadowOf(paypal).receiveResult(pay, Activity.RESULT_OK, new Intent());
		assertEquals(View.GONE, paypal.findViewById(R.id.btn_paypalPayNow).getVisibility());
		assertEquals(View.VISIBLE, paypal.findViewById(R.id.txt_paypalPaymentReceived).getVisibility());
	}

	/** Rule: the quantity's discount from the pattern's table, in the cart and on the server alike. */
	@Test
	public void quantityGetsItsDiscount() throws Exception {
		Checkout.saveItem("cup", "Inside", "inside_red", 2.0f);
		MainActivity main = Checkout.openCart();
		// Worked: 14.90 x 0.95 = 14.155, rounded to 14.16, times 5 gives 70.80 in the row and on
		// the server.
		Checkout.chooseQuantity(main, 0, 5);
		// 14.90 less 5 % is 14.16 a cup
		assertTrue(text(Checkout.row(main, 0)).contains("70,80 \u20ac"));
		Checkout.checkout(main);
		assertEquals(70.80, onlyCart().getJSONObject("_embedded").getJSONObject("cartoptions").getJSONObject("Products").getDouble("FINALPRODUCTPRICE"), 0.001);
		// The row is read again after the sync, and its price must still be the discounted one.
		Host.settle(300);
		assertTrue(text(Checkout.row(main, 0)).contains("70,80 \u20ac"));
	}

	/** Rule: a payment the server refuses shows its reason, and no order is placed. */
	@Test
	public void refusedPaymentShowsServerReason() throws Exception {
		Checkout.saveItem("cup", "Inside", "inside_white", 0f);
		CartFinalcheckActivity check = Checkout.choosePayment(Checkout.submitInvoice(Checkout.checkout(Checkout.openCart())), R.id.rbn_elv);
		Checkout.loaded(check);
		((CheckBox) check.findViewById(R.id.ckb_gtcAccepted)).setChecked(true);
		Checkout.click(check, R.id.btn_continue);
		// The server refuses this payment with a German reason; the error dialog must show it, and
		// no order or activity may follow.
		Host.settleUntil(10000, () -> shown(check, "errorDialog"));
		assertTrue(text(((android.support.v4.app.DialogFragment) check.getSupportFragmentManager().findFragmentByTag("errorDialog")).getDialog().getWindow().getDecorView())
				.contains("Die IBAN ist ung\u00fcltig."));
		assertTrue(server.getOrders().isEmpty());
		assertNull(shadowOf(check).getNextStartedActivity());
	}

	/** Rule: an order result that arrives while the final check is paused is delivered on return. */
	@Test
	public void orderResultRedeliveredAfterPause() throws Exception {
		Checkout.saveItem("cup", "Inside", "inside_white", 0f);
		CartPaymentdataActivity payment = Checkout.submitInvoice(Checkout.checkout(Checkout.openCart()));
		Host.settleUntil(5000, () -> payment.findViewById(R.id.txt_priceAddition).getVisibility() == View.VISIBLE);
		((RadioButton) payment.findViewById(R.id.rbn_prepayment)).setChecked(true);
		Checkout.click(payment, R.id.btn_continue);
		ActivityController<CartFinalcheckActivity> controller = Checkout.next(payment, CartFinalcheckActivity.class);
		CartFinalcheckActivity check = controller.get();
		Checkout.loaded(check);
		((CheckBox) check.findViewById(R.id.ckb_gtcAccepted)).setChecked(true);
		Checkout.click(check, R.id.btn_continue);
		// The order is sent, then the activity pauses before the service runs, so the result
		// arrives while it is paused and nothing may start yet.
		controller.pause();
		Host.runStartedServices();
		assertEquals(1, server.getOrders().size());
		assertNull(shadowOf(check).getNextStartedActivity());

		// On resume the held result starts the finished screen with the server's invoice number.
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		Intent finished = shadowOf(check).getNextStartedActivity();
		assertEquals(CartFinishedActivity.class.getName(), finished.getComponent().getClassName());
		assertEquals(server.getOrders().keySet().iterator().next(), finished.getStringExtra("com.fendedex.designer.CartFinishedActivity.ARG_INVOICENUMBER"));
	}

	/** Rule: an image that the upload list names and the image table lacks ends the upload with a fault, and it still finishes. */
	@Test
	public void uploadOfAnImageWithoutRowReportsFaultAndFinish() throws Exception {
		final StringBuilder calls = new StringBuilder();
		// The upload list names an image id that no row has, so startUpload must report fault and
		// still call finish, in that order.
		PsoUpload3 upload = new PsoUpload3(Checkout.app(), new String[] { "0123abcd" });
		upload.setOnUploadProgressListener(new PsoUpload3.OnUploadProgressListener() {
			public void onUploadStart() { calls.append("start "); }
			public void onUploadFinish() { calls.append("finish"); }
			public void onUploadFault() { calls.append("fault "); }
			public void onImageFinished(android.net.Uri uri, String name, String alias, String driver) { calls.append("image "); }
			public void onUploadProgress(int percent) { }
		});
		upload.startUpload();
		// The log is checked right after startUpload, so all listener calls must have happened
		// before it returns.
		assertEquals("start fault finish", calls.toString());
	}

	/** Rule: a payment method that the server lists without a surcharge ends the checkout sync with a notice. */
	@Test
	public void paymentMethodWithoutSurchargeFailsTheSync() throws Exception {
		Checkout.stopServer(server);
		JSONObject data = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File("stubs/server/catalog.json").toPath()), "UTF-8"));
		// The first payment method of a copied catalogue loses its surcharge, and the server
		// restarts on that copy.
		data.getJSONObject("checkout").getJSONArray("paymentMethods").getJSONObject(0).remove("surcharge");
		File catalog = new File(Checkout.app().getCacheDir(), "catalog.json");
		java.nio.file.Files.write(catalog.toPath(), data.toString().getBytes("UTF-8"));
		// publicKey.pem is copied beside the new catalogue, as it sits beside the original.
		java.nio.file.Files.copy(new File("stubs/server/publicKey.pem").toPath(), new File(catalog.getParentFile(), "publicKey.pem").toPath());
		server = new StubServer(catalog, 0).start();
		// The property points the app at the new server; tearDown stops this one through the
		// field.
		System.setProperty(StubServer.PROPERTY, server.getBaseUrl());
		Checkout.saveItem("cup", "Inside", "inside_white", 0f);
		MainActivity main = Checkout.openCart();
		Checkout.cart(main).getView().findViewById(R.id.btn_checkout).performClick();
		// The checkout sync must end in the error dialog, with no activity started.
		Host.settleUntil(10000, () -> shown(main, "error"));
		assertTrue(shown(main, "error"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
