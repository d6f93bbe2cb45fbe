/*
 * Hosts a navigation drawer next to a content frame that shows the product overview, the cart or
 * an information screen. DrawerNavigation reports item taps to onMenuItemSelected, and
 * handleAction applies the ARG_ACTION extra of the starting or a new intent. On a fresh start a
 * chain runs in order: the data migrations on a worker thread, the Init loader, then the product
 * sync and the app info loader. Sync results come back through onSuccess, onError and onFault. A
 * finished product sync starts the template sync, and each successful response reloads a visible
 * product overview.
 */
package com.fendedex.designer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.app.AlertDialog;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fendedex.designer.content.AppInfoLoader;
import com.fendedex.designer.fragment.Aboutus;
import com.fendedex.designer.fragment.CartOverview;
import com.fendedex.designer.fragment.Cou;
import com.fendedex.designer.fragment.DrawerNavigation;
import com.fendedex.designer.fragment.NotifyDialog;
import com.fendedex.designer.fragment.Privacy;
import com.fendedex.designer.fragment.ProductOverview;
import com.fendedex.designer.fragment.Ror;
import com.fendedex.designer.fragment.UpdateInfoDialog;
import com.fendedex.designer.service.CatalogServiceHelper;
import com.fendedex.designer.update.Init;
import com.fendedex.designer.update.Update2v11;
import com.fendedex.designer.update.Update2v9;
import com.fendedex.designer.update.UpdateRunnable;
import com.fendedex.designer.util.PreferencesUtil;
import com.fendedex.designer.util.PsoFeedbackManagerListener;
import com.fendedex.designer.util.WebUtil;

import net.hockeyapp.android.FeedbackManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: a drawer with DrawerNavigation beside the content frame, which shows the product
 * overview, the cart or an info screen. At start the data of older versions is moved, Init runs,
 * then the catalogue is synced and the update info is checked.
 */
public class MainActivity extends SherlockFragmentActivity implements DrawerNavigation.OnFragmentInteractionListener,
		CatalogServiceHelper.OnResponseListener {

	/** Int extra: the DrawerNavigation menu item to show, e.g. MENU_ITEM_CART */
	public static final String ARG_ACTION = "com.fendedex.designer.MainActivity.ARG_ACTION";

	/** HockeyApp identifier of the app */
	public static final String HOCKEYAPP_ID = "0123456789abcdef0123456789abcdef";

	/**
	 * Separate ids, so the Init loader and the app info loader can both be managed by the same
	 * LoaderManager.
	 */
	private static final int LOADER_INIT = 1;
	private static final int LOADER_APP_INFO = 2;

	/**
	 * TAG_TEXT is shared by the imprint and shipping-cost dialogs.
	 */
	private static final String TAG_DRAWER = "drawer";
	private static final String TAG_UPDATE_INFO = "updateInfo";
	private static final String TAG_TEXT = "text";

	protected DrawerLayout obj_drawerLayout;
	protected DrawerNavigation obj_drawer;

	/** Request id of the product sync, which is followed by the template sync */
	protected String str_productSyncId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		obj_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Registered on each creation, including after a restore, and removed again in onDestroy.
		CatalogServiceHelper.getInstance().setOnResponseListener(this);

		// Runs only on a fresh start. After a restore the fragment manager brings back the drawer
		// and the content, and the start-up chain is not run again.
		if (savedInstanceState == null) {
			obj_drawer = DrawerNavigation.newInstance(DrawerNavigation.MENU_ITEM_OVERVIEW);
			getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, obj_drawer, TAG_DRAWER).commit();
			// The drawer reads its arguments when created, so it must be before a selection is set.
			getSupportFragmentManager().executePendingTransactions();
			// The overview is the fallback both when the intent has no ARG_ACTION and when the
			// requested item shows nothing in the content frame, such as the hotline.
			if (!handleAction(getIntent())) {
				showContent(ProductOverview.getInstance(), ProductOverview.TAG);
			}
			// The flag is cleared before the drawer opens, so the drawer opens by itself only on
			// the first launch.
			if (PreferencesUtil.isShowDrawerFirstTime(this)) {
				PreferencesUtil.setShowDrawerFirstTime(this, false);
				obj_drawerLayout.openDrawer(GravityCompat.START);
			}
			startUpdates();
		} else {
			// The field is not kept across recreation, so it is looked up again by its tag.
			obj_drawer = (DrawerNavigation) getSupportFragmentManager().findFragmentByTag(TAG_DRAWER);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent calls return this newer intent.
		setIntent(intent);
		handleAction(intent);
	}

	@Override
	protected void onDestroy() {
		CatalogServiceHelper.getInstance().removeOnResponseListener();
		super.onDestroy();
	}

	/**
	 * Shows the menu item an intent asks for with ARG_ACTION.
	 * @return true if the intent asked for one
	 */
	protected boolean handleAction(Intent obj_intent) {
		int int_action = obj_intent.getIntExtra(ARG_ACTION, -1);
		// For example, a missing extra gives -1 and returns false at once. An item such as
		// MENU_ITEM_SETTINGS still performs its action but returns false, so the drawer selection
		// is left unchanged.
		if (int_action < 0 || !onMenuItemSelected(int_action)) {
			return false;
		}
		// The drawer marks only items that now fill the content frame.
		obj_drawer.setSelected(int_action);
		return true;
	}

	@Override
	public void onAttachFragment(Fragment obj_fragment) {
		super.onAttachFragment(obj_fragment);
		// The cart's overview button shows the overview without the drawer.
		if (obj_fragment instanceof ProductOverview && obj_drawer != null) {
			// obj_drawer is still null for fragments attached before onCreate assigns it, so those
			// attachments are skipped.
			obj_drawer.setSelected(DrawerNavigation.MENU_ITEM_OVERVIEW);
		}
	}

	protected void showContent(Fragment obj_fragment, String str_tag) {
		// There is no addToBackStack, so back leaves the activity instead of returning to the
		// previous screen.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, obj_fragment, str_tag).commit();
	}

	@Override
	public boolean onMenuItemSelected(int int_menuItem) {
		// The drawer closes for every item, including those that open a dialog or another app.
		obj_drawerLayout.closeDrawers();
		switch (int_menuItem) {
			// true means the content frame now shows this item's screen. false means a dialog or
			// another activity was opened, or the id is unknown.
			case DrawerNavigation.MENU_ITEM_OVERVIEW:
				showContent(ProductOverview.getInstance(), ProductOverview.TAG);
				return true;
			case DrawerNavigation.MENU_ITEM_CART:
				showContent(new CartOverview(), CartOverview.TAG);
				return true;
			case DrawerNavigation.MENU_ITEM_HOTLINE:
				// ACTION_DIAL only fills in the number in the dialer, and the user places the
				// call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.hotline_number))));
				return false;
			case DrawerNavigation.MENU_ITEM_ABOUTUS:
				showContent(new Aboutus(), Aboutus.TAG);
				return true;
			case DrawerNavigation.MENU_ITEM_COU:
				showContent(new Cou(), Cou.TAG);
				return true;
			case DrawerNavigation.MENU_ITEM_PRIVACY:
				showContent(new Privacy(), Privacy.TAG);
				return true;
			case DrawerNavigation.MENU_ITEM_FEEDBACK:
				// The feedback manager is registered each time, immediately before its screen is
				// shown.
				FeedbackManager.register(this, WebUtil.hockeyAppUrl(), HOCKEYAPP_ID, new PsoFeedbackManagerListener());
				FeedbackManager.showFeedbackActivity(this);
				return false;
			case DrawerNavigation.MENU_ITEM_SETTINGS:
				showSettings();
				return false;
			case DrawerNavigation.MENU_ITEM_IMPRINT:
				NotifyDialog.getInstance(getString(R.string.imprint_title), getString(R.string.imprint_text)).show(getSupportFragmentManager(), TAG_TEXT);
				return false;
			case DrawerNavigation.MENU_ITEM_SHIPPINGCOST:
				NotifyDialog.getInstance(getString(R.string.shippingcost_title), getString(R.string.shippingcost_text)).show(getSupportFragmentManager(), TAG_TEXT);
				return false;
			case DrawerNavigation.MENU_ITEM_ROR:
				showContent(new Ror(), Ror.TAG);
				return true;
		}
		return false;
	}

	/**
	 * The settings: whether usage statistics may be sent.
	 */
	protected void showSettings() {
		// The checkbox is checked while tracking is enabled. Each tap stores the inverse of the
		// new state straight away, and OK only closes the dialog.
		new AlertDialog.Builder(this)
			.setTitle(R.string.settings_title)
			.setMultiChoiceItems(new CharSequence[] { getString(R.string.settings_tracking) },
					new boolean[] { !PreferencesUtil.isTrackingDisabled(this) },
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							PreferencesUtil.setTrackingDisabled(MainActivity.this, !isChecked);
						}
					})
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			if (obj_drawerLayout.isDrawerOpen(GravityCompat.START)) {
				obj_drawerLayout.closeDrawers();
			} else {
				obj_drawerLayout.openDrawer(GravityCompat.START);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//--------------------------------------------------------
	// START-UP
	//--------------------------------------------------------

	/**
	 * Moves the data of older versions, which must happen before Init stores the new version
	 * code, then starts Init.
	 */
	protected void startUpdates() {
		// Built on the UI thread and final, so the worker thread can read it.
		final List<UpdateRunnable> lst_updates = new ArrayList<UpdateRunnable>();
		// Update2v9 is added when either of its older files exists, and it runs before Update2v11.
		if (getFileStreamPath(Update2v9.str_invoiceDataFile).exists() || getFileStreamPath(Update2v9.str_cartFile).exists()) {
			lst_updates.add(new Update2v9(getApplicationContext()));
		}
		int int_versionCode = PreferencesUtil.getVersionCode(this);
		// For example, a stored code of 20 adds Update2v11, while 0 or 21 adds nothing.
		if (int_versionCode > 0 && int_versionCode < 21) {
			lst_updates.add(new Update2v11(getApplicationContext()));
		}
		// The updates run one after another off the UI thread. The Init loader is then started
		// back on the UI thread, only after all of them have finished.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (UpdateRunnable obj_update : lst_updates) {
					obj_update.run();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getSupportLoaderManager().initLoader(LOADER_INIT, null, obj_initCallbacks);
					}
				});
			}
		}).start();
	}

	protected final LoaderManager.LoaderCallbacks<Void> obj_initCallbacks = new LoaderManager.LoaderCallbacks<Void>() {
		@Override
		public Loader<Void> onCreateLoader(int id, Bundle args) {
			return new Init(MainActivity.this);
		}

		@Override
		public void onLoadFinished(Loader<Void> loader, Void data) {
			// Destroyed once delivered, so Init's result is handled only this one time.
			getSupportLoaderManager().destroyLoader(LOADER_INIT);
			// The request id is kept so onSuccess and onFault can recognise the product sync and
			// follow it with the template sync.
			str_productSyncId = CatalogServiceHelper.getInstance().syncProducts(MainActivity.this, false);
			// App info is loaded only after Init and after the product sync has been started.
			getSupportLoaderManager().initLoader(LOADER_APP_INFO, null, obj_appInfoCallbacks);
		}

		@Override
		public void onLoaderReset(Loader<Void> loader) {
		}
	};

	protected final LoaderManager.LoaderCallbacks<AppInfoLoader.AppInfo> obj_appInfoCallbacks = new LoaderManager.LoaderCallbacks<AppInfoLoader.AppInfo>() {
		@Override
		public Loader<AppInfoLoader.AppInfo> onCreateLoader(int id, Bundle args) {
			return new AppInfoLoader(MainActivity.this);
		}

		@Override
		public void onLoadFinished(Loader<AppInfoLoader.AppInfo> loader, AppInfoLoader.AppInfo info) {
			// A dialog appears only if info loaded, its version is not the blocked one and the
			// block time has passed. For example, a blocked version of 30 hides an offer of 30,
			// but an offer of 31 shows once the current time is past the stored block time.
			if (info != null && info.int_versionCode != PreferencesUtil.getBlockUpdateVersion(MainActivity.this)
					&& System.currentTimeMillis() > PreferencesUtil.getBlockUpdateTime(MainActivity.this)) {
				UpdateInfoDialog.getInstance(info.int_versionCode, info.str_versionName, info.str_updateChanges)
					.showStateloss(getSupportFragmentManager(), TAG_UPDATE_INFO);
			}
		}

		@Override
		public void onLoaderReset(Loader<AppInfoLoader.AppInfo> loader) {
		}
	};

	//--------------------------------------------------------
	// CATALOGUE SYNC
	//--------------------------------------------------------

	@Override
	public boolean onSuccess(String str_requestId, Object obj_response) {
		// The template sync is chained only to the product sync, so its own responses do not start
		// another one.
		if (str_requestId.equals(str_productSyncId)) {
			CatalogServiceHelper.getInstance().syncTemplateList(this, false);
		}
		// The overview the cart's button shows has no tag, so the content frame is asked.
		Fragment obj_content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Every successful request, including the template sync, restarts loader 0 of an added
		// overview so it queries the catalogue again.
		if (obj_content instanceof ProductOverview && obj_content.isAdded()) {
			obj_content.getLoaderManager().restartLoader(0, null, (ProductOverview) obj_content);
		}
		return true;
	}

	@Override
	public boolean onError(String str_requestId, Object obj_response) {
		// Errors are handled like faults, so the template sync still follows a failed product
		// sync.
		return onFault(str_requestId, obj_response);
	}

	@Override
	public boolean onFault(String str_requestId, Object obj_exception) {
		// Without a sync the catalogue stored before, or the one in the resources, is shown.
		if (str_requestId.equals(str_productSyncId)) {
			CatalogServiceHelper.getInstance().syncTemplateList(this, false);
		}
		return true;
	}
}
