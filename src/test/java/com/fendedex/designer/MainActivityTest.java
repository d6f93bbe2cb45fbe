/*
 * Robolectric tests of the main screen: the drawer, the product overview grid, the info, imprint
 * and settings screens, analytics hits, the cart action and the start-up work. Each test opens the
 * screen through `start`, which records its controller, and `tearDown` ends those activities
 * afterwards, so late start-up work does not land in the next test. `setUp` resets the app's
 * static database helpers, giving every test an empty database. Drawer clicks go through
 * `clickDrawer`, which commits fragment transactions and idles the looper before the content
 * fragment is inspected.
 */
package com.fendedex.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.fragment.Aboutus;
import com.fendedex.designer.fragment.CartOverview;
import com.fendedex.designer.fragment.Cou;
import com.fendedex.designer.fragment.DrawerNavigation;
import com.fendedex.designer.fragment.Privacy;
import com.fendedex.designer.fragment.ProductOverview;
import com.fendedex.designer.fragment.Ror;
import com.fendedex.designer.service.CatalogService;
import com.fendedex.designer.util.PreferencesUtil;
import com.fendedex.designer.valueObjectsNew.CustomerImageMeta;
import com.fendedex.designer.valueObjectsNew.PrintAreaMeta;
import com.fendedex.designer.valueObjectsNew.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * Runs each test in a simulated Android environment with a fresh application instance.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Clearing the static helpers first keeps cart rows and pending sync work from leaking between
	 * tests.
	 */
	@Before
	public void setUp() throws Exception {
		Host.forgetDatabases();
	}

	/**
	 * Static so that `start`, which is static, can record its controllers; `tearDown` empties the
	 * list after each test.
	 */
	private static final java.util.List<org.robolectric.android.controller.ActivityController<MainActivity>> started = new java.util.ArrayList<org.robolectric.android.controller.ActivityController<MainActivity>>();

	/** Ends the started activities, so their start-up work is not delivered into the next test. */
	@org.junit.After
	public void tearDown() {
		// Every started activity is taken through pause, stop and destroy in that order, the full
		// shutdown sequence.
		for (org.robolectric.android.controller.ActivityController<MainActivity> controller : started) {
			controller.pause().stop().destroy();
		}
		started.clear();
	}

	private static MainActivity start() {
		// The controller is added before `setup()`, so it is recorded even if setting up the
		// activity throws.
		started.add(Robolectric.buildActivity(MainActivity.class));
		MainActivity activity = started.get(started.size() - 1).setup().get();
		// Idling the main looper runs the posted start-up work before the test looks at the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Fragment content(MainActivity activity) {
		// The content frame holds the fragment for the screen currently chosen in the drawer.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static void clickDrawer(MainActivity activity, int id) {
		// The click replaces the content fragment; executing pending transactions makes the new
		// fragment and its view available at once.
		activity.findViewById(R.id.left_drawer).findViewById(id).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String screenTexts(MainActivity activity) {
		return Host.texts(content(activity).getView());
	}

	@Test
	public void startShowsDrawerAndOverviewAndRunsStartUpWork() throws Exception {
		MainActivity activity = start();
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.left_drawer));
		assertTrue(content(activity) instanceof ProductOverview);

		// the catalogue sync starts once Init has stored the version code
		long end = System.currentTimeMillis() + 30000;
		// Polls for up to 30 seconds until any service start is queued. `peek` leaves the intent
		// in the queue for the check below.
		while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The start-up work has to store version code 21 before the catalogue service is started.
		assertEquals(21, PreferencesUtil.getVersionCode(activity));
		assertEquals(CatalogService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
	}

	@Test
	public void overviewFromResourcesOpensDesignerAndGroup() {
		MainActivity activity = start();
		GridView grid = (GridView) content(activity).getView().findViewById(R.id.productList);
		String[] keys = activity.getResources().getStringArray(R.array.list_product_aliaskeys);
		// The grid shows one tile for each alias key in the resource array, so positions in the
		// grid and in the array match.
		assertEquals(keys.length, grid.getAdapter().getCount());

		int product = java.util.Arrays.asList(keys).indexOf("cup");
		// A product tile opens the designer with that product's alias key.
		grid.performItemClick(null, product, 0);
		Intent designer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ComplexDesignerActivity.class.getName(), designer.getComponent().getClassName());
		assertEquals("cup", designer.getStringExtra(ComplexDesignerActivity.ARG_ALIASKEY));

		// A group tile opens the group screen instead, with the group name and a flag saying the
		// group comes from resources.
		grid.performItemClick(null, java.util.Arrays.asList(keys).indexOf("glass_group"), 0);
		Intent group = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductGroupActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("glass", group.getStringExtra(ProductGroupActivity.ARG_GROUP));
		assertTrue(group.getBooleanExtra(ProductGroupActivity.ARG_RESOURCE, false));
	}

	@Test
	public void resourceGroupListsItsProducts() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductGroupActivity.class)
				.putExtra(ProductGroupActivity.ARG_GROUP, "glass").putExtra(ProductGroupActivity.ARG_RESOURCE, true);
		ProductGroupActivity activity = Robolectric.buildActivity(ProductGroupActivity.class, intent).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.productList);
		// The resource glass group lists two products, and position 1 opens the designer for the
		// champagne glass.
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 0);
		assertEquals("champagneglass", shadowOf(activity).getNextStartedActivity().getStringExtra(ComplexDesignerActivity.ARG_ALIASKEY));
	}

	@Test
	public void infoScreensShowTheirTexts() {
		MainActivity activity = start();
		clickDrawer(activity, R.id.btn_cou);
		assertTrue(content(activity) instanceof Cou);
		// Each info screen is checked by the first title of its resource array appearing among its
		// visible texts.
		assertTrue(screenTexts(activity).contains(activity.getResources().getStringArray(R.array.list_cou_titles)[0]));

		clickDrawer(activity, R.id.btn_ror);
		assertTrue(content(activity) instanceof Ror);
		assertTrue(screenTexts(activity).contains(activity.getResources().getStringArray(R.array.list_ror_titles)[0]));

		clickDrawer(activity, R.id.btn_privacy);
		assertTrue(content(activity) instanceof Privacy);
		assertTrue(screenTexts(activity).contains(activity.getResources().getStringArray(R.array.list_privacy_titles)[0]));

		clickDrawer(activity, R.id.btn_aboutUs);
		assertTrue(content(activity) instanceof Aboutus);
		// The social button on the about screen must start a view intent whose link contains the
		// network's name.
		content(activity).getView().findViewById(R.id.btn_facebook).performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString().contains("facebook"));
	}

	/** J14: list tags as Html hands them to the tag handler before Android 7; an item takes the marker of its own list. */
	@Test
	public void listItemsTakeTheMarkerOfTheirOwnList() {
		com.fendedex.designer.text.PsoTagHandler handler = new com.fendedex.designer.text.PsoTagHandler();
		android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder("Vorab");
		// an item outside any list
		handler.handleTag(true, "li", text, null);
		handler.handleTag(false, "li", text, null);
		handler.handleTag(true, "ul", text, null);
		handler.handleTag(true, "li", text, null);
		handler.handleTag(true, "ol", text, null);
		handler.handleTag(true, "li", text, null);
		// Points at the last character of the text inside the numbered item, which sits in a list
		// nested inside a bulleted item.
		int numbered = text.append("Erstens").length() - 1;
		handler.handleTag(false, "li", text, null);
		handler.handleTag(false, "ol", text, null);
		handler.handleTag(false, "li", text, null);
		handler.handleTag(false, "ul", text, null);
		// Exactly one numbered span covers that character, so the item took its own ordered list's
		// marker and not the outer bulleted one.
		assertEquals(1, text.getSpans(numbered, numbered, com.fendedex.designer.text.NumberedSpan.class).length);
	}

	@Test
	public void hotlineImprintShippingCostAndTrackingOptOut() {
		MainActivity activity = start();
		clickDrawer(activity, R.id.btn_hotline);
		// The hotline button must start a dial intent for the configured number.
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + activity.getString(R.string.hotline_number), dial.getDataString());

		clickDrawer(activity, R.id.btn_imprint);
		// Imprint and shipping cost open plain dialogs; each one is dismissed so that the next
		// `getLatestDialog` finds the new dialog.
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(activity.getString(R.string.imprint_text)));
		ShadowDialog.getLatestDialog().dismiss();
		clickDrawer(activity, R.id.btn_shipping_cost);
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(activity.getString(R.string.shippingcost_text)));
		ShadowDialog.getLatestDialog().dismiss();

		// settings: untick the statistics, then a screen sends no hit
		clickDrawer(activity, R.id.btn_settings);
		Dialog settings = ShadowDialog.getLatestDialog();
		ListView options = ((android.app.AlertDialog) settings).getListView();
		// The first settings option is the statistics switch; clicking it turns tracking off in
		// the preferences.
		options.performItemClick(options.getChildAt(0), 0, 0);
		assertTrue(PreferencesUtil.isTrackingDisabled(activity));
		// With tracking off, switching screens must add no hit to the tracker's list.
		int hits = PsoApplication.getGaTracker().getHits().size();
		clickDrawer(activity, R.id.btn_cou);
		assertEquals(hits, PsoApplication.getGaTracker().getHits().size());
	}

	@Test
	public void screensReportToAnalytics() {
		MainActivity activity = start();
		clickDrawer(activity, R.id.btn_ror);
		// The latest hit must be an app view naming the screen that was just opened.
		Map<String, String> hit = PsoApplication.getGaTracker().getHits().get(PsoApplication.getGaTracker().getHits().size() - 1);
		assertEquals("appview", hit.get("&t"));
		assertEquals("Right of Revocation", hit.get("&cd"));
	}

	@Test
	public void actionOneShowsTheCart() {
		// Action 1 in the start intent opens the cart instead of the product overview and marks
		// the cart button in the drawer as selected.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.ARG_ACTION, 1);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertTrue(content(activity) instanceof CartOverview);
		assertTrue(activity.findViewById(R.id.btn_cart).isSelected());
		assertFalse(activity.findViewById(R.id.btn_overview).isSelected());
	}

	/** J1: the start after an update from a version before 21 flags a cart's only item whose image is gone. */
	@Test
	public void startAfterAnUpdateFlagsTheOnlyItemWithAMissingImage() throws Exception {
		// Builds a cart item whose single image layer points to a file that does not exist.
		Product product = new Product("cup");
		PrintAreaMeta printArea = new PrintAreaMeta();
		printArea.str_name = "front";
		printArea.int_width = 800;
		printArea.int_height = 400;
		CustomerImageMeta image = new CustomerImageMeta(Uri.parse("file:///images/gone.jpg"));
		image.int_x = 0; image.int_y = 0; image.int_width = 800; image.int_height = 400; image.int_rotation = 0;
		printArea.addLayer(image);
		product.setPrintArea(printArea.str_name, printArea);
		DesignerHelper.insertCartItem(OpenHelper.getInstance(RuntimeEnvironment.getApplication()), product, 9.99f, 9.99f, "Tasse", "", "preview.png");
		// Stores version code 20 so that the next start runs the update step for versions below
		// 21.
		PreferencesUtil.setVersionCode(RuntimeEnvironment.getApplication(), 20);

		start();
		// Starts at 1 so the loop runs at least once. It counts the listed cart items every 50 ms,
		// for up to 5 seconds, until none are left.
		int items = 1;
		for (long end = System.currentTimeMillis() + 5000; items > 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			Cursor cursor = DesignerHelper.getCartItems(OpenHelper.getInstance(RuntimeEnvironment.getApplication()));
			items = cursor.getCount();
			cursor.close();
		}
		// The item with the missing image is no longer listed among the cart items.
		assertEquals(0, items);
	}
}
