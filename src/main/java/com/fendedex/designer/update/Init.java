package com.fendedex.designer.update;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import com.fendedex.designer.checkout.InvoiceData;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.provider.CatalogContract;
import com.fendedex.designer.provider.CatalogDatabase;
import com.fendedex.designer.util.PreferencesUtil;

public class Init extends AsyncTaskLoader<Void> {

    public Init(Context context) {
        super(context);
    }

    @Override
    public Void loadInBackground() {
        Context context = getContext();
        
		// A stored code of zero or less, or the current one, skips all migration; only the new
		// code is stored.
		int int_versionCode = PreferencesUtil.getVersionCode(context);
		if (int_versionCode>0 && int_versionCode<21) {
			if (int_versionCode<16) {
				SQLiteDatabase db = null;
				
				// drop the catalog database and open a fresh one
				CatalogDatabase.getInstance(context).close();
				// The catalog is closed before its file is deleted, then getInstance is called
				// again to open it anew.
				context.deleteDatabase("catalog.db");
				CatalogDatabase.getInstance(context);
		
				db = OpenHelper.getInstance(context);
				
				// recreate the designer database, keeping the invoice data
		        InvoiceData obj_invoiceData = DesignerHelper.getInvoiceData(db);
		        // Invoice data is read before the delete and written back into the new file. It is
		        // the only designer data kept.
		        db.close();
				context.deleteDatabase("designer.db");
				db = OpenHelper.getInstance(context);    
				DesignerHelper.setInvoiceData(db, obj_invoiceData);
			}
			// This runs on the first start after an update, not only after a rebuild. It sets the
			// sync flags of all four tables to 0, and failures are only logged.
			try {
				ContentValues localContentValues = new ContentValues();
				localContentValues.put("PRODUCT_SYNCED", 0L);
				context.getContentResolver().update(CatalogContract.Products.CONTENT_URI, localContentValues, null, null);
				localContentValues = new ContentValues();
				localContentValues.put("PRODUCTORDER_SYNCED", 0L);
				context.getContentResolver().update(CatalogContract.ProductOrder.CONTENT_URI, localContentValues, null, null);
				localContentValues = new ContentValues();
				localContentValues.put("TEMPLATE_SYNCED", 0L);
				context.getContentResolver().update(CatalogContract.Templates.CONTENT_URI, localContentValues, null, null);
				localContentValues = new ContentValues();
				localContentValues.put("LISTCATEGORIE_SYNCED", 0L);
				context.getContentResolver().update(CatalogContract.ListCategories.CONTENT_URI, localContentValues, null, null);
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
		// This is stored even when the steps above failed.
		PreferencesUtil.setVersionCode(context, 21);

        // The result arrives no earlier than six seconds; an interrupt ends the wait early.
        try {
			Thread.sleep(6000);
        } catch (InterruptedException exc) {
        }

        return null;
	}

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so every start runs the whole load again.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }
}
