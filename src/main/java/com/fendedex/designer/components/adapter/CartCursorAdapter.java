/*
 * Shows a read-only cart list backed by a database cursor, one row per cart item with name,
 * quantity, total price, unit price or an unavailable notice, and a preview image. The
 * constructors and swapCursor resolve every column index into a ColumnIdHolder, and bindView reads
 * each row through those cached indexes. newView inflates a row once and caches its child views in
 * a ViewHolder stored as the row's tag, which bindView reads back on every bind, including for
 * recycled rows.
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
import com.fendedex.designer.components.async.BitmapWorkerTask;

import java.util.Locale;

public class CartCursorAdapter extends CursorAdapter {
    protected LayoutInflater obj_inflater;
    /**
     * Column positions for the cursor now bound. They are refreshed only by initIdHolder, so they
     * stay zero until a non-null cursor arrives and go stale if the cursor changes without passing
     * through swapCursor.
     */
    protected ColumnIdHolder obj_idHolder = new ColumnIdHolder();

    /**
     * Child views of one inflated row, found once in newView and reused on each bind.
     */
    static class ViewHolder {
        public TextView txt_productName;
        public TextView txt_unitPrice;
        public TextView txt_price;
        public TextView txt_amount;
        public ImageView iv_previewImage;
    }

    static class ColumnIdHolder {
        public int int_idIdx;
        public int int_nameIdx;
        public int int_quantityIdx;
        public int int_unitPriceIndex;
        public int int_finalPriceIdx;
        public int int_previewImageIdx;
        public int int_outOfStockIdx;
    }

    @SuppressWarnings("deprecation")
    public CartCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        initIdHolder(c);

        obj_inflater = LayoutInflater.from(context);
    }

    @SuppressWarnings("deprecation")
    public CartCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        initIdHolder(c);

        obj_inflater = LayoutInflater.from(context);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a cursor
     * lacking any of these seven columns fails here rather than during binding. A null cursor
     * leaves the previous indexes untouched.
     */
    protected void initIdHolder(Cursor obj_cursor) {
        if (obj_cursor != null) {
            this.obj_idHolder.int_idIdx = obj_cursor.getColumnIndexOrThrow("_id");
            this.obj_idHolder.int_nameIdx = obj_cursor.getColumnIndexOrThrow("CARTITEM_NAME");
            this.obj_idHolder.int_quantityIdx = obj_cursor.getColumnIndexOrThrow("CARTITEM_QUANTITY");
            this.obj_idHolder.int_unitPriceIndex = obj_cursor.getColumnIndexOrThrow("CARTITEM_UNITPRICE");
            this.obj_idHolder.int_finalPriceIdx = obj_cursor.getColumnIndexOrThrow("CARTITEM_FINALPRICE");
            this.obj_idHolder.int_previewImageIdx = obj_cursor.getColumnIndexOrThrow("CARTITEM_PREVIEWIMAGE");
            this.obj_idHolder.int_outOfStockIdx = obj_cursor.getColumnIndexOrThrow("CARTITEM_OUTOFSTOCK");
        }
    }

    @Override
    public void bindView(View rowView, Context obj_context, Cursor obj_cursor) {
        // The tag is the ViewHolder that newView attached when it created this row.
        ViewHolder holder = (ViewHolder)rowView.getTag();

        // Requested on every bind so that a recycled row's ImageView is pointed at the new row's
        // preview.
        BitmapWorkerTask.loadBitmap(obj_cursor.getString(this.obj_idHolder.int_previewImageIdx), holder.iv_previewImage);

        holder.txt_productName.setText(obj_cursor.getString(this.obj_idHolder.int_nameIdx));
        holder.txt_amount.setText(obj_cursor.getString(this.obj_idHolder.int_quantityIdx));

        // Locale.GERMANY puts a comma before the two decimals: a final price of 12.5 shows as
        // "12,50 €".
        holder.txt_price.setText(String.format(Locale.GERMANY, "%.2f \u20ac", obj_cursor.getFloat(this.obj_idHolder.int_finalPriceIdx)));

        String str_text;
        // An out-of-stock value of 0 shows the unit price formatted into the cart_unitPrice
        // resource, using the default locale. Any other value shows the cart_notValid text
        // instead.
        if (obj_cursor.getInt(this.obj_idHolder.int_outOfStockIdx) == 0) {
            str_text = String.format(rowView.getResources().getString(R.string.cart_unitPrice), obj_cursor.getFloat(this.obj_idHolder.int_unitPriceIndex));
        } else {
            str_text = rowView.getResources().getString(R.string.cart_notValid);
        }

        // The text is parsed as HTML so that markup in either resource string is rendered.
        holder.txt_unitPrice.setText(Html.fromHtml(str_text));
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The indexes are refreshed before the base class takes the new cursor, so any bind that
        // the swap sets off reads the new cursor's columns. A null cursor keeps the old indexes.
        initIdHolder(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context obj_context, Cursor obj_cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself; the parent only supplies
        // layout parameters.
        View rowView = this.obj_inflater.inflate(R.layout.view_cart_list_item, parent, false);

        final ViewHolder holder = new ViewHolder();

        holder.txt_productName = rowView.findViewById(R.id.txt_productTitle);
        holder.txt_amount = rowView.findViewById(R.id.txt_amount);
        holder.txt_price = rowView.findViewById(R.id.txt_price);
        holder.txt_unitPrice = rowView.findViewById(R.id.txt_unitPrice);
        holder.iv_previewImage = rowView.findViewById(R.id.iv_productPreviewImage);

        rowView.setTag(holder);

        return rowView;
    }
}
