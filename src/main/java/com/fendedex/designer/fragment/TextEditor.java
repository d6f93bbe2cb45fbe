/*
 * Lets the user edit a text layer's text, font, size, bold and italic flags, alignment and colour,
 * and hands a new TextMeta to an OnTextEditListener. getInstance puts the starting TextMeta and a
 * flag that hides the colour controls into the arguments. onCreateDialog wraps the form built by
 * onCreateView in an AlertDialog, and onClick(DialogInterface, int) reads the form back when a
 * button is pressed. Colour picking goes through a ColorEditor fragment stored under
 * TAG_COLOR_EDITOR, whose listener is set on creation and in onResume and removed in onPause.
 * onSaveInstanceState writes the form under keys that onCreateView reads back on recreation.
 */
package com.fendedex.designer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fendedex.designer.R;
import com.fendedex.designer.components.adapter.FontAdapter;
import com.fendedex.designer.designer.TextLayer;
import com.fendedex.designer.util.FontUtil;
import com.fendedex.designer.valueObjectsNew.TextMeta;

public class TextEditor extends SherlockDialogFragment implements View.OnClickListener, android.content.DialogInterface.OnClickListener, ColorEditor.OnReturnColorListener
{
	public static final String ARG_TEXT_META = "com.fendedex.designer.fragment.TextEditor.ARG_TEXT_META";
	public static final String ARG_DISABLE_COLOR = "com.fendedex.designer.fragment.TextEditor.ARG_DISABLE_COLOR";
	
	/**
	 * Tag under which the ColorEditor is shown, so a recreated editor can find the existing picker
	 * through the fragment manager and attach itself as its listener again.
	 */
	protected static final String TAG_COLOR_EDITOR = "TAG_COLOR_EDITOR";
	protected OnTextEditListener obj_onTextEditListener;
	protected ColorEditor obj_colorEdit;
	
	protected EditText obj_textInput;
	protected ImageButton btn_alignLeft;
	protected ImageButton btn_alignCenter;
	protected ImageButton btn_alignRight;
	protected ImageButton btn_bold;
	protected ImageButton btn_italic;
	protected Spinner spn_font;
	protected EditText txt_size;
	protected View viw_previewColor;
	
	/**
	 * Current text colour: it starts from the arguments or the saved state, is replaced by
	 * onReturnColor, and is written to the result on the positive button.
	 */
	protected int int_textColor;
	
	/**
	 * Stores both values as fragment arguments rather than fields, so they are still there when
	 * the framework recreates the fragment.
	 */
	public static TextEditor getInstance(TextMeta obj_textMeta, boolean is_disableColor)
	{
		TextEditor obj_result = new TextEditor();
		Bundle args = new Bundle();
		
		args.putParcelable(ARG_TEXT_META, obj_textMeta);
		args.putBoolean(ARG_DISABLE_COLOR, is_disableColor);
		
		obj_result.setArguments(args);
		
		return obj_result;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View obj_view;
		
		// Returns null while the fragment shows as a dialog, so the fragment does not place the
		// view itself; onCreateDialog switches the flag off to get the inflated form.
		if(getShowsDialog())
		{
			obj_view = null;
		}
		else
		{
			obj_view = inflater.inflate(R.layout.fragment_texteditor, container, false);	    
			
			obj_textInput = (EditText) obj_view.findViewById(R.id.txt_textInput);
			
			obj_textInput.addTextChangedListener(new TextWatcher()
			{	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				
				@Override
				public void afterTextChanged(Editable s)
				{
					// Remove every character the fonts cannot render
					int int_index = 0;
					// The index advances only past kept characters, because a delete shifts the
					// next one into the same slot. For "aXb" with X rejected: index 0 keeps 'a', X
					// is deleted leaving "ab" with the index still 1, then 'b' is kept and the
					// loop ends at 2.
					while(int_index < s.length())
					{
						if(FontUtil.isCharValid(s.charAt(int_index)))
							int_index++;
						else
							s.delete(int_index, int_index + 1);
					}
				}
			});
			
			btn_alignLeft = (ImageButton) obj_view.findViewById(R.id.btn_alignLeft);
			btn_alignCenter = (ImageButton) obj_view.findViewById(R.id.btn_alignCenter);
			btn_alignRight = (ImageButton) obj_view.findViewById(R.id.btn_alignRight);
			btn_bold = (ImageButton) obj_view.findViewById(R.id.btn_bold);
			btn_italic = (ImageButton) obj_view.findViewById(R.id.btn_italic);
			spn_font = (Spinner) obj_view.findViewById(R.id.spn_font);
			txt_size = (EditText) obj_view.findViewById(R.id.txt_size);
			viw_previewColor = obj_view.findViewById(R.id.viw_previewColor);
			
			// Every alignment, style and colour control sends its click to onClick(View), which
			// switches on the view id.
			btn_alignLeft.setOnClickListener(this);
			btn_alignCenter.setOnClickListener(this);
			btn_alignRight.setOnClickListener(this);
			btn_bold.setOnClickListener(this);
			btn_italic.setOnClickListener(this);
			viw_previewColor.setOnClickListener(this);
			
			String[] aStr_fontList = getResources().getStringArray(R.array.list_fonts);			
			ArrayAdapter<String> obj_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, aStr_fontList);
			
			obj_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spn_font.setAdapter(new FontAdapter(getActivity()));
			
			// Restore from the saved state if there is one, otherwise take the values from the arguments
			if(savedInstanceState == null)
			{
				TextMeta obj_text = getArguments().getParcelable(ARG_TEXT_META);
				btn_bold.setSelected(obj_text.is_bold);
				btn_italic.setSelected(obj_text.is_italic);
				
				// Keeps only the horizontal bits, so a stored LEFT|TOP (3|48 = 51) becomes 51 & 7
				// = 3, which equals LEFT. A value that matches none of the three leaves every
				// alignment button unselected, and the positive button then reports LEFT.
				obj_text.int_align = obj_text.int_align & Gravity.HORIZONTAL_GRAVITY_MASK;
				btn_alignLeft.setSelected(obj_text.int_align == Gravity.LEFT);
				btn_alignCenter.setSelected(obj_text.int_align == Gravity.CENTER_HORIZONTAL);
				btn_alignRight.setSelected(obj_text.int_align == Gravity.RIGHT);		
				
				int_textColor = obj_text.int_color;
				
				// The font is matched by name against the list_fonts array. With no match the
				// spinner keeps its default selection.
				for(int int_index =0; int_index < aStr_fontList.length; int_index++)
				{
					if(aStr_fontList[int_index].equals(obj_text.str_fontFamily))
					{
						spn_font.setSelection(int_index);
						break;
					}
				}
				
				obj_textInput.setText(obj_text.str_text);
				txt_size.setText(Integer.toString(obj_text.int_fontSize));
			}
			else
			{
				btn_bold.setSelected(savedInstanceState.getBoolean("bold"));
				btn_italic.setSelected(savedInstanceState.getBoolean("italic"));
				btn_alignLeft.setSelected(savedInstanceState.getBoolean("left"));
				btn_alignCenter.setSelected(savedInstanceState.getBoolean("center"));
				btn_alignRight.setSelected(savedInstanceState.getBoolean("right"));
				spn_font.setSelection(savedInstanceState.getInt("fonSelection"));
				int_textColor = savedInstanceState.getInt("color");
				txt_size.setText(savedInstanceState.getString("size"));
				obj_textInput.setText(savedInstanceState.getString("text"));
			}
			
			viw_previewColor.setBackgroundColor(int_textColor);
			
			// With the flag set, the colour preview and its label are hidden, but int_textColor is
			// still returned unchanged in the result.
			boolean is_textColorForced = getArguments().getBoolean(ARG_DISABLE_COLOR, false);
			if(is_textColorForced == true)
			{
				viw_previewColor.setVisibility(View.GONE);
				obj_view.findViewById(R.id.txt_color).setVisibility(View.GONE);
			}
			// After recreation a ColorEditor shown earlier may still be in the manager.
			// Re-registering here sends its chosen colour to this new instance.
			obj_colorEdit = (ColorEditor) getFragmentManager().findFragmentByTag(TAG_COLOR_EDITOR);
			if(obj_colorEdit != null)
				obj_colorEdit.setOnReturnColorListener(this);
		}
		
		return obj_view;
	}
	
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog obj_result;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
		// onCreateView returns null while showsDialog is true, so the flag is cleared just for
		// this call and then restored so the fragment still displays as a dialog.
		this.setShowsDialog(false);
	    View view = this.onCreateView(getActivity().getLayoutInflater(), null, savedInstanceState);
	    this.setShowsDialog(true);
	    
			builder.setView(view)	       
				.setPositiveButton("Übernehmen", this)
				.setNegativeButton("Abbrechen", this);
			builder.setTitle("Text bearbeiten");
			
			obj_result = builder.create();
			// An outside touch does not close the dialog, so the typed text is not lost to a stray
			// tap.
			obj_result.setCanceledOnTouchOutside(false);
		
		return obj_result;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reattaches the colour listener that onPause removed.
		if(obj_colorEdit != null)
			obj_colorEdit.setOnReturnColorListener(this);
	}
	
	/**
	 * Only one listener is held; a new call replaces the previous one.
	 */
	public void setOnTextEditListener(OnTextEditListener obj_onTextEditListener)
	{
		this.obj_onTextEditListener = obj_onTextEditListener;
	}
	
	public void removeOnTextEditListener()
	{
		obj_onTextEditListener = null;
	}
	
	public interface OnTextEditListener
	{
		void onTextEdit(TextMeta obj_textMeta);
		void onTextEditCancel();
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		switch(id)
		{
			// The negative button only notifies the listener. Any other button id is ignored.
			case Dialog.BUTTON_NEGATIVE:
				if(obj_onTextEditListener != null)
					obj_onTextEditListener.onTextEditCancel();
				break;
				
			case Dialog.BUTTON_POSITIVE:
				TextMeta obj_result = new TextMeta(0, 0, 0, 0, 0);
				
				// An empty size field, or one too long for an int, keeps the size the editor was
				// opened with.
				try {
					obj_result.int_fontSize = Integer.valueOf(txt_size.getText().toString());
				} catch (NumberFormatException e) {
					obj_result.int_fontSize = ((TextMeta) getArguments().getParcelable(ARG_TEXT_META)).int_fontSize;
				}
				// The font family is stored as the selected spinner item's string form.
				obj_result.str_fontFamily = spn_font.getSelectedItem().toString();
				obj_result.is_bold = btn_bold.isSelected();
				obj_result.is_italic = btn_italic.isSelected();
				obj_result.str_text = obj_textInput.getText().toString();
				
				// If several buttons were somehow selected, centre wins over right; with none
				// selected, left is the default.
				if(btn_alignCenter.isSelected())
					obj_result.int_align = Gravity.CENTER_HORIZONTAL;
				else if(btn_alignRight.isSelected())
					obj_result.int_align = Gravity.RIGHT;
				else
					obj_result.int_align = Gravity.LEFT;
								
				obj_result.int_color = int_textColor;
				// The outline colour is not edited here but derived from the chosen text colour.
				obj_result.int_outlineColor = TextLayer.calcOutlineColor(int_textColor);
				
				// Without a listener the built result is dropped.
				if(obj_onTextEditListener != null)
					obj_onTextEditListener.onTextEdit(obj_result);
				
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			// The three alignment buttons act as a radio group: each click leaves exactly one of
			// them selected.
			case R.id.btn_alignLeft:
				btn_alignLeft.setSelected(true);
				btn_alignCenter.setSelected(false);
				btn_alignRight.setSelected(false);
				break;
				
			case R.id.btn_alignCenter:
				btn_alignLeft.setSelected(false);
				btn_alignCenter.setSelected(true);
				btn_alignRight.setSelected(false);
				break;
				
			case R.id.btn_alignRight:
				btn_alignLeft.setSelected(false);
				btn_alignCenter.setSelected(false);
				btn_alignRight.setSelected(true);
				break;
				
			case R.id.btn_bold:
				// Bold and italic toggle independently of each other and of alignment.
				btn_bold.setSelected(!btn_bold.isSelected());
				break;
				
			case R.id.btn_italic:
				btn_italic.setSelected(!btn_italic.isSelected());
				break;
				
			case R.id.viw_previewColor:
				// An existing picker is reused, and its current-colour argument is overwritten so
				// it opens on the present colour.
				if(obj_colorEdit == null)
					obj_colorEdit = ColorEditor.getInstance(int_textColor);
				else
					obj_colorEdit.getArguments().putInt(ColorEditor.ARG_CURRENTCOLOR, int_textColor);
				
				obj_colorEdit.setOnReturnColorListener(this);
				
				// The isAdded check keeps a second tap from showing the same picker twice.
				if(obj_colorEdit.isAdded() == false)
					obj_colorEdit.show(getFragmentManager(), TAG_COLOR_EDITOR);
				break;
		}
	}
	
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	// Detaches from the picker while paused, so a returned colour does not reach this fragment
    	// until onResume attaches it again.
    	if(obj_colorEdit != null)
    		obj_colorEdit.removeOnReturnColorListener();
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// These keys must match the ones onCreateView reads when savedInstanceState is not null.
		outState.putInt("fonSelection", spn_font.getSelectedItemPosition());
		outState.putInt("color", int_textColor);
		outState.putBoolean("bold", btn_bold.isSelected());
		outState.putBoolean("italic", btn_italic.isSelected());
		outState.putBoolean("left", btn_alignLeft.isSelected());
		outState.putBoolean("center", btn_alignCenter.isSelected());
		outState.putBoolean("right", btn_alignRight.isSelected());
		// The size is kept as raw text, so an empty or half-typed entry survives recreation; it is
		// parsed only on the positive button.
		outState.putString("size", txt_size.getText().toString());
		outState.putString("text", obj_textInput.getText().toString());
	}

	@Override
	public void onReturnColor(int int_color)
	{
		// Updates both the preview swatch and the colour that the positive button will return.
		viw_previewColor.setBackgroundColor(int_color);
		int_textColor = int_color;
	}
	
	/**
	 * Adds the fragment with commitAllowingStateLoss, so the call does not throw after the
	 * activity has saved its state; the added fragment may then be lost if that state is restored.
	 */
	public void showStateloss(FragmentManager obj_manager, String str_tag)
	{
		obj_manager.beginTransaction().add(this, str_tag).commitAllowingStateLoss();
	}
}
