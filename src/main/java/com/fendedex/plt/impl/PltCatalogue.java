/*
 * Builds request paths for product definitions, designer definitions, product features and product
 * orders, hands them to a PltClient and returns its PltResponse unchanged. Each lookup comes in
 * two forms: one for the whole collection, and one keyed by an id or alias appended as the last
 * path segment. The definition and order lookups also turn a last-access timestamp into an
 * If-Modified-Since header through WebUtil, so the server may report that nothing changed since
 * then.
 */
package com.fendedex.plt.impl;

import com.fendedex.designer.util.WebUtil;
import com.fendedex.plt.client.PltClient;
import com.fendedex.plt.client.PltResponse;

import java.util.HashMap;

public final class PltCatalogue {

    /**
     * Requests all product definitions with paging=0 in the query; the conditional header lets the
     * server answer that the resource is unchanged instead of resending it.
     */
    public static PltResponse getProductDef(PltClient pclient, long int_lastAccessTimestamp) {
        HashMap<String, String> headers = new HashMap<>();
        String str_ts = WebUtil.getHeaderTimeStamp(int_lastAccessTimestamp);
        headers.put("If-Modified-Since", str_ts);
        return pclient.get("/productdef?paging=0", headers);
    }

    /**
     * The id is concatenated as given, e.g. "A1" yields "/productdef/A1?paging=0".
     */
    public static PltResponse getProductDef(PltClient pclient, String str_productID, long int_lastAccessTimestamp) {
        HashMap<String, String> headers = new HashMap<>();
        String str_ts = WebUtil.getHeaderTimeStamp(int_lastAccessTimestamp);
        headers.put("If-Modified-Since", str_ts);
        return pclient.get("/productdef/" + str_productID + "?paging=0", headers);
    }

    public static PltResponse getDesignerDef(PltClient plt) {
        return plt.get("/designerdef");
    }

    public static PltResponse getDesignerDef(PltClient plt, String str_productAlias) {
        return plt.get("/designerdef/" + str_productAlias);
    }

    public static PltResponse getProductFeatures(PltClient plt) {
        return plt.get("/productswfeaturesandoptions");
    }

    public static PltResponse getProductFeatures(PltClient plt, String str_productAlias) {
        return plt.get("/productswfeaturesandoptions/" + str_productAlias);
    }

    /**
     * Same conditional request as the definition lookups, but with no paging parameter in the
     * query.
     */
    public static PltResponse getProductOrder(PltClient pclient, long int_lastAccessTimestamp) {
        HashMap<String, String> headers = new HashMap<>();
        String str_ts = WebUtil.getHeaderTimeStamp(int_lastAccessTimestamp);
        headers.put("If-Modified-Since", str_ts);
        return pclient.get("/productorder", headers);
    }

    public static PltResponse getProductOrder(PltClient pclient, String str_orderAlias, long int_lastAccessTimestamp) {
        HashMap<String, String> headers = new HashMap<>();
        String str_ts = WebUtil.getHeaderTimeStamp(int_lastAccessTimestamp);
        headers.put("If-Modified-Since", str_ts);
        return pclient.get("/productorder/" + str_orderAlias, headers);
    }


}
