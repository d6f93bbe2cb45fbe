/*
 * Shows one editable text field for each entry of a TextDefinition array, with its label, a length
 * limit taken from int_maxChars and a hint giving that limit. Typed text is filtered character by
 * character through FontUtil.isCharValid, and the result is written back into the entry's
 * str_value, so the caller's array holds the edits. Rows are recycled, and each row's single
 * TextWatcher is pointed at the row's current position on every getView.
 */
package com.fendedex.designer.components.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.fendedex.designer.R;
import com.fendedex.designer.designer.TemplateDefinition;
import com.fendedex.designer.util.FontUtil;

import java.util.Locale;

public class EditTemplateAdapter extends BaseAdapter {
    protected final LayoutInflater obj_inflater;

    /**
     * The caller's array, held by reference; edits are written straight into its entries.
     */
    protected final TemplateDefinition.TextDefinition[] aObj_textDef;

    static class ViewHolder {
        public TextView txt_label;
        public EditText txt_value;

        public TextView txt_charsHint;
        public TextChangeListener obj_listener;
    }

    /**
     * Each inflated row has one instance of this class. int_position names the array entry that
     * the row's edits are written to.
     */
    class TextChangeListener implements TextWatcher {
        public int int_position;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // The index advances only past a kept character. A deletion shifts the following
            // characters left, so the same index is checked again: "aXb" with an invalid X becomes
            // "ab".
            int int_length = 0;
            while (int_length < s.length()) {
                char chr_char = s.charAt(int_length);
                if (FontUtil.isCharValid(chr_char)) {
                    int_length++;
                } else {
                    s.delete(int_length, int_length + 1);
                }
            }
            // Stores the filtered text, so the entry never holds a character that FontUtil
            // rejects.
            aObj_textDef[int_position].str_value = s.toString();
        }
    }

    public EditTemplateAdapter(Context obj_context, TemplateDefinition.TextDefinition[] aObj_textDef) {
        this.obj_inflater = LayoutInflater.from(obj_context);

        this.aObj_textDef = aObj_textDef;
    }

    @Override
    public int getCount() {
        return aObj_textDef.length;
    }

    @Override
    public TemplateDefinition.TextDefinition getItem(int position) {
        return aObj_textDef[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = this.obj_inflater.inflate(R.layout.view_template_edit_item, parent, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.txt_label = rowView.findViewById(R.id.txt_label);
            viewHolder.txt_value = rowView.findViewById(R.id.txt_value);
            viewHolder.txt_charsHint = rowView.findViewById(R.id.txt_charsHint);

            viewHolder.obj_listener = new TextChangeListener();
            viewHolder.txt_value.addTextChangedListener(viewHolder.obj_listener);

            rowView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder)rowView.getTag();

        // This must happen before setText, because setText fires the watcher. Otherwise a recycled
        // row would write the new entry's text into the entry it showed before.
        holder.obj_listener.int_position = position;

        holder.txt_label.setText(aObj_textDef[position].str_label);

        // setFilters replaces the row's earlier filters. Because the filter also applies to
        // setText, a stored value longer than int_maxChars is cut on display, and the shortened
        // text is written back by the watcher.
        InputFilter[] fArray= {new InputFilter.LengthFilter(aObj_textDef[position].int_maxChars)};
        holder.txt_value.setFilters(fArray);

        holder.txt_value.setText(aObj_textDef[position].str_value);

        // A limit of 20 shows "(Max. 20 Zeichen)"; the number is formatted in the default locale.
        String str_charsHint = String.format(Locale.getDefault(), "(Max. %d Zeichen)", aObj_textDef[position].int_maxChars);
        holder.txt_charsHint.setText(str_charsHint);

        return rowView;
    }
}
