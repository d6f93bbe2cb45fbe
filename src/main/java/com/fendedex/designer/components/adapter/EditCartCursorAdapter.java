/*
 * Shows an editable cart list from a cursor, with the same per-row display as the read-only cart
 * plus a toggled options panel, edit and delete icons and a quantity spinner. Column indexes,
 * including PRODUCT_ID, are resolved when a cursor arrives. bindView stores the row's adapter
 * position in the tags of the delete, edit and spinner views. The handlers set up in newView read
 * that position back, re-read the row through getItem, and report the action to the
 * OnCartActionListener given to setOnCartActionListener. While no listener is set, edit and delete
 * clicks do nothing.
 */
package com.fendedex.designer.components.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendedex.designer.R;
import com.fendedex.designer.components.async.BitmapWorkerTask;

import java.util.Locale;

public class EditCartCursorAdapter extends CursorAdapter {
    /**
     * Each callback receives the row's PRODUCT_ID value, its _id value and its adapter position.
     * The amount callback also receives the quantity chosen in the spinner.
     */
    public interface OnCartActionListener {
        void OnDeleteListener(String str_aliaskey, long int_cartItemId, int int_position);
        void OnEditListener(String str_aliaskey, long int_cartItemId, int int_position);
        void OnAmountChangeListener(String str_aliaskey, long int_cartItemId, int int_position, int int_quantity);
    }

    protected LayoutInflater obj_inflater;
    protected ColumnIdHolder obj_idHolder = new ColumnIdHolder();
    /**
     * Null until setOnCartActionListener is called; each handler checks for null before calling
     * it.
     */
    protected OnCartActionListener obj_cartActionListener;

    static class ViewHolder {
        public TextView txt_productName;
        public ImageView txt_delete;
        public ImageView txt_edit;
        public TextView txt_unitPrice;
        public TextView txt_price;
        public TextView txt_amount;
        public ImageView iv_previewImage;

        public ImageView btn_cartOptions;
        public LinearLayout ll_cartOptions;
        public Spinner spn_amount;
    }

    /**
     * Same as the read-only cart's mapping, plus int_aliaskeyIdx, which points at the PRODUCT_ID
     * column.
     */
    static class ColumnIdHolder {
        public int int_idIdx;
        public int int_nameIdx;
        public int int_quantityIdx;
        public int int_unitPriceIndex;
        public int int_finalPriceIdx;
        public int int_previewImageIdx;
        public int int_outOfStockIdx;
        public int int_aliaskeyIdx;
    }

    @SuppressWarnings("deprecation")
    public EditCartCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        initIdHolder(c);

        obj_inflater = LayoutInflater.from(context);
    }

    @SuppressWarnings("deprecation")
    public EditCartCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        initIdHolder(c);

        obj_inflater = LayoutInflater.from(context);
    }

    /**
     * Resolves eight columns, and any missing one throws IllegalArgumentException. A null cursor
     * keeps the previous indexes.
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
            this.obj_idHolder.int_aliaskeyIdx = obj_cursor.getColumnIndexOrThrow("PRODUCT_ID");
        }
    }

    @Override
    public void bindView(View rowView, Context obj_context, Cursor obj_cursor) {
        ViewHolder holder = (ViewHolder)rowView.getTag();

        BitmapWorkerTask.loadBitmap(obj_cursor.getString(this.obj_idHolder.int_previewImageIdx), holder.iv_previewImage);

        holder.txt_productName.setText(obj_cursor.getString(this.obj_idHolder.int_nameIdx));
        holder.txt_amount.setText(obj_cursor.getString(this.obj_idHolder.int_quantityIdx));

        holder.txt_price.setText(String.format(Locale.GERMANY, "%.2f \u20ac", obj_cursor.getFloat(this.obj_idHolder.int_finalPriceIdx)));

        // Collapsed on every bind so that a recycled row does not show its panel open for a
        // different item.
        holder.ll_cartOptions.setVisibility(View.GONE);
        // The spinner index is quantity minus one, so a quantity of 3 selects index 2. If the
        // spinner then reports that selection, the quantity matches the stored value and the
        // listener raises no callback.
        holder.spn_amount.setSelection(obj_cursor.getInt(this.obj_idHolder.int_quantityIdx) - 1);

        String str_text;
        if (obj_cursor.getInt(this.obj_idHolder.int_outOfStockIdx) == 0) {
            str_text = String.format(rowView.getResources().getString(R.string.cart_unitPrice), obj_cursor.getFloat(this.obj_idHolder.int_unitPriceIndex));
        } else {
            str_text = rowView.getResources().getString(R.string.cart_notValid);
        }

        holder.txt_unitPrice.setText(Html.fromHtml(str_text));

        // CursorAdapter moves its cursor to the row being bound before calling bindView, so this
        // is the row's adapter position. It is boxed into an Integer tag that the handlers cast
        // back.
        int int_position = getCursor().getPosition();
        holder.txt_delete.setTag(int_position);
        holder.txt_edit.setTag(int_position);
        holder.spn_amount.setTag(int_position);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        initIdHolder(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context obj_context, Cursor obj_cursor, final ViewGroup parent) {
        View rowView = this.obj_inflater.inflate(R.layout.view_cart_list_item_edit, parent, false);

        final ViewHolder holder = new ViewHolder();

        holder.txt_productName = rowView.findViewById(R.id.txt_productTitle);
        holder.txt_delete = rowView.findViewById(R.id.txt_delete);
        holder.txt_edit = rowView.findViewById(R.id.txt_edit);
        holder.txt_amount = rowView.findViewById(R.id.txt_amount);
        holder.txt_price = rowView.findViewById(R.id.txt_price);
        holder.txt_unitPrice = rowView.findViewById(R.id.txt_unitPrice);
        holder.iv_previewImage = rowView.findViewById(R.id.iv_productPreviewImage);

        holder.btn_cartOptions = rowView.findViewById(R.id.btn_cartOptions);
        holder.ll_cartOptions = rowView.findViewById(R.id.ll_cartOptions);
        holder.spn_amount = rowView.findViewById(R.id.spinner1);

        // Toggles the options panel: GONE becomes VISIBLE, and any other state becomes GONE.
        holder.btn_cartOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.ll_cartOptions.setVisibility(holder.ll_cartOptions.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int int_position = (Integer)v.getTag();
                ((AbsListView)parent).performItemClick(v, int_position, getItemId(int_position));
            }
        };

        // CursorAdapter.getItem moves the adapter's cursor to the tagged position and returns it,
        // so the values read belong to the clicked row.
        holder.txt_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (obj_cartActionListener != null) {
                    int int_position = (Integer)v.getTag();
                    Cursor obj_item = (Cursor)getItem(int_position);
                    String str_aliaskey = obj_item.getString(obj_idHolder.int_aliaskeyIdx);
                    long int_cartItemid = obj_item.getLong(obj_idHolder.int_idIdx);

                    obj_cartActionListener.OnEditListener(str_aliaskey, int_cartItemid, int_position);
                }
            }
        });

        // Follows the same steps as the edit handler but reports a delete.
        holder.txt_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (obj_cartActionListener != null) {
                    int int_position = (Integer)v.getTag();
                    Cursor obj_item = (Cursor)getItem(int_position);
                    String str_aliaskey = obj_item.getString(obj_idHolder.int_aliaskeyIdx);
                    long int_cartItemid = obj_item.getLong(obj_idHolder.int_idIdx);

                    obj_cartActionListener.OnDeleteListener(str_aliaskey, int_cartItemid, int_position);
                }
            }
        });

        // Here the parent argument is the spinner itself, not the list passed to newView, and its
        // tag holds the row position written by bindView.
        holder.spn_amount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner indexes start at 0, so index 0 means a quantity of 1.
                int int_newQuantity = position + 1;

                final int int_position = (Integer) parent.getTag();
                Cursor obj_item = (Cursor)getItem(int_position);
                String str_aliaskey = obj_item.getString(obj_idHolder.int_aliaskeyIdx);
                long int_cartItemid = obj_item.getLong(obj_idHolder.int_idIdx);
                int int_previousQuantity = obj_item.getInt(obj_idHolder.int_quantityIdx);

                // Reports only a real change, which filters out the selection that bindView
                // restores from the stored quantity.
                if (int_previousQuantity != int_newQuantity && position > -1) {
                    // Index 25 resets the spinner to the stored quantity before the listener is
                    // called. For example, with a stored quantity of 4 the spinner returns to
                    // index 3, yet the callback still receives 26.
                    if(position == 25){
                      parent.setSelection(int_previousQuantity - 1);
                    }
                    if (obj_cartActionListener != null) {
                        obj_cartActionListener.OnAmountChangeListener(str_aliaskey, int_cartItemid, int_position, int_newQuantity);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        rowView.setTag(holder);

        return rowView;
    }

    /**
     * Replaces any earlier listener; passing null stops all callbacks.
     */
    public void setOnCartActionListener(OnCartActionListener obj_listener) {
        this.obj_cartActionListener = obj_listener;
    }
}
