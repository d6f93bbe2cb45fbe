/*
 * Robolectric tests of the template designer for the pillow and the cup, run with native graphics
 * so that bitmaps are really drawn and decoded. Before each test the camera app and gallery
 * provider from Pictures are installed and both catalogue syncs are run to completion. Tests open
 * the designer through DesignerTest helpers, fill image slots with generated JPEGs and change
 * template texts through the text editor dialog. They then check the variables in the server's
 * last overlay request, what is saved to the cart database, and what stops a save.
 */
package com.fendedex.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fendedex.designer.components.ImageManager;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.designer.ComplexPrintarea;
import com.fendedex.designer.designer.CustomerImageLayer;
import com.fendedex.designer.designer.Scene7TemplateLayer;
import com.fendedex.designer.service.CatalogServiceHelper;
import com.fendedex.designer.valueObjectsNew.CustomerImageMeta;
import com.fendedex.designer.valueObjectsNew.LayerMeta;
import com.fendedex.designer.valueObjectsNew.Product;
import com.fendedex.designer.valueObjectsNew.Scene7TemplateMeta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * NATIVE graphics makes Bitmap, Canvas and JPEG coding run real code, which the generated pictures
 * and the layers' images depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateDesignerTest extends ServerTest {

	@Before
	public void syncCatalogue() throws Exception {
		// Installed before the syncs, so the image-capture camera and the gallery provider exist
		// whenever a test picks a picture.
		Pictures.installApps();
		// the catalogue sync MainActivity starts
		CatalogServiceHelper.getInstance().syncProducts(RuntimeEnvironment.getApplication(), true);
		CatalogServiceHelper.getInstance().syncTemplateList(RuntimeEnvironment.getApplication(), true);
		// Runs the started sync services, so the pillow and its templates are in the database
		// before any designer opens.
		Host.runStartedServices();
	}

	/** The pillow with its start template, its overlay loaded. */
	private ComplexDesignerActivity openPillow() throws Exception {
		final ComplexDesignerActivity activity = DesignerTest.open("pillow", 0);
		// Opened with 0 where storedTemplateLayerGetsItsOwnPicture passes a saved cart id; the
		// pillow counts as loaded once the printarea has more than one child and the server has
		// received at least one overlay request.
		assertTrue(Host.settleUntil(5000, () -> DesignerTest.printarea(activity).getChildCount() > 1 && server.getLastScene7Request() != null));
		return activity;
	}

	private static void fillSlots(ComplexDesignerActivity activity, int slots) throws Exception {
		final ComplexPrintarea printarea = DesignerTest.printarea(activity);
		for (int slot = 0; slot < slots; slot++) {
			// Slots are the printarea's first children, in order; the overlay comes after them as
			// the last child.
			final CustomerImageLayer layer = (CustomerImageLayer) printarea.getChildAt(slot);
			// Each slot gets its own 900x900 upright picture, named slot0.jpg, slot1.jpg and so
			// on.
			DesignerTest.pick(activity, layer, DesignerTest.picture("slot" + slot + ".jpg", 900, 900, ExifInterface.ORIENTATION_NORMAL), false);
			assertTrue(Host.settleUntil(5000, () -> layer.getImage() != null));
			// the filled slot is selected with its action mode; "back" closes it
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
	}

	private static void editText(ComplexDesignerActivity activity, int row, String text) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_templateText);
		final Dialog dialog = DesignerTest.dialog(activity, "TAG_TEMPLATE_TEXT_EDITOR");
		final ListView list = (ListView) dialog.findViewById(R.id.listView1);
		// Waits until the list has laid out the row to edit, since getChildAt returns null for a
		// row not yet shown.
		assertTrue(Host.settleUntil(3000, () -> list.getChildCount() > row));
		((EditText) list.getChildAt(row).findViewById(R.id.txt_value)).setText(text);
		dialog.findViewById(R.id.btn_ok).performClick();
		// OK applies the text; the short settle lets the overlay reload start before the next
		// edit.
		Host.settle(200);
	}

	@Test
	public void templateChosenFilledTextChangedAndSaved() throws Exception {
		ComplexDesignerActivity activity = openPillow();
		// The start template renders with its default name before any edit.
		assertEquals("Anna", server.getLastScene7Request().get("$name1"));

		// the chooser shows the pillow's three templates with their icons; take the birthday one
		shadowOf(activity).clickMenuItem(R.id.menu_selectTemplate);
		Dialog chooser = DesignerTest.dialog(activity, "TAG_TEMPLATE_CHOOSER");
		final GridView grid = (GridView) chooser.findViewById(R.id.GridView1);
		// Waits for all three templates and for the third one's icon before reading the rows.
		assertTrue(Host.settleUntil(5000, () -> grid.getChildCount() == 3 && ((ImageView) grid.getChildAt(2)).getDrawable() != null));
		int birthday = -1;
		for (int position = 0; position < 3; position++) {
			Cursor row = (Cursor) grid.getAdapter().getItem(position);
			// The template is found by its alias key rather than by its position, since the grid's
			// order is not checked.
			if ("pillow_birthday".equals(row.getString(row.getColumnIndex("TEMPLATE_ALIASKEY")))) {
				birthday = position;
			}
		}
		grid.performItemClick(grid.getChildAt(birthday), birthday, grid.getAdapter().getItemId(birthday));
		DesignerTest.press(chooser, DialogInterface.BUTTON_POSITIVE);
		// two slots and the overlay
		assertTrue(Host.settleUntil(5000, () -> DesignerTest.printarea(activity).getChildCount() == 3 && server.getLastScene7Request().containsKey("$greeting")));

		fillSlots(activity, 2);
		editText(activity, 1, "Alles Liebe, Lisa!");
		editText(activity, 0, "40");
		// Row 1 is the greeting and row 0 the age; the wait is on $age because it was edited last,
		// after which the greeting must already be there.
		assertTrue(Host.settleUntil(5000, () -> "40".equals(server.getLastScene7Request().get("$age"))));
		assertEquals("Alles Liebe, Lisa!", server.getLastScene7Request().get("$greeting"));

		// The saved item is the only row in the cart table, so the first row's PRODUCT_ID must be
		// the pillow.
		long id = DesignerTest.saveAndReturnToCart(activity);
		Cursor row = OpenHelper.getInstance(activity).rawQuery("SELECT PRODUCT_ID FROM vpso_currentcartitems", null);
		row.moveToFirst();
		assertEquals("pillow", row.getString(0));
		row.close();
		Scene7TemplateMeta overlay = null;
		int slots = 0;
		// In the saved front print area, the Scene7TemplateMeta layer is the overlay and each
		// CustomerImage layer counts as a slot; the stored variable key has no leading $, unlike
		// the request.
		for (LayerMeta layer : com.fendedex.designer.database.DesignerHelper.getProduct(OpenHelper.getInstance(activity), id).obj_printAreas.get("front")) {
			if (layer instanceof Scene7TemplateMeta) {
				overlay = (Scene7TemplateMeta) layer;
			} else if (layer.getType() == LayerMeta.LayerType.CustomerImage) {
				slots++;
			}
		}
		assertEquals(2, slots);
		assertEquals("Alles Liebe, Lisa!", overlay.getTemplateVarMap().get("greeting"));
	}

	/** J7: turned before the pillow has loaded, the designer comes back and loads it. */
	@Test
	public void turnedBeforeTheProductLoadedComesBack() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComplexDesignerActivity.class).putExtra(ComplexDesignerActivity.ARG_ALIASKEY, "pillow");
		// The activity is recreated right after resume, before the pillow has loaded, as when the
		// device is turned; the new instance must still fill its printarea.
		ActivityController<ComplexDesignerActivity> controller = Robolectric.buildActivity(ComplexDesignerActivity.class, intent).create().start().resume();
		ComplexDesignerActivity turned = controller.recreate().get();
		assertTrue(Host.settleUntil(5000, () -> DesignerTest.printarea(turned).getChildCount() > 1));
	}

	/** J6: a cup stored with a template layer above its photo; the template's picture reaches its own layer. */
	@Test
	public void storedTemplateLayerGetsItsOwnPicture() throws Exception {
		// Stores a cup cart item, puts an imported 1000x800 picture into its first front layer,
		// adds an 800x600 template layer at the origin above it, then writes the item back.
		long id = Checkout.saveItem("cup", "Inside", "inside_white", 0f);
		SQLiteDatabase db = OpenHelper.getInstance(RuntimeEnvironment.getApplication());
		Product cup = DesignerHelper.getProduct(db, id);
		((CustomerImageMeta) cup.obj_printAreas.get("front").iterator().next()).obj_uri = ImageManager.importImage(RuntimeEnvironment.getApplication(),
				Uri.fromFile(DesignerTest.picture("stored.jpg", 1000, 800, ExifInterface.ORIENTATION_NORMAL)));
		Scene7TemplateMeta template = new Scene7TemplateMeta();
		template.str_templateAliaskey = "pillow_photo";
		template.int_x = 0; template.int_y = 0; template.int_width = 800; template.int_height = 600; template.int_rotation = 0;
		cup.obj_printAreas.get("front").addLayer(template);
		DesignerHelper.updateCartItem(db, id, cup, 12.90f, "");

		ComplexDesignerActivity edit = DesignerTest.open("cup", id);
		final ComplexPrintarea printarea = DesignerTest.printarea(edit);
		// the template layer shows the renderer's picture, the photo stays in its own layer
		assertTrue(Host.settleUntil(5000, () -> printarea.getChildCount() == 2 && ((CustomerImageLayer) printarea.getChildAt(0)).getImage() != null
				&& ((ImageView) ((Scene7TemplateLayer) printarea.getChildAt(1)).getChildAt(0)).getDrawable() != null));
		// An original width of 1000 shows that the photo layer kept the stored picture and did not
		// get the template's picture.
		assertEquals(1000, ((CustomerImageLayer) printarea.getChildAt(0)).getImage().int_origWidth);
	}

	@Test
	public void textChangedWhileTheOverlayLoadsIsFetchedOnTheNextReload() throws Exception {
		ComplexDesignerActivity activity = openPillow();
		ComplexPrintarea printarea = DesignerTest.printarea(activity);
		com.fendedex.designer.designer.Scene7TemplateLayer overlay = (com.fendedex.designer.designer.Scene7TemplateLayer) printarea.getChildAt(printarea.getChildCount() - 1);
		overlay.setTemplateVar("name1", "Ben");
		// The reload starts the overlay load for "Ben"; "Carl" is set while that load is still
		// running.
		overlay.reloadTemplate();
		// changed before the load for "Ben" is back
		overlay.setTemplateVar("name1", "Carl");
		// the load for "Ben" ends and hands its picture to the main thread
		java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
		// A task on the serial executor runs only after the tasks queued before it, so the latch
		// opening means those tasks have ended.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		assertTrue(loaded.await(10, java.util.concurrent.TimeUnit.SECONDS));
		Host.settle(100);
		// The load that was running is not restarted by the later change; the server saw only
		// "Ben".
		assertEquals("Ben", server.getLastScene7Request().get("$name1"));
		// A new reload picks up the variable set during the first load and sends "Carl".
		overlay.reloadTemplate();
		assertTrue(Host.settleUntil(5000, () -> "Carl".equals(server.getLastScene7Request().get("$name1"))));
	}

	@Test
	public void emptySlotIsRefusedOnSave() throws Exception {
		ComplexDesignerActivity activity = openPillow();
		// With the slots still empty, going to the cart shows the fragment tagged "notify" and
		// leaves the designer open.
		shadowOf(activity).clickMenuItem(R.id.menu_cart);
		Host.settle(200);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("notify"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void anyTextLeftAsItCameIsAskedFor() throws Exception {
		ComplexDesignerActivity activity = openPillow();
		// Fills only slot 0, so that an empty slot cannot be what stops the save.
		fillSlots(activity, 1);
		// the last text changed, the first left as it came
		editText(activity, 1, "Max");
		shadowOf(activity).clickMenuItem(R.id.menu_cart);
		Host.settle(200);
		// The save stops on a dialog naming the unedited text fields, and the designer stays open.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals("Sie haben nicht alle Textfelder bearbeitet!", shadowOf(ask).getMessage().toString());
		assertFalse(activity.isFinishing());
	}
}
