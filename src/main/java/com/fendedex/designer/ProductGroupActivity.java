/*
 * Shows a grid of the products in the group named by ARG_GROUP and opens ComplexDesignerActivity
 * for a tapped product. With ARG_RESOURCE the alias keys come from a string array in the
 * resources, found by reflection. Otherwise a CursorLoader queries the catalogue provider, and its
 * cursor is swapped into ProductGroupAdapter. onItemClick tells the two modes apart by whether
 * aStr_aliaskeys is set.
 */
package com.fendedex.designer;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fendedex.designer.components.adapter.ProductGroupAdapter;
import com.fendedex.designer.components.adapter.ProductResourceAdapter;
import com.fendedex.designer.provider.CatalogContract;

/**
 * Lists the products of a group, from the synced catalogue or, with ARG_RESOURCE, from the
 * resources (string-array list_group_&lt;group&gt;). A tap opens the product's designer.
 */
public class ProductGroupActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener {

	/** String extra: alias key of the group */
	public static final String ARG_GROUP = "com.fendedex.designer.ProductGroupActivity.ARG_GROUP";

	/** Boolean extra: the group is taken from the resources */
	public static final String ARG_RESOURCE = "com.fendedex.designer.ProductGroupActivity.ARG_RESOURCE";

	/**
	 * Only one mode's fields are set: aStr_aliaskeys in resource mode, obj_groupAdapter in
	 * catalogue mode.
	 */
	protected GridView obj_grid;
	protected ProductGroupAdapter obj_groupAdapter;
	protected String[] aStr_aliaskeys;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_overview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		obj_grid = (GridView) findViewById(R.id.productList);
		obj_grid.setOnItemClickListener(this);

		String str_group = getIntent().getStringExtra(ARG_GROUP);
		if (getIntent().getBooleanExtra(ARG_RESOURCE, false)) {
			try {
				// The field name is built from the group, so group "shirts" reads
				// R.array.list_group_shirts. A missing field, including "list_group_null" for a
				// null group, throws and falls back to an empty grid.
				aStr_aliaskeys = getResources().getStringArray(R.array.class.getField("list_group_" + str_group).getInt(null));
			} catch (Exception exc) {
				aStr_aliaskeys = new String[0];
			}
			obj_grid.setAdapter(new ProductResourceAdapter(this, aStr_aliaskeys));
		} else {
			// The adapter starts without a cursor until onLoadFinished supplies one.
			obj_groupAdapter = new ProductGroupAdapter(this, null);
			obj_grid.setAdapter(obj_groupAdapter);
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> obj_parent, View obj_view, int int_position, long lng_id) {
		String str_aliaskey;
		if (aStr_aliaskeys != null) {
			// The position indexes the same array that ProductResourceAdapter displays.
			str_aliaskey = aStr_aliaskeys[int_position];
		} else {
			Cursor obj_item = (Cursor) obj_groupAdapter.getItem(int_position);
			// The alias key column is looked up by name in the cursor row at the tapped position.
			str_aliaskey = obj_item.getString(obj_item.getColumnIndex("PRODUCT_ALIASKEY"));
		}
		Intent obj_intent = new Intent(this, ComplexDesignerActivity.class);
		obj_intent.putExtra(ComplexDesignerActivity.ARG_ALIASKEY, str_aliaskey);
		startActivity(obj_intent);
		// Must come straight after startActivity to replace the default transition.
		overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The query uses the same ARG_GROUP alias key.
		return new CursorLoader(this, CatalogContract.ProductGroupDetails.buildGroupAliaskeyUri(getIntent().getStringExtra(ARG_GROUP)),
				null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor obj_cursor) {
		obj_groupAdapter.swapCursor(obj_cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Swapping in null makes the adapter drop the cursor the loader is about to close.
		obj_groupAdapter.swapCursor(null);
	}
}
