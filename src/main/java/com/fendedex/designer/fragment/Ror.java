package com.fendedex.designer.fragment;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendedex.designer.PsoApplication;
import com.fendedex.designer.R;
import com.fendedex.designer.text.PsoTagHandler;

/**
 * Fragment displaying the right of revocation information.
 */
public class Ror extends SherlockDialogFragment implements AdapterView.OnItemSelectedListener {

    
    //--------------------------------------------------------
    // STATIC MEMBERS
    //--------------------------------------------------------

	/** Log */
	public static final String TAG = Ror.class.getCanonicalName();

    

    //--------------------------------------------------------
    // MEMBERS
    //--------------------------------------------------------

    /** Array containing the texts */
    protected String[] aStr_content;

    /** Array containing the titles */
    protected String[] aStr_title;

    /** Select spinner */
    protected Spinner spn_selector;

    /** Title */
    protected TextView txt_title;

    /** Content */
    protected TextView txt_content;

    /** Tracker object */
    protected Tracker obj_gaTracker;
    

    //--------------------------------------------------------
	// OVERRIDDEN JAVA - INHERITANCE METHODS
	//--------------------------------------------------------
    
    
    /* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Super
		super.onCreate(savedInstanceState);
		
        // Retain instance to prevent data reload on changes
        setRetainInstance(true);


	    // Load text resources

	    aStr_content = getResources().getStringArray(R.array.list_ror_texts);
		// Titles and texts are read in parallel by spinner position, so both arrays need an entry
		// for every spinner item.
		aStr_title = getResources().getStringArray(R.array.list_ror_titles);

		
	}

	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater obj_inflater, ViewGroup obj_container, Bundle obj_savedInstanceState) {

		// Vars
		View obj_result;
    	
    	// Inflate the layout for this fragment
		obj_result = obj_inflater.inflate(R.layout.activity_ror, obj_container, false);
		
		// References GUI fragments
		spn_selector = (Spinner) obj_result.findViewById(R.id.spinner1);
		
		// Add listeners
		spn_selector.setOnItemSelectedListener(this);
		
		// References texts
		txt_title = (TextView) obj_result.findViewById(R.id.txt_title);
		// Both text views must be referenced before the spinner selection below, because
		// onItemSelected writes into them.
		txt_content = (TextView) obj_result.findViewById(R.id.txt_content);
		
		// Select first entry
		spn_selector.setSelection(0);

		// Enable links
		txt_content.setMovementMethod(LinkMovementMethod.getInstance());
		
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
	    
	    return obj_dialog;
	    
	}
	
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onStart()
	 */
	@Override
	public void onStart () {
		
		// Super
		super.onStart();
		
		// Register in GA, if it is not a dialog only
		if(getDialog() == null) {

			// Setup GA tracker
			obj_gaTracker = PsoApplication.getGaTracker();
			// A view hit is sent only when the fragment is not shown as a dialog; as a dialog,
			// getDialog() is non-null and nothing is tracked.
			obj_gaTracker.set(Fields.SCREEN_NAME, "Right of Revocation");
			obj_gaTracker.send(MapBuilder
	                .createAppView()
	                .build());
			
		}
		
	}
    

    //--------------------------------------------------------
    // IMPLEMENTED INTERFACES
    //--------------------------------------------------------

	@Override
	public void onItemSelected(AdapterView<?> obj_parent, View obj_view, int int_position, long lng_id) {

		// Show title and content of the selected entry
		txt_title.setText(aStr_title[int_position]);
		// Image tags in the text are resolved by the getter below, and other unknown tags are
		// passed to PsoTagHandler.
		txt_content.setText(Html.fromHtml(aStr_content[int_position], new Html.ImageGetter() {

		    @Override
		    public Drawable getDrawable(String obj_source) {

		    	Drawable obj_result;
		    	
		    	if("batteriesymbol".equals(obj_source)) {
		            obj_result = getResources().getDrawable(R.drawable.batteriesymbol);
		            // Bounds must be set, because a drawable with empty bounds is drawn with no
		            // size.
		            obj_result.setBounds(0, 0, 
			                obj_result.getIntrinsicWidth(), 
			                obj_result.getIntrinsicHeight());
		    	}
		    	else if("batteriesymbolspezial".equals(obj_source)) {
		            obj_result = getResources().getDrawable(R.drawable.batteriesymbolspezial);
		            obj_result.setBounds(0, 0, 
			                obj_result.getIntrinsicWidth(), 
			                obj_result.getIntrinsicHeight());
		    	}
		    	else {
		    		// Any other source name gets no drawable from this getter.
		    		obj_result = null;
		    	}

		    	return obj_result;
		    	
		    }
		    
		}, new PsoTagHandler()));
		
	}


	/**
	 * The last shown entry stays when nothing is selected.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> obj_parent) {
	}
    

}
