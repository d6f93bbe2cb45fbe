/*
 * Lets the user design one product: ProductLoader (loader 0) delivers a pattern and product, which
 * initPattern and initProduct turn into print-area layers. When no layers were saved, a
 * TemplateDefLoader supplies the layers instead, built by initTemplate. Layer images come through
 * obj_imageLoaderCallback: the ids ~layerIndex address print-area children, and ids 2 and 3
 * address the background and foreground. Photo picking, clipping, template text and feature
 * editing all feed back into those layers. The retained ProductFragment keeps the pattern,
 * product, template definition and the running Save2CartAction across configuration changes, so
 * onActivityCreated must find or add it before anything else reads it.
 */
package com.fendedex.designer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.ActionMode.Callback;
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
import com.fendedex.designer.components.ProductPattern.ProductFeature;
import com.fendedex.designer.content.ImageLoader;
import com.fendedex.designer.content.PlatformImageLoader;
import com.fendedex.designer.content.ProductLoader;
import com.fendedex.designer.content.TemplateDefLoader;
import com.fendedex.designer.content.WebImageLoader;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.designer.ComplexDesignerArea;
import com.fendedex.designer.designer.ComplexPrintarea;
import com.fendedex.designer.designer.CustomerImageLayer;
import com.fendedex.designer.designer.Image;
import com.fendedex.designer.designer.ImageLayer;
import com.fendedex.designer.designer.PrintAreaLayer;
import com.fendedex.designer.designer.Scene7TemplateLayer;
import com.fendedex.designer.designer.TemplateDefinition;
import com.fendedex.designer.designer.TemplateDefinition.ImagePosition;
import com.fendedex.designer.designer.TemplateDefinition.TextDefinition;
import com.fendedex.designer.util.DesignerUtil;
import com.fendedex.designer.util.FilesUtil;
import com.fendedex.designer.util.FolderUtil;
import com.fendedex.designer.util.ImageResourceUtil;
import com.fendedex.designer.util.PreferencesUtil;
import com.fendedex.designer.valueObjectsNew.CustomerImageMeta;
import com.fendedex.designer.valueObjectsNew.FeatureMeta;
import com.fendedex.designer.valueObjectsNew.LayerMeta;
import com.fendedex.designer.valueObjectsNew.LayerMeta.LayerType;
import com.fendedex.designer.valueObjectsNew.PrintAreaMeta;
import com.fendedex.designer.valueObjectsNew.Product;
import com.fendedex.designer.valueObjectsNew.Scene7TemplateMeta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map.Entry;

/**
 * Fragment to design/maniplate a complex product.
 * Each Product is accessable by <code>bundle.getString(ComplexDesigner.ARG_ALIASKEY)</code>.
 */
public class ComplexDesigner extends SherlockFragment implements LoaderCallbacks<Object>,
   TemplateChooser.OnTemplateSelectedListener, TemplateTextEditor.OnTemplateEditedListener, OnClickListener,
   FeatureEditor.OnFeatureEditListener, Product.OnChangeListener {



   /**
    * Name of fragment argument {@link String} which holds the product_aliaskey
    * which is to be designed.
    */
   public static final String ARG_ALIASKEY = "com.fendedex.designer.fragments.ComplexDesigner.ARG_ALIASKEY";
   /**
    * onCreate treats the mere presence of this key as cart-edit mode. ProductLoader and
    * Save2CartAction receive the id, and Save2CartAction updates an existing cart row only when
    * the id is greater than 0.
    */
   public static final String ARG_EDIT_CART_ID = "com.fendedex.designer.fragments.ComplexDesigner.ARG_EDIT_CART_ID";
   /**
    * Written only by the three-argument getInstance, which accepts values from 0 to 3.
    */
   public static final String ARG_MODE = "com.fendedex.designer.fragments.ComplexDesigner.ARG_MODE";

   /**
    * onSaveInstanceState stores int_imageLayerTarget under this key. A picker or clipper result
    * that arrives after the fragment was recreated can then still reach the layer it was started
    * for.
    */
   private static final String SAVE_IMAGELAYER_TARGET = "com.fendedex.designer.fragments.ComplexDesigner.SAVE_IMAGELAYER_TARGET";
   /**
    * The camera result intent may be null, in which case onActivityResult falls back to the URI
    * stored under this key. The URI therefore has to outlive a recreation of the fragment while
    * the camera app is open.
    */
   private static final String SAVE_TMP_OUTPUT_FILE_URI = "com.fendedex.designer.fragments.ComplexDesigner.SAVE_TMP_OUTPUT_FILE_URI";

   /**
    * Argument keys for obj_imageLoaderCallback. For a negative id, a URL key selects
    * WebImageLoader and otherwise the URI key selects ImageLoader. For ids 2 and 3, the aliaskey
    * key selects PlatformImageLoader.
    */
   private static final String LOADER_ARG_URI = "LOADER_ARG_URI";
   private static final String LOADER_ARG_ALIASKEY = "LOADER_ARG_ALIASKEY";
   private static final String LOADER_ARG_URL = "LOADER_ARG_URL";

   /** Loader id for loading the product information. */
   private static final int LOADER_ID_PATTERNPRODUCT = 0;
   /** Loader id for loading a template. */
   private static final int LOADER_ID_TEMPLATE = 1;

   /** Loader id of the loader loading the background image
    * of the design. */
   private static final int LOADER_ID_BACKGROUND = 2;
   /** Loader id of the loader loading the foreground image
    * of the design. */
   private static final int LOADER_ID_FOREGROUND= 3;

   /**
    * Action request code for selecting a photo.
    */
   protected static final int SELECT_PHOTO = 100;

   /**
    * Action requets code for taking a photo.
    */
   protected static final int TAKE_PHOTO = 200;

   /**
    * Action requets code for selecting the clip region on 
    * the selected photo.
    */
   protected static final int SELECT_CLIP_REGION = 300;

   /**
    * Tag.
    */
   private static final String TAG = "ComplexDesigner";

   /**
    * The same tags are used when the dialogs are shown and when onActivityCreated looks them up
    * again after recreation. Without matching tags, the recreated dialogs would never get this
    * fragment back as their listener in onResume.
    */
   protected static final String TAG_FEATURE_EDITOR = "TAG_FEATURE_EDITOR";
   protected static final String TAG_TEMPLATE_CHOOSER = "TAG_TEMPLATE_CHOOSER";
   protected static final String TAG_TEMPLATE_TEXT_EDITOR = "TAG_TEMPLATE_TEXT_EDITOR";

   /**
    * aliaskey of the product which is being designed. (Obtained
    * by fragment argument).
    */
   protected String str_productAliaskey;

   /**
    * aliaskey of the selected template.
    */
   protected String str_templateAliaskey;

   /**
    * Loader ids 0 to 6 share one LoaderManager with the image-layer loaders. They stay apart
    * because every id here is non-negative, while ~layerIndex is always negative (layer 0 gives
    * -1, layer 3 gives -4).
    */
   private static final int LOADER_ID_PATTERN = 4;
   private static final int LOADER_ID_CARTITEM = 5;
   private static final int LOADER_ID_TEMPLATEDEF = 6;

   /**
    * True if data have to be loaded from cart.
    */
   protected boolean is_editCartItem = false;

   /**
    * Id of the product_cartItem to be loaded.
    */
   protected long int_cartItemId = -1;

   /**
    * Currently active print area. ( "front" is the only possible value!
    */
   protected final String str_currentPrintArea = "front";

   /**
    * A retained fragment which holds data like the {@link ProductPattern},
    * the {@link Product} and a {@link TemplateDefinition}.
    * The loaded data is held between configuration changes
    * in order to avoid reloading the data.
    */
   protected ProductFragment obj_productFragment = null;

   /**
    * The displayed complex designer area which consists of two
    * components: The Grey-Transparency and the Printarea; 
    */
   protected ComplexDesignerArea obj_designerArea;

   /**
    * The printarea which is a child of the 
    * {@link ComplexDesignerArea}.
    */
   protected ComplexPrintarea obj_printarea;

   /**
    * The designer product pattern of the design.
    */
   protected ProductPattern obj_productPattern;

   /**
    * The product which is being designed in this designer.
    */
   protected Product obj_product;

   /** Temp image output file*/
   protected Uri obj_tmpOutputFileUri = null;

   /** Clicked image layer */
   protected int int_imageLayerTarget = -1;

   /** high traffic mode */
   protected boolean is_highTrafficMode = true;

   /** Google analtics tracker */
   private Tracker obj_gaTracker;

   /**
    * Each stays null until its dialog is first shown or found by tag. When non-null, the instance
    * is reused: its arguments are overwritten and it is shown again only if not already added.
    */
   protected TemplateChooser obj_templateChooser = null;
   protected TemplateTextEditor obj_templateTextEditor = null;
   protected FeatureEditor obj_featureEditor = null;

   /**
    * Creates a new instance of an {@link ComplexDesigner}. The
    * bundle of the fragment will have the <code>ComplexDesigner.ARG_ALIASKEY</code>
    * set.
    * @param str_productAliaskey the aliaskey of the design to generate the designer for.
    * @return the generated designer.
    */
   public static ComplexDesigner getInstance(String str_productAliaskey) {
      // Without ARG_EDIT_CART_ID, onCreate leaves is_editCartItem false and int_cartItemId at -1,
      // so Save2CartAction takes its insert branch and creates a new cart row.
      ComplexDesigner obj_result = new ComplexDesigner();
      Bundle obj_arguments = new Bundle();
      obj_arguments.putString(ARG_ALIASKEY, str_productAliaskey);
      obj_result.setArguments(obj_arguments);
      return obj_result;
   }

   /**
    * Creates a new instance of an {@link ComplexDesigner}. The
    * bundle of the fragment will have the <code>ComplexDesigner.ARG_ALIASKEY</code>
    * set. Furthermore the <code>ARG_EDIT_CART_ID</code> will be set to the given
    * <code>int_cartId</code>. This causes the fragment to load the 
    * designer settings of the related cart item.
    * @param str_productAliaskey the aliaskey of the design to generate the designer for.
    * @return the generated designer.
    */
   public static ComplexDesigner getInstance(String str_productAliaskey,
      long int_cartId) {

      // The cart id reaches ProductLoader through int_cartItemId, and later Save2CartAction, which
      // updates that row instead of inserting one.
      ComplexDesigner obj_result = new ComplexDesigner();
      Bundle obj_arguments = new Bundle();
      obj_arguments.putString(ARG_ALIASKEY, str_productAliaskey);
      obj_arguments.putLong(ARG_EDIT_CART_ID, int_cartId);
      obj_result.setArguments(obj_arguments);
      return obj_result;
   }


   public static ComplexDesigner getInstance(
      String str_productAliaskey, int int_mode, long int_cartId) {
      // Only modes 0 to 3 pass; for example 4 or -1 throws IllegalArgumentException before any
      // fragment exists. This variant always writes ARG_EDIT_CART_ID as well, so the fragment
      // starts in cart-edit mode even when the id is -1.
      if (int_mode <0 || int_mode > 3) {
         throw new IllegalArgumentException("Unknown Mode!");
      }
      ComplexDesigner obj_result = new ComplexDesigner();
      Bundle obj_arguments = new Bundle();
      obj_arguments.putString(ARG_ALIASKEY, str_productAliaskey);
      obj_arguments.putLong(ARG_EDIT_CART_ID, int_cartId);
      obj_arguments.putInt(ARG_MODE, int_mode);
      obj_result.setArguments(obj_arguments);
      return obj_result;
   }

   /**
    * Create a ComplexDesigner.
    */
   public ComplexDesigner() {

   }

   //inherited methods -------------------------------------------------------------------------------------------
   @Override
   public void onCreate(Bundle savedInstanceState) {
      Log.d(TAG, "onCreate()");
      super.onCreate(savedInstanceState);

      // Fetched once per creation and used for every analytics event sent from the menu, the
      // action mode and the image loader callback.
      obj_gaTracker = PsoApplication.getGaTracker();

       
      // Read out bundle info and setup fragment
      Bundle args = getArguments();
      // getArguments() is non-null only when the fragment came from a getInstance factory, which
      // this line relies on. The product aliaskey read here drives background colors, glass mode,
      // loaders and the template chooser.
      this.str_productAliaskey = args.getString(ARG_ALIASKEY);
      if (args.containsKey(ARG_EDIT_CART_ID)) {
         this.is_editCartItem = true;
         this.int_cartItemId = args.getLong(ARG_EDIT_CART_ID);
      }

      // restore state
      if (savedInstanceState != null) {
         // A missing key restores -1, meaning no layer is targeted. The URI stays null when none
         // was saved, because onSaveInstanceState writes it only when set.
         this.int_imageLayerTarget = savedInstanceState.getInt(SAVE_IMAGELAYER_TARGET, -1);
         this.obj_tmpOutputFileUri = savedInstanceState.getParcelable(SAVE_TMP_OUTPUT_FILE_URI);
      }

      // Needed so onCreateOptionsMenu runs. initPattern later invalidates the menu to recompute
      // the variants item.
      setHasOptionsMenu(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
      Log.d(TAG, "onCreateView()");
      // obj_designerArea and obj_printarea are captured here, and every later step uses them. The
      // framework runs onCreateView before onActivityCreated, so they are set when the loaders and
      // initPattern first touch them.
      View obj_view = inflater.inflate(R.layout.fragment_complexdesigner, container, false);
      obj_designerArea = (ComplexDesignerArea) obj_view.findViewById(R.id.viw_designer);
      obj_printarea = obj_designerArea.getPrintArea();
      return obj_view;
   }

   @Override
   public void onViewCreated(View obj_view, Bundle savedInstanceState) {
      Log.d(TAG, "onViewCreated()");
      super.onViewCreated(obj_view, savedInstanceState);

      // These first colors and modes follow the product aliaskey alone. The image loader callback
      // changes the print-area color again once a background or foreground image has finished
      // loading or failed.
      if (DesignerUtil.isWhiteBgProduct(str_productAliaskey)) {
         obj_printarea.setBgColor(Color.WHITE);
      }

      if (DesignerUtil.isGlassModeProduct(str_productAliaskey)) {
         obj_printarea.setGlassMode(true);
         obj_designerArea.setBackgroundResource(R.drawable.blackgradientbg);
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      Log.d(TAG, "onActivityCreated()");
      super.onActivityCreated(savedInstanceState);

      // Read on every activity creation; it decides how the crop action computes the minimum clip
      // size passed to ImageClipperActivity.
      is_highTrafficMode = PreferencesUtil.isHighTaffic(getActivity());
      FragmentManager obj_manager = getFragmentManager();

      // The fragment under the tag "productFragment" survives configuration changes because it
      // retains its instance. The object is used directly after the asynchronous commit, so its
      // fields are usable at once even before the transaction runs.
      obj_productFragment = (ProductFragment) obj_manager.findFragmentByTag("productFragment");
      if (obj_productFragment == null) {
         obj_productFragment = new ProductFragment();
         obj_manager.beginTransaction().add(obj_productFragment, "productFragment").commit();
      }

      // A save that finished while no host was attached never navigated. Attaching this fragment
      // first and then replaying onPostExecute sends the user on to the cart, because
      // onPostExecute does nothing without a host.
      if (obj_productFragment.obj_saveAction != null) {
         obj_productFragment.obj_saveAction.setHostFragment(this);
         
         if (obj_productFragment.obj_saveAction.getStatus() == AsyncTask.Status.FINISHED) {
            obj_productFragment.obj_saveAction.onPostExecute(null);
         }
      }

      // A null pattern means nothing was loaded yet, so loader 0 fetches pattern and product
      // together. Otherwise the retained objects are reused without reloading. initPattern must
      // run before initProduct so the side ratio and print-area config are in place when layers
      // are added.
      if (obj_productFragment.obj_productPattern == null) {
         getLoaderManager().initLoader(LOADER_ID_PATTERNPRODUCT, null, this);
      } else {
         initPattern(obj_productFragment.obj_productPattern);
         initProduct(obj_productFragment.obj_product);
      }

      // Each lookup is null when that dialog is not currently shown; onResume reattaches listeners
      // only to the ones found.
      obj_templateChooser = (TemplateChooser) obj_manager.findFragmentByTag(TAG_TEMPLATE_CHOOSER);
      obj_templateTextEditor = (TemplateTextEditor) obj_manager.findFragmentByTag(TAG_TEMPLATE_TEXT_EDITOR);
      obj_featureEditor = (FeatureEditor) obj_manager.findFragmentByTag(TAG_FEATURE_EDITOR);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // The variants item becomes visible when at least one feature offers more than one option.
      // For example, features with 1 and 3 options give true, while features with only 1 option
      // each give false. Before the pattern is loaded, the item keeps its visibility from the menu
      // resource.
      inflater.inflate(R.menu.fragment_complex_designer_template, menu);

      if (obj_productPattern != null) {
         boolean is_doShowOption = false; 
         if (obj_productPattern.hasFeatures()) {
            for (ProductFeature obj_feature : obj_productPattern.getFeatures()) {
               is_doShowOption |= (obj_feature.getFeatureOptions().size() > 1);             
            }
         }

         MenuItem obj_variantsOption = menu.findItem(R.id.menu_variants);
         obj_variantsOption.setVisible(is_doShowOption);
      }
   }

   @Override
   public void onStart() {
      Log.d(TAG, "onStart()");
      super.onStart();


   }

   @Override
   public void onActivityResult(int int_requestId, int int_resultId, Intent obj_data) {
      Log.d(TAG, "onActivityResult()");
      Bundle obj_loaderArguments;
      // Results are processed only when a target layer was recorded and the user confirmed. A
      // cancelled picker, or a target reset to -1 by the action mode ending, leaves the layers
      // untouched.
      if (int_imageLayerTarget > -1 && int_resultId == Activity.RESULT_OK) {

         switch (int_requestId) {
            // The extras come from ImageClipperActivity, and each absent extra defaults to 0. The
            // clip is applied to the layer at the recorded target index.
            case SELECT_CLIP_REGION:
               CustomerImageLayer obj_layer = (CustomerImageLayer) obj_printarea.getChildAt(int_imageLayerTarget);
               obj_layer.setClip(
                  obj_data.getFloatExtra("sourceX", 0),
                  obj_data.getFloatExtra("sourceY", 0),
                  obj_data.getFloatExtra("sourceWidth", 0),
                  obj_data.getFloatExtra("sourceHeight", 0),
                  obj_data.getIntExtra("sourceRotation", 0));
               break;

            case SELECT_PHOTO:
            case TAKE_PHOTO:
            // Both photo request codes and any unknown code share this branch. A null intent or
            // the image-capture action is treated as a camera result, which takes the URI prepared
            // in openImageIntent because the camera writes there instead of returning data.
            default:

               boolean isCamera = (obj_data == null || android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(obj_data.getAction()));
               Uri selectedImage;
               if(isCamera){
                  selectedImage = obj_tmpOutputFileUri;
               }else{
                  selectedImage = obj_data.getData();
               }

               if (selectedImage != null) {
                  // Only content URIs are checked with FilesUtil.isValidUri; file URIs skip the
                  // check. When the check fails, a notice dialog is shown and no loader starts.
                  if ("content".equals(selectedImage.getScheme()) && !FilesUtil.isValidUri(selectedImage)) {
                     // we can not open this uri!
                     NotifyDialog.getInstance(
                        null, 
                        "Das gewählte Bild konnte nicht geöffnet werden."
                     ).showStateloss(
                        getFragmentManager(), 
                        "notOpenable"
                     );
                  } else {
                     // resetClipInfo4NextImage(true) runs before the loader restarts, so the layer
                     // is already reset when the new image is set in onLoadFinished.
                     View obj_view = obj_printarea.getChildAt(int_imageLayerTarget);
                     if (obj_view != null && obj_view instanceof CustomerImageLayer) {
                        ((CustomerImageLayer)obj_view).resetClipInfo4NextImage(true);
                     }

                     obj_loaderArguments = new Bundle();
                     obj_loaderArguments.putParcelable(LOADER_ARG_URI, selectedImage);
                     // restartLoader rather than initLoader, so a new pick for the same layer
                     // replaces the earlier load instead of redelivering it; target 2 gives id ~2
                     // = -3. In onLoadFinished, the index matches int_imageLayerTarget, which
                     // clicks the layer and opens the image action mode.
                     getLoaderManager().restartLoader(~int_imageLayerTarget, obj_loaderArguments, obj_imageLoaderCallback);

                     // Once consumed, the camera URI is cleared. A later camera result without a
                     // fresh openImageIntent then finds null and loads nothing.
                     obj_tmpOutputFileUri = null;
                  }
               }

               break;
         }
      }

   }

   @Override
   public void onResume() {
      Log.d(TAG, "onResume()"); 
      super.onResume();
      // The dialog fragments found by tag in onActivityCreated, and the product, get this fragment
      // back as their listener. onPause removes it, so a paused designer receives no callbacks.
      if (obj_templateChooser != null) {
         obj_templateChooser.setOnTemplateSelectedListener(this);
      }

      if (obj_templateTextEditor != null) {
         obj_templateTextEditor.setOnTemplateEditedListener(this);
      }

      if (obj_featureEditor != null) {
         obj_featureEditor.setOnEditListener(this);
      }

      // onPause removed the product's listener, so variant changes reach this fragment again.
      if (obj_product != null) {
         obj_product.setOnChangeListener(this);
      }

      // onPause detached a running save. It gets this host back, and one that finished meanwhile
      // goes on to the cart now, unless onActivityCreated has done so already.
      if (obj_productFragment.obj_saveAction != null && !getActivity().isFinishing()) {
         obj_productFragment.obj_saveAction.setHostFragment(this);
         if (obj_productFragment.obj_saveAction.getStatus() == AsyncTask.Status.FINISHED) {
            obj_productFragment.obj_saveAction.onPostExecute(null);
         }
      }
   }

   @Override
   public void onClick(View v) {
      // Taps are ignored while the image action mode is open. Only CustomerImageLayer children get
      // this listener from initProduct and initTemplate, so the cast holds for taps.
      if (obj_actionMode == null) {
          PrintAreaLayer obj_layer = (PrintAreaLayer)v;
          
         switch (obj_layer.getType()) {
            case CustomerImage:
               // The child index stored here is the index that onActivityResult and the crop
               // action use with getChildAt. It also becomes loader id ~index.
               int_imageLayerTarget = obj_printarea.indexOfChild(v);
               CustomerImageLayer obj_customerImageLayer = (CustomerImageLayer)obj_layer;

               // An empty layer goes straight to the picker. A filled one is selected and gets the
               // action mode that offers replacing or cropping its image.
               if (obj_customerImageLayer.getImage() == null) {
                  openImageIntent();
               } else {
                  obj_printarea.setSelectedLayer(v);
                  obj_actionMode = getSherlockActivity().startActionMode(obj_templateImageActionModeCallback);
               }
               break;

            default:
               break;
         }
      }
   }

   /**
    * Writes one cart row and its preview PNG off the main thread. ProductFragment holds it so it
    * outlives the fragment that started it. setParams must be called before execute, or
    * onPreExecute throws IllegalStateException. Lifecycle methods swap the host so navigation only
    * happens from an attached fragment.
    */
   private static class Save2CartAction extends AsyncTask<Void, Void, Void> {

      private Context obj_context;
      private Product obj_product;
      private ProductPattern obj_pattern;
      private Bitmap obj_previewImage;

      /**
       * Flips to false only in setParams; onPreExecute checks it.
       */
      private boolean is_paramsEmpty = true;
      private Fragment obj_host = null;

      private long int_cartItemId;

      public Save2CartAction(Context obj_context) {
         this.obj_context = obj_context;
         this.int_cartItemId = -1;
      }

      /**
       * Returns this so the call can be chained with setHostFragment before execute. A cart item
       * id greater than 0 selects the update branch; -1 or 0 inserts a new row.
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
       * A null host makes onPostExecute do nothing. onPause sets null while the task runs, and
       * onActivityCreated or onResume restore a host.
       */
      public Save2CartAction setHostFragment(Fragment obj_host) {
         this.obj_host = obj_host;
         return this;
      }

      @Override
      protected void onPreExecute() {
         if (is_paramsEmpty) {
            throw new IllegalStateException("No parameters have been set.");
         }
      }

      @Override
      protected Void doInBackground(Void... params) {
         // Both branches write through this one database handle from OpenHelper.getInstance.
         SQLiteDatabase obj_db = OpenHelper.getInstance(obj_context);
         File obj_previewImageFile = null;

         //get count parameter
         int int_count;
         float flt_unitPrice;

         // Only ids greater than 0 update. When no row matches, nothing is written and
         // obj_previewImageFile stays null, so no preview file is produced either.
         if (int_cartItemId > 0) {
            Cursor obj_cursor = obj_db.query(
               "pso_cartitems",
               new String[] { "CARTITEM_QUANTITY", "CARTITEM_PREVIEWIMAGE"},
               "_id = ?",
               new String[] { String.valueOf(int_cartItemId) },
               null,
               null,
               null);

            if (obj_cursor.moveToFirst()) {
               int_count = obj_cursor.getInt(0);
               // The update reuses the stored preview path, so the new PNG overwrites the old
               // preview instead of adding a file.
               obj_previewImageFile = new File(obj_cursor.getString(1));

               // The discount for the stored quantity is treated as a fraction and applied in
               // whole cents. Example: price 19.99 and discount 0.15 give 15 and 1999, with
               // 15*1999 = 29985. Then (199900 - 29985)/100 = 1699.15, which rounds to 1699, so
               // the unit price becomes 16.99. A discount of 0 leaves the original unit price.
               float flt_discount = obj_pattern.getDiscount(int_count);

               flt_unitPrice = obj_pattern.calcOrigUnitPrice(obj_product);
               if (flt_discount > 0) {
                  int int_discount = Math.round(100*flt_discount);
                  int int_unitPrice = Math.round(100*flt_unitPrice);
                  int int_discountValue = int_discount*int_unitPrice;
                  flt_unitPrice = Math.round((int_unitPrice*100 - int_discountValue)/100f)/100f;
               }

               DesignerHelper.updateCartItem(
                  obj_db,
                  int_cartItemId,
                  obj_product,
                  flt_unitPrice,
                  obj_previewImageFile.getPath()
                  );
            }
            obj_cursor.close();
         } else {
            // The insert branch creates the preview folder if needed and names the file with the
            // current time in milliseconds. The row is written before the PNG. insertCartItem gets
            // the pattern price and the original unit price, with no quantity discount applied
            // here.
            File obj_previewImageFolder = FolderUtil.cartPreview(obj_context);
            if (!obj_previewImageFolder.exists()) {
               obj_previewImageFolder.mkdirs();
            }

            obj_previewImageFile = new File(obj_previewImageFolder, "previewImage"+System.currentTimeMillis() + ".png");

            DesignerHelper.insertCartItem(
               obj_db,
               obj_product,
               obj_pattern.getPrice(),
               obj_pattern.calcOrigUnitPrice(obj_product),
               obj_pattern.getName(),
               "",
               obj_previewImageFile.getPath());
         }

         // PNG is lossless, so Bitmap.compress ignores the quality 80. If the file can't be
         // opened, the exception is swallowed and the cart row written above stays.
         if (obj_previewImageFile != null) {
            FileOutputStream fOut = null;
            try {
               fOut = new FileOutputStream(obj_previewImageFile);
               obj_previewImage.compress(Bitmap.CompressFormat.PNG, 80, fOut);
            } catch (FileNotFoundException e) {
            } finally {
               if (fOut != null) {
                  try {
                     fOut.close();
                  } catch (IOException e) {}
               }
            }
         }
         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         // With no host attached nothing happens here, and ComplexDesigner calls this again once
         // it is reattached. Otherwise MainActivity opens on the cart and the designer activity
         // finishes.
         if (obj_host != null) {
            Intent intent = new Intent(obj_host.getActivity(), MainActivity.class);
            intent.putExtra(MainActivity.ARG_ACTION, DrawerNavigation.MENU_ITEM_CART);
            obj_host.startActivity(intent);
            obj_host.getActivity().finish();
            obj_host.getActivity().overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
         }
      }

   }

   //Actionbar Menu
   @Override
   public boolean onOptionsItemSelected(MenuItem obj_item) {
      switch (obj_item.getItemId()) {

         case R.id.menu_selectImage:
            obj_gaTracker.send(
               MapBuilder.createEvent(
                  "button_press",
                  "edit_image",
                  null,
                  null).build());

            // The first child of the print area gets a programmatic click, running the same
            // onClick path as a tap. With a template this is its first image position, since the
            // template layer is added last.
            obj_printarea.getChildAt(0).performClick();
            break;

         case R.id.menu_variants:
            obj_gaTracker.send(
               MapBuilder.createEvent(
                  "button_press",
                  "edit_feature",
                  null,
                  null).build());
            // A new FeatureEditor is built on each press and replaces the stored reference. The
            // listener is set directly because onResume will not run for this dialog.
            obj_featureEditor = FeatureEditor.getInstance(str_productAliaskey, obj_product);
            obj_featureEditor.setOnEditListener(this);
            obj_featureEditor.show(getFragmentManager(), TAG_FEATURE_EDITOR);
            break;

         case R.id.menu_cart:
            // validate fragment input ... just for these parameters!
            int int_layerCount = obj_printarea.getChildCount();
            for (int int_layerIndex = 0; int_layerIndex < int_layerCount; int_layerIndex++) {
               PrintAreaLayer obj_printAreaLayer = (PrintAreaLayer) obj_printarea.getChildAt(int_layerIndex);

               if (obj_printAreaLayer.getType() == LayerType.CustomerImage) {
                  Image obj_data = ((CustomerImageLayer) obj_printAreaLayer).getImage();

                  if (obj_data == null || obj_data.obj_source == null) {
                     NotifyDialog.getInstance(
                        null, 
                        "Sie haben noch kein eigenes Foto " +
                           "eingefügt.\n" +
                           "Bitte fügen Sie ein Foto in den Platzhalter ein."
                     ).showStateloss(
                        getFragmentManager(), 
                        "notify"
                     );

                     return true;
                  }
               }
            }

            // The template's default text values are compared with those of the last child, the
            // Scene7 layer. When any of them is unchanged, the dialog lets the user either save
            // anyway or edit the text.
            if (obj_productFragment.obj_templateDef != null && obj_productFragment.obj_templateDef.aObj_textDefinition != null) {
               // initTemplate adds the template layer after all image layers, so the last child is
               // taken as that layer. Example: defaults A and B, with the user changing only A. B
               // still equals its default, is_modified ends false, and the dialog appears.
               Scene7TemplateLayer obj_s7Layer = (Scene7TemplateLayer) obj_printarea.getChildAt(int_layerCount-1);
               boolean is_modified = true;
               for (TextDefinition obj_textDef : obj_productFragment.obj_templateDef.aObj_textDefinition) {
                  is_modified &= !TextUtils.equals(obj_textDef.str_value, obj_s7Layer.getTemplateVar(obj_textDef.str_key));
               }

               if (!is_modified) {
                  // text is unchanged -> ask the user how to go on
                  new AlertDialog.Builder(this.getActivity())
                  .setMessage("Sie haben nicht alle Textfelder bearbeitet!")
                  .setPositiveButton("In den Warenkorb", obj_cartDialogListener)
                  .setNegativeButton("Text bearbeiten", obj_cartDialogListener)
                  .show();
                  
                  // The break skips save2Cart; obj_cartDialogListener then either saves or opens
                  // the text editor, depending on the button.
                  break;
               }
            }

            save2Cart();

            break;

         case R.id.menu_templateText:
            obj_gaTracker.send(
               MapBuilder.createEvent(
                  "button_press",
                  "edit_templateText",
                  null,
                  null).build());
            showTemplateTextEditor();
            break;

         case R.id.menu_selectTemplate:
            obj_gaTracker.send(
               MapBuilder.createEvent(
                  "button_press",
                  "select_template",
                  null,
                  null).build());
            
            // An existing chooser is reused with its template argument updated to the current
            // template. isAdded prevents showing a dialog fragment that is already on screen.
            if (obj_templateChooser == null) {
               obj_templateChooser = TemplateChooser.getInstance(str_productAliaskey, str_templateAliaskey);
            } else {
               obj_templateChooser.getArguments().putString(TemplateChooser.ARG_TEMPLATE_ALIASKEY, str_templateAliaskey);
            }

            obj_templateChooser.setOnTemplateSelectedListener(this);
            if (!obj_templateChooser.isAdded()) {
               obj_templateChooser.show(getFragmentManager(), TAG_TEMPLATE_CHOOSER);
            }
            break;

         default:
            return super.onOptionsItemSelected(obj_item);
      }

      return true;
   }

   //Loader Callback Methods -------------------------------------------------------------------------------------------
   @Override
   public Loader<Object> onCreateLoader(int int_loaderId, Bundle obj_loaderAguments) {
      // Only ids 0 and 1 are created here; any other id returns null. With null arguments,
      // TemplateDefLoader is built from the product aliaskey with flag true; otherwise it uses the
      // aliaskey that onTemplateSelect put under "templateAliaskey".
      Log.d(TAG, "onCreateLoader( "+int_loaderId+" )");
      AsyncTaskLoader<?> obj_loader = null;

      switch (int_loaderId) {
         case LOADER_ID_PATTERNPRODUCT:
            obj_loader = new ProductLoader(
               getActivity(), 
               str_productAliaskey,
               int_cartItemId
            );
            break;
         case LOADER_ID_TEMPLATE:
            if (obj_loaderAguments == null) {
               obj_loader = new TemplateDefLoader(getActivity(), str_productAliaskey, true);
            } else {
               obj_loader = new TemplateDefLoader(getActivity(), obj_loaderAguments.getString("templateAliaskey"));
            }

            break;
      }

      return (Loader<Object>) obj_loader;
   }

   @Override
   public void onLoadFinished(Loader<Object> obj_loader, Object obj_data) {
      // Loader 0 delivers a Pair of pattern and product; loader 1 delivers a TemplateDefinition,
      // which replaces the layers.
      int int_loaderId = obj_loader.getId();
      Log.d(TAG, "onLoadFinished( "+int_loaderId+" )");

      switch (int_loaderId) {
         case LOADER_ID_PATTERNPRODUCT:
            @SuppressWarnings("unchecked")
            Pair<ProductPattern, Product> obj_patternAndProduct = (Pair<ProductPattern, Product>) obj_data;
            initPattern(obj_patternAndProduct.first);
            initProduct(obj_patternAndProduct.second);
            break;

         case LOADER_ID_TEMPLATE:
            TemplateDefinition obj_templateDef = (TemplateDefinition) obj_data;
            initTemplate(obj_templateDef);
            break;
      }

      // The loader is destroyed once its result is used, so it is delivered once. Later
      // recreations take the data from ProductFragment instead. A redelivery would run initProduct
      // or initTemplate again, and initProduct adds its layers again.
      getLoaderManager().destroyLoader(int_loaderId);
   }

   @Override
   public void onLoaderReset(Loader<Object> obj_loader) {
      Log.d(TAG, "onLoaderReset( "+obj_loader.getId()+" )");
   }

   //TemplateChooser.OnTemplateSelectedListener Methods -------------------------------------------------------------------------------------------
   @Override
   public void onTemplateSelectCancel() {
   }

   @Override
   public void onTemplateSelect(long int_templateId, String str_templateAliaskey) {
      // The template id is not used; only the aliaskey travels to the loader. restartLoader forces
      // a fresh load each time, and initTemplate then clears every layer, including placed photos
      // and edited text.
      Bundle obj_args = new Bundle();
      obj_args.putString("templateAliaskey", str_templateAliaskey);
      getLoaderManager().restartLoader(LOADER_ID_TEMPLATE, obj_args, this);
   }

   //TemplateTextEditor.OnTemplateEditedListener Methods -------------------------------------------------------------------------------------------
   @Override
   public void onTemplateTextEditCancel() {
   }

   @Override
   public void onTemplateTextEdit(HashMap<String, String> obj_map) {
      // The template layer is the last child; e.g. with three children its index is 2 and its
      // loader id ~2 = -3. The URL key makes onCreateLoader build a WebImageLoader for the
      // regenerated template URL. onLoadFinished skips the resolution check for template layers.
      int int_layerId = obj_printarea.getChildCount()-1;
      Scene7TemplateLayer obj_layer = (Scene7TemplateLayer) obj_printarea.getChildAt(int_layerId);
      for (Entry<String, String> obj_entry : obj_map.entrySet()) {
         obj_layer.setTemplateVar(obj_entry.getKey(), obj_entry.getValue());
      }

      Bundle obj_arguments = new Bundle();
      obj_arguments.putString(LOADER_ARG_URL, obj_layer.getTemplateUrl());
      getLoaderManager().restartLoader(~int_layerId, obj_arguments, obj_imageLoaderCallback);
   }

   @Override
   public void onFeatureEditCancel() {
   }

   @Override
   public void onFeatureEdit(FeatureMeta[] obj_features) {
      // Each edited feature is written into the product in the order given; nothing in the view is
      // redrawn here.
      for (FeatureMeta obj_feature : obj_features) {
         obj_product.setFeature(obj_feature);
      }
   }

   @Override
   public void onFeatureChange(Product obj_product, FeatureMeta obj_feature) {
      // iphone has to act different!
      if (obj_product.str_aliaskey.endsWith("case") &&
         !obj_product.str_aliaskey.equals("iphonecase")) {

         String str_imageAliaskey = ImageResourceUtil.getForegroundImageResource(obj_product);
         if (str_imageAliaskey == null) {
            getLoaderManager().destroyLoader(LOADER_ID_FOREGROUND);
         } else {
            Bundle obj_loaderArguments = new Bundle();
            obj_loaderArguments.putString(ComplexDesigner.LOADER_ARG_ALIASKEY, str_imageAliaskey);
            getLoaderManager().restartLoader(LOADER_ID_FOREGROUND, obj_loaderArguments, obj_imageLoaderCallback);
         }
      } else if (obj_product.str_aliaskey.equals("glassnecklace") || 
         obj_product.str_aliaskey.equals("glasspendant") || 
         obj_product.str_aliaskey.equals("glosscup") || 
         obj_product.str_aliaskey.equals("engravedlantern")) {

         String str_imageAliaskey = ImageResourceUtil.getBackgroundImageResource(obj_product);
         if (str_imageAliaskey == null) {
            getLoaderManager().destroyLoader(LOADER_ID_BACKGROUND);
         } else {
            Bundle obj_loaderArguments = new Bundle();
            obj_loaderArguments.putString(ComplexDesigner.LOADER_ARG_ALIASKEY, str_imageAliaskey);
            getLoaderManager().restartLoader(LOADER_ID_BACKGROUND, obj_loaderArguments, obj_imageLoaderCallback);
         }}
      else if (obj_product.str_aliaskey.equals("metalbox")) {
         String str_imageAliaskey = ImageResourceUtil.getBackgroundImageResource(obj_product);
         if (str_imageAliaskey == null) {
            getLoaderManager().destroyLoader(LOADER_ID_BACKGROUND);
         } else {
            Bundle obj_loaderArguments = new Bundle();
            obj_loaderArguments.putString(ComplexDesigner.LOADER_ARG_ALIASKEY, str_imageAliaskey);
            getLoaderManager().restartLoader(LOADER_ID_BACKGROUND, obj_loaderArguments, obj_imageLoaderCallback);
         }

         obj_printarea.setMask(ImageResourceUtil.getMask(obj_product));
      }
   }

   @Override
   public void onPrintAreaChange(Product obj_product, String str_printArea,
      PrintAreaMeta obj_printAreaMeta) {
   }

   //Callback Methods -------------------------------------------------------------------------------------------
   protected void save2Cart() {
      // generate preview image
      View obj_view = obj_designerArea;
      // The whole designer area is drawn into a bitmap of its current size, so the view must
      // already be laid out. The snapshot is then scaled to 80dp wide. Example: at density 2.0 the
      // width is 160px, and a 1080x1440 view (ratio 0.75) gives a height of 160/0.75 = 213.33, cut
      // to 213.
      Bitmap obj_temp = Bitmap.createBitmap(
         obj_view.getWidth(),
         obj_view.getHeight(),
         Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(obj_temp);
      obj_view.draw(c); // view drawing happens here

      int int_width = Math.round(TypedValue.applyDimension(
         TypedValue.COMPLEX_UNIT_DIP,
         80,
         getResources().getDisplayMetrics()));

      float flt_viewAspectRatio = (float) obj_view.getWidth() / obj_view.getHeight();
      obj_temp = Bitmap.createScaledBitmap(obj_temp, int_width, (int) (int_width/flt_viewAspectRatio), false);

      // generate PrintAreaConfig and add to product -> used for webshop
      obj_product.setPrintArea(str_currentPrintArea, obj_printarea.getMeta());

      // store it into cart -> do it in fragment wich can survive configuration changes!
      obj_productFragment.obj_saveAction = new Save2CartAction(getActivity())
         .setHostFragment(ComplexDesigner.this) // need to set this before execute -> onPostExecute ...
         .setParams(int_cartItemId, obj_productPattern, obj_product, obj_temp);

      // AsyncTask.execute must run on the main thread and can run only once per instance; each
      // save therefore builds a new Save2CartAction.
      obj_productFragment.obj_saveAction.execute();
   }

   protected void showTemplateTextEditor() {
      // The template layer is the last child. Keys and values come from the same pass over the
      // map, so index i of both arrays belongs to the same entry even though HashMap order is
      // unspecified.
      Scene7TemplateLayer obj_layer = (Scene7TemplateLayer) obj_printarea.getChildAt(obj_printarea.getChildCount()-1);
      HashMap<String, String> obj_map = obj_layer.getTemplateVars();
      String[] aStr_keys = new String[obj_map.size()];
      String[] aStr_values = new String[obj_map.size()];
      int int_index = 0;
      for (Entry<String, String> obj_entry : obj_map.entrySet()) {
         aStr_keys[int_index] = obj_entry.getKey();
         aStr_values[int_index] = obj_entry.getValue();
         int_index++;
      }

      // An existing editor is reused with fresh arguments, and isAdded prevents showing it twice
      // while it is on screen.
      if (obj_templateTextEditor == null) {
         obj_templateTextEditor = TemplateTextEditor.getInstance(
            str_templateAliaskey, aStr_keys, aStr_values);
      } else {
         obj_templateTextEditor.getArguments().putString(
            TemplateTextEditor.ARG_TEMPLATE_ALIASKEY, str_templateAliaskey);

         obj_templateTextEditor.getArguments().putStringArray(
            TemplateTextEditor.ARG_KEYS, aStr_keys);

         obj_templateTextEditor.getArguments().putStringArray(
            TemplateTextEditor.ARG_VALUES, aStr_values);
      }

      obj_templateTextEditor.setOnTemplateEditedListener(this);
      if (!obj_templateTextEditor.isAdded()) {
         obj_templateTextEditor.show(getFragmentManager(), TAG_TEMPLATE_TEXT_EDITOR);
      }
   }

   //Helper Methods -------------------------------------------------------------------------------------------
   protected void newImage(Image obj_data) {

   }

   /**
    * Initialize the activity with a loaded productpattern.
    * @param obj_pattern the loaded {@link ProductPattern}.
    */
   protected void initPattern(ProductPattern obj_pattern) {
      // The pattern is stored in the field and in the retained fragment. The side ratio is width
      // over height, e.g. 2000x1000 gives 2.0, which initTemplate later uses to fit templates.
      // getView() must be non-null; both callers run after onCreateView.
      Log.d(TAG, "initPattern()");
      this.obj_productPattern = obj_pattern;
      obj_productFragment.obj_productPattern = obj_pattern;
      obj_printarea.setOverprinted(obj_productPattern.isOverprinted());
      obj_printarea.setSideRatio((float)obj_productPattern.getWidth()/obj_productPattern.getHeight());
      obj_designerArea.setDesignerAreaConfig(
         obj_productPattern.getPrintAreaX(),
         obj_productPattern.getPrintAreaY(),
         obj_productPattern.getPrintAreaLength());

      // set various view-info
      TextView obj_productName = (TextView) getView().findViewById(R.id.txt_productName);
      obj_productName.setText(obj_productPattern.getName());

      // Invalidating the menu reruns onCreateOptionsMenu, which can only decide the variants item
      // once the pattern exists.
      getSherlockActivity().invalidateOptionsMenu();
   }

   /**
    * Initialize the activity with a loaded product.
    * @param obj_product the loaded {@link Product}.
    */
   protected void initProduct(Product obj_product) {
      // The product is stored in the field and in the retained fragment, so after recreation
      // onActivityCreated can pass the same object back in.
      Log.d(TAG, "initProduct()");
      this.obj_product = obj_product;
      obj_productFragment.obj_product = obj_product;

      // set mask
      obj_printarea.setMask(ImageResourceUtil.getMask(obj_product));

      // setup the product holder-instance
      obj_product.setOnChangeListener(this);

      // load content-image of the product
      String str_imageAliaskey = ImageResourceUtil.getForegroundImageResource(obj_product);
      // initLoader, not restartLoader, so after a configuration change an existing loader with the
      // same id delivers its last image instead of loading again. A null resource destroys any
      // earlier loader, clearing that image.
      if (str_imageAliaskey == null) {
         getLoaderManager().destroyLoader(LOADER_ID_FOREGROUND);
      } else {
         Bundle obj_loaderArguments = new Bundle();
         obj_loaderArguments.putString(ComplexDesigner.LOADER_ARG_ALIASKEY, str_imageAliaskey);
         getLoaderManager().initLoader(LOADER_ID_FOREGROUND, obj_loaderArguments, obj_imageLoaderCallback);
      }

      // load backdrop-image of the product
      str_imageAliaskey = ImageResourceUtil.getBackgroundImageResource(obj_product);
      if (str_imageAliaskey == null) {
         getLoaderManager().destroyLoader(LOADER_ID_BACKGROUND);
      } else {
         Bundle obj_loaderArguments = new Bundle();
         obj_loaderArguments.putString(ComplexDesigner.LOADER_ARG_ALIASKEY, str_imageAliaskey);
         getLoaderManager().initLoader(LOADER_ID_BACKGROUND, obj_loaderArguments, obj_imageLoaderCallback);
      }


      // load existing print area configuration(s)
      PrintAreaMeta obj_paMeta = obj_product.obj_printAreas.get(str_currentPrintArea);
      // Saved layers exist when editing a cart item, or after onSaveInstanceState wrote the
      // current layers into the product. Positions are stored in print-area pixels and become
      // fractions. For example, a layer 300 wide at x 100 in a print area 1000 wide gives width
      // 0.3 and x 0.1.
      if (obj_paMeta != null && obj_paMeta.getLayerCount() > 0) {
         // setup printarea definition
         for (Entry<String, String> obj_entry : obj_paMeta.getDefinitionMap().entrySet()) {
            obj_printarea.setDefinition(obj_entry.getKey(), obj_entry.getValue());
         }

         // define template info
         str_templateAliaskey = obj_paMeta.getDefinition("templateAliaskey");

         int int_layerIndex = 0;
         for (LayerMeta obj_layerMeta : obj_paMeta) {
            switch (obj_layerMeta.getType()) {
               case CustomerImage:
                  CustomerImageMeta obj_customerImage = (CustomerImageMeta) obj_layerMeta;
                  CustomerImageLayer obj_customerImageLayer = new CustomerImageLayer(getActivity());
                  float flt_width = (float)obj_customerImage.int_width/obj_paMeta.int_width;
                  float flt_height = (float)obj_customerImage.int_height/obj_paMeta.int_height;
                  float flt_x = (float)obj_customerImage.int_x/obj_paMeta.int_width;
                  float flt_y = (float)obj_customerImage.int_y/obj_paMeta.int_height;


                  // Missing clip values fall back to source 0,0, size 0.1 by 0.1 and rotation 0.
                  obj_customerImageLayer.setClip(
                     obj_customerImage.flt_sourceX == null ? 0 : obj_customerImage.flt_sourceX,
                     obj_customerImage.flt_sourceY == null ? 0 : obj_customerImage.flt_sourceY,
                     obj_customerImage.flt_sourceWidth == null ? 0.1f : obj_customerImage.flt_sourceWidth, 
                     obj_customerImage.flt_sourceHeight == null ? 0.1f : obj_customerImage.flt_sourceHeight,
                     obj_customerImage.int_sourceRotation == null ? 0 : obj_customerImage.int_sourceRotation);

                  obj_customerImageLayer.setAliaskey(obj_customerImage.str_aliaskey);
                  obj_customerImageLayer.setDrivername(obj_customerImage.str_drivername);

                  ComplexPrintarea.LayoutParams obj_lp =
                     new ComplexPrintarea.LayoutParams(flt_width, flt_height, flt_x, flt_y, 0);

                  obj_printarea.addView(obj_customerImageLayer, obj_lp);
                  // The click listener makes the rebuilt layer behave like one created from a
                  // template. The image loads only when the saved layer has a URI, under id
                  // ~int_layerIndex. onLoadFinished maps that id back to
                  // getChildAt(int_layerIndex).
                  obj_customerImageLayer.setOnClickListener(this);

                  if (obj_customerImage.obj_uri != null) {
                     Bundle obj_loaderArguments = new Bundle();
                     obj_loaderArguments.putParcelable(LOADER_ARG_URI, obj_customerImage.obj_uri); // customer-image
                     
                     getLoaderManager().initLoader(~int_layerIndex, obj_loaderArguments, obj_imageLoaderCallback);
                  }
                  break;

               case Scene7Template:
                  Scene7TemplateMeta obj_scene7Template = (Scene7TemplateMeta) obj_layerMeta;
                  Scene7TemplateLayer obj_s7Layer = new Scene7TemplateLayer(getActivity());
                  // Template layers keep their stored aliaskey and template variables, so the
                  // menu's text check and the text editor see the saved text. Their image is
                  // fetched from the template URL built from those variables.
                  flt_width = (float)obj_scene7Template.int_width/obj_paMeta.int_width;
                  flt_height = (float)obj_scene7Template.int_height/obj_paMeta.int_height;
                  flt_x = (float)obj_scene7Template.int_x/obj_paMeta.int_width;
                  flt_y = (float)obj_scene7Template.int_y/obj_paMeta.int_height;

                  obj_s7Layer.setAliaskey(obj_scene7Template.str_aliaskey);
                  obj_s7Layer.setDrivername(obj_scene7Template.str_drivername);
                  obj_s7Layer.setTemplateAliaskey(obj_scene7Template.str_templateAliaskey);

                  // fill template var map
                  for (Entry<String, String> obj_entry : obj_scene7Template.getTemplateVarMap().entrySet()) {
                     obj_s7Layer.setTemplateVar(obj_entry.getKey(), obj_entry.getValue());
                  }

                  // generate view and add view to printarea
                  obj_lp = new ComplexPrintarea.LayoutParams(flt_width, flt_height, flt_x, flt_y, 0);
                  obj_printarea.addView(obj_s7Layer, obj_lp);

                  Bundle obj_loaderArguments = new Bundle();
                  obj_loaderArguments.putString(LOADER_ARG_URL, obj_s7Layer.getTemplateUrl());
                  getLoaderManager().initLoader(~int_layerIndex, obj_loaderArguments, obj_imageLoaderCallback);                  
                  break;
            }

            int_layerIndex++;
         }
         // A single layout pass is requested after all children and their fractional layout params
         // are in place.
         obj_printarea.requestLayout();
      } else {
         // With no saved layers, only products for which DesignerUtil.useComplex holds load a
         // template. Null arguments make onCreateLoader use the product aliaskey.
         if (DesignerUtil.useComplex(str_productAliaskey)) {
            getLoaderManager().initLoader(LOADER_ID_TEMPLATE, null, this);
         }
      }
   }

   /**
    * Initialize the activity with a loaded template.
    * Create a new scene7-layer.
    * @param obj_templateDef the {@link TemplateDefinition} to load.
    */
   public void initTemplate(TemplateDefinition obj_templateDef) {
      // The definition is kept in the retained fragment because the cart check compares against
      // its text defaults. Removing all views discards every existing layer and image.
      obj_productFragment.obj_templateDef = obj_templateDef;

      // reset printarea
      obj_printarea.removeAllViews();

      // setup printarea with template definition
      obj_printarea.setDefinition("type", "template");
      obj_printarea.setDefinition("templateAliaskey", obj_templateDef.str_aliaskey);

      // The template is fitted inside the print area and centered on the free axis. Example with
      // side ratio 1.0: 1200x600 (ratio 2) gives width 1, height 0.5 and offsetY 0.25. 600x1200
      // (ratio 0.5) gives height 1, width 0.5 and offsetX 0.25.
      float flt_templateAspectRatio = (float)obj_templateDef.int_width/obj_templateDef.int_height;
      float flt_templateWidth, flt_templateHeight, flt_offsetX, flt_offsetY;
      if (flt_templateAspectRatio > obj_printarea.getSideRatio()) {
         flt_templateWidth = 1;
         flt_templateHeight = obj_printarea.getSideRatio()/flt_templateAspectRatio;
         flt_offsetX = 0;
         flt_offsetY = (1-flt_templateHeight)/2;
      } else {
         flt_templateHeight = 1;
         flt_templateWidth = flt_templateAspectRatio/obj_printarea.getSideRatio();
         flt_offsetY = 0;
         flt_offsetX = (1-flt_templateWidth)/2;
      }

      int int_s7LayerIndex = 0;
      if (obj_templateDef.aObj_imagePosition != null) {
         CustomerImageLayer obj_layer;
         for (ImagePosition obj_imagePos : obj_templateDef.aObj_imagePosition) {

            obj_layer = new CustomerImageLayer(getActivity());
            obj_layer.setOnClickListener(this);

            //generate view and add view to printarea
            float int_width = ((float)obj_imagePos.int_width*flt_templateWidth/obj_templateDef.int_width);
            float int_height = ((float)obj_imagePos.int_height*flt_templateHeight/obj_templateDef.int_height);
            float int_x = ((float)obj_imagePos.int_x*flt_templateWidth/obj_templateDef.int_width+flt_offsetX);
            float int_y = ((float)obj_imagePos.int_y*flt_templateHeight/obj_templateDef.int_height+flt_offsetY);
            ComplexPrintarea.LayoutParams obj_lp = new ComplexPrintarea.LayoutParams(
               int_width,
               int_height,
               int_x,
               int_y,
               obj_imagePos.int_rotation);

            obj_printarea.addView(obj_layer, obj_lp);
         }
         // The template layer is added after the image layers, so its index equals their count.
         // Two image positions give index 2 and loader id ~2 = -3.
         int_s7LayerIndex = obj_templateDef.aObj_imagePosition.length;
      }

      // create scene7-template layer
      Scene7TemplateLayer obj_layer = new Scene7TemplateLayer(getActivity());

      ComplexPrintarea.LayoutParams obj_lp = new ComplexPrintarea.LayoutParams(flt_templateWidth, flt_templateHeight, flt_offsetX, flt_offsetY, 0);

      // The template aliaskey field follows the new template, while the layer itself receives the
      // overlay image and a freshly generated aliaskey. The text defaults set here are the values
      // that the cart check treats as unedited.
      str_templateAliaskey = obj_templateDef.str_aliaskey;
      obj_layer.setTemplateAliaskey(obj_templateDef.str_overlayImage);
      obj_layer.generateNewAliaskey();
      if (obj_templateDef.aObj_textDefinition != null) {
         for (TextDefinition obj_def : obj_templateDef.aObj_textDefinition) {
            obj_layer.setTemplateVar(obj_def.str_key, obj_def.str_value);
         }
      }

      obj_printarea.addView(obj_layer, obj_lp);
      Bundle obj_loaderArguments = new Bundle();
      obj_loaderArguments.putString(LOADER_ARG_URL, obj_layer.getTemplateUrl());
      // restartLoader rather than initLoader, because an earlier template may have used the same
      // index and its loaded image must not be redelivered.
      getLoaderManager().restartLoader(~int_s7LayerIndex,
         obj_loaderArguments, this.obj_imageLoaderCallback);
   }

   /**
    * The output file lives in a folder under the public DCIM directory and is named by the current
    * time in milliseconds. Its URI is stored before the chooser starts, because a camera result
    * may carry no data. Gallery and camera share the SELECT_PHOTO code; onActivityResult tells
    * them apart by the returned intent.
    */
   protected void openImageIntent() {
      // Determine Uri of camera image to  save.
      final File root = new File(Environment.getExternalStoragePublicDirectory(
         Environment.DIRECTORY_DCIM), "fendedexImages");
      if (!root.exists()) {
         root.mkdirs();
      }
      final File sdImageMainDirectory = new File(root, System.currentTimeMillis()+".jpg");
      obj_tmpOutputFileUri = Uri.fromFile(sdImageMainDirectory);

      // Camera.
      Intent chooserIntent = FilesUtil.openImageIntent(getActivity(), obj_tmpOutputFileUri);
      startActivityForResult(chooserIntent, SELECT_PHOTO);
   }


   //Loader Callbacks -------------------------------------------------------------------------------------------
   // Image layer loaders use the id ~layerIndex.
   protected LoaderManager.LoaderCallbacks<Image> obj_imageLoaderCallback =
      new LoaderManager.LoaderCallbacks<Image>() {

      // Layer loaders need no cleanup here. Resetting the background or foreground loader, which
      // destroyLoader does, removes that image from the designer area.
      @Override
      public void onLoaderReset(Loader<Image> loader) {
         int int_loaderId = loader.getId();
         if (int_loaderId < 0) {
         } else if (int_loaderId == LOADER_ID_BACKGROUND) {
            obj_designerArea.setBackgroundImage(null);
         } else if (int_loaderId == LOADER_ID_FOREGROUND) {
            obj_designerArea.setForegroundImage(null);
         }
      }

      @Override
      public void onLoadFinished(Loader<Image> loader, Image obj_data) {
         int int_loaderId = loader.getId();
         // Negative ids belong to layers; ~id gives the child index back, e.g. -3 becomes 2. When
         // no child exists at that index, the image goes to newImage.
         if (int_loaderId < 0) {
            if (obj_data != null && obj_data.obj_bitmap != null) {
               int_loaderId = ~int_loaderId;

               // test resolution
               ImageLayer obj_layer = (ImageLayer) obj_printarea.getChildAt(int_loaderId);
               if (obj_layer == null) {
                  newImage(obj_data);
               } else {
                  // The required size is half the print pixels the layer covers, computed in float
                  // because 0.5f comes first. Example: layer 200 of 800 px wide with pattern width
                  // 2000 gives 0.5*200/800*2000 = 250. An image only 200 px wide then triggers the
                  // notice, and the loader is destroyed without setting the image. Template layers
                  // skip this check.
                  int int_neededWidth = Math.round(0.5f*obj_layer.getWidth()/obj_printarea.getWidth()*obj_productPattern.getWidth());
                  int int_neededHeight = Math.round(0.5f*obj_layer.getHeight()/obj_printarea.getHeight()*obj_productPattern.getHeight());

                  if (obj_layer.getType() != LayerType.Scene7Template &&
                     (obj_data.int_origWidth < int_neededWidth || 
                     obj_data.int_origHeight < int_neededHeight)) {

                     // resolution is too low -> notify user
                     NotifyDialog.getInstance(
                        null, 
                        getString(R.string.designer_quality_low,
                           int_neededWidth,
                           int_neededHeight,
                           obj_data.int_origWidth,
                           obj_data.int_origHeight)
                     ).showStateloss(getFragmentManager(), "tooSmall");

                     getLoaderManager().destroyLoader(loader.getId());
                  } else {
                     obj_layer.setImage(obj_data);

                     // When the finished layer is the one the user picked for, a programmatic
                     // click runs onClick. The layer now has an image, so onClick selects it and
                     // opens the image action mode, unless one is already open.
                     if (int_loaderId == int_imageLayerTarget) {
                        obj_layer.performClick();
                     }
                  }
               }
            } else {
               // A missing image or bitmap sends an analytics event by loader type, shows a
               // notice, and destroys the loader so it is not redelivered. WebImageLoader is
               // tested before ImageLoader.
               if (loader instanceof WebImageLoader) {
                  obj_gaTracker.send(
                     MapBuilder.createEvent(
                        "image",
                        "load",
                        "weiss1",
                        null).build());
               } else if (loader instanceof ImageLoader) {
                  obj_gaTracker.send(
                     MapBuilder.createEvent(
                        "image",
                        "load",
                        "weiss2",
                        null).build());
               }

               NotifyDialog.getInstance(
                  "Bild nicht lesbar!",
                  "Das gewählte Motiv konnte nicht geöffnet."
               ).showStateloss(getFragmentManager(), "tooSmall");

               getLoaderManager().destroyLoader(loader.getId());
            }

         } else { // const image_source
            // A missing image makes the designer show only the print area on black (glass
            // products) or white. A loaded image shows it, with a white print area for
            // white-background products and transparent otherwise. Background and foreground share
            // this flag, so the one finishing last decides.
            if (int_loaderId == LOADER_ID_BACKGROUND || 
               int_loaderId == LOADER_ID_FOREGROUND) {

               if (int_loaderId == LOADER_ID_BACKGROUND) {
                  obj_designerArea.setBackgroundImage(obj_data);
               } else {
                  obj_designerArea.setForegroundImage(obj_data);
               }

               if (obj_data == null) {
                  obj_designerArea.setShowJustPrintArea(true);
                  if (DesignerUtil.isGlassModeProduct(str_productAliaskey)) {
                     obj_printarea.setBgColor(Color.BLACK);
                  } else {
                     obj_printarea.setBgColor(Color.WHITE);
                  }
               } else {
                  obj_designerArea.setShowJustPrintArea(false);
                  if (DesignerUtil.isWhiteBgProduct(str_productAliaskey)) {
                     obj_printarea.setBgColor(Color.WHITE);
                  } else {
                     obj_printarea.setBgColor(Color.TRANSPARENT);
                  }
               }
            }
         }
      }

      @Override
      public Loader<Image> onCreateLoader(int int_loaderId, Bundle obj_arguments) {
         AsyncTaskLoader<Image> obj_loader = null;

         // For layer ids, a URL argument takes precedence over a URI. Ids other than negative
         // ones, 2 and 3 return null.
         if (int_loaderId < 0) {
            int_loaderId = ~int_loaderId;
            if (obj_arguments.containsKey(LOADER_ARG_URL)) {
               obj_loader = new WebImageLoader(getActivity(), obj_arguments.getString(LOADER_ARG_URL));
            } else {
               Uri obj_imageUri = obj_arguments.getParcelable(LOADER_ARG_URI);
               obj_loader = new ImageLoader(getActivity(), obj_imageUri);
            }
         } else if (int_loaderId == LOADER_ID_BACKGROUND || 
            int_loaderId == LOADER_ID_FOREGROUND) {

            String str_imageAliaskey = obj_arguments.getString(LOADER_ARG_ALIASKEY);
            obj_loader = new PlatformImageLoader(getActivity(), str_imageAliaskey);
         }

         return obj_loader;
      }
   };

   /**
    * Non-null while the image action mode is open; onClick ignores taps until onDestroyActionMode
    * clears it.
    */
   private ActionMode obj_actionMode = null;
   /**
    * onCreateActionMode returns false here, and ActionMode treats false as a refusal to start the
    * mode.
    */
   protected Callback obj_defaultImageActionModeCallback = new Callback() {
      
      @Override
      public boolean onPrepareActionMode(ActionMode obj_mode,
         com.actionbarsherlock.view.Menu obj_menu) {
         return false;
      }
      
      @Override
      public void onDestroyActionMode(ActionMode obj_mode) {
         
      }
      
      @Override
      public boolean onCreateActionMode(ActionMode obj_mode,
         com.actionbarsherlock.view.Menu obj_menu) {
         return false;
      }
      
      @Override
      public boolean onActionItemClicked(ActionMode obj_mode,
         com.actionbarsherlock.view.MenuItem obj_item) {
         return false;
      }
   };
   
   protected Callback obj_templateImageActionModeCallback = new Callback() {

      @Override
      public boolean onPrepareActionMode(ActionMode obj_mode,
         com.actionbarsherlock.view.Menu obj_menu) {
         return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode obj_mode) {
         // Ending the mode resets the target to -1, so a picker or clipper result still pending
         // afterwards is ignored by onActivityResult. It also unselects the layer and reenables
         // taps.
         int_imageLayerTarget = -1;
         obj_printarea.unselect();
         obj_actionMode = null;
      }

      @Override
      public boolean onCreateActionMode(ActionMode obj_mode,com.actionbarsherlock.view.Menu obj_menu) {
         MenuInflater obj_inflater = obj_mode.getMenuInflater();
         obj_inflater.inflate(R.menu.actionmode_template_image, obj_menu);
         return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode obj_mode, com.actionbarsherlock.view.MenuItem obj_item) {
         switch (obj_item.getItemId()) {
            case R.id.menu_selectImage:
               obj_gaTracker.send(
                  MapBuilder.createEvent(
                     "button_press",
                     "select_templateImage",
                     null,
                     null).build());
               // The replacement keeps the target recorded by onClick, so the new photo lands in
               // the selected layer.
               openImageIntent();
               break;
            case R.id.menu_cropImage:
               obj_gaTracker.send(
                  MapBuilder.createEvent(
                     "button_press",
                     "clip_templateImage",
                     null,
                     null).build());
               // The clipper gets the layer's source URI, its measured aspect ratio and a minimum
               // clip size. In high-traffic mode, a wide layer 300x200 in a print area 800 high
               // with pattern height 2400 gives 2400*200/800*0.5 = 300. Otherwise the minimum is
               // 10 percent of the original width, e.g. 3000 gives 300.
               CustomerImageLayer obj_layer = (CustomerImageLayer) obj_printarea.getChildAt(int_imageLayerTarget);
               Uri obj_imageUri = obj_layer.getImage().obj_source;
               Intent obj_intent = new Intent(null, obj_imageUri,
                  getActivity(), ImageClipperActivity.class);

               float flt_layerAspectRatio = (float)obj_layer.getMeasuredWidth()/obj_layer.getMeasuredHeight();
               obj_intent.putExtra(ImageClipperActivity.EXTRA_CLIP_ASPECT_RATIO, flt_layerAspectRatio);
               int int_minClipSize;
               if (is_highTrafficMode) {
                  if (flt_layerAspectRatio > 1) {
                     int_minClipSize = Math.round(
                        (float)obj_productPattern.getHeight()*obj_layer.getMeasuredHeight()/obj_printarea.getMeasuredHeight()*0.5f);

                  } else {
                     int_minClipSize = Math.round(
                        (float)obj_productPattern.getWidth()*obj_layer.getMeasuredWidth()/obj_printarea.getMeasuredWidth()*0.5f);

                  }
                  
               } else {
                  int_minClipSize = Math.round(obj_layer.getImage().int_origWidth * 0.1f);
               }

               obj_intent.putExtra(ImageClipperActivity.EXTRA_CLIP_MIN_SIZE, int_minClipSize);

               startActivityForResult(obj_intent, SELECT_CLIP_REGION);

               break;

            default:
               return false;
         }
         return true;
      }
   };

   /**
    * Every item returns false, and onCreateActionMode refuses to start the mode.
    */
   protected Callback obj_textActionModeCallback = new Callback() {

      @Override
      public boolean onPrepareActionMode(ActionMode obj_mode,
         com.actionbarsherlock.view.Menu obj_menu) {
         return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode obj_mode) {

      }

      @Override
      public boolean onCreateActionMode(ActionMode obj_mode,
         com.actionbarsherlock.view.Menu obj_menu) {
         return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode obj_mode,com.actionbarsherlock.view.MenuItem obj_item) {
         switch (obj_item.getItemId()) {
            default:
               return false;
         }
      }
   };

   /**
    * Answers the unedited-text dialog from the cart item: the positive button saves anyway, and
    * the negative one opens the text editor. Any other value does nothing.
    */
   protected DialogInterface.OnClickListener obj_cartDialogListener =
      new DialogInterface.OnClickListener() {
         
         @Override
         public void onClick(DialogInterface obj_dialog, int int_which) {
            switch (int_which){
            case DialogInterface.BUTTON_POSITIVE:
               save2Cart();
               break;

            case DialogInterface.BUTTON_NEGATIVE:
               showTemplateTextEditor();
               break;
            }
         }
      }; 

      
   //Lifecycle Callbacks -------------------------------------------------------------------------------------------
   @Override
   public void onPause() {
      Log.d(TAG, "onPause()");
      super.onPause();

      // Dialogs and the product lose their listener while paused, so no edit reaches a paused
      // designer; onResume reattaches all of them.
      if (obj_templateChooser != null) {
         obj_templateChooser.removeOnTemplateSelectedListener();
      }

      if (obj_templateTextEditor != null) {
         obj_templateTextEditor.removeOnTemplateEditedListener();
      }

      if (obj_featureEditor != null) {
         obj_featureEditor.setOnEditListener(null);
      }

      if (obj_product != null) {
         obj_product.removeOnChangeListener();
      }

      // The host is cleared only while the save is still running, so onPostExecute never uses a
      // detached fragment. onActivityCreated or onResume attaches the next host and replays the
      // finish if needed.
      if (obj_productFragment.obj_saveAction != null && 
         obj_productFragment.obj_saveAction.getStatus() != AsyncTask.Status.FINISHED) {

         obj_productFragment.obj_saveAction.setHostFragment(null);
      }
   }

   @Override
   public void onStop() {
      Log.d(TAG, "onStop()");
      super.onStop();
   }

   @Override
   public void onSaveInstanceState(Bundle obj_bundle) {
      Log.d(TAG, "onSaveInstanceState()");
      super.onSaveInstanceState(obj_bundle);
      // onCreate reads back both values, with -1 and null as the restored defaults when nothing
      // was saved.
      obj_bundle.putInt(SAVE_IMAGELAYER_TARGET, int_imageLayerTarget);
      if (obj_tmpOutputFileUri != null) {
         obj_bundle.putParcelable(SAVE_TMP_OUTPUT_FILE_URI, obj_tmpOutputFileUri);
      }

      // This writes the current layers into the product that ProductFragment also holds, so
      // initProduct can rebuild the same layers once the view is recreated. The product may not
      // be loaded yet.
      if (obj_product != null) {
         obj_product.setPrintArea(str_currentPrintArea, obj_printarea.getMeta());
      }
   }

   /**
    * Has no view and is looked up by the tag "productFragment". It keeps its instance, so its
    * public fields carry the loaded data and the save task across activity recreation.
    * ComplexDesigner reads and writes these fields directly.
    */
   public static class ProductFragment extends Fragment {

      public Product obj_product = null;
      public ProductPattern obj_productPattern = null;
      public TemplateDefinition obj_templateDef = null;
      
      /**
       * Kept here so a save running during a configuration change is not lost. The next designer
       * attaches itself as host and replays onPostExecute if the task has finished.
       */
      public Save2CartAction obj_saveAction = null;

      public ProductFragment() {
         setRetainInstance(true);
      }
   }
}
