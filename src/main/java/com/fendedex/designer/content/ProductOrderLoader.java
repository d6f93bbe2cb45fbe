package com.fendedex.designer.content;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.fendedex.designer.provider.CatalogContract;
import com.fendedex.designer.util.DesignerUtil;

import java.util.ArrayList;

public class ProductOrderLoader extends AsyncTaskLoader<Cursor> {
  protected Cursor mData;

  public ProductOrderLoader(Context context) {
    super(context);
  }

  @Override
  public Cursor loadInBackground() {
    Context context = getContext();

    // Complex products without start template are excluded from the result
    ArrayList<String> list = new ArrayList<String>(DesignerUtil.COMPLEX_PRODUCT_LIST.size());

    for (String key : DesignerUtil.COMPLEX_PRODUCT_LIST) {
      Cursor tmpCursor = context.getContentResolver().query(CatalogContract.Templates.buildProductStartUri(key), null, null, null, null);

      if (tmpCursor == null) {
        list.add(key);
      } else {
        if (tmpCursor.getCount() == 0) {
          list.add(key);
          tmpCursor.close();
        } else {
          tmpCursor.close();
        }
      }
    }

    Cursor tmpCursor = null;

    // Without exclusions, all rows are returned ordered by position.
    if (list.size() == 0) {
      tmpCursor = context.getContentResolver().query(CatalogContract.ProductOrderDetails.CONTENT_URI, null, null, null, "PRODUCTORDER_POSITION ASC");
    } else {
      // 'engravedglasses' is excluded only when some complex product lacks a start template. Keys
      // a and b give the list 'engravedglasses','a','b'.
      tmpCursor = context.getContentResolver().query(CatalogContract.ProductOrderDetails.CONTENT_URI, null, "`ITEM_ALIASKEY` NOT IN ('engravedglasses','" + TextUtils.join("','", list) + "')", null, "PRODUCTORDER_POSITION ASC");
    }

    return tmpCursor;
  }

  /**
   * Called when there is new data to deliver to the client. The
   * superclass will deliver it to the registered listener (i.e.
   * the LoaderManager), which will forward the results to the
   * client through a call to onLoadFinished(Loader<T>, T). 
   * You should only override this if you want to intercept 
   * the delivery before it passes the results onward.
   */
  @Override
  public void deliverResult(Cursor data) {
    Cursor oldData = mData;
    super.deliverResult(data);

    // Keeps the delivered cursor so onStartLoading can hand it back without querying again. The
    // one it replaces is closed.
    mData = data;
    if (oldData != null && oldData != data) {
      oldData.close();
    }
  }

  @Override
  protected void onStartLoading() {
    if (mData != null) {
      deliverResult(mData);
    }

    // Reloads only if content changed while stopped or nothing has been loaded yet.
    if (takeContentChanged() || mData == null) {
      forceLoad();
    }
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

    // Closes and drops the kept cursor so the next start queries afresh.
    if (mData != null) {
      mData.close();
    }
    mData = null;
  }

}
