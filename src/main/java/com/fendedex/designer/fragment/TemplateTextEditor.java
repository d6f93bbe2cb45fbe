/*
 * Edits the texts of one template as a list, starting from key/value pairs given to getInstance or
 * from saved state. onActivityCreated fills obj_values and then loads the template's text
 * configuration rows. onLoadFinished turns each row into a TextDefinition with key, label, maximum
 * length and current value, and hands the array to EditTemplateAdapter. OK collects the
 * definitions' values into a map for the listener and Abort reports a cancel; either one closes
 * the dialog when the fragment is shown as one. onSaveInstanceState stores each value under its
 * own key.
 */
package com.fendedex.designer.fragment;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fendedex.designer.R;
import com.fendedex.designer.components.adapter.EditTemplateAdapter;
import com.fendedex.designer.designer.TemplateDefinition;
import com.fendedex.designer.provider.CatalogContract;

import java.util.HashMap;

public class TemplateTextEditor extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	public static String ARG_TEMPLATE_ALIASKEY = "com.fendedex.designer.fragment.TemplateTextEditor.ARG_TEMPLATE_ALIASKEY";
	public static String ARG_KEYS = "com.fendedex.designer.fragment.TemplateTextEditor.ARG_KEYS";
	public static String ARG_VALUES = "com.fendedex.designer.fragment.TemplateTextEditor.ARG_VALUES";
	
	protected ListView obj_listview;
	protected EditTemplateAdapter obj_adapter;
	protected OnTemplateEditedListener obj_editListener;
	protected String str_templateAliaskey;
	/**
	 * Current values by key; filled in onActivityCreated before the loader result arrives, which
	 * reads it to seed each definition.
	 */
	protected HashMap<String, String> obj_values = new HashMap<String, String>();
	/**
	 * Null until the loader delivers at least one row; OK and onSaveInstanceState read the values
	 * back from these objects.
	 */
	protected TemplateDefinition.TextDefinition[] aObj_textDefinition;
	
	/**
	 * Generates a new dialog to edit the texts of a template
	 * 
	 * @param str_templateAliaskey aliaskey of the template whose texts are edited
	 * @param aStr_Keys keys of the text fields
	 * @param aStr_values initial values of the text fields, in the order of the keys
	 */
	public static TemplateTextEditor getInstance(String str_templateAliaskey, String[] aStr_Keys, String[] aStr_values){
		TemplateTextEditor obj_result = new TemplateTextEditor();
		Bundle obj_arguments = new Bundle();
		obj_arguments.putString(ARG_TEMPLATE_ALIASKEY, str_templateAliaskey);
		obj_arguments.putStringArray(ARG_KEYS, aStr_Keys);
		obj_arguments.putStringArray(ARG_VALUES, aStr_values);
		obj_result.setArguments(obj_arguments);
		return obj_result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		View obj_view = inflater.inflate(R.layout.fragment_template_text_editor, container, false);			
		obj_listview = (ListView) obj_view.findViewById(R.id.listView1);		
		
		obj_view.findViewById(R.id.btn_ok).setOnClickListener(this);
		obj_view.findViewById(R.id.btn_abort).setOnClickListener(this);
		
		return obj_view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The default dialog is kept, so the layout from onCreateView, with its own OK and Abort
		// buttons, becomes its content.
		Dialog obj_result = super.onCreateDialog(savedInstanceState);
		obj_result.setTitle("Text bearbeiten");
		return obj_result;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    Bundle obj_args = getArguments();
	    
	    if(obj_args != null){	    		    	
	    	String[] aStr_keys = getArguments().getStringArray(ARG_KEYS); 
	    	// A fresh start pairs keys and values by index, so the values array must be at least
	    	// as long as the keys array; keys {a, b} with values {x, y} give a=x and b=y.
	    	if(savedInstanceState == null){
	    		String[] aStr_values = getArguments().getStringArray(ARG_VALUES);
	    		
	    		for(int int_index = 0; int_index < aStr_keys.length; int_index++){
	    			obj_values.put(aStr_keys[int_index], aStr_values[int_index]);
	    		}	    		
	    	}
	    	else{
	    		// After recreation each value comes from the saved state, stored there under the
	    		// key itself; a key missing there maps to null.
	    		for(String str_key : aStr_keys){
	    			obj_values.put(str_key, savedInstanceState.getString(str_key));
	    		}	    		
	    	}	    		    	
	    	
		    if(obj_args.containsKey(ARG_TEMPLATE_ALIASKEY)){
		    	str_templateAliaskey = obj_args.getString(ARG_TEMPLATE_ALIASKEY);
		    			    	
		    	getLoaderManager().initLoader(-1, null, this);
		    }	    		    	
	    }		    	    		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int int_id, Bundle args) {
		// A null projection returns all columns; the key, label and max-char columns are then read
		// by name.
		return new CursorLoader(
				getActivity(), 
				CatalogContract.TemplateTextConfigs
					.buildTemplateAliaskeyUri(str_templateAliaskey),
				null, 
				null, 				
				null, 
				null
				);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor obj_tmpCursor) {		
		// An empty result leaves the definitions null and sets no adapter, so OK then reports an
		// empty map.
		if(obj_tmpCursor.getCount() > 0){
			aObj_textDefinition = new TemplateDefinition.TextDefinition[obj_tmpCursor.getCount()];			
			TemplateDefinition.TextDefinition obj_textDef;
			
			while (obj_tmpCursor.moveToNext()) {								
				// The cursor position indexes the array, so the entries follow the provider's row
				// order.
				aObj_textDefinition[obj_tmpCursor.getPosition()] = obj_textDef = new TemplateDefinition.TextDefinition();				
				obj_textDef.str_key = obj_tmpCursor.getString(obj_tmpCursor.getColumnIndex("TEMPLATETEXTCONFIG_KEY"));										
				// A key the caller did not pass gets a null value.
				obj_textDef.str_value = obj_values.get(obj_textDef.str_key);
				obj_textDef.str_label = obj_tmpCursor.getString(obj_tmpCursor.getColumnIndex("TEMPLATETEXTCONFIG_LABEL"));
				obj_textDef.int_maxChars = obj_tmpCursor.getInt(obj_tmpCursor.getColumnIndex("TEMPLATETEXTCONFIG_MAXCHARS"));								
			}			
			// Moves the cursor back before the first row after the loop has consumed it.
			obj_tmpCursor.moveToPosition(-1);			

			obj_adapter = new EditTemplateAdapter(getActivity(), aObj_textDefinition);
			obj_listview.setAdapter(obj_adapter);
		}		
	}

	/**
	 * The cursor is not kept after onLoadFinished, so nothing has to be released here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	public void setOnTemplateEditedListener(OnTemplateEditedListener obj_listener){
		obj_editListener = obj_listener;
	}

	public void removeOnTemplateEditedListener() {
		obj_editListener = null;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_ok:
			// The map is built from the definitions, not from obj_values, so it holds the current
			// values and only the keys the provider listed.
			if(obj_editListener != null){									
				HashMap<String, String> obj_map = new HashMap<String, String>();
				if(aObj_textDefinition != null){
					for(TemplateDefinition.TextDefinition obj_def : aObj_textDefinition){
						obj_map.put(obj_def.str_key, obj_def.str_value);					
					}
				}
				
				obj_editListener.onTemplateTextEdit(obj_map);
			}			
			if(getShowsDialog()){
				dismiss();
			}
			break;
		case R.id.btn_abort:
			if(obj_editListener != null){
				obj_editListener.onTemplateTextEditCancel();
			}
			if(getShowsDialog()){
				dismiss();
			}
			break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Text definitions exist only once the loader has delivered a non-empty result
		if(aObj_textDefinition != null){
			for(TemplateDefinition.TextDefinition obj_def : aObj_textDefinition){
				// Each value is stored under its bare key, matching how onActivityCreated reads
				// them back.
				outState.putString(obj_def.str_key, obj_def.str_value);
			}
		}
	}
	
	/**
	 * Receives either the map of key to text or a cancel; the callbacks fire only while a listener
	 * is set.
	 */
	public interface OnTemplateEditedListener{
		public void onTemplateTextEdit(HashMap<String, String> values);
		public void onTemplateTextEditCancel();
	}
}
