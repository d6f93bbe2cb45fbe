/*
 * Builds a single print area product designer. A loader turns the product alias key, plus a cart
 * item ID when editing, into a pattern and product pair, and initProduct turns the product's
 * "front" print area into customer image, template and text layer views. The user picks or shoots
 * a photo, chooses a clip region, edits and drags text, and changes product features; each of
 * these feeds back into the print area or reloads the product's foreground and background images.
 * Saving renders a small preview, writes the layer state into the product and runs a background
 * task that inserts or updates the cart row. A retained, view-less ProductFragment keeps the
 * pattern, the product and the save task across configuration changes, so onActivityCreated must
 * run before onResume and onPause, which both read it.
 */
package com.fendedex.designer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendedex.designer.ImageClipperActivity;
import com.fendedex.designer.MainActivity;
import com.fendedex.designer.PsoApplication;
import com.fendedex.designer.R;
import com.fendedex.designer.components.ProductPattern;
import com.fendedex.designer.content.ImageLoader;
import com.fendedex.designer.content.PlatformImageLoader;
import com.fendedex.designer.content.ProductLoader;
import com.fendedex.designer.content.WebImageLoader;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.designer.ComplexDesignerArea;
import com.fendedex.designer.designer.ComplexPrintarea;
import com.fendedex.designer.designer.CustomerImageLayer;
import com.fendedex.designer.designer.Image;
import com.fendedex.designer.designer.PrintAreaLayer;
import com.fendedex.designer.designer.Scene7TemplateLayer;
import com.fendedex.designer.designer.TemplateDefinition;
import com.fendedex.designer.designer.TextLayer;
import com.fendedex.designer.util.DesignerUtil;
import com.fendedex.designer.util.FilesUtil;
import com.fendedex.designer.util.FolderUtil;
import com.fendedex.designer.util.ImageResourceUtil;
import com.fendedex.designer.util.PreferencesUtil;
import com.fendedex.designer.valueObjectsNew.CustomerImageMeta;
import com.fendedex.designer.valueObjectsNew.FeatureMeta;
import com.fendedex.designer.valueObjectsNew.LayerMeta;
import com.fendedex.designer.valueObjectsNew.PrintAreaMeta;
import com.fendedex.designer.valueObjectsNew.Product;
import com.fendedex.designer.valueObjectsNew.Scene7TemplateMeta;
import com.fendedex.designer.valueObjectsNew.TextMeta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Serves as its own callback for the product loader, image layer clicks, dialog item clicks,
 * feature and text edits, product changes and touch gestures on text layers; image loads go
 * through obj_imageLoaderCallback instead. Throughout, the customer image is taken to sit at child
 * index 0 and a text layer next to it at index 1.
 */
public class SimpleDesigner
           extends SherlockFragment
        implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, FeatureEditor.OnFeatureEditListener, Product.OnChangeListener, DialogInterface.OnClickListener, TextEditor.OnTextEditListener, GestureDetector.OnGestureListener, View.OnTouchListener {


//
// Constants.
//

  public static final String ARG_ALIASKEY = "com.fendedex.designer.fragments.SimpleDesigner.ARG_ALIASKEY";
  /**
   * onCreate switches edit mode on whenever this key is present, whatever its value, while
   * Save2CartAction updates a row only for an ID above zero and inserts a new item otherwise.
   */
  public static final String ARG_EDIT_CART_ID = "com.fendedex.designer.fragments.SimpleDesigner.ARG_EDIT_CART_ID"; // Default is <0. For editing an item this value must be > 0.


  /**
   * Loader IDs share one LoaderManager. The product loader runs on this fragment's own callbacks
   * and background and foreground images on obj_imageLoaderCallback. Layer images use negative
   * IDs, so they never collide with these.
   */
  private static final int LOADER_ID_PATTERNPRODUCT = 0;
  private static final int LOADER_ID_BACKGROUND = 2;
  private static final int LOADER_ID_FOREGROUND = 3;
  private static final int LOADER_ID_PATTERN = 4;
  private static final int LOADER_ID_CARTITEM = 5;
  private static final int LOADER_ID_TEMPLATEDEF = 6;

  /**
   * Bundle keys for image loader arguments. For layer IDs a URL selects WebImageLoader and
   * otherwise the URI goes to ImageLoader; the alias key goes to PlatformImageLoader for
   * background and foreground images.
   */
  private static final String LOADER_ARG_URI = "LOADER_ARG_URI";
  private static final String LOADER_ARG_URL = "LOADER_ARG_URL";
  private static final String LOADER_ARG_ALIASKEY = "LOADER_ARG_ALIASKEY";

  /**
   * Key under which a pending camera output URI survives recreation, so a camera result that
   * arrives after the activity was rebuilt still finds its file.
   */
  private static final String SAVE_TMP_OUTPUT_FILE_URI = "com.fendedex.designer.fragments.ComplexDesigner.SAVE_TMP_OUTPUT_FILE_URI";
  private static final String SAVE_IMAGELAYER_TARGET = "com.fendedex.designer.fragments.ComplexDesigner.SAVE_IMAGELAYER_TARGET";

  /**
   * Request codes for startActivityForResult. onActivityResult handles SELECT_CLIP_REGION on its
   * own and treats any other successful result as a picked or taken photo.
   */
  protected static final int SELECT_CLIP_REGION = 300;
  protected static final int SELECT_PHOTO = 100;
  protected static final int TAKE_PHOTO = 200;
  /**
   * Tags under which the dialogs are added, so onActivityCreated can find them again after
   * recreation.
   */
  protected static final String TAG_FEATURE_EDITOR = "TAG_FEATURE_EDITOR";
  protected static final String TAG_CUSTOM_TEXT_EDITOR = "TAG_CUSTOM_TEXT_EDITOR";
  protected static final String TAG_IMAGE_OPTIONS = "TAG_IMAGE_OPTIONS";

  private static final String TAG = "SimpleDesigner";

//
// Attributes.
//

  protected String str_productAliaskey; // Set by onCreate(), used by onCreateLoader().
  protected String str_templateAliaskey; // Set by initProduct() from the print area definition.

  protected boolean is_editCartItem = false; // Set by onCreate().
  protected long int_cartItemId = -1; // Set by onCreate().

  /**
   * The only print area this designer reads from the product in initProduct and writes back in
   * save2Cart and onSaveInstanceState.
   */
  protected final String str_currentPrintArea = "front";
  
  /**
   * initPattern mirrors it into obj_productFragment, which is what actually survives. It stays
   * null until the loader delivers, which is why onCreateOptionsMenu checks it.
   */
  protected ProductPattern obj_productPattern; // Set by the loader. Must be saved to survive soft orientation changes.
  /**
   * initProduct mirrors it into obj_productFragment. It is null until the loader delivers, so
   * onResume, onPause and onSaveInstanceState check it before use.
   */
  protected Product obj_product; // Set by the loader. Must be saved to survive soft orientation changes.
  protected ComplexPrintarea obj_printarea; // Set by onCreateView().
  protected ComplexDesignerArea obj_designerArea; // Set by onCreateView().

  /**
   * True until the preference is read. When true, layer images under half the pattern size are
   * refused and the clip minimum comes from the pattern; when false, such images are only flagged
   * and the minimum comes from the image.
   */
  protected boolean is_highTrafficMode = true; // Set by onActivityCreated(), used by load of images and clip dialog.


  protected ProductFragment obj_productFragment = null; // Set by onActivityCreated(). Used to retain the product data and the save2cart action through soft orientation changes.
  protected Uri obj_tmpOutputFileUri; // Set by onCreate() from saved state. Used by onActivityResult().

  protected FeatureEditor obj_featureEditor = null; // Set by onActivityCreated().
  protected TextEditor obj_textEditor = null; // Set by onActivityCreated().

  protected ImageOptionDialog obj_imageOptions = null; // Set by onActivityCreated(), but only if this dialog was added earlier.

  /**
   * Taken in onCreate. Menu actions send a button_press event through it before they act.
   */
  private Tracker obj_gaTracker;

  /**
   * Left and top of the dragged text layer at touch-down; onScroll offsets every move from these,
   * not from the last position.
   */
  protected int int_startMoveX;
  protected int int_startMoveY;
  /**
   * Feeds touches from text layers to onDown and onScroll. It is created in onActivityCreated, so
   * text layers must not get touches before then.
   */
  protected GestureDetector obj_moveDetector;


//
// Methods for initialization.
//

  /**
   * Instance factory.
   *
   * @param str_productAliaskey
   *   The alias key of the product.
   *
   * @return
   *   A fragment instance.
   */
  public static SimpleDesigner getInstance(String str_productAliaskey) {
    // Without ARG_EDIT_CART_ID, onCreate keeps edit mode off and the cart item ID at -1, so
    // ProductLoader gets -1 and Save2CartAction inserts a new cart row.
    SimpleDesigner obj_result = new SimpleDesigner();

    Bundle obj_arguments = new Bundle();
    obj_arguments.putString(ARG_ALIASKEY, str_productAliaskey);

    obj_result.setArguments(obj_arguments);

    return obj_result;
  }


  /**
   * @see #getInstance(String)
   *
   * @param int_cartId
   *   The ID of a shopping cart item the user wants to edit.
   */
  public static SimpleDesigner getInstance(String str_productAliaskey, long int_cartId) {
    // Any stored ID turns edit mode on in onCreate. The ID then goes to ProductLoader and to
    // Save2CartAction, which updates the row only when the ID is greater than zero.
    SimpleDesigner obj_result = new SimpleDesigner();

    Bundle obj_arguments = new Bundle();
    obj_arguments.putString(ARG_ALIASKEY, str_productAliaskey);
    obj_arguments.putLong(ARG_EDIT_CART_ID, int_cartId);

    obj_result.setArguments(obj_arguments);

    return obj_result;
  }


//
// Taking designer state to the next level.
//

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate()");

    super.onCreate(savedInstanceState);

    obj_gaTracker = PsoApplication.getGaTracker();

    Bundle obj_arguments = getArguments();

    // Arguments must come from one of the getInstance factories; a fragment built any other way
    // has none and fails here.
    str_productAliaskey = obj_arguments.getString(ARG_ALIASKEY);
    if ( obj_arguments.containsKey(ARG_EDIT_CART_ID) ) {
      is_editCartItem = true;
      int_cartItemId = obj_arguments.getLong(ARG_EDIT_CART_ID);
    }

    if ( savedInstanceState != null ) {
      // Restores the camera target set by openImageIntent, because the activity can be recreated
      // while the camera app is in front.
      obj_tmpOutputFileUri = savedInstanceState.getParcelable(SAVE_TMP_OUTPUT_FILE_URI);
    }

    // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
    // fragment.
    setHasOptionsMenu(true);
  }





  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView()");

    // The layout must contain a ComplexDesignerArea with the ID viw_designer. Its print area is
    // kept in obj_printarea and holds every layer view.
    View obj_view = inflater.inflate(R.layout.fragment_complexdesigner, container, false);
    obj_designerArea = (ComplexDesignerArea) obj_view.findViewById(R.id.viw_designer);
    obj_printarea = obj_designerArea.getPrintArea();

    return obj_view;
  }



  @Override
  public void onViewCreated(View obj_view, Bundle savedInstanceState) {
    Log.d(TAG, "onViewCreated()");

    super.onViewCreated(obj_view, savedInstanceState);


    // Some extra work for white bg products.
    if (DesignerUtil.isWhiteBgProduct(str_productAliaskey)) {
        obj_printarea.setBgColor(Color.WHITE);
    }

    // Some extra work for glass mode products.
    if (DesignerUtil.isGlassModeProduct(str_productAliaskey)) {
        obj_printarea.setGlassMode(true);
        obj_designerArea.setBackgroundResource(R.drawable.blackgradientbg);
    }

  }




  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    Log.d(TAG, "onActivityCreated()");

    super.onActivityCreated(savedInstanceState);
    // Read on every activity creation, so a changed preference takes effect after the next
    // recreation.
    is_highTrafficMode = PreferencesUtil.isHighTaffic(getActivity());
    obj_moveDetector = new GestureDetector(getActivity(),this);
    // With long press detection off, holding a finger still before dragging still yields scroll
    // events instead of a long press that ends the gesture.
    obj_moveDetector.setIsLongpressEnabled(false);

    FragmentManager obj_manager = getFragmentManager();

    // Do we have saved state?
    obj_productFragment = (ProductFragment) obj_manager.findFragmentByTag("productFragment");

    // Nope, so create a new product fragment.
    if ( obj_productFragment == null ) {
      obj_productFragment = new ProductFragment();
      // The view-less fragment is added only once; later recreations find it by tag. The commit
      // runs asynchronously, but the reference is used directly below.
      obj_manager.beginTransaction().add(obj_productFragment, "productFragment").commit();
    }
    // Yep, set this fragment as host of the asynctask. If the asynctask is already done,
    // it receives that signal in onPostExecute.
    else {
      if ( obj_productFragment.obj_saveAction != null ) {
        obj_productFragment.obj_saveAction.setHostFragment(this);

        if ( obj_productFragment.obj_saveAction.getStatus() == AsyncTask.Status.FINISHED ) {
          // A replay on the UI thread. With this fragment as host it opens the cart and finishes
          // the activity.
          obj_productFragment.obj_saveAction.onPostExecute(null);
        }
      }
    }

    // Start loading, but skip this if we have the data already parsed.
    if ( obj_productFragment.obj_productPattern == null ) {
      // On a first start, ProductLoader delivers through onLoadFinished. After a configuration
      // change, the retained pattern and product rebuild the views directly, and initProduct
      // recreates the layers from the print area meta that onSaveInstanceState wrote into the
      // product.
      getLoaderManager().initLoader(LOADER_ID_PATTERNPRODUCT, null, this);
    }
    else {
      initPattern(obj_productFragment.obj_productPattern);
      initProduct(obj_productFragment.obj_product);
    }

    // Restore feature editing dialog, if any.
    obj_featureEditor = (FeatureEditor) obj_manager.findFragmentByTag(TAG_FEATURE_EDITOR);

    // Restore image option dialog, if any.
    obj_imageOptions = (ImageOptionDialog) obj_manager.findFragmentByTag(TAG_IMAGE_OPTIONS);

    // Restore text editing, if any.
    obj_textEditor = (TextEditor) obj_manager.findFragmentByTag(TAG_CUSTOM_TEXT_EDITOR);

  }



  @Override
  public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
    // Runs again after initPattern invalidates the menu, so the variants item is decided once the
    // pattern is known; until then it keeps its inflated state.
    inflater.inflate(R.menu.fragment_complex_designer_default, menu);

    // Show the variants option only if a feature offers more than one option.
    if ( obj_productPattern != null ) {
      boolean is_doShowOption = false;

      if ( obj_productPattern.hasFeatures() ) {
        for ( ProductPattern.ProductFeature obj_feature : obj_productPattern.getFeatures()) {
          // OR-ing keeps the flag once any feature has two or more options. For example, features
          // with 1 and 3 options give true, and features with 1 and 1 give false.
          is_doShowOption |= obj_feature.getFeatureOptions().size() > 1;
        }
      }

      menu.findItem(R.id.menu_variants).setVisible(is_doShowOption);
    }

    // The text editor item is removed for these three alias keys, compared without regard to case.
    if ( "chunks".equalsIgnoreCase(str_productAliaskey)
      || "glassnecklace".equalsIgnoreCase(str_productAliaskey)
      || "glasspendant".equalsIgnoreCase(str_productAliaskey) ) {
      menu.removeItem(R.id.menu_editText);

    }
  }



  @Override
  public void onStart() {
    Log.d(TAG, "onStart()");

    super.onStart();
  }



  @Override
  public void  onActivityResult(int requestCode, int resultCode, Intent obj_data) {
    Log.d(TAG, "onActivityResult()");

    // Cancelled or failed results change nothing, and a pending camera URI stays set.
    if ( resultCode == Activity.RESULT_OK ) {
      if ( requestCode == SELECT_CLIP_REGION ) {
        // The clipper is started only from the image option dialog, which works on the customer
        // image layer at index 0. Missing extras fall back to 0.
        CustomerImageLayer obj_layer = (CustomerImageLayer) obj_printarea.getChildAt(0);

        obj_layer.setClip(
          obj_data.getFloatExtra("sourceX", 0),
          obj_data.getFloatExtra("sourceY", 0),
          obj_data.getFloatExtra("sourceWidth", 0),
          obj_data.getFloatExtra("sourceHeight", 0),
          obj_data.getIntExtra("sourceRotation", 0)
        );
      }
      else {
        boolean isCamera;
        // A null intent is taken as a camera result, whose image went to the URI passed with the
        // chooser. An intent with no action is a pick, and it carries the picked URI as its data.
        if ( obj_data == null ) {
          isCamera = true;
        }
        else {
          final String action = obj_data.getAction();
          if (action == null) {
            isCamera = false;
          }
          else {
            isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
          }
        }

        Uri selectedImage;
        if ( isCamera ) {
          selectedImage = obj_tmpOutputFileUri;
        }
        else {
          selectedImage = obj_data.getData();
        }

        if ( selectedImage != null ) {
          // Only content URIs are checked with FilesUtil.isValidUri; file URIs and other schemes
          // go straight to the loader.
          if ( "content".equals(selectedImage.getScheme()) && !FilesUtil.isValidUri(selectedImage) ) {
            NotifyDialog.getInstance(null, "Das gewählte Bild konnte nicht geöffnet werden.").showStateloss(getFragmentManager(), "notOpenable");
          }
          else {
            View obj_view = obj_printarea.getChildAt(0);

            // An existing image layer at index 0 is prepared for the new picture. The layer itself
            // stays and receives the image in the load callback.
            if ( obj_view != null && obj_view instanceof CustomerImageLayer) {
              ((CustomerImageLayer) obj_view).resetClipInfo4NextImage(true);
            }

            // Negative loader IDs address layers by the bitwise complement of the layer index.
            Bundle args = new Bundle();
            args.putParcelable(LOADER_ARG_URI, selectedImage);
            // ~0 is -1, the ID for layer index 0. restartLoader, unlike initLoader, drops an
            // earlier load for that layer, so each pick loads the new URI. If index 0 holds no
            // image layer, the callback inserts one.
            getLoaderManager().restartLoader(~0, args, obj_imageLoaderCallback);

            // Clearing the URI once it is handed to the loader keeps onSaveInstanceState from
            // saving a camera target that is no longer pending.
            obj_tmpOutputFileUri = null;
          }
        }
      }
    }
  }



  @Override
  public void onResume() {
    Log.d(TAG, "onResume()");

    super.onResume();

    // Now we can resume operations with the activity again.
    if ( obj_product != null ) {
      // Reattaches the listeners that onPause removed, so dialog results and product changes reach
      // this fragment only while it is resumed.
      obj_product.setOnChangeListener(this);
    }

    if ( obj_featureEditor != null ) {
      obj_featureEditor.setOnEditListener(this);
    }
    if (obj_imageOptions != null) {
      obj_imageOptions.setClickListener(this);
    }
    if (obj_textEditor != null) {
        obj_textEditor.setOnTextEditListener(this);
    }

    // onPause detached a running save. It gets this host back, and one that finished meanwhile
    // goes on to the cart now, unless onActivityCreated has done so already.
    if ( obj_productFragment.obj_saveAction != null && !getActivity().isFinishing() ) {
      // obj_productFragment is set in onActivityCreated, which runs before onResume.
      obj_productFragment.obj_saveAction.setHostFragment(this);
      if ( obj_productFragment.obj_saveAction.getStatus() == AsyncTask.Status.FINISHED ) {
        obj_productFragment.obj_saveAction.onPostExecute(null);
      }
    }
  }




  @Override
  public void onClick(View v) {
    // Only customer image layers register this fragment as click listener, in newImage and
    // initProduct, so the cast holds for every click that reaches here.
    PrintAreaLayer pal = (PrintAreaLayer)v;
    switch ( pal.getType() ) {
      case CustomerImage:
        CustomerImageLayer obj_target = (CustomerImageLayer) pal;

        // An empty layer opens the image chooser directly; a filled one offers a new image or a
        // clip region.
        if (obj_target.getImage() == null) {
          openImageIntent();
        } else {
          showImageOptionDialog();
        }

        break;
      default:
        break;
    }
  }





  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch ( item.getItemId() ) {
      case R.id.menu_selectImage:
          // The analytics event is sent before the action runs.
          obj_gaTracker.send(MapBuilder
                  .createEvent("button_press", "edit_image", null, null)
                  .build());
          // Only the layer at index 0 is checked, and getChildAt returns null when the print area
          // is empty. A missing layer, or one that is not an image layer, also opens the chooser.
          PrintAreaLayer pal = (PrintAreaLayer)obj_printarea.getChildAt(0);
          if (pal != null && pal.getType() == LayerMeta.LayerType.CustomerImage) {
            CustomerImageLayer obj_target = (CustomerImageLayer)pal;
            Image obj_image = obj_target.getImage();
            // A layer counts as empty when it has no Image, or the Image has no source URI.
            if ( obj_image == null || obj_image.obj_source == null ) {
              openImageIntent();
            } else {
              showImageOptionDialog();
            }
          } else {
            openImageIntent();
          }
        break;

      case R.id.menu_editText:
        obj_gaTracker.send(MapBuilder
                .createEvent("button_press", "edit_text", null, null)
                .build());
        showTextEditor();
        break;

      case R.id.menu_variants:
          obj_gaTracker.send(MapBuilder
                  .createEvent("button_press", "edit_feature", null, null)
                  .build());
        showFeatureEditor();
        break;

      case R.id.menu_cart:
          // An empty image layer at index 0 is removed, and saving does not start on this tap; the
          // next tap saves whatever layers remain. A filled layer, or a layer of another type,
          // saves right away.
          PrintAreaLayer pa = (PrintAreaLayer) obj_printarea.getChildAt(0);
          if (pa != null && pa.getType() == LayerMeta.LayerType.CustomerImage) {
            CustomerImageLayer obj_target = (CustomerImageLayer) pa;
            Image obj_image = obj_target.getImage();
            if (obj_image == null || obj_image.obj_source == null) {
              obj_printarea.removeViewAt(0);
              break;
            }
          }
          save2Cart();
          break;

      default:
        // Unknown items go to the superclass and its result is returned; the items handled here
        // return true below.
        return super.onOptionsItemSelected(item);
    }

    return true;
  }




//
// For implementation of loading designer content (template and graphic data).
//

  @Override
  public Loader<Object> onCreateLoader(int int_loaderId, Bundle obj_loaderAguments) {
    // Only the product loader is created here. Image loaders come from obj_imageLoaderCallback,
    // and any other ID yields null.
    Loader<Object> obj_result;

    Log.d(TAG, "onCreateLoader( " + int_loaderId + " )");
    switch ( int_loaderId ) {
      case LOADER_ID_PATTERNPRODUCT:
        obj_result = new ProductLoader(getActivity(), str_productAliaskey, int_cartItemId);
        break;

      default:
        obj_result = null;
    }

    return obj_result;
  }



  @Override
  public void onLoadFinished(Loader<Object> obj_loader, Object obj_data) {
    int int_loaderId = obj_loader.getId();

    Log.d(TAG, "onLoadFinished( " + int_loaderId + " )");
    switch ( int_loaderId ) {
      case LOADER_ID_PATTERNPRODUCT:
        // The loader delivers a Pair of pattern and product. The pattern is set first because
        // layer image loads started in initProduct check image sizes against obj_productPattern.
        Pair<?, ?> obj_result = (Pair<?, ?>) obj_data;

        initPattern((ProductPattern) obj_result.first);
        initProduct((Product) obj_result.second);

        break;
    }

    // Destroying the loader once its result is used stops it from delivering the same pair again,
    // which would rerun initProduct and add the layers a second time. The data lives on in
    // obj_productFragment.
    getLoaderManager().destroyLoader(int_loaderId);
  }



  @Override
  public void onLoaderReset(Loader<Object> obj_loader) {
    Log.d(TAG, "onLoaderReset( " + obj_loader.getId() + " )");

    // Do nothing.
  }




//
// For detection of changes in the product or canceling of feature editing.
//

  @Override
  public void onFeatureEditCancel() {
    // Do nothing.
  }



  @Override
  public void onFeatureEdit(FeatureMeta[] obj_features) {
    // Features are applied in array order. The product's change listener is this fragment while it
    // is resumed.
    for ( FeatureMeta obj_feature : obj_features ) {
      obj_product.setFeature(obj_feature);
    }
  }

  @Override
  public void onTextEdit(TextMeta obj_textMeta) {
      // Finds the text layer. With two children it is the one at index 1, next to the image at
      // index 0; with one child, only if that child is a text layer. With no children, or with
      // three or more, none is found.
      TextLayer obj_textLayer = null;

      if (obj_printarea.getChildCount() == 2) {
          obj_textLayer = (TextLayer) obj_printarea.getChildAt(1);
      } else if (obj_printarea.getChildCount() == 1) {
          PrintAreaLayer pal = (PrintAreaLayer)obj_printarea.getChildAt(0);
          if (pal.getType()==LayerMeta.LayerType.Text) {
              obj_textLayer = (TextLayer)pal;
          }
      }

      // Empty text removes the found layer. Otherwise the layer is created if needed, then resized
      // and restyled.
      if (!TextUtils.isEmpty(obj_textMeta.str_text)) {
          if (obj_textLayer == null) {
              obj_textLayer = new TextLayer(getActivity());

              // -2 means wrap content.
              ComplexPrintarea.LayoutParams obj_lp = new ComplexPrintarea.LayoutParams(-2.0f, -2.0f, 0.5f, 0.5f, 0);
              // Font size is stored relative to the print area's current pixel height; for
              // example, 60 px on a 400 px print area gives 0.15.
              obj_lp.relativeFontSize = obj_textMeta.int_fontSize / (float)obj_printarea.getHeight();
              obj_printarea.addView(obj_textLayer, obj_lp);

          }

          // Set again for a layer that already existed, so both paths end with the size from the
          // current meta.
          ComplexPrintarea.LayoutParams params = (ComplexPrintarea.LayoutParams) obj_textLayer.getLayoutParams();
          params.relativeFontSize = obj_textMeta.int_fontSize / (float)obj_printarea.getHeight();
          obj_textLayer.applyStyleFromMeta(obj_textMeta);

          // Lets the layer be dragged through obj_moveDetector.
          obj_textLayer.setOnTouchListener(this);

      } else if (obj_textLayer != null) {
          obj_printarea.removeView(obj_textLayer);
      }
  }

  @Override
  public void onTextEditCancel() {
  }

  /**
   * Chooses by alias key which product image follows the feature. Keys ending in case, except
   * iphonecase, along with photoclock and snowglobe, reload the foreground; the glass items,
   * glosscup, engravedlantern and metalbox reload the background. metalbox and photoclock also get
   * a new mask, and other products are left as they are. restartLoader reloads even when a loader
   * with that ID exists, and destroyLoader lets onLoaderReset clear the image.
   */
  @Override
  public void onFeatureChange(Product obj_product, FeatureMeta obj_feature) {
    // Reload foreground or background image (and mask) depending on the product.
    if ( obj_product.str_aliaskey.endsWith("case") && !obj_product.str_aliaskey.equals("iphonecase")) {
      String str_imageAliaskey = ImageResourceUtil.getForegroundImageResource(obj_product);
      if ( str_imageAliaskey == null ) {
        getLoaderManager().destroyLoader(LOADER_ID_FOREGROUND);
      }
      else {
        Bundle args = new Bundle();
        args.putString(LOADER_ARG_ALIASKEY, str_imageAliaskey);
        getLoaderManager().restartLoader(LOADER_ID_FOREGROUND, args, obj_imageLoaderCallback);
      }
    }
    else if ( obj_product.str_aliaskey.equals("glassnecklace") || obj_product.str_aliaskey.equals("glasspendant") || obj_product.str_aliaskey.equals("glosscup") || obj_product.str_aliaskey.equals("engravedlantern") ) {
      String str_imageAliaskey = ImageResourceUtil.getBackgroundImageResource(obj_product);
      if ( str_imageAliaskey == null ) {
        getLoaderManager().destroyLoader(LOADER_ID_BACKGROUND);
      }
      else {
        Bundle args = new Bundle();
        args.putString(LOADER_ARG_ALIASKEY, str_imageAliaskey);
        getLoaderManager().restartLoader(LOADER_ID_BACKGROUND, args, obj_imageLoaderCallback);
      }
    }
    else if ( obj_product.str_aliaskey.equals("metalbox") ) {
      String str_imageAliaskey = ImageResourceUtil.getBackgroundImageResource(obj_product);
      if ( str_imageAliaskey == null ) {
        getLoaderManager().destroyLoader(LOADER_ID_BACKGROUND);
      }
      else {
        Bundle args = new Bundle();
        args.putString(LOADER_ARG_ALIASKEY, str_imageAliaskey);
        getLoaderManager().restartLoader(LOADER_ID_BACKGROUND, args, obj_imageLoaderCallback);
      }

      obj_printarea.setMask(ImageResourceUtil.getMask(obj_product));
    }
    else if ( "photoclock".equals(obj_product.str_aliaskey) ) {
      String str_imageAliaskey = ImageResourceUtil.getForegroundImageResource(obj_product);
      if ( str_imageAliaskey == null ) {
          getLoaderManager().destroyLoader(LOADER_ID_FOREGROUND);
      }
      else {
        Bundle args = new Bundle();
        args.putString(LOADER_ARG_ALIASKEY, str_imageAliaskey);
        getLoaderManager().restartLoader(LOADER_ID_FOREGROUND, args, obj_imageLoaderCallback);
      }
      obj_printarea.setMask(ImageResourceUtil.getMask(obj_product));
    }
    else if ( "snowglobe".equals(obj_product.str_aliaskey) ) {
      String str_imageAliaskey = ImageResourceUtil.getForegroundImageResource(obj_product);
      if ( str_imageAliaskey == null ) {
        getLoaderManager().destroyLoader(LOADER_ID_FOREGROUND);
      }
      else {
        Bundle args = new Bundle();
        args.putString(LOADER_ARG_ALIASKEY, str_imageAliaskey);
        getLoaderManager().restartLoader(LOADER_ID_FOREGROUND, args, obj_imageLoaderCallback);
      }
    }
  }


  @Override
  public void onPrintAreaChange(Product obj_product, String str_printAreaName, PrintAreaMeta obj_printArea) {
  }


  @Override
  public void onClick(DialogInterface dialog, int which) {
      // which is the item's position in ImageOptionDialog's list, in the order its items are
      // declared.
      switch(which) {
          // "New image".
          case 0:
              openImageIntent();
              break;
          // "Choose clip region".
          case 1:
              // The dialog is shown from onClick and from the menu only when the layer at index 0
              // is a customer image layer that holds an image, and this case relies on that.
              CustomerImageLayer obj_layer = (CustomerImageLayer)obj_printarea.getChildAt(0);
              Uri data = obj_layer.getImage().obj_source;
              Intent obj_intent = new Intent(null, data, getActivity(), ImageClipperActivity.class);

              // Aspect ratio of the layer on screen, passed to the clipper; for example, a 300 by
              // 200 px layer gives 1.5.
              float flt_layerAspectRatio = ((float) obj_layer.getMeasuredWidth()) / obj_layer.getMeasuredHeight();
              obj_intent.putExtra(ImageClipperActivity.EXTRA_CLIP_ASPECT_RATIO, flt_layerAspectRatio);

              int int_minClipSize;
              // High traffic mode bases the minimum clip on the pattern: half its height for a
              // landscape layer, half its width otherwise, so a 2000 by 1000 pattern with ratio
              // 1.5 gives 500. Otherwise it is a tenth of the original image width, so a 3000 px
              // image gives 300.
              if (is_highTrafficMode) {
                  if (flt_layerAspectRatio > 1) {
                      int_minClipSize = Math.round(0.5f * obj_productPattern.getHeight());
                  } else {
                      int_minClipSize = Math.round(0.5f * obj_productPattern.getWidth());
                  }
              } else {
                  int_minClipSize = Math.round(0.1f * obj_layer.getImage().int_origWidth);
              }
              obj_intent.putExtra(ImageClipperActivity.EXTRA_CLIP_MIN_SIZE, int_minClipSize);
              // The result comes back to onActivityResult as SELECT_CLIP_REGION and is applied to
              // the layer at index 0.
              startActivityForResult(obj_intent, SELECT_CLIP_REGION);
              break;
          default:
              break;
      }
  }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the text layer, so it keeps receiving the move
        // events that the detector needs.
        obj_moveDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The layer is looked up as in onScroll: index 1 if present, otherwise index 0, since
        // getChildAt returns null past the end. The view found is taken as the text layer.
        TextLayer obj_textLayer = (TextLayer) obj_printarea.getChildAt(1);
        if (obj_textLayer==null) {
            obj_textLayer = (TextLayer) obj_printarea.getChildAt(0);
        }
        // The start position is captured on each down event, so onScroll always measures from
        // where the layer was when the finger landed.
        int_startMoveX = obj_textLayer.getLeft();
        int_startMoveY = obj_textLayer.getTop();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are not handled.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // This is the total distance from the down event, not the per-step distanceX and
        // distanceY; a positive value means the finger moved left or up. Raw screen coordinates
        // keep the values steady while the layer itself moves.
        float f_deltaX = e1.getRawX() - e2.getRawX();
        float f_deltaY = e1.getRawY() - e2.getRawY();

        TextLayer obj_textLayer = (TextLayer) obj_printarea.getChildAt(1);
        if (obj_textLayer==null) {
            obj_textLayer = (TextLayer) obj_printarea.getChildAt(0);
        }

        int int_paWidth = obj_printarea.getWidth();
        int int_paHeight = obj_printarea.getHeight();
        int int_textLayerWidth = obj_textLayer.getWidth();
        int int_textLayerHeight = obj_textLayer.getHeight();

        // Keep the text layer inside the print area.
        if (int_startMoveX - f_deltaX < 0) {
            f_deltaX = int_startMoveX;
        } else if (int_startMoveX - f_deltaX > int_paWidth - int_textLayerWidth) {
            f_deltaX = int_startMoveX - int_paWidth + int_textLayerWidth;
        }

        if (int_startMoveY - f_deltaY < 0) {
            f_deltaY = int_startMoveY;
        } else if (int_startMoveY - f_deltaY > int_paHeight - int_textLayerHeight) {
            f_deltaY = int_startMoveY - int_paHeight + int_textLayerHeight;
        }

        // The int cast truncates the clamped delta toward zero.
        int int_x = int_startMoveX - (int) f_deltaX;
        int int_y = int_startMoveY - (int) f_deltaY;
        // Placing the view directly moves it at once, without waiting for a layout pass.
        obj_textLayer.layout(int_x, int_y, int_x + int_textLayerWidth, int_y + int_textLayerHeight);

        ComplexPrintarea.LayoutParams params = (ComplexPrintarea.LayoutParams) obj_textLayer.getLayoutParams();
        // The position is stored as a fraction of the print area so later layouts and the saved
        // meta keep it; for example, x 300 in a 400 px area gives 0.75.
        params.x = (float) int_x / int_paWidth;
        params.y = (float) int_y / int_paHeight;

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps are not handled.
        return false;
    }



//
// For tasks on image loads.
//

  // Negative loader IDs address print area layers (bitwise complement of the layer index),
  // LOADER_ID_BACKGROUND and LOADER_ID_FOREGROUND the product images.
  protected LoaderManager.LoaderCallbacks<Image> obj_imageLoaderCallback = new LoaderManager.LoaderCallbacks<Image>() {

    // Clear background or foreground image.
    @Override public void onLoaderReset(Loader<Image> obj_loader) {
      // Reached when the background or foreground loader is destroyed or reset, and the matching
      // product image is cleared. Layer loaders leave their layer as it is.
      if ( obj_loader.getId() == LOADER_ID_BACKGROUND ) {
          obj_designerArea.setBackgroundImage(null);
      }
      else if ( obj_loader.getId() == LOADER_ID_FOREGROUND ) {
          obj_designerArea.setForegroundImage(null);
      }

    }


    @Override
    public void onLoadFinished(Loader<Image> obj_loader, Image obj_data) {
      // Image for a print area layer.
      if ( obj_loader.getId() < 0 ) {
         // A missing image or bitmap shows an error notice below and discards the loader.
         if ( obj_data != null && obj_data.obj_bitmap != null ) {
          // ~ID recovers the index: -1 gives 0 and -3 gives 2. The result is null when no child
          // exists there, as for the first photo on an empty print area.
          PrintAreaLayer obj_layer = (PrintAreaLayer)obj_printarea.getChildAt(~obj_loader.getId());

          // The image quality is sufficient if the image covers half of the product pattern's width and height.
          // A template image from the web is exempt.
          int int_neededWidth = Math.round(0.5f * obj_productPattern.getWidth());
          // For example, a 2000 by 1500 pattern needs 1000 by 750; an image of 1200 by 800 passes,
          // and one of 900 by 800 does not.
          int int_neededHeight = Math.round(0.5f * obj_productPattern.getHeight());
          boolean is_imageQualitySufficient = obj_loader instanceof WebImageLoader || (obj_data.int_origWidth >= int_neededWidth && obj_data.int_origHeight >= int_neededHeight);

          // In high traffic mode, an image of insufficient quality is denied.
          if ( is_highTrafficMode && !is_imageQualitySufficient ) {
              NotifyDialog.getInstance(
                null,
                getString(
                  R.string.designer_quality_deny_image,
                  int_neededWidth,
                  int_neededHeight,
                  obj_data.int_origWidth,
                  obj_data.int_origHeight
                )

                ).showStateloss(getFragmentManager(), "tooSmall")
              ;

            // Destroying the loader drops the refused image, so it is not delivered again and the
            // layer keeps its earlier content.
            getLoaderManager().destroyLoader(obj_loader.getId());
          }

          // Otherwise the image is used, with a hint if its quality is low.
          else {
            // Clearing is_showHint limits the low quality notice to one showing per Image object,
            // even if the same object is delivered again.
            if (obj_data.is_showHint && !is_imageQualitySufficient) {
                obj_data.is_showHint = false;
                NotifyDialog.getInstance(
                  null,
                  getString(
                    R.string.designer_quality_low,
                    int_neededWidth, int_neededHeight,
                    obj_data.int_origWidth, obj_data.int_origHeight
                  )
                  ).showStateloss(getFragmentManager(), "tooSmall")
                ;
            }

            // An existing customer image layer at the loader's index gets the new image, a template
            // layer its template image. Otherwise newImage inserts a new layer at index 0.
            if (obj_layer != null && obj_layer.getType() == LayerMeta.LayerType.CustomerImage) {
              CustomerImageLayer obj_imageLayer = (CustomerImageLayer) obj_layer;
              obj_imageLayer.setImage(obj_data);
            } else if (obj_loader instanceof WebImageLoader) {
              ((Scene7TemplateLayer) obj_layer).setImage(obj_data);
            } else {
              newImage(obj_data);
            }
          }
        }
        else {
            NotifyDialog.getInstance(
                "Bild nicht lesbar!",
                "Das gewählte Motiv konnte nicht geöffnet."
            ).showStateloss(getFragmentManager(), "tooSmall");
            // The loader is destroyed so the failed load is not delivered again.
            getLoaderManager().destroyLoader(obj_loader.getId());
        }
      }
      // Background and foreground images for cases and glass objects.
      else if ( obj_loader.getId() == LOADER_ID_BACKGROUND || obj_loader.getId() == LOADER_ID_FOREGROUND ) {
        if ( obj_loader.getId() == LOADER_ID_BACKGROUND ) {
            // A null image clears the product image.
            obj_designerArea.setBackgroundImage(obj_data);
        }
        else {
            obj_designerArea.setForegroundImage(obj_data);
        }

        // Without a product image only the print area is shown, black for glass mode products and
        // white otherwise. With one, white background products stay white and all others become
        // transparent.
        if (obj_data == null) {
            obj_designerArea.setShowJustPrintArea(true);
            if (DesignerUtil.isGlassModeProduct(str_productAliaskey)) {
                obj_printarea.setBgColor(Color.BLACK);
            } else {
                obj_printarea.setBgColor(Color.WHITE);
            }
        }
        else {
            obj_designerArea.setShowJustPrintArea(false);
            if (DesignerUtil.isWhiteBgProduct(str_productAliaskey)) {
                obj_printarea.setBgColor(Color.WHITE);
            } else {
                obj_printarea.setBgColor(Color.TRANSPARENT);
            }
        }

      }
    }


    @Override
    public Loader<Image> onCreateLoader(int int_loaderId, Bundle obj_args) {
      Loader<Image> obj_result;
      // For layer IDs, a URL argument selects WebImageLoader for template images; otherwise the
      // URI goes to ImageLoader for user photos.
      if ( int_loaderId < 0 ) {
        if ( obj_args.containsKey(LOADER_ARG_URL) ) {
          obj_result = new WebImageLoader(getActivity(), obj_args.getString(LOADER_ARG_URL));
        }
        else {
          Uri obj_imageUri = obj_args.getParcelable(LOADER_ARG_URI);
          obj_result = new ImageLoader(getActivity(), obj_imageUri);
        }
      }
      else if ( int_loaderId == LOADER_ID_BACKGROUND
        || int_loaderId == LOADER_ID_FOREGROUND ) {
        // Background and foreground are platform images named by alias key.
        String str_imageAliaskey = obj_args.getString(LOADER_ARG_ALIASKEY);
        obj_result = new PlatformImageLoader(getActivity(), str_imageAliaskey);
      }
      else {
        // No image loader exists for any other ID.
        obj_result = null;
      }

      return obj_result;
    }

  };


//
// For the implementation of the above declared API.
//

  /**
   * Add a customer image layer with the chosen or taken photo as the lowest layer of the print area.
   *
   * @param obj_data
   *   The image to show in the new CustomerImageLayer.
   */
  protected void newImage(Image obj_data) {
    CustomerImageLayer obj_layer = new CustomerImageLayer(getActivity());
    // The new layer is prepared for a fresh clip before it gets the image.
    obj_layer.resetClipInfo4NextImage(true);
    obj_layer.setImage(obj_data);

    // Width and height 1 at x and y 0 cover the whole print area, since the layout params are
    // fractions of it.
    ComplexPrintarea.LayoutParams lp = new ComplexPrintarea.LayoutParams(1, 1, 0, 0, 0);
    // Index 0 puts the image beneath any text layer, which keeps the image at index 0 and the text
    // at index 1, as the rest of this fragment expects.
    obj_printarea.addView(obj_layer, 0, lp);
    // Clicks reopen the chooser or the image option dialog through onClick(View).
    obj_layer.setOnClickListener(this);
  }



  protected void initPattern(ProductPattern obj_pattern) {
    Log.d(TAG, "initPattern()");

    // Kept both here and in the retained fragment, which is what survives a configuration change.
    obj_productPattern = obj_pattern;
    obj_productFragment.obj_productPattern = obj_pattern;

    obj_printarea.setOverprinted(obj_productPattern.isOverprinted());
    // Width over height; for example, a 2000 by 1500 pattern gives about 1.333.
    obj_printarea.setSideRatio(((float) obj_productPattern.getWidth()) / obj_productPattern.getHeight());
    obj_designerArea.setDesignerAreaConfig(obj_productPattern.getPrintAreaX(), obj_productPattern.getPrintAreaY(), obj_productPattern.getPrintAreaLength());

    ((TextView) getView().findViewById(R.id.txt_productName)).setText(obj_productPattern.getName());

    // Rebuilds the options menu so onCreateOptionsMenu can decide the variants item now that the
    // pattern is known.
    getSherlockActivity().invalidateOptionsMenu();
  }


  /**
   * The order is: store and retain the product, set mask and change listener, load the product
   * images, then build the layers. It must run after initPattern, because image callbacks for the
   * layers read obj_productPattern.
   */
  protected void initProduct(Product obj_product) {
    Log.d(TAG, "initProduct()");

    this.obj_product = obj_product;
    obj_productFragment.obj_product = obj_product;

    // Set image mask of the product.
    obj_printarea.setMask(ImageResourceUtil.getMask(obj_product));

    obj_product.setOnChangeListener(this);

    // Load foreground and background images.
    String str_imageAliaskey = ImageResourceUtil.getForegroundImageResource(obj_product);
    // With no foreground image the loader is destroyed, which clears any earlier image.
    // initLoader, unlike restartLoader, hands back an existing loader's result after recreation
    // instead of loading again.
    if ( str_imageAliaskey == null ) {
      getLoaderManager().destroyLoader(LOADER_ID_FOREGROUND);
    }
    else {
      Bundle args = new Bundle();
      args.putString(LOADER_ARG_ALIASKEY, str_imageAliaskey);
      getLoaderManager().initLoader(LOADER_ID_FOREGROUND, args, obj_imageLoaderCallback);
    }
    str_imageAliaskey = ImageResourceUtil.getBackgroundImageResource(obj_product);
    if ( str_imageAliaskey == null ) {
      getLoaderManager().destroyLoader(LOADER_ID_BACKGROUND);
    }
    else {
      Bundle args = new Bundle();
      args.putString(LOADER_ARG_ALIASKEY, str_imageAliaskey);
      getLoaderManager().initLoader(LOADER_ID_BACKGROUND, args, obj_imageLoaderCallback);
    }

    // Load print area with its definition and its layers.
    PrintAreaMeta obj_paMeta = obj_product.obj_printAreas.get(str_currentPrintArea);
    // Without a front print area, or with no layers in it, the print area stays empty and no
    // layout is requested.
    if (obj_paMeta != null && obj_paMeta.getLayerCount() > 0) {
      // Set print area definition.
      for ( Map.Entry<String, String> obj_entry : obj_paMeta.getDefinitionMap().entrySet() ) {
        obj_printarea.setDefinition(obj_entry.getKey(), obj_entry.getValue());
      }
      // Only this definition entry is also kept in a field.
      str_templateAliaskey = obj_paMeta.getDefinition("templateAliaskey");

      // Add layer view by layer.
      {
        // Counts every layer meta in order; ~index is the loader ID for that position, so the
        // first layer uses -1.
        int int_layerIndex = 0;

        for ( LayerMeta obj_layerMeta : obj_paMeta ) {
          switch ( obj_layerMeta.getType() ) {
            case CustomerImage: {
              CustomerImageMeta obj_customerImage = (CustomerImageMeta) obj_layerMeta;

              CustomerImageLayer obj_customerImageLayer = new CustomerImageLayer(getActivity());

              // Relative position and size.
              float flt_width = ((float) obj_customerImage.int_width.intValue()) / obj_paMeta.int_width;
              float flt_height = ((float) obj_customerImage.int_height.intValue()) / obj_paMeta.int_height;
              float flt_x = ((float) obj_customerImage.int_x.intValue()) / obj_paMeta.int_width;
              float flt_y = ((float) obj_customerImage.int_y.intValue()) / obj_paMeta.int_height;

              // Set clip configuration.
              float flt_sourceX = obj_customerImage.flt_sourceX == null ? 0 : obj_customerImage.flt_sourceX;
              float flt_sourceY = obj_customerImage.flt_sourceY == null ? 0 : obj_customerImage.flt_sourceY;
              float flt_sourceWidth = obj_customerImage.flt_sourceWidth == null ? 0.1f : obj_customerImage.flt_sourceWidth;
              float flt_sourceHeight = obj_customerImage.flt_sourceHeight == null ? 0.1f : obj_customerImage.flt_sourceHeight;
              obj_customerImageLayer.setClip(flt_sourceX, flt_sourceY, flt_sourceWidth, flt_sourceHeight, obj_customerImage.int_sourceRotation == null ? 0 : obj_customerImage.int_sourceRotation.intValue());

              // Set alias key and driver name.
              obj_customerImageLayer.setAliaskey(obj_customerImage.str_aliaskey);
              obj_customerImageLayer.setDrivername(obj_customerImage.str_drivername);

              // Do not use built-in hint logic for this.
              obj_customerImageLayer.setDrawHint(false);

              // Add to printarea.
              ComplexPrintarea.LayoutParams lp = new ComplexPrintarea.LayoutParams(flt_width, flt_height, flt_x, flt_y, 0);
              // Added at the end, so the children keep the order of the layer metas.
              obj_printarea.addView(obj_customerImageLayer, lp);
              obj_customerImageLayer.setOnClickListener(this);

              // Load clip image, if present.
              if (obj_customerImage.obj_uri != null) {

                // Load user data.
                Bundle args = new Bundle();
                args.putParcelable(LOADER_ARG_URI, obj_customerImage.obj_uri);
                getLoaderManager().initLoader(~int_layerIndex, args, obj_imageLoaderCallback);
              }
              break;
            }

            case Scene7Template: {
              Scene7TemplateMeta obj_scene7Template = (Scene7TemplateMeta) obj_layerMeta;

              Scene7TemplateLayer obj_s7Layer = new Scene7TemplateLayer(getActivity());

              // Relative position and size.
              float flt_width = ((float) obj_scene7Template.int_width.intValue()) / obj_paMeta.int_width;
              float flt_height = ((float) obj_scene7Template.int_height.intValue()) / obj_paMeta.int_height;
              float flt_x = ((float) obj_scene7Template.int_x.intValue()) / obj_paMeta.int_width;
              float flt_y = ((float) obj_scene7Template.int_y.intValue()) / obj_paMeta.int_height;

              // Set alias key and driver name.
              obj_s7Layer.setAliaskey(obj_scene7Template.str_aliaskey);
              obj_s7Layer.setDrivername(obj_scene7Template.str_drivername);

              // Set template alias key.
              obj_s7Layer.setTemplateAliaskey(obj_scene7Template.str_templateAliaskey);

              // Apply template variables.
              for ( Map.Entry<String, String> obj_entry : obj_scene7Template.getTemplateVarMap().entrySet() ) {
                obj_s7Layer.setTemplateVar(obj_entry.getKey(), obj_entry.getValue());
              }

              // Add to printarea.
              ComplexPrintarea.LayoutParams lp = new ComplexPrintarea.LayoutParams(flt_width, flt_height, flt_x, flt_y, 0);
              // Template layers get no click or touch listener.
              obj_printarea.addView(obj_s7Layer, lp);

              // Load template image.
              Bundle args = new Bundle();
              // The template URL is read only after the alias key and variables have been set on
              // the layer.
              args.putString(LOADER_ARG_URL, obj_s7Layer.getTemplateUrl());
              getLoaderManager().initLoader(~int_layerIndex, args, obj_imageLoaderCallback);
              break;
            }

            case Text: {
              TextMeta obj_text = (TextMeta) obj_layerMeta;

              TextLayer obj_textLayer = new TextLayer(getActivity());

              // Relative position (size is wrapped).
              float flt_x = ((float) obj_text.int_x.intValue()) / obj_paMeta.int_width;
              float flt_y = ((float) obj_text.int_y.intValue()) / obj_paMeta.int_height;

              obj_textLayer.applyStyleFromMeta(obj_text);

              // Text layers can be dragged through obj_moveDetector.
              obj_textLayer.setOnTouchListener(this);
              // Add to printarea; -2 means wrap content.
              ComplexPrintarea.LayoutParams lp = new ComplexPrintarea.LayoutParams(
                -2.0f, -2.0f, flt_x, flt_y, 0
              );
              // Font size is taken relative to the meta height, so 90 of 600 gives 0.15;
              // onTextEdit applies the same rule with the print area's pixel height.
              lp.relativeFontSize = ((float) obj_text.int_fontSize) / obj_paMeta.int_height;
              obj_printarea.addView(obj_textLayer, lp);

              break;
            }

            default:
              break;
          }

          int_layerIndex++;
        }
      }

      // Request a new layout of the print area.
      obj_printarea.requestLayout();
    }

  }


  /**
   * Starts an activity (image intent chooser).
   */
  protected void openImageIntent() {
      // Determine Uri of camera image to save.
      final File root = new File(Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_DCIM), "designerImages");
      // The camera target lives in a designerImages folder under the public DCIM directory,
      // created on first use.
      if (!root.exists())
          root.mkdirs();
      // A millisecond timestamp names the file. The URI is kept for onActivityResult and saved
      // across recreation by onSaveInstanceState.
      final File file = new File(root, System.currentTimeMillis() + ".jpg");
      obj_tmpOutputFileUri = Uri.fromFile(file);
      // The chooser carries this output URI, and its result returns as SELECT_PHOTO.
      Intent chooserIntent = FilesUtil.openImageIntent(getActivity(), obj_tmpOutputFileUri);
      startActivityForResult(chooserIntent, SELECT_PHOTO);
  }


  /**
   * Show the image options dialog.
   */
  protected void showImageOptionDialog() {
      // One dialog instance is reused. isAdded keeps it from being added twice, and the listener
      // is set on every call because onPause removes it.
      if (obj_imageOptions == null) {
          obj_imageOptions = new ImageOptionDialog();
      }

      if ( !obj_imageOptions.isAdded() ) {
          obj_imageOptions.showStateloss(getFragmentManager(), TAG_IMAGE_OPTIONS);
      }

      obj_imageOptions.setClickListener(this);
  }


  /**
   * Show feature editor.
   */
  protected void showFeatureEditor() {
    // A new editor is built on first use. A detached one is refilled with the current product
    // through reuseInstance, and one still showing is left as it is.
    if (obj_featureEditor == null) {
        obj_featureEditor = FeatureEditor.getInstance(str_productAliaskey, obj_product);
    }
    else if (!obj_featureEditor.isAdded()) {
        FeatureEditor.reuseInstance(obj_featureEditor, str_productAliaskey, obj_product);
    }

    // Open FeatureEditingDialog.
    if ( !obj_featureEditor.isAdded() ) {
      obj_featureEditor.showStateloss(getFragmentManager(), TAG_FEATURE_EDITOR);
    }

    // Set this fragment as edit listener.
    obj_featureEditor.setOnEditListener(this);
  }


  /**
   * Show text editor.
   */
  protected void showTextEditor() {

     // Looks up the text layer by the same rule as onTextEdit and edits its meta; when there is
     // none, fresh defaults are used.
     TextMeta obj_meta = null;
     if (obj_printarea.getChildCount() == 2) {
         TextLayer obj_layer = (TextLayer) obj_printarea.getChildAt(1);
         obj_meta = obj_layer.getMeta();
     } else if (obj_printarea.getChildCount() == 1) {
         PrintAreaLayer pal = (PrintAreaLayer)obj_printarea.getChildAt(0);
         if (pal.getType()==LayerMeta.LayerType.Text) {
             obj_meta = (TextMeta)pal.getMeta();
         }
     }

     boolean is_glassMode = DesignerUtil.isGlassModeProduct(str_productAliaskey);
     if (obj_meta == null) {
        obj_meta = new TextMeta(0, 0, 0, 0, 0);
        // The defaults are a font size of 15% of the measured print area height (so 400 px gives
        // 60), left-aligned Arial, and black text for glass mode products or red otherwise, with
        // an outline colour derived from the text colour.
        obj_meta.int_fontSize = Math.round(obj_printarea.getMeasuredHeight() * 0.15f);
        obj_meta.str_text = "";
        obj_meta.str_fontFamily = "Arial";
        obj_meta.int_align = Gravity.LEFT;
        obj_meta.int_color = is_glassMode ? Color.BLACK : Color.RED;
        obj_meta.int_outlineColor = TextLayer.calcOutlineColor(obj_meta.int_color);
    }

    if (obj_textEditor == null) {
        obj_textEditor = TextEditor.getInstance(obj_meta, is_glassMode);
    } else {
        // A reused editor gets the new meta through its arguments bundle rather than through a new
        // instance.
        obj_textEditor.getArguments().putParcelable(TextEditor.ARG_TEXT_META, obj_meta);
    }

    // Open text editor.
    if ( !obj_textEditor.isAdded() ) {
      obj_textEditor.showStateloss(getFragmentManager(), TAG_CUSTOM_TEXT_EDITOR);
    }

    // Set this fragment as text edit listener.
    obj_textEditor.setOnTextEditListener(this);
  }


  /**
   * Execute save to cart action.
   */
  protected void save2Cart() {
    // Render a preview image of the designer area.
    View obj_view = obj_designerArea;

    Bitmap obj_temp;

    // The whole designer area, product images included, is drawn into a bitmap of its current
    // size. It must be laid out, because createBitmap rejects a zero width or height.
    obj_temp = Bitmap.createBitmap(obj_view.getWidth(), obj_view.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(obj_temp);
    obj_view.draw(c);
    // The preview is 80 dp wide with the view's aspect ratio. For example, density 2 gives 160 px,
    // and an 800 by 600 view then gives a height of 120.
    int int_width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
    float flt_viewAspectRatio = ((float) obj_view.getWidth()) / obj_view.getHeight();
    obj_temp = Bitmap.createScaledBitmap(obj_temp, int_width, (int) (int_width / flt_viewAspectRatio), false);

    // Update print area.
    obj_product.setPrintArea(str_currentPrintArea, obj_printarea.getMeta());

    // Launch save to cart task.
    obj_productFragment.obj_saveAction = new Save2CartAction(getActivity())
      .setHostFragment(this)
      .setParams(int_cartItemId, obj_productPattern, obj_product, obj_temp)
    ;

    // The task is kept in the retained fragment so it outlives a configuration change; host
    // reattachment in onActivityCreated and onResume relies on this.
    obj_productFragment.obj_saveAction.execute();
  }


  @Override
  public void onPause() {
    Log.d(TAG, "onPause()");

    super.onPause();

    // Detach from resources and handle saved state.
    if ( obj_featureEditor != null ) {
      // Detaches the listeners so edits and product changes do not reach a paused fragment;
      // onResume reattaches them.
      obj_featureEditor.setOnEditListener(null);
    }
    if ( obj_product != null ) {
      obj_product.removeOnChangeListener();
    }

    // The host is detached only while the task is still running. This keeps a running task from
    // touching a paused fragment. onActivityCreated or onResume attaches the next host.
    if ( obj_productFragment.obj_saveAction != null && obj_productFragment.obj_saveAction.getStatus() != AsyncTask.Status.FINISHED ) {
      obj_productFragment.obj_saveAction.setHostFragment(null);
    }

    if ( obj_imageOptions != null) {
      obj_imageOptions.removeClickListener();
    }

    if ( obj_textEditor != null) {
        obj_textEditor.removeOnTextEditListener();
    }

  }



  @Override
  public void onStop() {
    Log.d(TAG, "onStop()");

    super.onStop();

  }




  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log.d(TAG, "onSaveInstanceState()");
    super.onSaveInstanceState(outState);

    // Saved only while a camera result is pending.
    if ( obj_tmpOutputFileUri != null ) {
      outState.putParcelable(SAVE_TMP_OUTPUT_FILE_URI, obj_tmpOutputFileUri);
    }

    // The product may not be loaded yet.
    if ( obj_product != null ) {
      // Stores the layers in the retained product so initProduct can rebuild them after
      // recreation.
      obj_product.setPrintArea(str_currentPrintArea, obj_printarea.getMeta());
    }
  }








  /**
   * Worker class to persist or update the customer image to the printable design in shopping cart.
   */
  private static class Save2CartAction extends AsyncTask<Void, Void, Void> {
    // Properties.
    private boolean is_paramsEmpty = true;
    /**
     * Null between onPause and the next onActivityCreated or onResume while the task is still running.
     */
    private Fragment obj_host = null;

    // Set once per constructor call.
    private Context obj_context;
    /**
     * The cart row to update. The constructor sets -1, which means insert, until setParams
     * replaces it.
     */
    private long int_cartItemId;

    // Worker.
    private ProductPattern obj_pattern;
    private Product obj_product;
    private Bitmap obj_previewImage;

    /**
     * Stores the context for the database and the preview folder. Until setParams runs, the task
     * refuses to start.
     */
    public Save2CartAction(Context obj_context) {
      this.obj_context = obj_context; // Context for db operations (OpenHelper).
      int_cartItemId = -1;
    }

    /**
     * Marks the parameters as set, which onPreExecute requires, and returns this for chaining.
     */
    public Save2CartAction setParams(long int_cartItemId, ProductPattern obj_pattern, Product obj_product, Bitmap obj_previewImage) {
      this.obj_pattern = obj_pattern;
      this.obj_product = obj_product;
      this.obj_previewImage = obj_previewImage;
      this.int_cartItemId = int_cartItemId;

      is_paramsEmpty = false;

      return this;
    }

    /**
     * A null host makes onPostExecute do nothing. Returns this for chaining.
     */
    public Save2CartAction setHostFragment(Fragment obj_host) {
      this.obj_host = obj_host;

      return this;
    }

    @Override
    protected void onPreExecute() {
      // This is a programmer issue.
      if ( is_paramsEmpty ) {
        // execute() calls onPreExecute on the calling thread, so this exception surfaces at the
        // execute call before any background work starts.
        throw new IllegalStateException("No parameters have been set.");
      }
    }

    /**
     * Runs off the UI thread: it updates or inserts the cart row, then writes the preview PNG to
     * that row's image path.
     */
    @Override
    protected Void doInBackground(Void... params) {
      // Open the designer database.
      SQLiteDatabase obj_db = OpenHelper.getInstance(obj_context);

      // Preview image file.
      File obj_target = null;

      // This is a cart item update.
      if ( int_cartItemId > 0 ) {
        // Read quantity and preview image path of the cart item.
        Cursor obj_cursor = obj_db.query(
          "pso_cartitems",
          new String[] { "CARTITEM_QUANTITY", "CARTITEM_PREVIEWIMAGE" },
          "_id = ?",
          new String[] { String.valueOf(int_cartItemId) },
          null, null, null
        );
        // When no row matches, nothing is updated and obj_target stays null, so no preview is
        // written.
        if ( obj_cursor.moveToFirst() ) {
          int int_quantity = obj_cursor.getInt(0);

          // Update preview image.
          obj_target = new File(obj_cursor.getString(1));

          // Apply the quantity discount in integer cents.
          float flt_discount = obj_pattern.getDiscount(int_quantity);
          // Prices become integer cents before the discount. For example, a unit price of 19.99
          // and a discount of 0.1 give 10 and 1999 cents and a discount value of 19990; (199900 -
          // 19990) / 100 = 1799.1 rounds to 1799, giving 17.99.
          float flt_unitPrice = obj_pattern.calcOrigUnitPrice(obj_product);
          if ( flt_discount > 0 ) {
            int int_discount = Math.round(100 * flt_discount);
            int int_unitPrice = Math.round(100 * flt_unitPrice);
            int int_discountValue = int_discount * int_unitPrice;

            // Update unit price.
            flt_unitPrice = Math.round(((int_unitPrice * 100 - int_discountValue) / 100.0f)) / 100.0f;
          }

          // The existing preview path is reused, so the new image overwrites the old file.
          DesignerHelper.updateCartItem(obj_db, int_cartItemId, obj_product, flt_unitPrice, obj_target.getPath());
        }
        obj_cursor.close();
      }
      // This is a cart item insert.
      else {
        // Create the preview folder if missing.
        File obj_folder = FolderUtil.cartPreview(obj_context);
        if ( !obj_folder.exists() ) {
          obj_folder.mkdirs();
        }

        // Use the current time for unique naming.
        obj_target = new File(obj_folder, "previewImage" + System.currentTimeMillis() + ".png");

        // Insert the cart item.
        DesignerHelper.insertCartItem(
          obj_db,
          obj_product,
          obj_pattern.getPrice(),
          obj_pattern.calcOrigUnitPrice(obj_product),
          obj_pattern.getName(),
          "",
          obj_target.getPath()
        );
      }

      // Create image file.
      if ( obj_target != null ) {
        // PNG is lossless, so Bitmap.compress ignores the quality value 80.
        FileOutputStream fOut = null;

        try {
          // If the target cannot be opened, the preview is skipped; the cart row is written either
          // way.
          fOut = new FileOutputStream(obj_target);
          obj_previewImage.compress(Bitmap.CompressFormat.PNG,80,fOut);
        }
        catch ( FileNotFoundException e ) {
          // Do nothing.
        }
        finally {
          // The stream is closed whether or not compress succeeded.
          if ( fOut != null ) {
            try {
              fOut.close();
            }
            catch ( IOException e ) {
              // Do nothing.
            }
          }
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // With no host attached, nothing happens here. onActivityCreated or onResume replays this
      // call once a new host is set.
      if ( obj_host != null ) {

        // Runs on the UI thread, or as a replay from the fragment: it opens MainActivity at the
        // cart entry, finishes the designer's activity and plays a slide transition.
        Intent intent = new Intent(obj_host.getActivity(), MainActivity.class);
        intent.putExtra(MainActivity.ARG_ACTION, DrawerNavigation.MENU_ITEM_CART);
        obj_host.startActivity(intent);
        obj_host.getActivity().finish();
        obj_host.getActivity().overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);

      }
    }
  }

//
// Auxiliary classes.
//


  /**
   * Support retained fragment for thread management.
   *
   * Used to retain product and pattern metadata as well as asynchronous tasks for save2cart.
   *
   */
  public static class ProductFragment extends Fragment {
    /**
     * Set by initProduct and initPattern; they outlive the designer fragment across configuration
     * changes.
     */
    public Product obj_product = null;
    public ProductPattern obj_productPattern = null;
    public TemplateDefinition obj_templateDef = null;

    /**
     * The running or finished save task. SimpleDesigner attaches and detaches itself as its host
     * through this field.
     */
    public Save2CartAction obj_saveAction = null;


    public ProductFragment() {
      super();

      // Retaining the instance keeps these fields when the activity is recreated, because the
      // fragment object itself is not destroyed.
      setRetainInstance(true);
    }
  }


  /**
   * This dialog lets the user choose a new image or a clip region of the current image.
   */
  public static class ImageOptionDialog extends DialogFragment implements DialogInterface.OnClickListener {
//
// Attributes
//

    /**
     * List item click listener.
     */
    protected DialogInterface.OnClickListener obj_clickListener;


    public DialogInterface.OnClickListener getClickListener() {
      return obj_clickListener;
    }


    public void setClickListener(DialogInterface.OnClickListener obj_clickListener) {
      this.obj_clickListener = obj_clickListener;
    }


    /**
     * Called from onPause, so clicks made while paused are dropped; onResume or
     * showImageOptionDialog set the listener again.
     */
    public void removeClickListener() {
      obj_clickListener = null;
    }

//
// Methods
//

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
      // The item order defines the which values: 0 for a new image and 1 for a clip region, as
      // SimpleDesigner's dialog onClick expects.
      Dialog obj_result = new AlertDialog.Builder(getActivity())
        .setItems(new String[] { "Neues Bild wählen", "Bildausschnitt wählen"}, this)
        .show()
      ;
      // Tapping outside the dialog dismisses it.
      obj_result.setCanceledOnTouchOutside(true);

      return obj_result;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Signal clicks.
      if ( obj_clickListener != null ) {
        // Clicks that arrive while no listener is set are dropped.
        obj_clickListener.onClick(dialog, which);
      }
    }


    public void showStateloss(FragmentManager obj_manager, String str_tag) {
      // commitAllowingStateLoss lets the dialog be added after the host has saved its state, at
      // the cost that the addition may not be restored.
      obj_manager.beginTransaction().add(this, str_tag).commitAllowingStateLoss();
    }
  }


}
