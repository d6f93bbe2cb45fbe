/*
 * Robolectric tests of the catalogue sync against the stub server. The first test starts
 * MainActivity and collects the sync responses through the helper's listener. It reads the
 * provider rows back, then ages the stored sync times and syncs again to get 304s. The other two
 * tests check that a sign-in with the server stopped throws PltException, and that a template's
 * overlay key reaches its provider row. The rows and listen helpers are shared by these tests.
 */
package com.fendedex.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fendedex.designer.io.TemplateHandler;
import com.fendedex.designer.provider.CatalogContract;
import com.fendedex.designer.service.CatalogServiceHelper;
import com.fendedex.plt.authentication.PltJwtAuthenticator;
import com.fendedex.plt.client.PltException;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogSyncTest extends ServerTest {

	private static String rows(Uri uri, String column) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Sorting by _id keeps insertion order, so the joined string can be compared with a fixed
		// sequence. The column may also be an aggregate such as MIN(PRODUCT_SYNCED), which yields
		// one row.
		Cursor cursor = resolver.query(uri, new String[] { column }, null, null, "_id");
		StringBuilder builder = new StringBuilder();
		while (cursor.moveToNext()) {
			builder.append(cursor.getString(0)).append(' ');
		}
		cursor.close();
		// Values are joined with single spaces and the trailing one trimmed. An empty cursor gives
		// an empty string.
		return builder.toString().trim();
	}

	/** Hears the results and hands them on to the activity, which stays the app's listener. */
	private static List<Object> listen(final MainActivity activity) {
		final List<Object> results = new ArrayList<Object>();
		// Replacing the helper's listener would cut off the activity, so each callback records the
		// response and then delegates, keeping the app's own reaction. Success, error and fault
		// all land in one list in arrival order.
		CatalogServiceHelper.getInstance().setOnResponseListener(new CatalogServiceHelper.OnResponseListener() {
			public boolean onSuccess(String id, Object response) {
				results.add(response);
				return activity.onSuccess(id, response);
			}

			public boolean onError(String id, Object response) {
				results.add(response);
				return activity.onError(id, response);
			}

			public boolean onFault(String id, Object exception) {
				results.add(exception);
				return activity.onFault(id, exception);
			}
		});
		return results;
	}

	@Test
	public void syncAtStartWritesTheCatalogueAndA304KeepsIt() throws Exception {
		final MainActivity activity = start();
		final List<Object> results = listen(activity);
		// products with their order, then the templates
		assertTrue(Host.settleUntil(20000, () -> results.size() == 2));
		// The list's toString shows each response, here the HTTP status of both syncs.
		assertEquals("[200, 200]", results.toString());
		String products = rows(CatalogContract.Products.CONTENT_URI, "PRODUCT_ALIASKEY");
		assertEquals("pillow cup beerglass champagneglass", products);
		assertEquals("Fototasse", rows(CatalogContract.Products.buildAliaskeyUri("cup"), "PRODUCT_LABEL"));
		String order = rows(CatalogContract.ProductOrderDetails.CONTENT_URI, "ITEM_ALIASKEY");
		// The order table lists the group glass where the products table holds beerglass and
		// champagneglass.
		assertEquals("pillow cup glass", order);
		String templates = rows(CatalogContract.Templates.CONTENT_URI, "TEMPLATE_ALIASKEY");
		assertEquals("pillow_love pillow_birthday pillow_photo", templates);

		// a day later, with nothing changed on the server: 304, the rows stay, the sync time is new
		long dayAgo = System.currentTimeMillis() - 25 * 3600000L;
		ContentResolver resolver = activity.getContentResolver();
		for (String[] table : new String[][] { { "PRODUCT_SYNCED", CatalogContract.Products.CONTENT_URI.toString() },
				{ "PRODUCTORDER_SYNCED", CatalogContract.ProductOrder.CONTENT_URI.toString() },
				{ "TEMPLATE_SYNCED", CatalogContract.Templates.CONTENT_URI.toString() },
				{ "LISTCATEGORIE_SYNCED", CatalogContract.ListCategories.CONTENT_URI.toString() } }) {
			ContentValues values = new ContentValues();
			values.put(table[0], dayAgo);
			// With a null selection, every row of each of the four tables gets dayAgo.
			resolver.update(CatalogContract.addCallerIsSyncAdapterParameter(Uri.parse(table[1])), values, null, null);
		}
		// Clearing first makes the count of two refer only to the responses of this second round.
		results.clear();
		CatalogServiceHelper.getInstance().syncProducts(activity, false);
		CatalogServiceHelper.getInstance().syncTemplateList(activity, false);
		assertTrue(Host.settleUntil(10000, () -> results.size() == 2));
		assertEquals("[304, 304]", results.toString());
		assertEquals(products, rows(CatalogContract.Products.CONTENT_URI, "PRODUCT_ALIASKEY"));
		assertEquals(order, rows(CatalogContract.ProductOrderDetails.CONTENT_URI, "ITEM_ALIASKEY"));
		assertEquals(templates, rows(CatalogContract.Templates.CONTENT_URI, "TEMPLATE_ALIASKEY"));
		// MIN gives the oldest row, so a value above dayAgo shows that every product row got a new
		// sync time from the 304.
		assertTrue(Long.parseLong(rows(CatalogContract.Products.CONTENT_URI, "MIN(PRODUCT_SYNCED)")) > dayAgo);
		assertTrue(Long.parseLong(rows(CatalogContract.Templates.CONTENT_URI, "MIN(TEMPLATE_SYNCED)")) > dayAgo);
	}

	/** J2: a sign-in that can't reach the server ends in the client's exception, not in a request without a token. */
	@Test
	public void failedSignInReachesTheCaller() throws Exception {
		final PltJwtAuthenticator authenticator = new PltJwtAuthenticator("androidapp",
				RuntimeEnvironment.getApplication().getAssets().open("privKey.pk8.pem"), "pltcommon");
		// The server is stopped before the token request so the sign-in cannot connect.
		server.stop();
		assertThrows(PltException.class, () -> authenticator.getAccessToken());
	}

	/** J2: a template's overlay key is stored as its overlay, beside its own key. */
	@Test
	public void templateKeepsItsOverlayKey() throws Exception {
		TemplateHandler handler = new TemplateHandler(RuntimeEnvironment.getApplication());
		handler.init();
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		// processTemplate only appends operations to the batch. Nothing is written until
		// applyBatch runs on the next step.
		handler.processTemplate(new JSONArray("[{\"@attributes\":{\"aliaskey\":\"pillow_love\",\"width\":1200,\"height\":900,"
				+ "\"type\":\"scene7\",\"overlay\":\"ov_love\"}}]"), batch);
		RuntimeEnvironment.getApplication().getContentResolver().applyBatch(CatalogContract.AUTHORITY, batch);
		assertEquals("ov_love", rows(CatalogContract.Templates.buildAliaskeyUri("pillow_love"), "TEMPLATE_OVERLAY"));
	}
}
