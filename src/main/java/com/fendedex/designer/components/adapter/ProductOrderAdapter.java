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

/**
 * The adapter handles the data binding between the custom view and the product data
 */
public class ProductOrderAdapter extends CursorAdapter {

	// Inflater
    protected LayoutInflater obj_inflater;
    
    // Column id holder
    protected ColumnIdHolder obj_idHolder = new ColumnIdHolder(); 
    
    // Target width of product preview images
    protected int int_targetWidth;

	// Picasso image loader
    protected Picasso obj_defPicassoLoader;


    /**
     * Constructor 
     * @param context Context
     * @param cursor Data cursor
     */
	public ProductOrderAdapter(Context context, Cursor cursor) {
		// Passing false turns off auto-requery, so the adapter sees new data only through
		// swapCursor.
		super(context, cursor, false);

		// Init
		this.obj_inflater = LayoutInflater.from(context);
		// A null cursor leaves every column index at 0 until a non-null cursor is swapped in.
		this.initIdHolder(cursor);

		// Init target width
		this.int_targetWidth = context.getResources().getDimensionPixelSize(R.dimen.default_column_width);

		// Init Picasso
    	this.obj_defPicassoLoader = Picasso.with(context);

    	// Disable Picasso image cache indicators
    	this.obj_defPicassoLoader.setIndicatorsEnabled(false);
	}
    
    /**
     * Initialize internal id holder
     * @param obj_cursor Data Cursor
     */
    protected void initIdHolder(Cursor obj_cursor) {
    	// Init
    	if (obj_cursor != null) { 
			// Each lookup throws if the column is missing, so a cursor without these columns fails
			// here, in the constructor or in swapCursor, and not later while rows are bound.
			this.obj_idHolder.int_idIdx = obj_cursor.getColumnIndexOrThrow("_id");
			this.obj_idHolder.int_nameIdx = obj_cursor.getColumnIndexOrThrow("PRODUCTORDERDETAILS_LABEL");
	    	this.obj_idHolder.int_aliaskeyIdx = obj_cursor.getColumnIndexOrThrow("ITEM_ALIASKEY");
	    	this.obj_idHolder.int_priceIdx = obj_cursor.getColumnIndexOrThrow("PRODUCTORDERDETAILS_PRICE");
	    	this.obj_idHolder.int_priceVariableIdx = obj_cursor.getColumnIndexOrThrow("PRODUCTORDERDETAILS_ISPRICEVARIABLE");
	    	this.obj_idHolder.int_typeIdx = obj_cursor.getColumnIndexOrThrow("ITEM_TYPE");
    	}	
    }

	/**
	 * The indices are recomputed before super.swapCursor because the super call notifies the list,
	 * which rebinds rows with the new cursor. A null cursor keeps the previous indices.
	 */
	@Override
	    public Cursor swapCursor(Cursor newCursor) {
		    // Init id
		    this.initIdHolder(newCursor);

		    // Call super
	    	return super.swapCursor(newCursor);
	    }

	/**
	 * Bind data to a row of the view 
	 * @param rowView The view
	 * @param context The context
	 * @param obj_cursor The data cursor, pointing to the current row
	 * 
	 */
    @Override
    public void bindView(View rowView, Context context, Cursor obj_cursor) {
    	// Init holder
    	ViewHolder holder = (ViewHolder) rowView.getTag();
    	// The alias key also names the preview image: "overview_" plus the key.
    	String str_aliaskey = obj_cursor.getString(obj_idHolder.int_aliaskeyIdx);
    	obj_cursor.getString(obj_idHolder.int_typeIdx);

	    // Set name
		holder.txt_productTitle.setText(obj_cursor.getString(obj_idHolder.int_nameIdx));
		
		// Determine price
		float flt_price;
		if (obj_cursor.getInt(this.obj_idHolder.int_priceVariableIdx) > 0){	
			// Set price
			flt_price = obj_cursor.getFloat(this.obj_idHolder.int_priceIdx);
			
		} else {
			flt_price = obj_cursor.getFloat(this.obj_idHolder.int_priceIdx);
		}
		
		// The priceFrom string is used as a format with one float argument, and the result is
		// parsed as HTML.
		String price = String.format(context
				.getResources().getString(R.string.priceFrom), flt_price);
		holder.txt_productPrice.setText(Html.fromHtml(price));

		// Load picture
		PlatformImageTask.loadBitmap("overview_" + str_aliaskey, holder.iv_previewImage, int_targetWidth);
    }

    /**
     * bindView casts the row's tag to ViewHolder, so every row it binds must have been created
     * here.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	// Inflate the view
    	View rowView = this.obj_inflater.inflate(R.layout.view_product_list_item, parent, false);
        
    	// Init view holder
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.txt_productTitle = rowView.findViewById(R.id.txt_productTitle);
        viewHolder.txt_productPrice = rowView.findViewById(R.id.txt_productPrice);
        viewHolder.iv_previewImage = rowView.findViewById(R.id.iv_productPreviewImage);
        
        // Store the view holder
        rowView.setTag(viewHolder);
        
        // Return the view
		return rowView;
    }
	
    /**
	 * Helper class to hold column ids
	 */
	static class ColumnIdHolder {
	    /**
	     * Column positions in the current cursor, filled by initIdHolder. They all stay 0 until a
	     * non-null cursor is given.
	     */
	    public int int_idIdx;
	    public int int_nameIdx;
		public int int_aliaskeyIdx;
		public int int_priceIdx;
		public int int_priceVariableIdx;
		public int int_typeIdx;
	}

	/**
	 * Helper class to hold row view.
	 */
	static class ViewHolder {
	    public TextView txt_productTitle;
	    public TextView txt_productPrice;
	    public ImageView iv_previewImage;
	}
	
}
