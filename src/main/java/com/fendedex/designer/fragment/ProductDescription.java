/*
 * Builds a product's description as a dialog made of a vertical list of views, for the product
 * whose alias key is passed in. getInstance stores the key in the fragment arguments. onCreate
 * merges those arguments with the host activity's intent extras, loads the ProductPattern and
 * computes a target image size. onCreateView inflates the layout and calls fillDescription, which
 * rebuilds the list in a fixed order: a header image filled later by loader -1, the description,
 * info, detail rows with optional static or animated thumbnails found by resource name, LMIV text
 * and a price note. Show and dismiss events are passed on to optional external listeners.
 */
package com.fendedex.designer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fendedex.designer.R;
import com.fendedex.designer.components.ProductPattern;
import com.fendedex.designer.components.ProductPatternLoader;
import com.fendedex.designer.components.ResizableImageView;
import com.fendedex.designer.components.async.DrawableLoader;
import com.fendedex.designer.content.PlatformImageLoader;
import com.fendedex.designer.designer.Image;

import java.util.List;

/**
 * Fragment for product descriptions.
 */
public class ProductDescription extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<Image>,
        DialogInterface.OnShowListener {

    
    //--------------------------------------------------------
    // STATIC MEMBERS
    //--------------------------------------------------------

    

    /** Arguments */
    public static final String ARG_ALIASKEY = "com.fendedex.designer.fragments.ProductDesigner.ARG_ALIASKEY";


    //--------------------------------------------------------
    // MEMBERS
    //--------------------------------------------------------

    
    /** The concerning alias key */
    protected String str_aliaskey;

    /** The ProductPattern */
    protected ProductPattern obj_productPattern;

    /** The elements of the description */
    protected LinearLayout ll_description;

	/** ImageView for the description image */
	protected ImageView obj_descImage;
	
	/** Size of the description image */
	protected int int_descImageSize;
	
	/** Product show listener */
    protected DialogInterface.OnShowListener obj_showListener;
    
    /** Product dismiss listener */
    protected DialogInterface.OnDismissListener obj_dismissListener;
    
    
    //--------------------------------------------------------
    // CONSTRUCTOR
    //--------------------------------------------------------

    
    /**
     * Creates a new instance of the ProductDescription fragment dialog and 
     * prepare the passing of the required arguments.
     * @param str_productAliaskey the aliaskey of the requested product which
     * 			display the description
     * @return the newly created instance
     */
    public static ProductDescription getInstance (String str_productAliaskey) {
        
        // Vars
        ProductDescription obj_result;
        Bundle obj_arguments;
        
        // Create instance
        obj_result = new ProductDescription();
        
        // Create arguments
        obj_arguments = new Bundle();
        // The alias key travels in the fragment arguments, so it is still there when the framework
        // re-creates the fragment from its saved state.
        obj_arguments.putString(ARG_ALIASKEY, str_productAliaskey);
        // Arguments can only be attached before the fragment is added, so this is done right after
        // construction.
        obj_result.setArguments(obj_arguments);
        
        return obj_result;
        
    }
    
    //--------------------------------------------------------
	// OVERRIDDEN JAVA - INHERITANCE METHODS
	//--------------------------------------------------------
    
    
    /* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Vars
		Bundle obj_extras;
		DisplayMetrics obj_metrics;
		
		// Super
		super.onCreate(savedInstanceState);
		
		// Receive extras
	    obj_extras = getActivity().getIntent().getExtras();
	    // With no intent extras, the fragment arguments are used as the whole extras bundle.
	    if(obj_extras == null) {
	        obj_extras = getArguments();
	    }
	    else if(getArguments() != null) {
	        // Arguments are copied in after the intent extras, so for a shared key such as
	        // ARG_ALIASKEY the value from getInstance replaces the activity's value.
	        obj_extras.putAll(getArguments());
	    }
	    
	    // Read extras
	    if(obj_extras.containsKey(ARG_ALIASKEY)) {
	        // The key read here is also used by fillDescription to build detail resource names and
	        // by onCreateLoader to name the header image.
	        str_aliaskey = obj_extras.getString(ARG_ALIASKEY);
	        // fillDescription reads this pattern for every section of the list.
	        obj_productPattern = ProductPatternLoader.load(str_aliaskey, getResources());
	    }
	    
	    // Define size of image views
	    obj_metrics = getResources().getDisplayMetrics();
	    // Target size is the mean of the screen's two sides. For example, 720 x 1280 pixels gives
	    // (720 + 1280) >> 1 = 1000, which onCreateLoader passes to PlatformImageLoader.
	    int_descImageSize = (obj_metrics.widthPixels + obj_metrics.heightPixels) >> 1;
		
	}

	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater obj_inflater, ViewGroup obj_container, Bundle obj_savedInstanceState) {

		// Vars
		View obj_result;
    	
    	// Inflate the layout for this fragment
		obj_result = obj_inflater.inflate(R.layout.fragment_productdescription, obj_container, false);
		
		// References the description list
    	ll_description = (LinearLayout) obj_result.findViewById(R.id.ll_descriptionList);
		
    	// Fill description
    	fillDescription();
    	    	
    	// The list is already filled at this point, because fillDescription runs before the view
    	// is returned.
    	return obj_result;
    	
	}

	
	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog (Bundle obj_savedInstanceState) {
		
		// Vars
	    Dialog obj_dialog = super.onCreateDialog(obj_savedInstanceState);
	    
	    // Retrieve dialog window features
	    obj_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // Registers this fragment so that onShow can pass the show event on to obj_showListener.
	    obj_dialog.setOnShowListener(this);
	    
	    return obj_dialog;
	    
	}
	

    /**
     * Fills the product description into the content layout of this activity.
     */
    public void fillDescription () {

    	// Vars
    	String str_temp;
    	// Holds a resource id found by reflection, or -1 when no resource with that name exists.
    	int int_temp;
    	// Holds 5 density-independent pixels converted to pixels, and is used as the unit for
    	// every padding, margin and thumbnail size below.
    	int int_marginDp;
    	List<String> obj_tempDetails;
    	TextView txt_temp;
    	
        // Clear the view
    	ll_description.removeAllViews();
    	

    	// Description
    	
    	// Add ImageView for description picture

		// Create ImageView
		obj_descImage = new ResizableImageView(getActivity());
		
		// Add view to the description list
		ll_description.addView(obj_descImage);

		// Add description image loader
		getLoaderManager().initLoader(-1, null, this);
		
		// The header image is placed in the list and its loader is started before these properties
		// are set; onLoadFinished later puts the bitmap into this view.
		obj_descImage.setScaleType(ImageView.ScaleType.FIT_XY);
    	obj_descImage.setAdjustViewBounds(true);
    	
 
    	// Read description entry
	    str_temp = obj_productPattern.getDescription();
	    
	    // At a display density of 2.0 this gives round(5 * 2.0) = 10 px, so the paddings below are
	    // 10 or 20 px and detail thumbnails are 160 px square.
	    int_marginDp = Math.round(
		    		TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP, 
		    				5, 
		    				getResources().getDisplayMetrics()
		    			)
		    	);
	    
	    // If existing
	    if(str_temp != null) {
	    	
	    	// Added only when the pattern has a description; when there is none, the list goes
	    	// straight from the image to the info section.
	    	txt_temp = new TextView(getActivity());
	    	
	    	// Set properties
	    	txt_temp.setTextColor(Color.BLACK);
	    	// These two settings let long HTML text wrap over several lines instead of being cut
	    	// to one.
	    	txt_temp.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	    	txt_temp.setSingleLine(false);
	    	txt_temp.setPadding(int_marginDp, int_marginDp, int_marginDp, int_marginDp);

	    	// Add
		    ll_description.addView(txt_temp);
		    
	    	// Set text
	    	txt_temp.setText(Html.fromHtml(str_temp));
	    	// LinkMovementMethod is what makes the anchors produced by Html.fromHtml respond to
	    	// taps; without it the links would show but do nothing.
	    	txt_temp.setMovementMethod(LinkMovementMethod.getInstance());
	    	txt_temp.setLinkTextColor(getResources().getColor(R.color.color_pso));
		    txt_temp.invalidate();
		    
	    }


	    // Info

    	// Read info entry
	    str_temp = obj_productPattern.getInfo();
	    
	    // If existing
	    if(str_temp != null) {
	    	
	    	// The info box uses white text on a coloured background with double vertical padding,
	    	// which sets it apart from the description.
	    	txt_temp = new TextView(getActivity());
	    	
	    	// Set properties
	    	txt_temp.setTextColor(Color.WHITE);
	    	txt_temp.setBackgroundColor(0xffee7f00);
	    	txt_temp.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	    	txt_temp.setSingleLine(false);
	    	txt_temp.setPadding(int_marginDp, int_marginDp << 1, int_marginDp, int_marginDp << 1);

	    	// Add
	    	ll_description.addView(txt_temp);

		    // Set text
	    	txt_temp.setText(Html.fromHtml(str_temp));
	    	txt_temp.setMovementMethod(LinkMovementMethod.getInstance());
	    	txt_temp.setLinkTextColor(getResources().getColor(R.color.color_pso));
		    txt_temp.invalidate();
	    
	    }
	    

    	// Details

	    obj_tempDetails = obj_productPattern.getDetailsList();

	    // A null details list skips the whole section, and an empty list adds no rows.
	    if(obj_tempDetails != null) {
	    	
		    // The loop index serves three purposes: it picks the detail text, it becomes part of
		    // the resource name, and it decides the alternating background.
		    for(int int_detailIndex = 0; int_detailIndex < obj_tempDetails.size(); int_detailIndex++) {
	
		    	str_temp = obj_tempDetails.get(int_detailIndex);
		    	
		    	// Static image
		    	
		    	try {
		    		// Looks for a static field in R.drawable named from the alias key and the
		    		// index. With key "mug" and index 2 this is detail_mug_2; the object passed to
		    		// getInt is ignored because the field is static.
		    		int_temp = R.drawable.class.getField("detail_" + str_aliaskey + "_" + int_detailIndex).getInt(R.drawable.class);
				} catch (IllegalAccessException | NoSuchFieldException e) {
					// -1 marks that no static image exists, so the code goes on to look for an
					// animated resource with the same name.
					int_temp = -1;
				}
		    	
    	    	// The text view is set up before the branches below, so the same view is used
    	    	// whether it ends up next to a thumbnail or alone in the list.
    	    	txt_temp = new TextView(getActivity());
		    	
    	    	txt_temp.setTextColor(Color.BLACK);
    	    	txt_temp.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    	    	txt_temp.setSingleLine(false);
    	    	txt_temp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

    	    	txt_temp.setMovementMethod(LinkMovementMethod.getInstance());
    	    	txt_temp.setLinkTextColor(getResources().getColor(R.color.color_pso));
    		    
    	    	// Set text
    	    	txt_temp.setText(Html.fromHtml(str_temp));
    	    	
    	    	// Draw Image
    	    	if(int_temp != -1) {
    	    		
    	    		// Vars
    	    		LinearLayout.LayoutParams obj_params;
    	    		LinearLayout ll_temp;

    	    		// Create inner linearlayout
    	    	    ll_temp = new LinearLayout(getActivity());
    		    	
    	    	    // Set padding
    	    	    ll_temp.setPadding(int_marginDp, int_marginDp << 1, int_marginDp, int_marginDp << 1);
    	    	    
    	    	    // Alternating background
    	    	    if(int_detailIndex % 2 == 1) {
        	    	    // Only odd indices (1, 3, ...) get the shaded background, so rows
        	    	    // alternate when they are listed one after another.
        	    	    ll_temp.setBackgroundColor(0xffdddddd);
    	    	    }
    	    	    
    	    		final ImageView iv_temp = new ResizableImageView(getActivity());
    	    		
    	    		// Adding with an explicit width and height gives the child
    	    		// LinearLayout.LayoutParams, which is what makes the cast at 344 valid. A
    	    		// LinearLayout is horizontal by default, so the thumbnail sits to the left of
    	    		// the text.
    	    		ll_temp.addView(iv_temp, int_marginDp * 16, int_marginDp * 16);
    	    		
    	    		// The resource id is handed to a DrawableLoader created with this thumbnail
    	    		// view.
    	    		new DrawableLoader(iv_temp).execute(int_temp);

    	    		iv_temp.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		    	iv_temp.setAdjustViewBounds(false);
    		    	
    		    	obj_params = (LinearLayout.LayoutParams) iv_temp.getLayoutParams();
    		    	// The right margin leaves a gap of one unit between the thumbnail and the text
    		    	// added next.
    		    	obj_params.setMargins(0, 0, int_marginDp, 0);
    		    	
    		    	// The text is added after the thumbnail, so it appears to its right in the
    		    	// row.
    		    	ll_temp.addView(txt_temp);
    		    	
    		    	ll_description.addView(ll_temp);
    		    	
    	    	}
    	    	else {
    	    		
    	    		// Animated ?

    	    		try {
    		    		// Same name as the drawable lookup, but in R.anim; it is used only when no
    		    		// static image was found.
    		    		int_temp = R.anim.class.getField("detail_" + str_aliaskey + "_" + int_detailIndex).getInt(R.anim.class);
    				} catch (IllegalAccessException | NoSuchFieldException e) {
    					int_temp = -1;
    				}

    	    		if(int_temp != -1) {
    	    			
    	    			// Vars
        	    		LinearLayout.LayoutParams obj_params;
        	    		LinearLayout ll_temp;

        	    		// Create inner linearlayout
        	    	    ll_temp = new LinearLayout(getActivity());
    		    	
        	    	    // Set padding
        	    	    ll_temp.setPadding(int_marginDp, int_marginDp << 1, int_marginDp, int_marginDp << 1);
    	    	    
        	    	    // Alternating background
        	    	    if(int_detailIndex % 2 == 1) {
            	    	    ll_temp.setBackgroundColor(0xffdddddd);
        	    	    }
    	    	    
    	    	    	final ImageView iv_temp = new ResizableImageView(getActivity());
    	    		
    	    	    	ll_temp.addView(iv_temp, int_marginDp * 16, int_marginDp * 16);
    	    	    	
    	    	    	// The cast in the posted Runnable requires this resource to inflate into
    	    	    	// an AnimationDrawable.
    	    	    	iv_temp.setImageResource(int_temp);
    	    	    	// The animation is started from a Runnable posted to the view, so it
    	    	    	// begins later on the UI thread and not while the list is still being
    	    	    	// built.
    	    	    	iv_temp.post(
            	    			new Runnable() {
            	    				public void run() {
                	    	    		((AnimationDrawable) iv_temp.getDrawable()).start();
            	    				}
            	    			}
        	    			);

    		    		iv_temp.setScaleType(ImageView.ScaleType.CENTER_CROP);
    			    	iv_temp.setAdjustViewBounds(false);
    			    	
    			    	obj_params = (LinearLayout.LayoutParams) iv_temp.getLayoutParams();
    			    	obj_params.setMargins(0, 0, int_marginDp, 0);
    			    	
    			    	ll_temp.addView(txt_temp);
    			    	
    			    	ll_description.addView(ll_temp);
    	    			
    	    		}
    	    		else {
    		    		
    	    	    	// A row without any image still gets the same padding and alternating
    	    	    	// background as the rows with thumbnails, so all rows line up.
    	    	    	txt_temp.setPadding(int_marginDp, int_marginDp << 1, int_marginDp, int_marginDp << 1);

		    	    	// If the line number is odd, highlight this entry
			    	    if(int_detailIndex % 2 == 1) {
				    	   	txt_temp.setBackgroundColor(0xffdddddd);
				    	}
	
				    	ll_description.addView(txt_temp);
	
				    	
    	    		}
		    		
		    	}
		    	
		    }
	    
	    }


	    // LMIV
	    
	    str_temp = obj_productPattern.getLmiv();
	    
	    // If existing
	    if(str_temp != null) {
	    	
	    	// The LMIV box is styled the same way as the info box and is likewise skipped when the
	    	// pattern returns null.
	    	txt_temp = new TextView(getActivity());
	    	
	    	// Set properties
	    	txt_temp.setTextColor(Color.WHITE);
	    	txt_temp.setBackgroundColor(0xffee7f00);
	    	txt_temp.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	    	txt_temp.setSingleLine(false);
	    	txt_temp.setPadding(int_marginDp, int_marginDp << 1, int_marginDp, int_marginDp << 1);

	    	// Add
		    ll_description.addView(txt_temp);
	    
	    	// Set text
	    	txt_temp.setText(Html.fromHtml(str_temp));
	    	txt_temp.setMovementMethod(LinkMovementMethod.getInstance());
	    	txt_temp.setLinkTextColor(getResources().getColor(R.color.color_pso));
		    txt_temp.invalidate();
		    
	    }
	    
    	
    	// Price entry
	    
    	txt_temp = new TextView(getActivity());

    	// The price note is added in every case, even when the pattern sections are all missing,
    	// and it is always the last child of the list.
    	txt_temp.setPadding(int_marginDp, int_marginDp, int_marginDp, int_marginDp);

    	// The links in the string resource only become tappable because of this movement method.
    	txt_temp.setMovementMethod(LinkMovementMethod.getInstance());
    	txt_temp.setLinkTextColor(getResources().getColor(R.color.color_pso));
	    
    	// Set text
    	txt_temp.setText(R.string.priceAddition);
	    
	    ll_description.addView(txt_temp);
    	
    }

    
    /**
     * Returns the listener, which is called after showing the dialog.
     * @return Listener
     */
    public DialogInterface.OnShowListener getShowListener () {
    	// Returns whatever was last set, and null if nothing has been set.
    	return obj_showListener;
    }
    
    
    /**
     * Set the listener, which is called after showing the dialog.
     * @param obj_listener Listener
     */
    public void setShowListener (DialogInterface.OnShowListener obj_listener) {
    	// The listener is read each time the dialog is shown, so it can be set or replaced after
    	// the dialog has been created; null turns forwarding off.
    	obj_showListener = obj_listener;
    }
    
    
    /**
     * Returns the listener, which is called after dismissing the dialog.
     * @return Listener
     */
    public DialogInterface.OnDismissListener getDismissListener () {
    	return obj_dismissListener;
    }
    
    
    /**
     * Set the listener, which is called after dismissing the dialog.
     * @param obj_listener Listener
     */
    public void setDismissListener (DialogInterface.OnDismissListener obj_listener) {
    	// onDismiss reads this field at the time of dismissal; null turns forwarding off.
    	obj_dismissListener = obj_listener;
    }
    

    //--------------------------------------------------------
    // IMPLEMENTED INTERFACES
    //--------------------------------------------------------

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Image> onCreateLoader(int int_id, Bundle obj_args) {
		
	    // Vars
	    Loader<Image> obj_result;
	    
	    // Initialize
	    obj_result = null;

	    
	    // Only id -1, the header image started in fillDescription, gets a loader; for any other id
	    // the method returns null.
	    if(int_id == -1) {
		    // Requests the image named "desc_" plus the alias key, for example desc_mug, at the
		    // size computed in onCreate.
		    obj_result = new PlatformImageLoader(getActivity(), "desc" + "_" + str_aliaskey, int_descImageSize);
	    }

	    return obj_result;
	    
	}

	
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Image> obj_loader, Image obj_data) {

	    // A null result leaves the header view as it is.
	    if(obj_data != null) {
	    	
            if(obj_loader.getId() == -1) {
            	// Puts the loaded bitmap into the header view created by the latest
            	// fillDescription call.
            	obj_descImage.setImageBitmap(obj_data.obj_bitmap);
            }
            else if(obj_loader.getId() > -1) {
			}

	    }
	    
	}

	
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Image> obj_loader) {
        
        if(obj_loader.getId() == -1) {
            // Clears the header image when its loader is reset, so that the view no longer shows
            // the old bitmap.
            obj_descImage.setImageURI(null);
	    }
        else if(obj_loader.getId() > -1) {
	    }
	    
	}


	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnShowListener#onShow(android.content.DialogInterface)
	 */
	@Override
	public void onShow(DialogInterface obj_dialog) {
		// onCreateDialog registers this method with the dialog; it only forwards the event and
		// does nothing when no listener has been set.
		if(obj_showListener != null) {
			obj_showListener.onShow(obj_dialog);
	    }
	}
    
    
	@Override
	public void onDismiss (DialogInterface obj_dialog) {
		// The superclass handling runs first, and only then is the external listener told about
		// the dismissal.
		super.onDismiss(obj_dialog);
		if(obj_dismissListener != null) {
			obj_dismissListener.onDismiss(obj_dialog);
	    }
	}
	

}
