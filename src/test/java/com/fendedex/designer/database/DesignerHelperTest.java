package com.fendedex.designer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;

import com.fendedex.designer.components.ImageManager;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.valueObjectsNew.CustomerImageMeta;
import com.fendedex.designer.valueObjectsNew.PrintAreaMeta;
import com.fendedex.designer.valueObjectsNew.Product;
import com.fendedex.designer.valueObjectsNew.TextMeta;

import com.fendedex.designer.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DesignerHelperTest {

	@Before
	public void setUp() throws Exception {
		Host.forgetDatabases();
	}

	@Test
	public void cartItemKeepsItsLayersInZOrder() {
		SQLiteDatabase db = OpenHelper.getInstance(RuntimeEnvironment.getApplication());

		Product product = new Product("cup");
		PrintAreaMeta printArea = new PrintAreaMeta();
		printArea.str_name = "front";
		printArea.int_width = 800;
		printArea.int_height = 400;
		CustomerImageMeta image = new CustomerImageMeta(Uri.parse("file:///images/photo.jpg"));
		image.int_x = 0; image.int_y = 0; image.int_width = 800; image.int_height = 400; image.int_rotation = 0;
		printArea.addLayer(image);
		TextMeta text = new TextMeta(100, 50, 600, 80, 0);
		text.str_text = "Hallo";
		text.str_fontFamily = "Arial";
		printArea.addLayer(text);
		CustomerImageMeta sticker = new CustomerImageMeta(Uri.parse("file:///images/sticker.png"));
		sticker.int_x = 300; sticker.int_y = 100; sticker.int_width = 200; sticker.int_height = 200; sticker.int_rotation = 0;
		printArea.addLayer(sticker);
		product.setPrintArea(printArea.str_name, printArea);

		long id = DesignerHelper.insertCartItem(db, product, 9.99f, 9.99f, "Tasse", "", "preview.png");
		assertTrue(id > 0);

		PrintAreaMeta stored = DesignerHelper.getProduct(db, id).obj_printAreas.get("front");
		assertEquals(3, stored.getLayerCount());
		assertEquals("file:///images/photo.jpg", ((CustomerImageMeta) stored.getLayer(0)).obj_uri.toString());
		assertEquals("Hallo", ((TextMeta) stored.getLayer(1)).str_text);
		assertEquals("file:///images/sticker.png", ((CustomerImageMeta) stored.getLayer(2)).obj_uri.toString());
	}

	/** The active cart without a delivery date answers -1; a print area's opaque background comes back opaque. */
	@Test
	public void activeCartGivesBackWhatItHolds() {
		SQLiteDatabase db = OpenHelper.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(-1, DesignerHelper.getExpectedDeliveryDate(db));

		Product product = new Product("cup");
		PrintAreaMeta printArea = new PrintAreaMeta();
		printArea.str_name = "front";
		printArea.int_width = 800;
		printArea.int_height = 400;
		printArea.int_bgColor = Color.BLACK;
		product.setPrintArea(printArea.str_name, printArea);
		long id = DesignerHelper.insertCartItem(db, product, 9.99f, 9.99f, "Tasse", "", "preview.png");
		assertEquals(Color.BLACK, DesignerHelper.getProduct(db, id).obj_printAreas.get("front").int_bgColor);
	}

	/** A version-1 file whose image table holds an uploaded image is upgraded, and the upload step runs on it. */
	@Test
	public void versionOneFileWithImagesIsUpgraded() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = OpenHelper.getInstance(context);
		// version 1: the image table without the four columns version 2 adds
		db.execSQL("DROP TABLE `pso_images`");
		db.execSQL("CREATE TABLE `pso_images` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,`IMAGE_ALIASKEY` VARCHAR(200) NOT NULL DEFAULT(''),"
				+ "`IMAGE_DRIVERNAME` VARCHAR(50) NOT NULL DEFAULT(''),`IMAGE_URI` TEXT NOT NULL DEFAULT('') UNIQUE ON CONFLICT IGNORE CHECK (length(`IMAGE_URI`) > 0),"
				+ "`IMAGE_UPLOADED` VARCHAR(19) NOT NULL DEFAULT(DATETIME ('now')))");
		db.execSQL("INSERT INTO `pso_images` (`IMAGE_ALIASKEY`, `IMAGE_DRIVERNAME`, `IMAGE_URI`, `IMAGE_UPLOADED`) VALUES (?, ?, ?, ?)",
				new Object[] { "img1", "drv", "content://media/external/images/media/1", "2000-01-01 00:00:00" });
		db.setVersion(1);
		db.close();

		assertEquals(2, OpenHelper.getInstance(context).getVersion());
		ImageManager.getImages4Upload(context).close();
	}
}
