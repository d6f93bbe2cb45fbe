package com.fendedex.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.fendedex.designer.components.ImageManager;
import com.fendedex.designer.components.ProductPattern;
import com.fendedex.designer.components.ProductPatternLoader;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.service.PsoServiceHelper;
import com.fendedex.designer.util.FolderUtil;
import com.fendedex.designer.valueObjectsNew.CustomerImageMeta;
import com.fendedex.designer.valueObjectsNew.FeatureMeta;
import com.fendedex.designer.valueObjectsNew.PrintAreaMeta;
import com.fendedex.designer.valueObjectsNew.Product;
import com.fendedex.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Steps of the checkout as the user takes them, shared by the cart and checkout tests. */
final class Checkout {

	private Checkout() {
	}

	/** Starts the stand-in server, points the app at it, and gives the device a WLAN connection. */
	static StubServer startServer() throws Exception {
		Host.forgetDatabases();
		java.lang.reflect.Field helper = PsoServiceHelper.class.getDeclaredField("obj_instance");
		helper.setAccessible(true);
		helper.set(null, null);
		StubServer server = new StubServer(new File("stubs/server/catalog.json"), 0).start();
		System.setProperty(StubServer.PROPERTY, server.getBaseUrl());
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		return server;
	}

	static void stopServer(StubServer server) {
		server.stop();
		System.clearProperty(StubServer.PROPERTY);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Saves an item to the cart as the designers do: the photo imported into
	 * FolderUtil.customerImages, a preview PNG under FolderUtil.cartPreview, prices from the pattern.
	 */
	static long saveItem(String alias, String feature, String option, float extraCharge) throws Exception {
		File source = new File(app().getCacheDir(), "photo_" + alias + ".jpg");
		FileOutputStream out = new FileOutputStream(source);
		out.write(("photo of " + alias + " " + System.nanoTime()).getBytes("UTF-8"));
		out.close();
		Uri image = ImageManager.importImage(app(), Uri.fromFile(source));
		assertNotNull(image);

		Product product = new Product(alias);
		product.setFeature(new FeatureMeta(feature, option, extraCharge));
		PrintAreaMeta printArea = new PrintAreaMeta();
		printArea.str_name = "front";
		printArea.int_width = 800;
		printArea.int_height = 600;
		CustomerImageMeta layer = new CustomerImageMeta(image);
		layer.int_x = 0; layer.int_y = 0; layer.int_width = 800; layer.int_height = 600; layer.int_rotation = 0;
		printArea.addLayer(layer);
		product.setPrintArea(printArea.str_name, printArea);

		File previews = FolderUtil.cartPreview(app());
		previews.mkdirs();
		File preview = new File(previews, "previewImage" + System.nanoTime() + ".png");
		out = new FileOutputStream(preview);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 80, out);
		out.close();

		ProductPattern pattern = ProductPatternLoader.load(alias, app().getResources());
		return DesignerHelper.insertCartItem(OpenHelper.getInstance(app()), product, pattern.getPrice(),
				pattern.calcOrigUnitPrice(product), pattern.getName(), "", preview.getPath());
	}

	/** MainActivity as the designers start it after saving: ARG_ACTION 1 shows the cart, loaded. */
	static MainActivity openCart() throws Exception {
		Intent intent = new Intent(app(), MainActivity.class).putExtra(MainActivity.ARG_ACTION, 1);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Host.settleUntil(5000, new Callable<Boolean>() {
			public Boolean call() {
				return rows(activity).getCount() == DesignerHelper.getCartItems(OpenHelper.getInstance(app())).getCount();
			}
		});
		return activity;
	}

	static Fragment cart(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The cart's own adapter inside the list (which adds the footer). */
	static ListAdapter rows(MainActivity activity) {
		ListView list = (ListView) cart(activity).getView().findViewById(R.id.lv_overview);
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static View row(MainActivity activity, int position) {
		ListView list = (ListView) cart(activity).getView().findViewById(R.id.lv_overview);
		return rows(activity).getView(position, null, list);
	}

	/** Picks a quantity in a row's spinner as the user does and waits for the cart to reload. */
	static void chooseQuantity(MainActivity activity, int position, int quantity) throws Exception {
		Spinner spinner = (Spinner) row(activity, position).findViewById(R.id.spinner1);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, quantity - 1, quantity - 1);
		Host.settle(300);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Lets the app work until it starts an activity. */
	static void settleUntilStarted(final Activity activity) throws Exception {
		Host.settleUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
	}

	/** Builds the activity the given one started, from the intent it built. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** "Checkout" in the cart: the cart syncs, then the invoice step opens. */
	static CartInvoicedataActivity checkout(MainActivity cart) throws Exception {
		cart(cart).getView().findViewById(R.id.btn_checkout).performClick();
		settleUntilStarted(cart);
		return next(cart, CartInvoicedataActivity.class).get();
	}

	/** Fills the invoice address as a user does on a first checkout, tapping "Herr". */
	static void fillInvoice(CartInvoicedataActivity invoice) {
		click(invoice, R.id.rbn_male);
		type(invoice, R.id.txt_firstName, "Erika");
		type(invoice, R.id.txt_lastName, "Mustermann");
		type(invoice, R.id.txt_street, "Heidestra\u00dfe 17");
		type(invoice, R.id.txt_zip, "51147");
		type(invoice, R.id.txt_city, "K\u00f6ln");
		type(invoice, R.id.txt_mail, "erika@example.org");
		type(invoice, R.id.txt_telephone, "0221 123456");
	}

	/** Ticks the separate ship address and fills it, tapping "Herr". */
	static void fillShipAddress(CartInvoicedataActivity invoice) {
		click(invoice, R.id.ckb_shipAddress);
		click(invoice, R.id.rbn_shipMale);
		type(invoice, R.id.txt_shipFirstName, "Anna");
		type(invoice, R.id.txt_shipLastName, "Muster");
		type(invoice, R.id.txt_shipStreet, "Weg 2");
		type(invoice, R.id.txt_shipZip, "53111");
		type(invoice, R.id.txt_shipCity, "Bonn");
	}

	/** The invoice step filled in and sent: the payment step opens once the cart is synced. */
	static CartPaymentdataActivity submitInvoice(CartInvoicedataActivity invoice) throws Exception {
		fillInvoice(invoice);
		click(invoice, R.id.btn_continue);
		settleUntilStarted(invoice);
		return next(invoice, CartPaymentdataActivity.class).get();
	}

	/** Waits for the payment methods, chooses one and goes on to the final check. */
	static CartFinalcheckActivity choosePayment(final CartPaymentdataActivity payment, int radio) throws Exception {
		Host.settleUntil(5000, new Callable<Boolean>() {
			public Boolean call() {
				return payment.findViewById(R.id.txt_priceAddition).getVisibility() == View.VISIBLE;
			}
		});
		((android.widget.RadioButton) payment.findViewById(radio)).setChecked(true);
		if (radio == R.id.rbn_elv) {
			type(payment, R.id.txt_accountNumber, "DE89370400440532013001");
			type(payment, R.id.txt_bankCode, "COBADEFFXXX");
			type(payment, R.id.txt_accountOwner, "Erika Mustermann");
		}
		click(payment, R.id.btn_continue);
		return next(payment, CartFinalcheckActivity.class).get();
	}

	/** Waits for the final check to show the cart. */
	static void loaded(final CartFinalcheckActivity check) throws Exception {
		Host.settleUntil(5000, new Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.TextView) check.findViewById(R.id.txt_expectedDelivery)).length() > 0;
			}
		});
	}

	/** From the saved items through all steps to the finished screen. */
	static CartFinishedActivity order(int paymentRadio) throws Exception {
		CartFinalcheckActivity check = choosePayment(submitInvoice(checkout(openCart())), paymentRadio);
		loaded(check);
		((android.widget.CheckBox) check.findViewById(R.id.ckb_gtcAccepted)).setChecked(true);
		click(check, R.id.btn_continue);
		settleUntilStarted(check);
		return next(check, CartFinishedActivity.class).get();
	}
}
