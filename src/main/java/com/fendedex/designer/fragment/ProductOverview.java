package com.fendedex.designer.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendedex.designer.ComplexDesignerActivity;
import com.fendedex.designer.ProductGroupActivity;
import com.fendedex.designer.PsoApplication;
import com.fendedex.designer.R;
import com.fendedex.designer.components.Connectivity;
import com.fendedex.designer.components.adapter.ProductOrderAdapter;
import com.fendedex.designer.components.adapter.ProductResourceAdapter;
import com.fendedex.designer.content.ProductOrderLoader;
import com.fendedex.designer.util.DesignerUtil;

/**
 * Fragment showing the grid of available products.
 */
public class ProductOverview extends SherlockFragment implements AdapterView.OnItemClickListener, 
							LoaderManager.LoaderCallbacks<Cursor> {

    //--------------------------------------------------------
    // STATIC MEMBERS
    //--------------------------------------------------------

	/** Log */
	public static final String TAG = ProductOverview.class.getCanonicalName();

    
    //--------------------------------------------------------
    // MEMBERS
    //--------------------------------------------------------

	/** The product grid */
	protected GridView obj_grid;

	/** Resource adapter */
	protected ProductResourceAdapter obj_resourceAdapter = null;
	
	/** Order adapter */
	protected ProductOrderAdapter obj_orderAdapter = null;

	/** Ga tracker */
	protected Tracker obj_gaTracker;
	
    
    //--------------------------------------------------------
    // CONSTRUCTOR
    //--------------------------------------------------------

    
    /**
     * Creates a new instance of the ProductOverview fragment.
     * @return the newly created instance of the type ProductOverview
     */
    public static ProductOverview getInstance () {
    	
        // Vars
        ProductOverview obj_result;
    	
        // Create instance
    	obj_result = new ProductOverview();
        
        return obj_result;
        
    }


    //--------------------------------------------------------
	// OVERRIDDEN JAVA - INHERITANCE METHODS
	//--------------------------------------------------------
    
    
    /* 
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Super
        super.onCreate(savedInstanceState);
        
        // Retain this fragment
        setRetainInstance(true);

        // Action bar
        setHasOptionsMenu(true);
        
    }
    

	/* 
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, 
	 * 		android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView (LayoutInflater obj_inflater, ViewGroup obj_container, 
			Bundle obj_savedInstanceState) {

		// Vars
    	View obj_result;

    	// Inflate the layout for this fragment
    	obj_result = obj_inflater.inflate(R.layout.activity_product_overview, obj_container, false);
    	
        // References product grid
    	obj_grid = (GridView) obj_result.findViewById(R.id.productList);
		
    	// Add item click listener
    	obj_grid.setOnItemClickListener(this);

    	// Setup active links for price addition view
    	final TextView txt_tmp = (TextView) obj_result.findViewById(R.id.txt_priceAddition);
    	// Makes the links in the price text tappable.
    	txt_tmp.setMovementMethod(LinkMovementMethod.getInstance());

    	return obj_result;
    	
    }
	
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

    	// Super
        super.onActivityCreated(savedInstanceState);
        
    	// Kick off the loader
        getLoaderManager().initLoader(0, null, this);

	}


	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu, com.actionbarsherlock.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu obj_menu, MenuInflater obj_inflater) {

		// Inflate menu
		obj_inflater.inflate(R.menu.fragment_product_overview, obj_menu);

	}

	/* 
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart () {

		// Super
		super.onStart();
		
		// Setup GA tracker
		obj_gaTracker = PsoApplication.getGaTracker();
		// The screen name stays set on the shared tracker. The view hit is sent on every start, so
		// each return to this screen counts.
		obj_gaTracker.set(Fields.SCREEN_NAME, "MainView");
		obj_gaTracker.send(MapBuilder
                .createAppView()
                .build());
		
    }
	
	
    /* (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	// Vars
    	boolean bol_result;

    	// Switch by id
    	switch(item.getItemId()) {
    	case R.id.menu_share:
    		// true marks the share item as handled; other items go to super.
    		bol_result = true;
			
    		// Create tracking event
    		PsoApplication.getGaTracker().send(MapBuilder
    				.createEvent("button_press",     // Event category (required)
    					"menu_share",          // Event action (required)
    					null,            // Event label
    					null)            // Event value
    				.build()
    			);

    		// Share
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Fendedex App");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText));
			// A chooser is shown, so the user is asked for the target app every time.
			startActivity(Intent.createChooser(intent, getString(R.string.shareApp)));
    		break;
    	default:
        	bol_result = super.onOptionsItemSelected(item);
    	}
    	return bol_result;
    }
    
    
	//--------------------------------------------------------
	// OVERRIDDEN METHODS
	//--------------------------------------------------------
    
    
    @Override
    public void onItemClick (AdapterView<?> obj_parent, View obj_view, int item, long id) {

    	// Vars
    	Intent obj_intent;
    	String str_aliaskey;
    	
    	// The position indexes list_product_aliaskeys, so the resource adapter must list products
    	// in the same order as this array. This listener is used only while the resource adapter
    	// is set.
    	str_aliaskey = getResources().getStringArray(
    			R.array.list_product_aliaskeys)[item];
		
		if(str_aliaskey.endsWith("_group")) {

			// replace drops every "_group" in the key, not only the suffix. For example,
			// "mugs_group" becomes "mugs".
			str_aliaskey = str_aliaskey.replace("_group", "");
			
			obj_intent = new Intent(getActivity(), ProductGroupActivity.class);
			obj_intent.putExtra(ProductGroupActivity.ARG_GROUP, str_aliaskey);
			// Flags a group taken from resources; the cursor branch below does not set it.
			obj_intent.putExtra(ProductGroupActivity.ARG_RESOURCE, true);
			
		}
		else {
			
			// Create intent for a ComplexDesignerActivity
			obj_intent = new Intent(getActivity(), ComplexDesignerActivity.class);
			obj_intent.putExtra(ComplexDesignerActivity.ARG_ALIASKEY, str_aliaskey);
			
		}
		
		// Start activity
		startActivity(obj_intent);
		
		// Overwrite transition
		getActivity().overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
    	
    }
    

    /* 
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
	@Override
	public Loader<Cursor> onCreateLoader(int int_id, Bundle obj_args) {
		// The id is ignored, since only loader 0 is started.
		return new ProductOrderLoader(getActivity());
	}

	
    /* 
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
	@Override
	public void onLoadFinished(Loader<Cursor> obj_loader, Cursor obj_cursor) {

		
		// No order available, display available product via resources
		if(obj_cursor == null || obj_cursor.getCount() == 0) {
			
			// Create adapter and assign it to the grid
			obj_resourceAdapter = new ProductResourceAdapter(getActivity());
			obj_grid.setAdapter(obj_resourceAdapter);
			// Restores this fragment as the click listener, because the cursor branch replaces it
			// with an anonymous one.
			obj_grid.setOnItemClickListener(this);
			
		}
		else {
			
			// Set order adapter
			obj_orderAdapter = new ProductOrderAdapter(getActivity(), obj_cursor);
			obj_grid.setAdapter(obj_orderAdapter);
			// With the order adapter, the alias key and type come from the ITEM_ALIASKEY and
			// ITEM_TYPE columns of the clicked row, not from resources.
			obj_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick (AdapterView<?> obj_parent, View obj_view, int int_position,
						long lng_id) {
	
					// Vars
					String str_aliaskey;
					String str_type;
					Intent obj_intent;
			    	Cursor obj_item;

			    	// Get data from cursor
			    	obj_item = (Cursor) obj_orderAdapter.getItem(int_position);
			    	
			    	// Get aliaskey and type
			    	str_aliaskey = obj_item.getString(obj_item.getColumnIndex("ITEM_ALIASKEY"));
					str_type = obj_item.getString(obj_item.getColumnIndex("ITEM_TYPE"));
				
					// The constant comes first, so a null type counts as non-group instead of
					// throwing.
					if("GROUP".equals(str_type)) {
						
						obj_intent = new Intent(getActivity(), ProductGroupActivity.class);
						obj_intent.putExtra(ProductGroupActivity.ARG_GROUP, str_aliaskey);
						
					}
					else {

						// If the given item uses the complex designer, but there is
						// no internet connection, abort
						if(DesignerUtil.useComplex(str_aliaskey)) {
							// Only items for the complex designer need a connection; groups and
							// other products open offline.
							if(!Connectivity.isConnected(
									Connectivity.getNetworkInfo(getActivity())
								)
							) {
								
								// Build dialog
								final AlertDialog obj_connectDialog = 
										new AlertDialog.Builder(getActivity())
								    .setMessage("Um dieses Produkt gestalten zu k\u00f6nnen, " + 
								    		"ist eine Internetverbindung notwendig.")
								    .setTitle("Keine Internetverbindung")
								    .setNeutralButton("OK", null)
								    .show();
								
								// Set after show(), so tapping outside no longer closes the dialog
								// while OK and Back still do. The return below skips starting an
								// activity.
								obj_connectDialog.setCanceledOnTouchOutside(false);


								// Abort
								return;
								
							}
						}

						// Create intent for a ComplexDesignerActivity
						obj_intent = new Intent(getActivity(), ComplexDesignerActivity.class);
						obj_intent.putExtra(ComplexDesignerActivity.ARG_ALIASKEY, str_aliaskey);
						
					}
					
					// Start activity
					startActivity(obj_intent);
					
					// Overwrite transition
					getActivity().overridePendingTransition(
							R.anim.from_right_in, R.anim.to_left_out);
					
				}
				
			});

		}

	}


	/* 
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> obj_loader) {
		
		// Release cursor
		
		if(obj_orderAdapter != null) {
			// Detaches the cursor from the adapter, because the loader is about to release it.
			obj_orderAdapter.swapCursor(null);
		}
		
	}


}
