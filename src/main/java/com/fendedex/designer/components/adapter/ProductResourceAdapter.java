package com.fendedex.designer.components.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendedex.designer.R;
import com.fendedex.designer.components.ProductPattern;
import com.fendedex.designer.components.ProductPatternLoader;
import com.fendedex.designer.components.async.PlatformImageTask;
import com.squareup.picasso.Picasso;

/**
 * The adapter displays products identified by their aliaskeys
 */
public class ProductResourceAdapter extends BaseAdapter {
	
	/** Inflater */
	protected LayoutInflater obj_inflater;
	
	/** The aliaskey list with which the adapter is used to retrieve product resources for display */
	protected String[] aStr_aliaskeyList; 
	
	/** Application context */
	protected Context obj_context;

	/** The picasso image manager */
    protected Picasso obj_defPicassoLoader;

    /** Target width of product preview images */
	protected int int_targetWidth;

	/**
	 * Constructor that automatically loads the list of aliaskeys to use to display the resource images in the grid.
	 * @param activity The activity it is used in.
	 */
	public ProductResourceAdapter(Activity activity) {
		// The default product list is the string array resource list_product_aliaskeys.
		this(activity, activity.getResources().getStringArray(R.array.list_product_aliaskeys));
	}

	/**
	 * Create new resource loader for product textures, images, etc.
	 * @param activity The activity it is used in.
	 * @param aStr_aliaskeyList The aliaskeys of the products to display
	 */
	public ProductResourceAdapter(Activity activity, String[] aStr_aliaskeyList) {
		super();

		// Init
		this.obj_context = activity.getApplicationContext();
		// Inflater and resources come from the application context stored above, so the adapter
		// keeps no reference to the activity.
		this.obj_inflater = LayoutInflater.from(this.obj_context);
		this.int_targetWidth = this.obj_context.getResources().getDimensionPixelSize(R.dimen.default_column_width);
		// The array is stored as given, so later changes to it change the rows. A null array makes
		// getCount throw.
		this.aStr_aliaskeyList = aStr_aliaskeyList;

		// Init Picasso
    	this.obj_defPicassoLoader = Picasso.with(this.obj_context);
    	
    	// Disable Picasso image cache indicators
    	this.obj_defPicassoLoader.setIndicatorsEnabled(false);
	}
	
	@Override
	public int getCount() {
		// There is one row per alias key, and rows are in array order.
		return this.aStr_aliaskeyList.length;
	}

	@Override
	public Object getItem(int position) {
		return this.aStr_aliaskeyList[position]; 
	};

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The tag is set only when the row is inflated here, so a recycled convertView must come from
	 * this adapter.
	 */
	@Override
	public View getView(int int_currentPosition, View convertView, ViewGroup parent) {
		// Init
		View rowView = convertView;
		
		// Create a new row if none can be reused
		if (rowView == null) {
			// Inflate the view
			rowView = this.obj_inflater.inflate(R.layout.view_product_list_item, parent, false);
			
	    	// Init view holder
	        ViewHolder viewHolder = new ViewHolder();
	        viewHolder.txt_productTitle = rowView.findViewById(R.id.txt_productTitle);
	        viewHolder.txt_productPrice = rowView.findViewById(R.id.txt_productPrice);
	        viewHolder.iv_previewImage = rowView.findViewById(R.id.iv_productPreviewImage);
	        
	        // Store the view holder 
	        rowView.setTag(viewHolder);
		} 
		
    	// Init holder
    	ViewHolder holder = (ViewHolder) rowView.getTag();    	
    	// The position indexes the alias key array directly.
    	String str_aliaskey = this.aStr_aliaskeyList[int_currentPosition];
		
		// Set data
    	if (str_aliaskey.endsWith("_group")) {
    		str_aliaskey = str_aliaskey.replace("_group", "");
		    // Every group other than smartphonecase falls through to the second title and 11.90.
		    if ("smartphonecase".equals(str_aliaskey)) {
		    	holder.txt_productTitle.setText("Smartphone-H\u00fcllen");
		    	String price = String.format(this.obj_context
						.getResources().getString(R.string.priceFrom), 14.90f);
				holder.txt_productPrice.setText(Html.fromHtml(price));
		    } else {
		    	holder.txt_productTitle.setText("Gl\u00e4ser mit Gravur");
		    	String price = String.format(this.obj_context
						.getResources().getString(R.string.priceFrom), 11.90f);
				holder.txt_productPrice.setText(Html.fromHtml(price));
		    }
			
		} else {
			// Load the product pattern
			ProductPattern product = ProductPatternLoader.load(str_aliaskey, this.obj_context.getResources());
			// Title
			holder.txt_productTitle.setText(product.getName());
			// Price
			String price = String.format(this.obj_context
					.getResources().getString(R.string.priceFrom), product.getPrice());
			holder.txt_productPrice.setText(Html.fromHtml(price));
		}
		

    	// Group entries use the stripped key, so "smartphonecase_group" loads
    	// "overview_smartphonecase".
    	PlatformImageTask.loadBitmap("overview_" + str_aliaskey, holder.iv_previewImage, int_targetWidth);
		
		// Return the view
		return rowView;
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
