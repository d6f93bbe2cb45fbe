package com.fendedex.designer.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import com.fendedex.designer.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CatalogProviderTest {

	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		Host.forgetDatabases();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static ContentValues product(String aliaskey, double price) {
		ContentValues values = new ContentValues();
		values.put("PRODUCT_ALIASKEY", aliaskey);
		values.put("PRODUCT_BASEPRICE", price);
		values.put("PRODUCT_READY4SHIPMENT", 1);
		values.put("PRODUCT_LABEL", aliaskey);
		return values;
	}

	private int count(String selection, String... args) {
		Cursor cursor = resolver.query(CatalogContract.Products.CONTENT_URI, null, selection, args, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	@Test
	public void insertQueryUpdateDeleteThroughSelectionBuilder() {
		Uri cup = resolver.insert(CatalogContract.Products.CONTENT_URI, product("cup", 9.99));
		assertNotNull(cup);
		resolver.insert(CatalogContract.Products.CONTENT_URI, product("pillow", 19.99));

		Cursor cursor = resolver.query(CatalogContract.Products.CONTENT_URI, null, "PRODUCT_BASEPRICE > ?", new String[] { "10" }, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("pillow", cursor.getString(cursor.getColumnIndex("PRODUCT_ALIASKEY")));
		cursor.close();

		ContentValues price = new ContentValues();
		price.put("PRODUCT_BASEPRICE", 12.5);
		assertEquals(1, resolver.update(CatalogContract.Products.buildAliaskeyUri("cup"), price, null, null));
		assertEquals(2, count("PRODUCT_BASEPRICE > ?", "10"));

		assertEquals(1, resolver.delete(cup, null, null));
		assertEquals(0, count("PRODUCT_ALIASKEY = ?", "cup"));
		assertEquals(1, count("PRODUCT_ALIASKEY = ?", "pillow"));
	}

	@Test
	public void failedInsertAnswersNullAndRollsBackTheBatch() throws Exception {
		resolver.insert(CatalogContract.Products.CONTENT_URI, product("cup", 9.99));
		// the alias key is unique: a second row with it is refused
		assertNull(resolver.insert(CatalogContract.Products.CONTENT_URI, product("cup", 1)));

		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		batch.add(ContentProviderOperation.newInsert(CatalogContract.Products.CONTENT_URI).withValues(product("beerglass", 7.5)).build());
		batch.add(ContentProviderOperation.newInsert(CatalogContract.Products.CONTENT_URI).withValues(product("cup", 1)).build());
		try {
			resolver.applyBatch(CatalogContract.AUTHORITY, batch);
			fail("the batch must fail");
		} catch (OperationApplicationException expected) {
			// the whole batch is undone
		}
		assertEquals(0, count("PRODUCT_ALIASKEY = ?", "beerglass"));
		assertEquals(1, count("PRODUCT_ALIASKEY = ?", "cup"));
	}

	@Test
	public void listCategoryIsAddressedByItsAliasKey() {
		resolver.insert(CatalogContract.Products.CONTENT_URI, product("pillow", 19.99));
		ContentValues category = new ContentValues();
		category.put("LISTCATEGORIE_ALIASKEY", "love");
		category.put("PRODUCT_ALIASKEY", "pillow");
		category.put("LISTCATEGORIE_POSITION", 0);
		resolver.insert(CatalogContract.ListCategories.CONTENT_URI, category);
		Cursor cursor = resolver.query(CatalogContract.ListCategories.buildAliaskeyUri("love"), null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		assertEquals(1, resolver.delete(CatalogContract.ListCategories.buildAliaskeyUri("love"), null, null));
	}
}
