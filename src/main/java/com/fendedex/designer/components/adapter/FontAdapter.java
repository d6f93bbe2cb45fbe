/*
 * Supplies font preview images to a list or spinner, one for each name in the list_fonts string
 * array. Each name is turned into a drawable field name and looked up by reflection on R.drawable.
 * The dropdown uses the same view as the selected item.
 */
package com.fendedex.designer.components.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendedex.designer.R;

import java.lang.reflect.Field;
import java.util.Locale;

public class FontAdapter extends BaseAdapter {
    protected String[] aStr_fontList;

    public FontAdapter(Context obj_context) {
        this.aStr_fontList = obj_context.getResources().getStringArray(R.array.list_fonts);
    }

    @Override
    public int getCount() {
        return aStr_fontList.length;
    }

    @Override
    public Object getItem(int position) {
        return aStr_fontList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv_result;
        if (convertView != null) {
            iv_result = (ImageView)convertView;
        } else {
            iv_result = new ImageView(parent.getContext());
        }

        iv_result.setContentDescription(aStr_fontList[position]);
        try {
            // The name is lowercased in Locale.ROOT and every character outside a-z and 0-9
            // becomes an underscore, so "Open Sans" looks up fonts_open_sans. If there is no such
            // field, the exception is ignored and a recycled view keeps its earlier image.
            Field obj_imageId = R.drawable.class.getField("fonts_"+aStr_fontList[position].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]","_"));
            // The field is static, so the object passed to getInt is ignored.
            int int_imageId = obj_imageId.getInt(R.xml.class);
            iv_result.setImageResource(int_imageId);
        } catch (NoSuchFieldException | IllegalAccessException ignored) { }

        return iv_result;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
