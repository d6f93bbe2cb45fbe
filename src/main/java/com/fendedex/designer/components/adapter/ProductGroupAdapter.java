/*
 * Shows product groups from a cursor, each with its label, a price formatted into the priceFrom
 * resource, and an overview image. The constructor and swapCursor resolve the column indexes.
 * newView caches each row's child views in a ViewHolder tag, and bindView fills them and asks
 * PlatformImageTask for an image named from the row's PRODUCT_ALIASKEY and sized to the default
 * column width.
 */
package com.fendedex.designer.components.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendedex.designer.R;
import com.fendedex.designer.components.async.PlatformImageTask;
import com.squareup.picasso.Picasso;

public class ProductGroupAdapter extends CursorAdapter {
    protected LayoutInflater obj_inflater;
    protected ColumnIdHolder obj_idHolder = new ColumnIdHolder();
    /**
     * The shared Picasso instance for the constructor's context, with its debug indicators
     * switched off.
     */
    protected Picasso obj_defPicassoLoader;

    /**
     * Pixel width from the default_column_width dimension, passed to the image task on every bind.
     */
    protected int int_targetWidth;

    static class ViewHolder {
        public TextView txt_productTitle;
        public TextView txt_productPrice;
        public ImageView iv_previewImage;
    }

    static class ColumnIdHolder {
        public int int_idIdx;
        public int int_nameIdx;
        public int int_aliaskeyIdx;
        public int int_priceIdx;
        public int int_priceVariableIdx;
    }

    @SuppressWarnings("deprecation")
    public ProductGroupAdapter(Context context, Cursor c) {
        // autoRequery is false, so the adapter does not requery the cursor on its own when content
        // changes.
        super(context, c, false);

        obj_inflater = LayoutInflater.from(context);
        initIdHolder(c);

        int_targetWidth = context.getResources().getDimensionPixelSize(R.dimen.default_column_width);

        obj_defPicassoLoader = Picasso.with(context);
        obj_defPicassoLoader.setIndicatorsEnabled(false);
    }

    /**
     * Resolves five columns, and any missing one throws IllegalArgumentException. A null cursor
     * keeps the old indexes.
     */
    protected void initIdHolder(Cursor obj_cursor) {
        if (obj_cursor != null) {
            this.obj_idHolder.int_idIdx = obj_cursor.getColumnIndexOrThrow("_id");
            this.obj_idHolder.int_nameIdx = obj_cursor.getColumnIndexOrThrow("PRODUCTGROUPDETAILS_LABEL");
            this.obj_idHolder.int_aliaskeyIdx = obj_cursor.getColumnIndexOrThrow("PRODUCT_ALIASKEY");
            this.obj_idHolder.int_priceIdx = obj_cursor.getColumnIndexOrThrow("PRODUCTGROUPDETAILS_PRICE");
            this.obj_idHolder.int_priceVariableIdx = obj_cursor.getColumnIndexOrThrow("PRODUCTGROUPDETAILS_ISPRICEVARIABLE");
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        initIdHolder(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(View rowView, Context context, Cursor obj_cursor) {
        ViewHolder holder = (ViewHolder)rowView.getTag();

        String str_aliaskey = obj_cursor.getString(this.obj_idHolder.int_aliaskeyIdx);

        holder.txt_productTitle.setText(obj_cursor.getString(this.obj_idHolder.int_nameIdx));

        if (obj_cursor.getInt(this.obj_idHolder.int_priceVariableIdx) > 0) {
        }

        float flt_price = obj_cursor.getFloat(this.obj_idHolder.int_priceIdx);

        // The price is formatted with the default locale into the priceFrom resource and then
        // parsed as HTML, so markup in the resource is rendered.
        String price = String.format(context.getResources().getString(R.string.priceFrom), flt_price);
        holder.txt_productPrice.setText(Html.fromHtml(price));

        // The image name is the alias key with an "overview_" prefix, so a key of abc requests
        // overview_abc at int_targetWidth.
        PlatformImageTask.loadBitmap("overview_"+str_aliaskey, holder.iv_previewImage, int_targetWidth);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rowView = this.obj_inflater.inflate(R.layout.view_product_list_item, parent, false);

        final ViewHolder viewHolder = new ViewHolder();

        // Child views are looked up once here and reused through the tag on every later bind of
        // this row.
        viewHolder.txt_productTitle = rowView.findViewById(R.id.txt_productTitle);
        viewHolder.txt_productPrice = rowView.findViewById(R.id.txt_productPrice);
        viewHolder.iv_previewImage = rowView.findViewById(R.id.iv_productPreviewImage);

        rowView.setTag(viewHolder);

        return rowView;
    }
}
