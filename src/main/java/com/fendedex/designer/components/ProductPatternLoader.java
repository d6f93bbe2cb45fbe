package com.fendedex.designer.components;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import com.fendedex.designer.R;
import com.fendedex.designer.provider.CatalogContract;

import java.util.HashMap;

public class ProductPatternLoader {

    /**
     * Patterns are cached by aliaskey and shared, so every caller gets the same instance for a
     * key.
     */
    protected static HashMap<String, ProductPattern> loadedPattern = null;

    public static ProductPattern load(String aliaskey,
                                    Resources res) {

        ProductPattern result = null;

        if(loadedPattern == null) {
            loadedPattern = new HashMap<>();

            try {

                // The aliaskey must equal a field name in R.xml, since the resource id is found by
                // reflection.
                int pXml = R.xml.class.getField(aliaskey).getInt(R.xml.class);

                result = new ProductPattern(res.getXml(pXml));

            }
            catch (Exception e) {
                // Any failure, whether an unknown key or bad XML, yields null and is not cached,
                // so the next call tries again.
                e.printStackTrace();
                result = null;
            }

            if(result != null)
                loadedPattern.put(aliaskey, result);
        }
        else
            if(loadedPattern.containsKey(aliaskey))
                                         result  = loadedPattern.get(aliaskey);
            else {
                 try {

                     int pXml = R.xml.class.getField(aliaskey).getInt(R.xml.class);

                     result = new ProductPattern(res.getXml(pXml));

                 }
                 catch (Exception e) {
                     e.printStackTrace();
                     result = null;
                 }

                 if(result != null)
                     loadedPattern.put(aliaskey, result);
            }

        return result;
    }

    /**
     * Load the ProductPattern from the XML resource named by the aliaskey,
     * using the product label from the catalog as name if one is set.
     *
     * @param aliaskey Product ALIASKEY must exist as XML resource
     * @param context Context used for the resources and the catalog query
     * @return Loaded ProductPattern, or null where the XML can't be loaded
     */
    public static ProductPattern load(String aliaskey, Context context) {

        ProductPattern result = null;
        // The cached, shared instance is returned here. Setting its name below changes it for
        // every holder.
        result = load(aliaskey, context.getResources());

        Cursor curs = context.getContentResolver().query(CatalogContract.Products.buildAliaskeyUri(aliaskey),
                new String[]{"PRODUCT_LABEL"},
                null,null,null);

        // The catalog label overrides the XML <name> only when it is non-empty.
        if(curs != null && curs.moveToFirst()){
            String productLabel = curs.getString(0);
            if(result != null && !TextUtils.isEmpty(productLabel))
                result.name = productLabel;
        }

        if(curs != null)
            curs.close();

        return result;
    }

}
