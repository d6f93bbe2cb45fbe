/*
 * Wraps a horizontal progress dialog whose message and progress can be set before or after the
 * dialog exists. The fields hold the latest values, onCreateDialog applies them to the new dialog,
 * and onSaveInstanceState keeps them across recreation.
 */
package com.fendedex.designer.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DeterminateLoaderDialog extends SherlockDialogFragment {
  protected ProgressDialog obj_dialog;
  protected int int_progress;
  protected String str_message;

  @SuppressLint({ "NewApi", "NewApi" })
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    obj_dialog = new ProgressDialog(getActivity());
    obj_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    // setProgressNumberFormat needs API 11; passing null hides the current/max count.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      obj_dialog.setProgressNumberFormat(null);
    }
    // Max is 100, so setProgress takes a percentage: 40 fills the bar to 40%.
    obj_dialog.setMax(100);

    if (savedInstanceState != null) {
      str_message = savedInstanceState.getString("message");
      int_progress = savedInstanceState.getInt("progress", 0);
    }

    // set message only when available
    if (str_message != null) {
      obj_dialog.setMessage(str_message);
    }
    obj_dialog.setProgress(int_progress);

    return obj_dialog;

  }

  public void setMessage(String str_message) {
    this.str_message = str_message;
    // Before onCreateDialog has run the value is only stored; it is applied when the dialog is
    // built.
    if (obj_dialog != null) {
      obj_dialog.setMessage(str_message);
    }
  }

  public void setProgress(int int_progress) {
    this.int_progress = int_progress;
    if (obj_dialog != null) {
      obj_dialog.setProgress(int_progress);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("message", str_message);
    outState.putInt("progress", int_progress);
  }
}
