/*
 * Builds a spinner ProgressDialog whose message is read back from the fragment arguments, so the
 * text survives when the framework recreates the fragment; getInstance stores it there.
 */
package com.fendedex.designer.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Spinner progress dialog with a message (DeterminateLoaderDialog is the horizontal one).
 */
public class IndeterminateLoaderDialog extends SherlockDialogFragment {
	public static final String ARG_MESSAGE = "com.fendedex.designer.fragment.IndeterminateLoaderDialog.ARG_MESSAGE";

	public static IndeterminateLoaderDialog getInstance(String str_message) {
		Bundle obj_args = new Bundle();

		obj_args.putString(ARG_MESSAGE, str_message);

		IndeterminateLoaderDialog obj_result = new IndeterminateLoaderDialog();
		obj_result.setArguments(obj_args);

		return obj_result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog obj_dialog = new ProgressDialog(getActivity());
		obj_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		obj_dialog.setIndeterminate(true);
		obj_dialog.setMessage(getArguments().getString(ARG_MESSAGE));
		return obj_dialog;
	}

	public void showStateloss(FragmentManager obj_manager, String str_tag) {
		// commitAllowingStateLoss lets this run after the activity has saved its state, where
		// show() would throw; the dialog may then be missing after a restore.
		obj_manager.beginTransaction().add(this, str_tag).commitAllowingStateLoss();
	}
}
