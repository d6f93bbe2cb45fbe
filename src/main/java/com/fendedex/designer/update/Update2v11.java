/*
 * Walks every cart item in the designer database and marks for deletion any item whose text layers
 * or template variables hold characters FontUtil rejects, or whose customer image URI FilesUtil
 * rejects. The database is opened in the constructor and used by run, so construction must come
 * first. If reading fails anywhere, the database is closed and the designer.db file is deleted
 * instead.
 */
package com.fendedex.designer.update;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.util.FilesUtil;
import com.fendedex.designer.util.FontUtil;
import com.fendedex.designer.valueObjectsNew.CustomerImageMeta;
import com.fendedex.designer.valueObjectsNew.LayerMeta;
import com.fendedex.designer.valueObjectsNew.PrintAreaMeta;
import com.fendedex.designer.valueObjectsNew.Product;
import com.fendedex.designer.valueObjectsNew.Scene7TemplateMeta;
import com.fendedex.designer.valueObjectsNew.TextMeta;

import java.util.Map;

public class Update2v11 extends UpdateRunnable {
	
	private final SQLiteDatabase db;
	
	public Update2v11(Context context) {
		super(context);

		// The database instance is taken when the object is built, so run works on whatever
		// instance was open at that moment.
		db = OpenHelper.getInstance(context);
	}
	
	@Override
	public void run() {
		try {		
			Cursor cursor_cartItems = DesignerHelper.getCartItems(db);
			// The check runs for each item of the cart; a null cursor skips it.
			if (cursor_cartItems!=null) {
				int int_idColumn = cursor_cartItems.getColumnIndex("_id");
				
				while (cursor_cartItems.moveToNext()) {
					long lng_itemId = cursor_cartItems.getLong(int_idColumn);
					
					Product obj_product = DesignerHelper.getProduct(db, lng_itemId);
	
					// The flag only ever goes from false to true, so one bad layer in any print
					// area is enough to mark the whole item.
					boolean is_delete = false;
	
					// A Product iterates as print areas and each print area as layers; the scan
					// does not stop early after a match.
					for (PrintAreaMeta obj_printAreaMeta : obj_product) {
						for (LayerMeta obj_layerMeta : obj_printAreaMeta) {
							// Layer types other than the three cases below leave the flag
							// unchanged.
							switch (obj_layerMeta.getType()) {
							case Text:
								String str_text = ((TextMeta)obj_layerMeta).str_text;
								if (!TextUtils.isEmpty(str_text) && !FontUtil.isCharSquenceValid(str_text)) {
									is_delete = true;
								}
								break;
							case CustomerImage:
								Uri obj_imageUri = ((CustomerImageMeta)obj_layerMeta).obj_uri;
								if (obj_imageUri!=null && !FilesUtil.isValidUri(obj_imageUri)) {
									is_delete = true;
								}
								break;
							case Scene7Template:
								Map<String,String> map_vars = ((Scene7TemplateMeta)obj_layerMeta).getTemplateVarMap();
								// Every variable value is checked; empty values are skipped and
								// never cause deletion.
								for (String str_value : map_vars.values()) {
									if (!TextUtils.isEmpty(str_value) && !FontUtil.isCharSquenceValid(str_value)) {
										is_delete = true;
									}
								}
								break;
							}
						}
					}
	
					if (is_delete) {
						DesignerHelper.markCartItem4delete(db, lng_itemId);
					}
				}
				cursor_cartItems.close();
			}
		}
		catch (Exception exc) {
			// The nested try keeps a failure while closing or deleting from escaping run.
			try {
				//the database could not be read, so drop it
				db.close();

				obj_context.deleteDatabase("designer.db");
			} catch (Exception exc2) {
				//don't care at all about exceptions when deleting database
			}
		}
	}
}
