/*
 * Asks the user whether to install an app update, with the change text as the message and three
 * buttons. getInstance puts the version code, version name and change text into the arguments, and
 * onCreateDialog copies them into fields before building the AlertDialog. onClick acts on the
 * answer: Yes opens the app's store page, No stores the version code through
 * PreferencesUtil.setBlockUpdateVersion, and Later stores a time twelve hours ahead through
 * PreferencesUtil.setBlockUpdateTime.
 */
package com.fendedex.designer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fendedex.designer.util.PreferencesUtil;

public class UpdateInfoDialog extends SherlockDialogFragment implements android.content.DialogInterface.OnClickListener
{
	public static String ARG_VERSION_NAME = "com.fendedex.designer.fragment.UpdateInfoDialog.ARG_VERSION_NAME";
	public static String ARG_UPDATE_CHANGES = "com.fendedex.designer.fragment.UpdateInfoDialog.ARG_UPDATE_CHANGES";
	public static String ARG_VERSION_CODE = "com.fendedex.designer.fragment.UpdateInfoDialog.ARG_VERSION_CODE";
	
	protected int int_versionCode;
	protected String str_versionName;
	protected String str_updateChanges;
	protected AlertDialog obj_dialog;
	
	public static UpdateInfoDialog getInstance(int int_versionCode, String str_versionName, String str_updateChanges)
	{
		Bundle obj_args = new Bundle();
		
		obj_args.putInt(ARG_VERSION_CODE, int_versionCode);
		obj_args.putString(ARG_VERSION_NAME, str_versionName);
		obj_args.putString(ARG_UPDATE_CHANGES, str_updateChanges);
		
		UpdateInfoDialog obj_result = new UpdateInfoDialog();
		obj_result.setArguments(obj_args);
		
		return obj_result;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder obj_builder = new AlertDialog.Builder(getActivity());
		Bundle obj_args = getArguments();
		
		// Without arguments the fields keep their defaults, so the version code is 0 and the
		// message is null.
		if(obj_args != null)
		{
			int_versionCode = obj_args.getInt(ARG_VERSION_CODE);
			str_versionName = obj_args.getString(ARG_VERSION_NAME);
			str_updateChanges = obj_args.getString(ARG_UPDATE_CHANGES);
		}
		
		obj_builder.setTitle("Aktualisieren?")
			.setMessage(str_updateChanges)
			.setNegativeButton("Nein", this)
			.setNeutralButton("Später", this)
			.setPositiveButton("Ja", this)
			.setCancelable(false);
		
		obj_dialog = obj_builder.create();
		// An outside touch does not close the dialog.
		obj_dialog.setCanceledOnTouchOutside(false);
		
		return obj_dialog;
	}
	
	public void showStateloss(FragmentManager obj_manager, String str_tag)
	{
		// Uses commitAllowingStateLoss, so showing the dialog after the activity has saved its
		// state does not throw.
		obj_manager.beginTransaction().add(this, str_tag).commitAllowingStateLoss();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				// In the referrer, %3D encodes '=' and %26 encodes '&'. When no app handles the
				// market scheme, the dialog just closes.
				Intent obj_updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fendedex.designer&referrer=utm_source%3Dcom.fendedex.designer%26utm_content%3DupdateDialog"));
				try {
					startActivity(obj_updateIntent);
				} catch (ActivityNotFoundException e) {
					// No market app on this device.
				}
				break;
				
			case DialogInterface.BUTTON_NEGATIVE:
				// Stores the version code of the offered update, which is 0 if no arguments were
				// given.
				PreferencesUtil.setBlockUpdateVersion(getActivity(), int_versionCode);
				break;
				
			case DialogInterface.BUTTON_NEUTRAL:
				// 12 * 60 * 60 * 1000 = 43,200,000 ms, which is twelve hours and fits in an int;
				// it is added to the current time in milliseconds.
				PreferencesUtil.setBlockUpdateTime(getActivity(), System.currentTimeMillis() + 12 * 60 * 60 * 1000);
				break;
		}
	}
}
