/*
 * Shows a colour selection dialog with two linked pickers and a preview swatch, and hands the
 * chosen colour to a registered listener when the positive button is pressed. getInstance stores
 * the starting colour in the arguments, and onCreateDialog reads it (or the saved colour) to seed
 * the pickers and the preview. A pick on the primary picker becomes the secondary picker's source
 * colour, and the secondary picker's selection becomes the current colour. int_currentColor is the
 * one value that the preview, the saved state and the returned result all read.
 */
package com.fendedex.designer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fendedex.designer.R;
import com.fendedex.designer.components.colorpicker.ColorPicker;
import com.fendedex.designer.components.colorpicker.PrimaryColorPicker;
import com.fendedex.designer.components.colorpicker.SecondaryColorPicker;

public class ColorEditor extends SherlockDialogFragment
    implements DialogInterface.OnClickListener, ColorPicker.OnColorSelectListener {
  /**
   * Receives the colour when the dialog is confirmed; cancelling calls nothing.
   */
  public static interface OnReturnColorListener {
    public void onReturnColor(int int_color);
  }

  public static final String ARG_CURRENTCOLOR = "com.fendedex.designer.fragment.ColorEditor";

  /**
   * Colour shown in the preview and returned on confirm; saved under "currentColor" so it survives
   * recreation.
   */
  protected int int_currentColor = Color.WHITE;
  protected PrimaryColorPicker pcp_picker;
  protected SecondaryColorPicker scp_picker;
  protected View viw_preview;
  protected OnReturnColorListener obj_listener;

  /**
   * Factory that stores the starting colour in the arguments, which onCreateDialog reads only on
   * first creation.
   */
  public static ColorEditor getInstance(int int_currentColor) {
    ColorEditor obj_result = new ColorEditor();
    Bundle args = new Bundle();
    args.putInt(ARG_CURRENTCOLOR, int_currentColor);
    obj_result.setArguments(args);
    return obj_result;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater obj_inflater = getActivity().getLayoutInflater();
    View obj_view = obj_inflater.inflate(R.layout.fragment_colorselect, null);

    pcp_picker = (PrimaryColorPicker) obj_view.findViewById(R.id.primaryColorPicker1);
    scp_picker = (SecondaryColorPicker) obj_view.findViewById(R.id.secondaryColorPicker1);
    viw_preview = obj_view.findViewById(R.id.viw_previewColor);

    // After recreation only the colour is restored; the pickers are not seeded again here.
    if (savedInstanceState != null) {
      int_currentColor = savedInstanceState.getInt("currentColor");
    }
    else {
      int_currentColor = getArguments().getInt(ARG_CURRENTCOLOR);
      // The secondary picker is seeded first so its source colour can be read back to seed the
      // primary picker.
      scp_picker.setSelectedColor(int_currentColor);
      pcp_picker.setSelectedColor(scp_picker.getSourceColor());
    }
    viw_preview.setBackgroundColor(int_currentColor);

    // Listeners are attached after seeding, so the seeding calls above cannot reach this
    // fragment's onColorSelect.
    this.scp_picker.setOnColorSelectListener(this);
    this.pcp_picker.setOnColorSelectListener(this);

    // set view, apply button, cancel button
    builder.setView(obj_view);
    builder.setPositiveButton("Übernehmen", this);
    builder.setNegativeButton("Abbrechen", this);
    builder.setTitle("Farbauswahl");

    AlertDialog obj_result = builder.create();
    obj_result.setCanceledOnTouchOutside(false);

    return obj_result;

  }

  public void setOnReturnColorListener(OnReturnColorListener obj_listener) {
    this.obj_listener = obj_listener;
  }

  public void removeOnReturnColorListener() {
    obj_listener = null;
  }

  /**
   * Only the positive button reports a colour, and only when a listener is set; the negative
   * button just lets the dialog close.
   */
  public void onClick(DialogInterface dialog, int id) {
    switch (id) {
      case AlertDialog.BUTTON_POSITIVE:
        if (obj_listener != null) {
          obj_listener.onReturnColor(int_currentColor);
        }
    }
  }

  @Override
  public void onColorSelect(ColorPicker obj_colorPicker, int int_color) {
    // A primary pick changes the secondary picker's source, and the current colour is then read
    // back from the secondary picker's selection.
    if (obj_colorPicker == pcp_picker) {
      scp_picker.setSourceColor(int_color);
      int_currentColor = scp_picker.getSelectedColor();
    }
    else if (obj_colorPicker == scp_picker) {
      int_currentColor = int_color;
    }
    viw_preview.setBackgroundColor(int_currentColor);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("currentColor", int_currentColor);
  }

}
