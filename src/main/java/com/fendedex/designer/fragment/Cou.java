/*
 * Shows a set of titled HTML texts chosen with a spinner, either as a title-less dialog or
 * embedded in a layout. onCreate loads parallel title and text arrays from resources, and
 * onItemSelected uses the spinner position to index both. The selected text is rendered from HTML
 * with an image getter and a custom tag handler before it fills the content view. When the
 * fragment is embedded rather than shown as a dialog, onStart also reports a screen view to the
 * analytics tracker.
 */
package com.fendedex.designer.fragment;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendedex.designer.PsoApplication;
import com.fendedex.designer.R;
import com.fendedex.designer.text.PsoTagHandler;

public class Cou extends SherlockDialogFragment implements AdapterView.OnItemSelectedListener {
  public final static String TAG = "com.fendedex.designer.fragment.Cou";

  protected Spinner spn_selector;
  protected TextView txt_content;
  protected TextView txt_title;

  protected Tracker obj_gaTracker;

  /**
   * Parallel arrays: entry i of each belongs to spinner position i.
   */
  protected String[] aStr_content;
  protected String[] aStr_title;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With the instance retained, onCreate is not run again on a configuration change, so the
    // arrays loaded here stay in place.
    setRetainInstance(true);
    aStr_content = getResources().getStringArray(R.array.list_cou_texts);
    aStr_title = getResources().getStringArray(R.array.list_cou_titles);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // request a window without the title
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View obj_result = inflater.inflate(R.layout.activity_cou, container, false);

    spn_selector = (Spinner) obj_result.findViewById(R.id.spinner1);
    spn_selector.setOnItemSelectedListener(this);

    txt_title = (TextView) obj_result.findViewById(R.id.txt_title);
    txt_content = (TextView) obj_result.findViewById(R.id.txt_content);

    // Selects the first entry so the first title and text appear without user action.
    spn_selector.setSelection(0);

    // allow clicking of links
    txt_content.setMovementMethod(LinkMovementMethod.getInstance());

    return obj_result;
  }

  @Override
  public void onStart() {
    super.onStart();

    // getDialog() is null when the fragment is embedded instead of shown as a dialog, so only the
    // embedded case is tracked.
    if (getDialog() == null) {
      obj_gaTracker = PsoApplication.getGaTracker();
      obj_gaTracker.set("&cd", getScreenName());
      obj_gaTracker.send(MapBuilder.createAppView().build());
    }
  }

  /**
   * @return the name under which the embedded screen is tracked
   */
  protected String getScreenName() {
    return "Terms & Conditions";
  }

  public void onNothingSelected(AdapterView<?> parent) {
    // nothing here
  }

  /**
   * position indexes both arrays, so each needs at least as many entries as the spinner offers.
   */
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    txt_title.setText(aStr_title[position]);

    // parse text, replace images
    Spanned obj_content = Html.fromHtml(aStr_content[position], new Html.ImageGetter() {

      @Override
      public Drawable getDrawable(String source) {
        Drawable obj_result = null;
        // Only two image names are resolved and any other source yields null; bounds are set to
        // the intrinsic size so each image is drawn unscaled.
        if ("batteriesymbol".equals(source)) {
          obj_result = getResources().getDrawable(R.drawable.batteriesymbol);
          obj_result.setBounds(0, 0, obj_result.getIntrinsicWidth(), obj_result.getIntrinsicHeight());
        }
        else if ("batteriesymbolspezial".equals(source)) {
          obj_result = getResources().getDrawable(R.drawable.batteriesymbolspezial);
          obj_result.setBounds(0, 0, obj_result.getIntrinsicWidth(), obj_result.getIntrinsicHeight());
        }
        return obj_result;
      }
    }, new PsoTagHandler());

    txt_content.setText(obj_content);
  }

}
