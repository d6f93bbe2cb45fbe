/*
 * Shows a dialog with one labelled spinner per product feature, preselected from given values, and
 * reports the chosen options to a listener. getInstance or reuseInstance put the product alias key
 * and a feature-name-to-value map into the arguments; onCreateDialog builds an empty vertical
 * layout and starts a loader for the pattern of that alias key. When the pattern arrives,
 * onLoadFinished adds a label and a spinner per feature in pattern order and preselects each
 * feature's stored value. On confirm, onClick turns the spinners' selections into FeatureMeta
 * entries in that same order, and onSaveInstanceState writes the selections back so a recreated
 * dialog restores them.
 */
package com.fendedex.designer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fendedex.designer.components.ProductPattern;
import com.fendedex.designer.components.ProductPattern.FeatureOption;
import com.fendedex.designer.components.ProductPattern.ProductFeature;
import com.fendedex.designer.content.PatternLoader;
import com.fendedex.designer.valueObjectsNew.FeatureMeta;
import com.fendedex.designer.valueObjectsNew.Product;

import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;

/**
 * A dialog fragment for editing product features.
 * On creation time, it loads a {@link ProductPattern} and displays
 * a simple selection of product features.
 *
 * @see ProductPattern
 */
public class FeatureEditor extends SherlockDialogFragment implements
    OnClickListener, LoaderCallbacks<ProductPattern> {
  /**
   * Cancel and confirm callbacks; a listener must be set before the buttons are pressed, since
   * onClick calls it without a null check.
   */
  public static interface OnFeatureEditListener {
    /**
     * Is called when a feature has been selected.
     * 
     * @param aObj_newValue
     *          the selected values
     */
    public void onFeatureEdit(FeatureMeta[] aObj_newValue);

    public void onFeatureEditCancel();
  }

  public static final String ARG_PRODUCT_ALIASKEY = "com.fendedex.designer.fragment.FeatureEditor.ARG_PRODUCT_ALIASKEY";

  /**
   * Pattern whose features define the spinners; non-null means the spinners are built, and
   * onDetach clears it so a later attach builds them again.
   */
  protected ProductPattern obj_pattern;
  /**
   * Source of preselected values: the saved state once it holds the spinners' values, else the
   * arguments. Both map feature name to value string.
   */
  protected Bundle obj_featureValues;
  /**
   * One spinner per feature in the pattern's feature order; onClick and onSaveInstanceState rely
   * on that order.
   */
  protected final List<Spinner> obj_spinnerList = new LinkedList<Spinner>();
  protected OnFeatureEditListener obj_editListener = null;
  /**
   * 10dp in pixels, used as the layout padding and as each spinner's bottom margin.
   */
  protected int int_spinnerBottomMargin;
  protected String str_productAliaskey;
  protected LinearLayout obj_contentView;

  public static FeatureEditor getInstance(String str_productAliaskey,
      Product obj_product) {
    FeatureEditor obj_result = new FeatureEditor();
    Bundle obj_args = new Bundle();
    obj_args.putString(ARG_PRODUCT_ALIASKEY, str_productAliaskey);
    // Each feature's current value is stored under the feature's name next to the alias key;
    // onLoadFinished reads the same keys back.
    for (Entry<String, FeatureMeta> obj_feature : obj_product.obj_features
        .entrySet()) {
      obj_args.putString(obj_feature.getKey(), obj_feature.getValue().str_value);
    }
    obj_result.setArguments(obj_args);
    return obj_result;
  }

  /**
   * Like getInstance but replaces the arguments of an existing instance, so the next
   * onCreateDialog reads the new alias key and values.
   */
  public static void reuseInstance(FeatureEditor obj_instance,
      String str_productAliaskey, Product obj_product) {
    Bundle obj_args = new Bundle();
    obj_args.putString(ARG_PRODUCT_ALIASKEY, str_productAliaskey);
    for (Entry<String, FeatureMeta> obj_feature : obj_product.obj_features
        .entrySet()) {
      obj_args.putString(obj_feature.getKey(), obj_feature.getValue().str_value);
    }
    obj_instance.setArguments(obj_args);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    str_productAliaskey = getArguments().getString(ARG_PRODUCT_ALIASKEY);
    // The dialog and its layout are created anew here, so spinners kept from an earlier dialog
    // would refer to views no longer shown.
    obj_spinnerList.clear();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle("Variante wählen");
    builder.setPositiveButton("Übernehmen", this);
    builder.setNegativeButton("Abbrechen", this);

    obj_contentView = new LinearLayout(getActivity());
    obj_contentView.setOrientation(LinearLayout.VERTICAL);
    obj_contentView.setBackgroundColor(Color.WHITE);
    // For example, on a display with density 2.0, 10dp becomes 20 px.
    int_spinnerBottomMargin = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    obj_contentView.setPadding(int_spinnerBottomMargin,
        int_spinnerBottomMargin, int_spinnerBottomMargin, 0);
    builder.setView(obj_contentView);

    AlertDialog obj_result = builder.create();
    obj_result.setCanceledOnTouchOutside(false);

    // Saved state replaces the arguments only when it holds spinner values; a state saved before
    // loading finished carries none.
    if (savedInstanceState == null || !savedInstanceState.getBoolean("hasFeatureValues")) {
      this.obj_featureValues = getArguments();
    } else {
      this.obj_featureValues = savedInstanceState;
    }

    // Loader id 0; on recreation the existing loader is reused and its result is delivered to
    // onLoadFinished again.
    getLoaderManager().initLoader(0, null, this);

    return obj_result;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // save state; before the pattern has loaded there are no spinners, and the arguments stay
    outState.putBoolean("hasFeatureValues", !obj_spinnerList.isEmpty());
    // Each selected value goes under its feature's name, the same key scheme as the arguments, so
    // either Bundle can serve as obj_featureValues.
    for (Spinner obj_spinner : obj_spinnerList) {
      ProductPattern.FeatureOption obj_tmpOption = (ProductPattern.FeatureOption) obj_spinner
          .getSelectedItem();
      outState.putString(obj_tmpOption.obj_feature.str_name,
          obj_tmpOption.str_value);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (which) {
    case AlertDialog.BUTTON_NEGATIVE:
      obj_editListener.onFeatureEditCancel();
      break;
    case AlertDialog.BUTTON_POSITIVE:
      // Before the pattern has loaded there are no spinners, so confirming then reports nothing.
      if (obj_pattern != null) {
        // The array length equals the number of features, and one spinner was added per feature,
        // so every slot is filled; with two features, say size and colour, the array holds two
        // entries in that order.
        FeatureMeta[] obj_result = new FeatureMeta[obj_pattern.getFeatures()
            .size()];

        int int_index = 0;
        FeatureMeta obj_tmpMeta = null;
        ProductPattern.FeatureOption obj_tmpOption = null;
        for (Spinner obj_spinner : obj_spinnerList) {
          obj_tmpOption = (ProductPattern.FeatureOption) obj_spinner
              .getSelectedItem();
          obj_tmpMeta = new FeatureMeta();
          obj_tmpMeta.str_name = obj_tmpOption.obj_feature.str_name;
          obj_tmpMeta.str_value = obj_tmpOption.str_value;
          obj_tmpMeta.flt_extraCharge = obj_tmpOption.flt_extraCharge;
          obj_result[int_index++] = obj_tmpMeta;
        }

        obj_editListener.onFeatureEdit(obj_result);
      }
      break;
    }
  }

  @Override
  public Loader<ProductPattern> onCreateLoader(int id, Bundle args) {
    return new PatternLoader(getActivity(), str_productAliaskey);
  }

  @Override
  public void onLoadFinished(Loader<ProductPattern> loader,
      ProductPattern data) {
    // Guards against a repeated delivery building the spinners twice; only the first result after
    // attach is used.
    if (obj_pattern == null) {
      obj_pattern = data;
      List<ProductFeature> obj_featureList = obj_pattern.getFeatures();
      TextView obj_tmpTextView = null;
      ArrayAdapter<FeatureOption> obj_adapter = null;
      Spinner obj_tmpSpinner = null;
      LayoutParams obj_param = null;
      for (ProductFeature obj_feature : obj_featureList) {
        obj_tmpTextView = new TextView(getActivity());
        obj_tmpTextView.setText(obj_feature.str_label);
        obj_tmpTextView.setTextSize(18f);

        obj_contentView.addView(obj_tmpTextView);

        obj_adapter = new ArrayAdapter<FeatureOption>(getActivity(),
            android.R.layout.simple_spinner_item, obj_feature
                .getFeatureOptions());
        obj_adapter
            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        obj_tmpSpinner = new Spinner(getActivity());
        obj_tmpSpinner.setAdapter(obj_adapter);
        obj_contentView.addView(obj_tmpSpinner, LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        obj_param = (LayoutParams) obj_tmpSpinner.getLayoutParams();
        obj_param.setMargins(0, 0, 0, int_spinnerBottomMargin);

        // Preselects the position that the feature's indexOf gives for the value stored under this
        // feature's name.
        obj_tmpSpinner.setSelection(obj_feature
            .indexOf(obj_featureValues.getString(obj_feature.str_name)));

        obj_spinnerList.add(obj_tmpSpinner);
      }

      // A note about extra charges is added below the spinners only when the pattern reports
      // features with them.
      if (obj_pattern.hasExtraChargeFeatures()) {
        obj_tmpTextView = new TextView(getActivity());
        obj_tmpTextView.setText("Alle Preisaufschläge inkl. 19% MwSt.");
        obj_contentView.addView(obj_tmpTextView);
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<ProductPattern> loader) {
    // nothing to do
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Clearing the pattern lets onLoadFinished build the spinners again when the fragment is
    // attached and its dialog created anew.
    obj_pattern = null;
  }

  /**
   * Gets the behavior on editing complete.
   * 
   * @return the behavior for a completely edited feature.
   * @see #setOnEditListener(OnFeatureEditListener)
   */
  public OnFeatureEditListener getOnEditListener() {
    return obj_editListener;
  }

  /**
   * Sets the behavior on editing complete.
   * 
   * @param obj_editListener
   *          the behavior for a completely edited feature
   * @see #getOnEditListener()
   */
  public void setOnEditListener(OnFeatureEditListener obj_editListener) {
    this.obj_editListener = obj_editListener;
  }

  /**
   * Shows the fragment with a transaction that can allow the loss of state.
   */
  public void showStateloss(FragmentManager obj_manager, String str_tag) {
      // commitAllowingStateLoss lets this run after the activity has saved its state, at the cost
      // that the added fragment can be lost if the activity is then restored.
      obj_manager.beginTransaction().add(this, str_tag).commitAllowingStateLoss();
  }
}
