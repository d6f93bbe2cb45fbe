/*
 * Robolectric tests that drive the product designer screen from the outside, the way the app's own
 * screens open it, and then check what ends up in the cart database. `open` starts the activity
 * with a product alias key and an optional cart item id, then waits until the product has loaded.
 * The tests then build up layers: `pick` answers the image chooser as a camera or a gallery, and
 * `dialog` and `press` work the text, variant and option dialogs that are found by fragment tag.
 * `saveAndReturnToCart` ends a design and reads back the single cart row it produced. All helpers
 * are static and keep no state between calls, so `setUp` resetting the app's static database
 * helpers is the only thing that isolates one test from the next.
 */
package com.fendedex.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Spinner;

import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.designer.ComplexPrintarea;
import com.fendedex.designer.designer.CustomerImageLayer;
import com.fendedex.designer.designer.TextLayer;
import com.fendedex.designer.valueObjectsNew.LayerMeta;
import com.fendedex.designer.valueObjectsNew.PrintAreaMeta;
import com.fendedex.designer.valueObjectsNew.TextMeta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes bitmaps decode and draw for real, which the pixel checks in
 * `markedCornerAtBottomLeft` and the bitmap size checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignerTest {

	/**
	 * Runs before every test: the designer's database helpers are static singletons, so without
	 * `forgetDatabases` a test would see the cart rows of the test before it and
	 * `saveAndReturnToCart`'s one-row check would fail.
	 */
	@Before
	public void setUp() throws Exception {
		Host.forgetDatabases();
		Pictures.installApps();
	}

	/** Opens the designer as ProductOverview and CartOverview do, and waits for the product. */
	static ComplexDesignerActivity open(String alias, long cartId) throws Exception {
		// A cart id of 0 or less puts no edit extra on the intent, so the designer creates a new
		// design; a positive id reopens that cart item for editing.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComplexDesignerActivity.class).putExtra(ComplexDesignerActivity.ARG_ALIASKEY, alias);
		if (cartId > 0) {
			intent.putExtra(ComplexDesignerActivity.ARG_EDIT_CART_ID, cartId);
		}
		// `setup()` takes the activity through create, start, resume and a visible layout, but the
		// product itself loads in the background, which is why the wait follows.
		final ComplexDesignerActivity activity = Robolectric.buildActivity(ComplexDesignerActivity.class, intent).setup().get();
		// A laid-out print area (height above zero) together with a non-empty product name is
		// taken as "product loaded"; the assertion fails if neither appears within five seconds.
		assertTrue(Host.settleUntil(5000, () -> printarea(activity).getHeight() > 0 && ((android.widget.TextView) activity.findViewById(R.id.txt_productName)).length() > 0));
		return activity;
	}

	/**
	 * The designer view holds the print area, whose children are the layers in stacking order,
	 * image first and text after in the tests below.
	 */
	static ComplexPrintarea printarea(Activity activity) {
		return ((com.fendedex.designer.designer.ComplexDesignerArea) activity.findViewById(R.id.viw_designer)).getPrintArea();
	}

	/** Chooses "select image" and answers the chooser as the camera (file written to EXTRA_OUTPUT) or the gallery. */
	static void pick(Activity activity, int menuId, File picture, boolean camera) throws Exception {
		// The menu click must start the chooser synchronously, because `answerChooser` takes the
		// next activity started for a result and would otherwise pick up the wrong one.
		shadowOf(activity).clickMenuItem(menuId);
		answerChooser(activity, picture, camera);
	}

	/** Taps a print area layer (an image slot) and answers the chooser it opens. */
	static void pick(Activity activity, android.view.View layer, File picture, boolean camera) throws Exception {
		// The click on an image slot layer has to open the same chooser as the menu item does, so
		// it is answered the same way.
		layer.performClick();
		answerChooser(activity, picture, camera);
	}

	static void answerChooser(Activity activity, File picture, boolean camera) throws Exception {
		// Taking the started intent also removes it from the shadow's queue, so each chooser can
		// be answered only once.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The chooser is expected to wrap the gallery request as its main intent and to offer the
		// camera as the first of its initial intents; each assertion fails fast if that layout
		// changes.
		Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		Intent capture = (Intent) cameras[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Intent answer;
		// In the camera case the app chose the output file itself, so the test writes the picture
		// to that path and returns no data intent, and the app has to read back the file it named.
		if (camera) {
			Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			java.nio.file.Files.copy(picture.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			answer = null;
		} else {
			// In the gallery case the picture's content URI comes back as the result data, the way
			// a gallery app answers `ACTION_GET_CONTENT`.
			answer = new Intent().setData(Pictures.galleryUri(picture));
		}
		// Delivers the result to the designer's `onActivityResult`, matched by the chooser intent
		// that started it.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, answer);
	}

	/**
	 * Lets 100 ms of app work pass so that the dialog fragment's transaction is committed; if no
	 * fragment carries the tag, the cast chain throws a `NullPointerException` instead of
	 * returning null.
	 */
	static Dialog dialog(Activity activity, String tag) throws Exception {
		Host.settle(100);
		return ((DialogFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/**
	 * After the click, the main looper is idled so that the button listener's posted work, such as
	 * dismissing the dialog or adding a layer, has run before the caller asserts.
	 */
	static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	/**
	 * Writes a JPEG of the given size and EXIF orientation into the app's cache directory and
	 * returns that file, so every test picture lives inside the current test's application.
	 */
	static File picture(String name, int width, int height, int orientation) throws Exception {
		return Pictures.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), width, height, orientation);
	}

	/**
	 * Clicking the cart menu saves the design; the activity must then finish within five seconds
	 * and start the main screen with action 1, which `MainActivityTest.actionOneShowsTheCart`
	 * shows to be the cart.
	 */
	static long saveAndReturnToCart(Activity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_cart);
		assertTrue(Host.settleUntil(5000, () -> activity.isFinishing()));
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(1, main.getIntExtra(MainActivity.ARG_ACTION, 0));
		// The current cart must hold exactly one row after each save, so saving a new design adds
		// one item and saving an edited item replaces it rather than adding a second.
		Cursor items = OpenHelper.getInstance(activity).rawQuery("SELECT _id FROM vpso_currentcartitems", null);
		assertEquals(1, items.getCount());
		items.moveToFirst();
		long id = items.getLong(0);
		items.close();
		return id;
	}

	/**
	 * Loads the saved product of a cart item back through `DesignerHelper` and lists the layer
	 * types of its "front" print area in iteration order, so callers can check both which layers
	 * were saved and their order.
	 */
	static List<LayerMeta.LayerType> layers(long cartId) {
		List<LayerMeta.LayerType> types = new ArrayList<LayerMeta.LayerType>();
		PrintAreaMeta front = DesignerHelper.getProduct(OpenHelper.getInstance(RuntimeEnvironment.getApplication()), cartId).obj_printAreas.get("front");
		for (LayerMeta layer : front) {
			types.add(layer.getType());
		}
		return types;
	}

	@Test
	public void simpleDesignerImageTextVariantSavedToCart() throws Exception {
		// Image, text and a variant are added to a new cup, then the stored price, the preview and
		// the layer order are checked.
		ComplexDesignerActivity activity = open("cup", 0);
		// a portrait photo stored sideways: 1200x900 pixels, EXIF "turn by 90°"
		pick(activity, R.id.menu_selectImage, picture("photo.jpg", 1200, 900, ExifInterface.ORIENTATION_ROTATE_90), false);
		// Image decoding runs in the background, so the test polls until the image layer has
		// arrived.
		assertTrue(Host.settleUntil(5000, () -> printarea(activity).getChildCount() == 1));
		CustomerImageLayer image = (CustomerImageLayer) printarea(activity).getChildAt(0);
		// After the EXIF quarter turn, the 1200x900 file is treated as 900 wide and 1200 high: the
		// recorded original width becomes 900 and the decoded bitmap stands taller than it is
		// wide.
		assertEquals(900, image.getImage().int_origWidth);
		assertTrue(image.getImage().obj_bitmap.getHeight() > image.getImage().obj_bitmap.getWidth());

		// The text editor's confirmed values are checked on the new layer below: the text, the
		// font picked by spinner position 1 and the bold toggle.
		shadowOf(activity).clickMenuItem(R.id.menu_editText);
		Dialog texts = dialog(activity, "TAG_CUSTOM_TEXT_EDITOR");
		((EditText) texts.findViewById(R.id.txt_textInput)).setText("Hallo Welt");
		((Spinner) texts.findViewById(R.id.spn_font)).setSelection(1);
		texts.findViewById(R.id.btn_bold).performClick();
		press(texts, DialogInterface.BUTTON_POSITIVE);
		// The text layer is stacked above the image layer, so it is child 1.
		TextMeta text = ((TextLayer) printarea(activity).getChildAt(1)).getMeta();
		assertEquals("Hallo Welt", text.str_text);
		assertEquals("Times", text.str_fontFamily);
		assertTrue(text.is_bold);

		shadowOf(activity).clickMenuItem(R.id.menu_variants);
		Dialog variants = dialog(activity, "TAG_FEATURE_EDITOR");
		// The variant dialog fills its feature list asynchronously, so the test waits until the
		// feature name is shown before touching the spinner.
		assertTrue(Host.settleUntil(3000, () -> Host.texts(variants.getWindow().getDecorView()).contains("Innenfarbe")));
		// Picks the second entry of the first spinner found in the dialog.
		findSpinner(variants.getWindow().getDecorView()).setSelection(1);
		press(variants, DialogInterface.BUTTON_POSITIVE);

		long id = saveAndReturnToCart(activity);
		Cursor row = OpenHelper.getInstance(activity).rawQuery("SELECT CARTITEM_UNITPRICE, CARTITEM_ORIGUNITPRICE, CARTITEM_PREVIEWIMAGE FROM vpso_currentcartitems WHERE _id = ?", new String[] { String.valueOf(id) });
		row.moveToFirst();
		// For this new item, the unit price and the original unit price are both expected to be
		// 14.90, with the image, the text and the chosen variant.
		assertEquals(14.90f, row.getFloat(0), 0.001f);
		assertEquals(14.90f, row.getFloat(1), 0.001f);
		// The preview image path stored in the row must point to a file that is not empty.
		assertTrue(new File(row.getString(2)).length() > 0);
		row.close();
		// The saved front area must keep the on-screen order: the customer image first, then the
		// text.
		List<LayerMeta.LayerType> expected = new ArrayList<LayerMeta.LayerType>();
		expected.add(LayerMeta.LayerType.CustomerImage);
		expected.add(LayerMeta.LayerType.Text);
		assertEquals(expected, layers(id));
	}

	@Test
	public void cartItemReopenedAndSavedStaysOneRow() throws Exception {
		// Saving an edited cart item must update its row rather than insert a second one.
		ComplexDesignerActivity activity = open("cup", 0);
		// This time the camera path is used, so the image arrives through the output file rather
		// than as a URI.
		pick(activity, R.id.menu_selectImage, picture("camera.jpg", 1000, 800, ExifInterface.ORIENTATION_NORMAL), true);
		assertTrue(Host.settleUntil(5000, () -> printarea(activity).getChildCount() == 1));
		long id = saveAndReturnToCart(activity);

		// the cart's "edit" opens the designer with the item's id
		ComplexDesignerActivity edit = open("cup", id);
		// A reopened item restores its image layer first and loads the bitmap afterwards, so the
		// test waits for both before saving again.
		assertTrue(Host.settleUntil(5000, () -> printarea(edit).getChildCount() == 1 && ((CustomerImageLayer) printarea(edit).getChildAt(0)).getImage() != null));
		// `saveAndReturnToCart` asserts that there is still exactly one row, and its id has to
		// equal the edited item's id.
		assertEquals(id, saveAndReturnToCart(edit));
	}

	/** J6: saved, then left and resumed while the save runs, the designer still goes on to the cart. */
	@Test
	public void saveEndingWhilePausedGoesOnToTheCartOnResume() throws Exception {
		// The activity is built by hand here because the test needs its controller to pause and
		// resume it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComplexDesignerActivity.class).putExtra(ComplexDesignerActivity.ARG_ALIASKEY, "cup");
		ActivityController<ComplexDesignerActivity> controller = Robolectric.buildActivity(ComplexDesignerActivity.class, intent).setup();
		ComplexDesignerActivity activity = controller.get();
		assertTrue(Host.settleUntil(5000, () -> printarea(activity).getHeight() > 0 && ((android.widget.TextView) activity.findViewById(R.id.txt_productName)).length() > 0));
		pick(activity, R.id.menu_selectImage, picture("pause.jpg", 1000, 800, ExifInterface.ORIENTATION_NORMAL), true);
		assertTrue(Host.settleUntil(5000, () -> printarea(activity).getChildCount() == 1));

		// Starts the save and leaves it running in the background.
		shadowOf(activity).clickMenuItem(R.id.menu_cart);
		// Pauses the activity before the save can finish, so the save ends while the screen is not
		// in the foreground.
		controller.pause();
		// Waits until the cart row has been written; the result is ignored because the assertions
		// below carry the check.
		Host.settleUntil(5000, () -> DesignerHelper.getCartItems(OpenHelper.getInstance(activity)).getCount() == 1);
		// Gives a save-completion callback time to run while the activity is still paused.
		Host.settle(300);
		// While paused, the designer must not have finished or navigated away.
		assertFalse(activity.isFinishing());
		// Resuming has to carry out the deferred step straight away: the activity finishes and
		// starts the main screen.
		controller.resume();
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** J6: a text whose size field was emptied is still taken. */
	@Test
	public void textWithEmptiedSizeIsTaken() throws Exception {
		ComplexDesignerActivity activity = open("cup", 0);
		shadowOf(activity).clickMenuItem(R.id.menu_editText);
		Dialog texts = dialog(activity, "TAG_CUSTOM_TEXT_EDITOR");
		((EditText) texts.findViewById(R.id.txt_textInput)).setText("Hallo");
		((EditText) texts.findViewById(R.id.txt_size)).setText("");
		press(texts, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Hallo", ((TextLayer) printarea(activity).getChildAt(0)).getMeta().str_text);
	}

	/** Whether the picture a view shows has its marked top left corner at the bottom left, where a turn to the left puts it. */
	private static boolean markedCornerAtBottomLeft(android.view.ViewGroup view) {
		// Reads the bitmap shown by the view's first child, which must be an `ImageView` with a
		// `BitmapDrawable`.
		android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view.getChildAt(0)).getDrawable()).getBitmap();
		int width = shown.getWidth(), height = shown.getHeight();
		// The picture must stand upright (narrower than tall), with a strong red value near the
		// bottom-left and a weak red value near the top-left. For example, on a 900x1200 bitmap
		// the samples are taken at (90, 1080) and (90, 120).
		return width < height && android.graphics.Color.red(shown.getPixel(width / 10, height * 9 / 10)) > 200
				&& android.graphics.Color.red(shown.getPixel(width / 10, height / 10)) < 50;
	}

	@Test
	public void clipperReturnsClipAndRotationToTheLayer() throws Exception {
		ComplexDesignerActivity activity = open("cup", 0);
		// The clipping flow needs a layer that already holds an image, so one is added first.
		pick(activity, R.id.menu_selectImage, picture("clip.jpg", 1200, 900, ExifInterface.ORIENTATION_NORMAL), false);
		assertTrue(Host.settleUntil(5000, () -> printarea(activity).getChildCount() == 1));
		// a filled image: "select image" offers the options, the second one is the clip
		shadowOf(activity).clickMenuItem(R.id.menu_selectImage);
		Dialog options = dialog(activity, "TAG_IMAGE_OPTIONS");
		((AlertDialog) options).getListView().performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult clip = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ImageClipperActivity.class.getName(), clip.intent.getComponent().getClassName());
		// The layer hands its aspect ratio and a minimum clip size to the clipper; the ratio is
		// kept for the check after the turn.
		float ratio = clip.intent.getFloatExtra(ImageClipperActivity.EXTRA_CLIP_ASPECT_RATIO, 0);
		assertEquals(120, clip.intent.getIntExtra(ImageClipperActivity.EXTRA_CLIP_MIN_SIZE, 0));

		// Robolectric does not launch the started activity by itself, so the clipper is built from
		// the same intent.
		ImageClipperActivity clipper = Robolectric.buildActivity(ImageClipperActivity.class, clip.intent).setup().get();
		com.fendedex.designer.designer.ImageClipper frame = (com.fendedex.designer.designer.ImageClipper) clipper.findViewById(R.id.image_clipper);
		// Source values are fractions of the image. A width below 1 means the clip frame has been
		// fitted to the ratio, which signals that the image has loaded.
		assertTrue(Host.settleUntil(5000, () -> frame.getSourceWidth() < 1));
		shadowOf(clipper).clickMenuItem(R.id.menu_rotate_left);
		// turned: the 1200x900 image stands 900x1200, the frame keeps the layer's ratio
		assertEquals(ratio, frame.getSourceWidth() * 900 / (frame.getSourceHeight() * 1200), 0.01f);
		assertTrue(markedCornerAtBottomLeft(frame));
		// The OK action must finish the clipper with `RESULT_OK` and a result intent holding the
		// clip.
		shadowOf(clipper).clickMenuItem(R.id.menu_ok);
		assertTrue(clipper.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(clipper).getResultCode());

		// Hands the clipper's result back to the designer by hand, since the two activities are
		// not linked in the test.
		shadowOf(activity).receiveResult(clip.intent, Activity.RESULT_OK, shadowOf(clipper).getResultIntent());
		com.fendedex.designer.valueObjectsNew.CustomerImageMeta shown = ((CustomerImageLayer) printarea(activity).getChildAt(0)).getMeta();
		// A turn to the left is stored as -90 degrees on the layer, and the layer then shows the
		// same turned picture as the clipper.
		assertEquals(-90, shown.int_sourceRotation.intValue());
		assertTrue(markedCornerAtBottomLeft((CustomerImageLayer) printarea(activity).getChildAt(0)));
		// The clip fractions stored on the layer must match the clipper's frame.
		assertEquals(frame.getSourceWidth(), shown.flt_sourceWidth, 0.001f);
		assertEquals(frame.getSourceY(), shown.flt_sourceY, 0.001f);
	}

	@Test
	public void clipperShowsARestoredClipTurned() throws Exception {
		// Opens the clipper directly with a gallery URI and ratio 1, the way it is started for a
		// layer that already has a clip.
		Intent intent = new Intent(null, Pictures.galleryUri(picture("restore.jpg", 1200, 900, ExifInterface.ORIENTATION_NORMAL)),
				RuntimeEnvironment.getApplication(), ImageClipperActivity.class).putExtra(ImageClipperActivity.EXTRA_CLIP_ASPECT_RATIO, 1f);
		ImageClipperActivity clipper = Robolectric.buildActivity(ImageClipperActivity.class, intent).setup().get();
		com.fendedex.designer.designer.ImageClipper frame = (com.fendedex.designer.designer.ImageClipper) clipper.findViewById(R.id.image_clipper);
		assertTrue(Host.settleUntil(5000, () -> frame.getSourceWidth() < 1));
		// a clip the layer kept, turned to the left
		frame.setClip(0, 0.125f, 1, 0.75f, -90);
		assertTrue(markedCornerAtBottomLeft(frame));
	}

	@Test
	public void unreadableFileGetsANoticeAndNoLayer() throws Exception {
		File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.jpg");
		// Writes plain text bytes under a `.jpg` name, so the image cannot be decoded.
		java.nio.file.Files.write(junk.toPath(), "kein Bild".getBytes("UTF-8"));
		ComplexDesignerActivity activity = open("cup", 0);
		pick(activity, R.id.menu_selectImage, junk, false);
		// The failure notice uses the same "tooSmall" fragment tag as the quality notice, and no
		// layer is added.
		assertTrue(Host.settleUntil(5000, () -> activity.getSupportFragmentManager().findFragmentByTag("tooSmall") != null));
		assertTrue(notice(activity).contains("konnte nicht"));
		assertEquals(0, printarea(activity).getChildCount());
	}

	@Test
	public void textLayerTakesKeysAndColorEditorKeepsTheChosenColor() throws Exception {
		android.view.inputmethod.EditorInfo keyboard = new android.view.inputmethod.EditorInfo();
		// A text layer must ask for a text-class keyboard; only the class bits of the input type
		// are compared.
		new TextLayer(RuntimeEnvironment.getApplication()).onCreateInputConnection(keyboard);
		assertEquals(android.text.InputType.TYPE_CLASS_TEXT, keyboard.inputType & android.text.InputType.TYPE_MASK_CLASS);

		// black text: the shade picker stands on black, also after a hue is tapped
		ComplexDesignerActivity activity = open("cup", 0);
		// Opens the colour editor directly with black as the current colour.
		com.fendedex.designer.fragment.ColorEditor.getInstance(android.graphics.Color.BLACK).show(activity.getSupportFragmentManager(), "colors");
		Dialog colors = dialog(activity, "colors");
		com.fendedex.designer.components.colorpicker.SecondaryColorPicker shades = (com.fendedex.designer.components.colorpicker.SecondaryColorPicker) colors.findViewById(R.id.secondaryColorPicker1);
		com.fendedex.designer.components.colorpicker.PrimaryColorPicker hues = (com.fendedex.designer.components.colorpicker.PrimaryColorPicker) colors.findViewById(R.id.primaryColorPicker1);
		assertEquals(android.graphics.Color.BLACK, shades.getSelectedColor());
		// a hue near the bottom stays when the picker is measured again
		hues.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, hues.getWidth() / 2f, hues.getHeight() - 3, 0));
		assertEquals(android.graphics.Color.BLACK, shades.getSelectedColor());
		// Measuring again at the same exact size must keep the selected hue rather than
		// recomputing it from a different position.
		int hue = hues.getSelectedColor();
		hues.requestLayout();
		hues.measure(android.view.View.MeasureSpec.makeMeasureSpec(hues.getWidth(), android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(hues.getHeight(), android.view.View.MeasureSpec.EXACTLY));
		assertEquals(hue, hues.getSelectedColor());
	}

	@Test
	public void printAreaMaskHasRoundCornersAndGlassModeSurvivesAZeroWidth() throws Exception {
		// the mousepad's mask as the designer gets it, before any resize
		android.graphics.Region corners = new android.graphics.Region();
		// Turns the mousepad mask's clip path into a region, limited to a 100x100 box.
		corners.setPath(com.fendedex.designer.util.ImageResourceUtil.getMask(new com.fendedex.designer.valueObjectsNew.Product("mousepad")).getClipPath(),
				new android.graphics.Region(0, 0, 100, 100));
		// The middle of the top edge lies inside the mask while the very corner lies outside,
		// which shows the corners are rounded.
		assertTrue(corners.contains(50, 1));
		assertTrue(!corners.contains(1, 1));

		// a glass in glass mode, squeezed to no width
		ComplexDesignerActivity activity = open("beerglass", 0);
		ComplexPrintarea glass = printarea(activity);
		// Lays the glass print area out with its right edge equal to its left; the test passes as
		// long as this zero-width layout throws nothing.
		glass.layout(glass.getLeft(), glass.getTop(), glass.getLeft(), glass.getBottom());
		assertEquals(0, glass.getWidth());
	}

	@Test
	public void productModelKeepsLayerOrderFeatureChangesAndPatternGaps() throws Exception {
		PrintAreaMeta area = new PrintAreaMeta();
		// Three layers are appended, then one is inserted at position 0. Every layer's z-index
		// must still equal its position, 0 to 3, so the shifted layers are renumbered.
		for (int layer = 0; layer < 3; layer++) {
			area.addLayer(new TextMeta(0, 0, 0, 0, 0));
		}
		area.addLayer(new TextMeta(0, 0, 0, 0, 0), 0);
		for (int index = 0; index < 4; index++) {
			assertEquals(index, area.getLayer(index).zIndex());
		}

		// a feature stored without a value, then chosen while the designer listens
		com.fendedex.designer.valueObjectsNew.Product product = new com.fendedex.designer.valueObjectsNew.Product("cup");
		// This first feature is set before a listener exists, so it must not be reported.
		product.setFeature(new com.fendedex.designer.valueObjectsNew.FeatureMeta("Innenfarbe", null, 0));
		final List<String> heard = new ArrayList<String>();
		product.setOnChangeListener(new com.fendedex.designer.valueObjectsNew.Product.OnChangeListener() {
			public void onPrintAreaChange(com.fendedex.designer.valueObjectsNew.Product changed, String name, PrintAreaMeta printArea) {
			}

			public void onFeatureChange(com.fendedex.designer.valueObjectsNew.Product changed, com.fendedex.designer.valueObjectsNew.FeatureMeta feature) {
				heard.add(feature.str_value);
			}
		});
		// Giving the same feature a value while the listener is attached must report exactly one
		// change, carrying the new value.
		product.setFeature(new com.fendedex.designer.valueObjectsNew.FeatureMeta("Innenfarbe", "rot", 0));
		assertEquals("[rot]", heard.toString());

		// the catalogue names a product this app has no pattern for
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("PRODUCT_ALIASKEY", "mousepad");
		row.put("PRODUCT_LABEL", "Mauspad");
		row.put("PRODUCT_READY4SHIPMENT", 48);
		assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().insert(com.fendedex.designer.provider.CatalogContract.Products.CONTENT_URI, row));
		// For a product that is in the catalogue but has no pattern in the app, the loader returns
		// null.
		assertEquals(null, com.fendedex.designer.components.ProductPatternLoader.load("mousepad", RuntimeEnvironment.getApplication()));
	}

	/**
	 * Collects the visible texts of the "tooSmall" dialog, which serves both the quality notices
	 * and the failure notice.
	 */
	private static String notice(Activity activity) throws Exception {
		return Host.texts(dialog(activity, "tooSmall").getWindow().getDecorView());
	}

	@Test
	public void smallImageGetsHintOrInHighTrafficARefusal() throws Exception {
		// 300x200 on a 1000x800 cup: 500x400 would be needed
		File small = picture("small.jpg", 300, 200, ExifInterface.ORIENTATION_NORMAL);
		ComplexDesignerActivity activity = open("cup", 0);
		pick(activity, R.id.menu_selectImage, small, false);
		assertTrue(Host.settleUntil(5000, () -> printarea(activity).getChildCount() == 1));
		// The hint names the size needed for the cup, then the picture's own size: 500x400 and
		// 300x200. The image is still added.
		assertTrue(notice(activity).contains(activity.getString(R.string.designer_quality_low, 500, 400, 300, 200)));

		// With the high-traffic preference set, a newly opened designer refuses the same picture:
		// a refusal text is shown and no layer is added.
		com.fendedex.designer.util.PreferencesUtil.setHighTraffic(activity, true);
		ComplexDesignerActivity busy = open("cup", 0);
		pick(busy, R.id.menu_selectImage, small, false);
		assertTrue(Host.settleUntil(5000, () -> ((android.support.v4.app.FragmentActivity) busy).getSupportFragmentManager().findFragmentByTag("tooSmall") != null));
		assertTrue(notice(busy).contains(busy.getString(R.string.designer_quality_deny_image, 500, 400, 300, 200)));
		assertEquals(0, printarea(busy).getChildCount());
	}

	@Test
	public void editedItemKeepsTheDiscountOfItsQuantity() throws Exception {
		ComplexDesignerActivity activity = open("cup", 0);
		pick(activity, R.id.menu_selectImage, picture("discount.jpg", 1000, 800, ExifInterface.ORIENTATION_NORMAL), true);
		assertTrue(Host.settleUntil(5000, () -> printarea(activity).getChildCount() == 1));
		long id = saveAndReturnToCart(activity);
		// the cart sets 10 pieces: 10 % off the 12.90
		OpenHelper.getInstance(activity).execSQL("UPDATE pso_cartitems SET CARTITEM_QUANTITY = 10 WHERE _id = ?", new Object[] { id });

		// Reopening and saving the item must price it using its stored quantity, not the default.
		ComplexDesignerActivity edit = open("cup", id);
		assertTrue(Host.settleUntil(5000, () -> printarea(edit).getChildCount() == 1 && ((CustomerImageLayer) printarea(edit).getChildAt(0)).getImage() != null));
		saveAndReturnToCart(edit);
		Cursor row = OpenHelper.getInstance(activity).rawQuery("SELECT CARTITEM_UNITPRICE FROM pso_cartitems WHERE _id = ?", new String[] { String.valueOf(id) });
		row.moveToFirst();
		// 12.90 with 10 % off gives 12.90 × 0.9 = 11.61.
		assertEquals(11.61f, row.getFloat(0), 0.001f);
		row.close();
	}

	/**
	 * Searches depth-first, parents before children, and returns the first `Spinner` found, or
	 * null if the tree holds none.
	 */
	static Spinner findSpinner(android.view.View view) {
		if (view instanceof Spinner) {
			return (Spinner) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				Spinner found = findSpinner(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
