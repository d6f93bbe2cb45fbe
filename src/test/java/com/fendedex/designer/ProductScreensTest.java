/*
 * Robolectric tests of the product screens against the server that ServerTest starts: the overview
 * grid, a product group, the description dialog, platform image loading and the overview's cursor
 * reload. A test either starts MainActivity directly, or first calls sync, which requests the
 * product and template syncs and runs the services they started so the synced data is in place
 * before any activity exists. Most tests then wait with Host.settleUntil until the overview grid
 * shows the synced order. Item clicks are checked through the intent the activity would start, and
 * that intent is launched with launch so the base class ends the activity after the test.
 */
package com.fendedex.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ImageView;

import com.fendedex.designer.components.adapter.ProductOrderAdapter;
import com.fendedex.designer.content.PlatformImageLoader;
import com.fendedex.designer.fragment.ProductDescription;
import com.fendedex.designer.service.CatalogServiceHelper;
import com.fendedex.designer.util.WebUtil;
import com.fendedex.designer.util.FolderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProductScreensTest extends ServerTest {

	/** The platform image the server sent, not the 1x1 placeholder of the loading task. */
	private static boolean hasServerImage(ImageView view) {
		Drawable drawable = view.getDrawable();
		// A drawable that is not a BitmapDrawable, or a bitmap only 1 px wide, counts as not
		// loaded yet; any width of 2 or more is taken as the picture from the server.
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() > 1;
	}

	/** Syncs the catalogue as the start does, without waiting for Init. */
	private static void sync() throws Exception {
		CatalogServiceHelper.getInstance().syncProducts(RuntimeEnvironment.getApplication(), false);
		CatalogServiceHelper.getInstance().syncTemplateList(RuntimeEnvironment.getApplication(), false);
		// The syncs only start services, so the catalogue exists only once this runs them; without
		// it, start() would show the unsynced overview.
		Host.runStartedServices();
	}

	/** The overview's grid, once it shows the synced order. */
	private static GridView syncedGrid(MainActivity activity) throws Exception {
		Fragment overview = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		final GridView grid = (GridView) overview.getView().findViewById(R.id.productList);
		// Before the sync has finished the grid can show a catalogue from the resources, so it
		// counts as synced only once its adapter is a ProductOrderAdapter and it holds three
		// children; the first sync may take up to 20 s.
		assertTrue(Host.settleUntil(20000, () -> grid.getAdapter() instanceof ProductOrderAdapter && grid.getChildCount() == 3));
		return grid;
	}

	@Test
	public void overviewShowsTheSyncedOrderPricesAndImages() throws Exception {
		MainActivity activity = start();
		final GridView grid = syncedGrid(activity);
		// Prices can show before the image, so this waits until the first item's preview holds a
		// real picture.
		assertTrue(Host.settleUntil(5000, () -> hasServerImage((ImageView) grid.getChildAt(0).findViewById(R.id.iv_productPreviewImage))));
		String texts = Host.texts(grid);
		assertTrue(texts, texts.startsWith("Fotokissen\nab 19.90 €\nFototasse\nab 12.90 €\nGläser\n"));
		ImageView image = (ImageView) grid.getChildAt(0).findViewById(R.id.iv_productPreviewImage);
		// The preview is scaled to the column width but capped at 800 px: a column width of 300 px
		// expects a 300 px wide bitmap, one of 1000 px expects 800.
		assertEquals(Math.min(800, activity.getResources().getDimensionPixelSize(R.dimen.default_column_width)),
				((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// offline, the template product asks for a connection instead of opening the designer
		shadowOf((android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// Position 0 is the template product; with no active network the click must start no
		// activity and show a dialog asking for an internet connection.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Internetverbindung"));
	}

	/** J3: the overview that the cart's "Weiter einkaufen" shows follows a sync that finishes after it. */
	@Test
	public void overviewFromTheCartFollowsTheSync() throws Exception {
		// With ARG_ACTION 1 the content frame holds the fragment whose btn_overview leads back to
		// the overview.
		MainActivity activity = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.ARG_ACTION, 1));
		activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.btn_overview).performClick();
		// Runs the overview fragment's transaction now, so its grid can be looked up below.
		activity.getSupportFragmentManager().executePendingTransactions();
		// the catalogue of the resources, shown before the sync has run
		GridView grid = (GridView) activity.findViewById(R.id.productList);
		// Idles the main looper every 20 ms for at most 5 s until three children are laid out; on
		// a timeout the assertion below reports the grid's texts.
		for (long end = System.currentTimeMillis() + 5000; grid.getChildCount() < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		// The unsynced order starts with a different product than the synced one checked next, so
		// the two assertions show the same grid first showing the resources' catalogue and then
		// following the sync.
		assertTrue(Host.texts(grid), Host.texts(grid).startsWith("Fototasse\n"));
		String texts = Host.texts(syncedGrid(activity));
		assertTrue(texts, texts.startsWith("Fotokissen\nab 19.90 €\nFototasse\n"));
	}

	@Test
	public void syncedGroupListsItsProducts() throws Exception {
		sync();
		MainActivity activity = start();
		GridView overview = syncedGrid(activity);
		// Position 2 is the glass group; an intent without ARG_RESOURCE is the one built for a
		// group from the synced catalogue.
		overview.performItemClick(overview.getChildAt(2), 2, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertFalse(intent.hasExtra(ProductGroupActivity.ARG_RESOURCE));
		ProductGroupActivity group = launch(ProductGroupActivity.class, intent);
		final GridView grid = (GridView) group.findViewById(R.id.productList);
		// The group holds two products, both laid out before their texts are read.
		assertTrue(Host.settleUntil(5000, () -> grid.getChildCount() == 2));
		assertEquals("Bierglas mit Gravur\nab 11.90 €\nSektglas mit Gravur\nab 13.90 €\n", Host.texts(grid));
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		// The second product opens the designer with its own alias key.
		assertEquals("champagneglass", shadowOf(group).getNextStartedActivity().getStringExtra(ComplexDesignerActivity.ARG_ALIASKEY));
	}

	@Test
	public void descriptionDialogShowsTextsAndImage() throws Exception {
		MainActivity main = start();
		GridView overview = (GridView) main.findViewById(R.id.productList);
		// Without a sync the first item is the cup, so the designer opens with the alias key
		// "cup".
		overview.performItemClick(overview.getChildAt(0), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("cup", intent.getStringExtra(ComplexDesignerActivity.ARG_ALIASKEY));
		ComplexDesignerActivity designer = launch(ComplexDesignerActivity.class, intent);
		assertTrue(shadowOf(designer).clickMenuItem(R.id.menu_description));
		// The menu item only posts the fragment transaction; executing it makes the fragment
		// tagged "description" findable.
		designer.getSupportFragmentManager().executePendingTransactions();
		final ProductDescription description = (ProductDescription) designer.getSupportFragmentManager().findFragmentByTag("description");
		String texts = Host.texts(description.getView());
		assertTrue(texts, texts.contains("Keramiktasse, weiß, 330 ml, rundum bedruckbar."));
		assertTrue(texts, texts.contains("Spülmaschinenfest und mikrowellengeeignet."));
		assertTrue(texts, texts.contains("Hochwertige Keramik, 330 ml Inhalt."));
		// The first child of the description list is the header image, loaded from the server
		// after the dialog opens.
		final ImageView image = (ImageView) ((android.view.ViewGroup) description.getView().findViewById(R.id.ll_descriptionList)).getChildAt(0);
		assertTrue(Host.settleUntil(5000, () -> hasServerImage(image)));
		// the details' picture and animation stand 80 dp square beside their texts
		android.view.ViewGroup list = (android.view.ViewGroup) description.getView().findViewById(R.id.ll_descriptionList);
		// 80 dp in pixels: 80 at density 1.0, 120 at density 1.5.
		int size = Math.round(80 * designer.getResources().getDisplayMetrics().density), pictures = 0;
		// Children after the header that are LinearLayouts are detail rows; the first child of
		// each row is its picture, and exactly two such rows are expected.
		for (int index = 1; index < list.getChildCount(); index++) {
			if (list.getChildAt(index) instanceof android.widget.LinearLayout) {
				android.view.ViewGroup.LayoutParams picture = ((android.view.ViewGroup) list.getChildAt(index)).getChildAt(0).getLayoutParams();
				assertEquals(size, picture.width);
				assertEquals(size, picture.height);
				pictures++;
			}
		}
		assertEquals(2, pictures);
	}

	/** J3: a stored platform image too narrow for the width asked is fetched anew, though it was synced today. */
	@Test
	public void narrowStoredImageIsFetchedLarger() throws Exception {
		// The same image key asked at 100 px and then at 400 px must come back at 400, so the 100
		// px file stored by the first call is not reused for the wider request.
		assertEquals(100, WebUtil.loadPlatformImage(RuntimeEnvironment.getApplication(), "overview_pillow", 100).int_origWidth);
		assertEquals(400, WebUtil.loadPlatformImage(RuntimeEnvironment.getApplication(), "overview_pillow", 400).int_origWidth);
	}

	/** J3: a platform image whose cached file is gone is fetched again, not only re-dated by a 304. */
	@Test
	public void platformImageWithoutItsFileIsFetchedAgain() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		assertNotNull(new PlatformImageLoader(context, "overview_pillow", 400).loadInBackground());
		// delete returns true only if the first load really stored the file, so the second load
		// runs with its file missing and must still return an image.
		assertTrue(new File(FolderUtil.image(context), "overview_pillow.png").delete());
		assertNotNull(new PlatformImageLoader(context, "overview_pillow", 400).loadInBackground());
	}

	/** J3: the overview's reload after a sync closes the cursor it replaces. */
	@Test
	public void overviewReloadClosesTheCursorItReplaces() throws Exception {
		sync();
		MainActivity activity = start();
		final GridView grid = syncedGrid(activity);
		// Keeps the cursor shown now, to check after the reload that it was closed.
		final Cursor shown = ((ProductOrderAdapter) grid.getAdapter()).getCursor();
		CatalogServiceHelper.getInstance().syncProducts(activity, true);
		// Forcing a new product sync makes the overview swap in a new cursor; the wait ends once
		// the adapter holds a different one.
		assertTrue(Host.settleUntil(10000, () -> ((ProductOrderAdapter) grid.getAdapter()).getCursor() != shown));
		assertTrue(shown.isClosed());
	}
}
