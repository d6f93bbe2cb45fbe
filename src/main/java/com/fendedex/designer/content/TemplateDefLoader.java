/*
 * Builds a TemplateDefinition from the catalog provider with three queries. The first reads the
 * template row. The next two read its image slots and its text fields, both found by the template
 * alias key taken from that first row. The alias key passed in is matched either as a product key,
 * which picks that product's start template, or as a template key. The loaded definition is kept
 * in mData, so a restart hands it back and reloads only when the content changed or nothing is
 * held yet.
 */
package com.fendedex.designer.content;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.fendedex.designer.designer.TemplateDefinition;
import com.fendedex.designer.provider.CatalogContract;

public class TemplateDefLoader extends AsyncTaskLoader<Object> {
  protected TemplateDefinition mData;
  protected final String         str_itemAliaskey;
  /**
   * Chooses which URI the alias key is matched against; the two-argument constructor sets it
   * false, meaning a template key.
   */
  protected final boolean        is_productAliaskey;

  public TemplateDefLoader(Context context, String aliaskey, boolean isProductAliaskey) {
    super(context);

    this.str_itemAliaskey = aliaskey;
    this.is_productAliaskey = isProductAliaskey;
  }

  public TemplateDefLoader(Context context, String aliaskey) {
    this(context, aliaskey, false);
  }

  @Override
  public TemplateDefinition loadInBackground() {
    Context ctx = getContext();
    Cursor templateCursor;

    if (is_productAliaskey) {
      templateCursor = ctx.getContentResolver().query(CatalogContract.Templates.buildProductStartUri(str_itemAliaskey), null, null, null, null);
    } else {
      templateCursor = ctx.getContentResolver().query(CatalogContract.Templates.buildAliaskeyUri(str_itemAliaskey), null, null, null, null);
    }

    // Created before any read, so a partly filled definition is still returned when a read throws;
    // unread fields keep their defaults.
    TemplateDefinition retVal = new TemplateDefinition();

    try {
      // Only the first row is read; on an empty cursor the getters throw, and the catch below
      // leaves retVal with its defaults.
      templateCursor.moveToFirst();

      retVal.str_aliaskey = templateCursor.getString(templateCursor.getColumnIndex("TEMPLATE_ALIASKEY"));
      retVal.int_width = templateCursor.getInt(templateCursor.getColumnIndex("TEMPLATE_WIDTH"));
      retVal.int_height = templateCursor.getInt(templateCursor.getColumnIndex("TEMPLATE_HEIGHT"));

      retVal.str_backgroundImage = templateCursor.getString(templateCursor.getColumnIndex("TEMPLATE_BACKGROUND"));
      retVal.str_overlayImage = templateCursor.getString(templateCursor.getColumnIndex("TEMPLATE_OVERLAY"));

      Cursor tmpCursor = ctx.getContentResolver().query(CatalogContract.TemplateImageConfigs.buildTemplateAliaskeyUri(retVal.str_aliaskey), null, null, null, null);
      try {
        if (tmpCursor.getCount() > 0) {
          // Sized to the row count, and each row fills the slot at its cursor position; with no
          // rows the array is not created here.
          retVal.aObj_imagePosition = new TemplateDefinition.ImagePosition[tmpCursor.getCount()];

          // The cursor starts before the first row, so moveToNext visits row 0 first; with 3 rows,
          // positions 0, 1 and 2 fill the three slots.
          while (tmpCursor.moveToNext()) {
            retVal.aObj_imagePosition[tmpCursor.getPosition()] = new TemplateDefinition.ImagePosition();

            retVal.aObj_imagePosition[tmpCursor.getPosition()].int_x = tmpCursor.getInt(tmpCursor.getColumnIndex("TEMPLATEIMAGECONFIG_X"));
            retVal.aObj_imagePosition[tmpCursor.getPosition()].int_y = tmpCursor.getInt(tmpCursor.getColumnIndex("TEMPLATEIMAGECONFIG_Y"));
            retVal.aObj_imagePosition[tmpCursor.getPosition()].int_width = tmpCursor.getInt(tmpCursor.getColumnIndex("TEMPLATEIMAGECONFIG_WIDTH"));
            retVal.aObj_imagePosition[tmpCursor.getPosition()].int_height = tmpCursor.getInt(tmpCursor.getColumnIndex("TEMPLATEIMAGECONFIG_HEIGHT"));
            retVal.aObj_imagePosition[tmpCursor.getPosition()].int_rotation = tmpCursor.getInt(tmpCursor.getColumnIndex("TEMPLATEIMAGECONFIG_ROTATION"));
          }
        }
      } finally {
        tmpCursor.close();
      }

      tmpCursor = ctx.getContentResolver().query(CatalogContract.TemplateTextConfigs.buildTemplateAliaskeyUri(retVal.str_aliaskey), null, null, null, null);
      try {
        if (tmpCursor.getCount() > 0) {
          // Same pattern as the image slots: one TextDefinition per row, stored at the row's
          // position.
          retVal.aObj_textDefinition = new TemplateDefinition.TextDefinition[tmpCursor.getCount()];

          while (tmpCursor.moveToNext()) {
            retVal.aObj_textDefinition[tmpCursor.getPosition()] = new TemplateDefinition.TextDefinition();

            retVal.aObj_textDefinition[tmpCursor.getPosition()].str_key = tmpCursor.getString(tmpCursor.getColumnIndex("TEMPLATETEXTCONFIG_KEY"));
            retVal.aObj_textDefinition[tmpCursor.getPosition()].str_value = tmpCursor.getString(tmpCursor.getColumnIndex("TEMPLATETEXTCONFIG_VALUE"));
            retVal.aObj_textDefinition[tmpCursor.getPosition()].str_label = tmpCursor.getString(tmpCursor.getColumnIndex("TEMPLATETEXTCONFIG_LABEL"));
          }
        }
      } finally {
        tmpCursor.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      templateCursor.close();
    }

    return retVal;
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
  public void deliverResult(Object data) {
    super.deliverResult(data);

    // Kept so onStartLoading can hand the same definition back without another query.
    mData = (TemplateDefinition) data;
  }

  @Override
  protected void onStartLoading() {
    if (mData != null) {
      deliverResult(mData);
    }

    // Reloads when the provider reported a change since the last load, or when nothing has been
    // delivered yet.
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

    // Cleared so the next start loads afresh instead of handing back the old definition.
    mData = null;
  }

}
