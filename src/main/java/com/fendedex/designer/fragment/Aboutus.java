/*
 * Shows a screen of social-media buttons and reports its use to Google Analytics. onStart fetches
 * the shared tracker and logs a screen view. Each button click then sends a button_press event
 * naming that network and opens the network's page through a view intent. The tracker field is
 * assigned only in onStart, so clicks depend on the fragment having been started first.
 */
package com.fendedex.designer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendedex.designer.PsoApplication;
import com.fendedex.designer.R;

public class Aboutus extends SherlockFragment implements View.OnClickListener{
	
	public static final String TAG = Aboutus.class.getName();
	
    protected Tracker gaTracker;
	
	@Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        // will retain this Fragment's state
        setRetainInstance(true);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	
        // Passing false leaves attaching the returned view to the fragment machinery; attaching it
        // here as well would add it to the container twice.
        View result = inflater.inflate(R.layout.activity_aboutus, container, false);
        
        // All five buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        result.findViewById(R.id.btn_facebook).setOnClickListener(this);
        result.findViewById(R.id.btn_twitter).setOnClickListener(this);
        result.findViewById(R.id.btn_gplus).setOnClickListener(this);
        result.findViewById(R.id.btn_youtube).setOnClickListener(this);
        result.findViewById(R.id.btn_pinterest).setOnClickListener(this);
        
        return result;
    }
    
    /**
     * The tracker is fetched again each time the fragment starts, so every return to this screen
     * logs another screen view.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // Get tracker.
        gaTracker = PsoApplication.getGaTracker();
        // Set screen name.
        gaTracker.set("&cd", "About ExampleStore");
        // Send a screen view.
        gaTracker.send(MapBuilder.createAppView().build());
    }
    
    @Override
	public void onClick(View v) {
    	// A click from any view other than the five buttons falls through without logging or
    	// navigating.
    	switch (v.getId()) {
			case R.id.btn_facebook:{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExampleStore"));	
				// Each case logs the press before launching the intent; label and value are left
				// null, so only the category and the action identify the button.
				gaTracker.send(MapBuilder.createEvent("button_press",     // category
		                "socialMedia_facebook",  // action
		                null,   // label
		                null)            // value
		               .build()
					);	
				// If no installed activity can handle the view intent, startActivity throws
				// ActivityNotFoundException out of this handler.
				startActivity(i); 
				break;
			}
			case R.id.btn_twitter:{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/examplestore"));
				gaTracker.send(MapBuilder.createEvent("button_press",     // category
		                "socialMedia_twitter",  // action
		                null,   // label
		                null)            // value
		               .build()
					);	
				startActivity(i);	
				break;
			}
			case R.id.btn_gplus:{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/u/0/b/000000000000000000000/"));	
				gaTracker.send(MapBuilder.createEvent("button_press",     // category
		                "socialMedia_googlePlus",  // action
		                null,   // label
		                null)            // value
		               .build()
					);	
		        startActivity(i);
				break;
			}
			case R.id.btn_youtube:{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/user/ExampleStoreVideos"));	
				gaTracker.send(MapBuilder.createEvent("button_press",     // category
		                "socialMedia_youtube",  // action
		                null,   // label
		                null)            // value
		               .build()
					);	
		        startActivity(i);
				break;
			}
			case R.id.btn_pinterest:{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://pinterest.com/examplestore/"));
				gaTracker.send(MapBuilder.createEvent("button_press",     // category
		                "socialMedia_pinterest",  // action
		                null,   // label
		                null)            // value
		               .build()
					);	
		        startActivity(i);	
				break;
			}
		}	
	}
}
