/*
 * Picks and shows the designer fragment for the product whose alias key arrives in the intent:
 * DesignerUtil.useComplex chooses between ComplexDesigner and SimpleDesigner, and the presence of
 * the edit extra chooses the factory that also takes a cart id. The fragment is created only on a
 * fresh start; after a restore the fragment manager brings back the existing one. The options menu
 * finishes the activity on up and opens the description dialog for the alias key kept in
 * str_aliaskey.
 */
package com.fendedex.designer;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fendedex.designer.fragment.ComplexDesigner;
import com.fendedex.designer.fragment.ProductDescription;
import com.fendedex.designer.fragment.SimpleDesigner;
import com.fendedex.designer.util.DesignerUtil;

/**
 * Hosts the designer of a product: ComplexDesigner for template products, else SimpleDesigner.
 * Its menu shows the product's description.
 */
public class ComplexDesignerActivity extends SherlockFragmentActivity {

	/** String extra: alias key of the product */
	public static final String ARG_ALIASKEY = "com.fendedex.designer.ComplexDesignerActivity.ARG_ALIASKEY";

	/** Long extra: id of the cart item to edit */
	public static final String ARG_EDIT_CART_ID = "com.fendedex.designer.ComplexDesignerActivity.ARG_EDIT_CART_ID";

	/**
	 * Fragment-manager tags: the designer is placed in content_frame under TAG_DESIGNER, and the
	 * description dialog is shown under TAG_DESCRIPTION.
	 */
	private static final String TAG_DESIGNER = "designer";
	private static final String TAG_DESCRIPTION = "description";

	protected String str_aliaskey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Read on every creation, including after a restore, because the description menu item
		// needs it even when no new designer is built.
		str_aliaskey = getIntent().getStringExtra(ARG_ALIASKEY);

		// The designers restore themselves and their dialogs.
		if (savedInstanceState == null) {
			Fragment obj_designer;
			// Edit mode depends only on whether the extra is present, so an explicit cart id of -1
			// still counts as an edit. The -1 default is never passed on when the extra is absent.
			boolean is_edit = getIntent().hasExtra(ARG_EDIT_CART_ID);
			long lng_cartId = getIntent().getLongExtra(ARG_EDIT_CART_ID, -1);
			if (DesignerUtil.useComplex(str_aliaskey)) {
				obj_designer = is_edit ? ComplexDesigner.getInstance(str_aliaskey, lng_cartId) : ComplexDesigner.getInstance(str_aliaskey);
			} else {
				obj_designer = is_edit ? SimpleDesigner.getInstance(str_aliaskey, lng_cartId) : SimpleDesigner.getInstance(str_aliaskey);
			}
			// Replace keeps exactly one designer in the frame.
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, obj_designer, TAG_DESIGNER).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_complex_designer, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up just finishes this screen and returns to whichever activity started it.
				finish();
				return true;
			case R.id.menu_description:
				ProductDescription.getInstance(str_aliaskey).show(getSupportFragmentManager(), TAG_DESCRIPTION);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
