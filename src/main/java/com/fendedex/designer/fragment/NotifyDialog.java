package com.fendedex.designer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Shows a message with an optional title and an OK button.
 */
public class NotifyDialog extends SherlockDialogFragment {
	public static final String ARG_TITLE = "com.fendedex.designer.fragment.NotifyDialog.ARG_TITLE";
	public static final String ARG_MESSAGE = "com.fendedex.designer.fragment.NotifyDialog.ARG_MESSAGE";

	/**
	 * @param str_title Title, or null for none
	 * @param str_message Message text
	 */
	public static NotifyDialog getInstance(String str_title, String str_message) {
		return getInstance(str_title, str_message, true);
	}

	/**
	 * @param str_title Title, or null for none
	 * @param str_message Message text
	 * @param is_cancelable false: only the OK button closes the dialog, not back or a touch outside
	 */
	public static NotifyDialog getInstance(String str_title, String str_message, boolean is_cancelable) {
		Bundle obj_args = new Bundle();

		obj_args.putString(ARG_TITLE, str_title);
		obj_args.putString(ARG_MESSAGE, str_message);

		NotifyDialog obj_result = new NotifyDialog();
		obj_result.setArguments(obj_args);
		// DialogFragment keeps this flag across recreation.
		obj_result.setCancelable(is_cancelable);

		return obj_result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle obj_args = getArguments();

		return new AlertDialog.Builder(getActivity())
				.setTitle(obj_args.getString(ARG_TITLE))
				.setMessage(obj_args.getString(ARG_MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	public void showStateloss(FragmentManager obj_manager, String str_tag) {
		obj_manager.beginTransaction().add(this, str_tag).commitAllowingStateLoss();
	}
}
