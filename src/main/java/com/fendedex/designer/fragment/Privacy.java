package com.fendedex.designer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fendedex.designer.R;

/**
 * Shows the privacy texts, chosen with a spinner, as Cou does for the terms. It works as a dialog
 * or embedded in a layout.
 */
public class Privacy extends Cou {
  public final static String TAG = "com.fendedex.designer.fragment.Privacy";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    aStr_content = getResources().getStringArray(R.array.list_privacy_texts);
    aStr_title = getResources().getStringArray(R.array.list_privacy_titles);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View obj_result = super.onCreateView(inflater, container, savedInstanceState);
    // The layout's spinner lists the terms' titles.
    ArrayAdapter<String> obj_titles = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, aStr_title);
    obj_titles.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spn_selector.setAdapter(obj_titles);
    return obj_result;
  }

  @Override
  protected String getScreenName() {
    return "Privacy";
  }
}
