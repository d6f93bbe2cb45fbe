/*
 * Shows a grid of template previews for one product, loaded from the catalog provider, and reports
 * the user's pick to a listener. getInstance stores the product and an optional preselected
 * template aliaskey as arguments. onActivityCreated builds the adapter, restores the selection and
 * starts the loader, whose result fills the grid and turns the preselected aliaskey into a row id
 * and a checked position. Item clicks update the shared selection fields, and the dialog's
 * positive button passes them on only once an id is set. onSaveInstanceState keeps the selection
 * across recreation.
 */
package com.fendedex.designer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fendedex.designer.R;
import com.fendedex.designer.content.TemplatePreviewLoader;
import com.fendedex.designer.provider.CatalogContract;

public class TemplateChooser extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

	/**
	 * Argument key for the product whose templates are queried; without it no loader starts and
	 * the grid stays empty.
	 */
	public static String ARG_PRODUCT_ALIASKEY = "com.fendedex.designer.fragment.TemplateChooser.ARG_PRODUCT_ALIASKEY";
	public static String ARG_TEMPLATE_ALIASKEY = "com.fendedex.designer.fragment.TemplateChooser.ARG_TEMPLATE_ALIASKEY";
	protected static final String SAVE_SELECTED_ID = "com.fendedex.designer.fragment.TemplateChooser.SAVE_SELECTED_ID";
	protected static final String SAVE_SELECTED_ALIASKEY = "com.fendedex.designer.fragment.TemplateChooser.SAVE_SELECTED_ALIASKEY";
	protected static final String SAVE_PRESELECTED_ALIASKEY = "com.fendedex.designer.fragment.TemplateChooser.SAVE_PRESELECTED_ALIASKEY";
	
	protected GridView obj_listview;
	protected TemplateAdapter obj_adapter;	
	protected OnTemplateSelectedListener obj_selectListener;
	protected String str_productAliaskey = "padlock";
	/**
	 * -1 means nothing is selected; while it holds, the positive button reports nothing.
	 */
	protected long int_selectedId = -1;
	protected String str_selectedAliaskey = null;
	/**
	 * Aliaskey to select once the cursor arrives; it is cleared when matched or when the user
	 * clicks an item, so a later reload cannot override the user's choice.
	 */
	protected String str_preSelectedAliaskey = null;
	
	/**
	 * Generates a new item choose dialog to select templates for a specific product
	 * 
	 * @param str_productAliaskey aliaskey of the product whose templates are listed
	 * @param str_preSelectedTemplate aliaskey of the template to preselect
	 */
	public static TemplateChooser getInstance(String str_productAliaskey, String str_preSelectedTemplate){
		TemplateChooser obj_result = new TemplateChooser();
		Bundle obj_arguments = new Bundle();
		obj_arguments.putString(ARG_PRODUCT_ALIASKEY, str_productAliaskey);
		obj_arguments.putString(ARG_TEMPLATE_ALIASKEY, str_preSelectedTemplate);
		obj_result.setArguments(obj_arguments);
		return obj_result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		View obj_view = null;
		
		// In dialog mode this returns null, so the framework does not set a view as the dialog
		// content a second time; onCreateDialog has already placed the view in the AlertDialog by
		// calling this method with the flag cleared.
		if(getShowsDialog() == false){
			obj_view = inflater.inflate(R.layout.fragment_template_chooser, container, false);			
			obj_listview = (GridView) obj_view.findViewById(R.id.GridView1);			
		}
		
		return obj_view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
		// Temporarily leave dialog mode so that onCreateView inflates the content view
		setShowsDialog(false);
		// Inflating here also assigns obj_listview, which onActivityCreated needs before it can
		// set the adapter.
		View view = onCreateView(getActivity().getLayoutInflater(), null, savedInstanceState);
		setShowsDialog(true);
		// Build the dialog and set up the button click handlers
		builder.setView(view)
				.setPositiveButton("\u00dcbernehmen", this)
				.setNegativeButton("Abbrechen", this);
	
		builder.setTitle("Vorlage ausw\u00e4hlen");
	
		// Create the AlertDialog object and return it
		Dialog obj_result = builder.create();
		// An outside touch would close the dialog without running either button handler, so the
		// listener would get neither callback.
		obj_result.setCanceledOnTouchOutside(false);
		return obj_result;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    obj_adapter = new TemplateAdapter(getActivity());	    
	    obj_listview.setAdapter(obj_adapter);
	    obj_listview.setOnItemClickListener(this);
	    
	    Bundle obj_args = getArguments();
	    // The arguments give the initial preselection; saved state read below overrides it after
	    // recreation, including a null once the preselection was resolved.
	    if(obj_args != null && obj_args.containsKey(ARG_TEMPLATE_ALIASKEY)){
	    	str_preSelectedAliaskey = obj_args.getString(ARG_TEMPLATE_ALIASKEY);
	    }
	    
	    if(savedInstanceState != null){
	    	int_selectedId = savedInstanceState.getLong(SAVE_SELECTED_ID, -1);
	    	str_selectedAliaskey = savedInstanceState.getString(SAVE_SELECTED_ALIASKEY);
	    	str_preSelectedAliaskey = savedInstanceState.getString(SAVE_PRESELECTED_ALIASKEY);
	    }
	    
	    if(obj_args != null && obj_args.containsKey(ARG_PRODUCT_ALIASKEY)){
	    	str_productAliaskey = obj_args.getString(ARG_PRODUCT_ALIASKEY);
	    			    	
	    	// Loader id -1 is this fragment's only loader; after recreation initLoader reuses the
	    	// existing loader and delivers its cursor again.
	    	getLoaderManager().initLoader(-1, null, this);
	    }		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int int_id, Bundle args) {
		// Only the row id and the aliaskey are queried: CursorAdapter needs _id for item ids, and
		// the aliaskey picks the preview image.
		return new CursorLoader(
				getActivity(), 
				CatalogContract.Templates.buildProductUri(str_productAliaskey), 
				new String[]{"_id", "TEMPLATE_ALIASKEY"}, 
				null, 
				null, 
				null
				);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor also closes the previously held cursor.
		obj_adapter.changeCursor(cursor);

		// Scans the rows once for the preselected aliaskey; for example, a match at position 3
		// makes that row's _id the selection, checks and scrolls to position 3, and clears the
		// preselection.
		if (str_preSelectedAliaskey != null) {
			final int int_colIndex = cursor.getColumnIndex("TEMPLATE_ALIASKEY");
			while (cursor.moveToNext()) {
				if (str_preSelectedAliaskey.equals(cursor.getString(int_colIndex))) {
					int_selectedId = cursor.getLong(cursor.getColumnIndex("_id"));
					str_selectedAliaskey = str_preSelectedAliaskey;
					str_preSelectedAliaskey = null;
					// If the method is absent at runtime, the NoSuchMethodError is ignored, so the
					// selection is still stored but not shown as checked.
					try{
						obj_listview.setItemChecked(cursor.getPosition(), true);
					}
					catch (NoSuchMethodError e) {
					}
					obj_listview.setSelection(cursor.getPosition());
					
					break;
				}				
			}
			// Moves the cursor back before the first row, since the adapter shares it and the scan
			// left it moved.
			cursor.moveToPosition(-1);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor before the loader closes it, so the grid never reads a closed cursor.
		obj_adapter.changeCursor(null);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_ok:
			if(getShowsDialog()){
				dismiss();
			}
			break;
		case R.id.btn_abort:
			if(getShowsDialog()){
				dismiss();
			}
			break;
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Cancel always notifies the listener; confirm reports only a clicked or resolved
		// selection, otherwise the dialog just closes.
		switch (id) {
		case Dialog.BUTTON_NEGATIVE:
			if (obj_selectListener != null) {
				obj_selectListener.onTemplateSelectCancel();
			}
			break;
		case Dialog.BUTTON_POSITIVE:
			if (obj_selectListener != null && int_selectedId != -1) {
				obj_selectListener.onTemplateSelect(int_selectedId, str_selectedAliaskey);
			}
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// Clearing the preselection keeps a later cursor delivery from replacing this click.
		str_preSelectedAliaskey = null;
		int_selectedId = id;
		// getItem returns the adapter's cursor moved to the clicked position, so the aliaskey is
		// read from that row.
		Cursor obj_item = (Cursor)obj_adapter.getItem(position);		
		str_selectedAliaskey = obj_item.getString(obj_item.getColumnIndex("TEMPLATE_ALIASKEY"));
		try{
			obj_listview.setItemChecked(position, true);
		}
		catch (NoSuchMethodError e) {
		}
	}
	
	public void setOnTemplateSelectedListener(OnTemplateSelectedListener obj_listener){
		obj_selectListener = obj_listener;
	}

	public void removeOnTemplateSelectedListener() {
		obj_selectListener = null;
	}
	
	/**
	 * Starts without a cursor and with no auto-requery; the loader callbacks supply cursors
	 * through changeCursor.
	 */
	public static class TemplateAdapter extends CursorAdapter{
		protected final Context mContext;
		protected final int int_padding;

		public TemplateAdapter(Context context) {
			super(context, null, false);
			mContext = context;
			
			// Converts 10dp to pixels for the current screen density; at density 2.0 it becomes 20
			// px.
			int_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The item layout's root must be an ImageView; the preview bitmap for the row's
			// aliaskey is loaded into it.
			ImageView obj_imageView = (ImageView) view;
			String str_aliaskey = cursor.getString(cursor.getColumnIndex("TEMPLATE_ALIASKEY"));
						
			TemplatePreviewLoader.loadBitmap(str_aliaskey, obj_imageView);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.view_template_chooser_item, parent, false);
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
        // All three selection fields are saved, so onActivityCreated restores them over the
        // arguments.
        savedInstanceState.putLong(SAVE_SELECTED_ID, int_selectedId);
        savedInstanceState.putString(SAVE_SELECTED_ALIASKEY, str_selectedAliaskey);
        savedInstanceState.putString(SAVE_PRESELECTED_ALIASKEY, str_preSelectedAliaskey);	    
	}


	
	public static interface OnTemplateSelectedListener{
		public void onTemplateSelect(long id, String template_aliaskey);
		public void onTemplateSelectCancel();
	}
}
