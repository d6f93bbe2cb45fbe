/*
 * Wraps the designer-side lookups of image galleries, product configuration and detail, image
 * servers and motif lists as PltClient.get calls. An optional language is spliced into the path as
 * a lang segment when it is non-null and left out when it is null. Gallery, product detail and
 * motif list lookups send an If-Modified-Since header built by WebUtil from the last-access
 * timestamp, while the other lookups send no extra headers. The two paged variants reject page
 * numbers below one before any request is built.
 */
package com.fendedex.plt.impl;

import com.fendedex.designer.util.WebUtil;
import com.fendedex.plt.client.PltClient;
import com.fendedex.plt.client.PltResponse;

import java.util.HashMap;

public final class PltDesigner {
    /**
     * Example: language "de" and tplName "t1" give "/imagegallery/lang/de/generated/tpl/t1"; a
     * null language gives "/imagegallery/generated/tpl/t1".
     */
    public static PltResponse getImageGallery(PltClient plt, String language, String tplName, long int_lastAccessTimestamp) {
        HashMap<String, String> headers = new HashMap<>();
        String str_ts = WebUtil.getHeaderTimeStamp(int_lastAccessTimestamp);
        headers.put("If-Modified-Since", str_ts);
        return plt.get("/imagegallery/" + (language != null ? ("lang/" + language + "/") : "") + "generated/tpl/" + tplName, headers);
    }

    public static PltResponse getImageGallery(PltClient plt, String language, int int_page, long int_lastAccessTimestamp) {
        // Pages count from 1, so a zero or negative page throws IllegalArgumentException and no
        // request is sent.
        if (int_page < 1) throw new IllegalArgumentException("int_page msut be greater than zero");
        HashMap<String, String> headers = new HashMap<>();
        String str_ts = WebUtil.getHeaderTimeStamp(int_lastAccessTimestamp);
        headers.put("If-Modified-Since", str_ts);
        // Here the language segment carries its own leading slash because no slash follows
        // imagegallery, e.g. "de" and page 2 give "/imagegallery/lang/de?page=2".
        return plt.get("/imagegallery" + (language != null ? ("/lang/" + language) : "") + "?page=" + int_page, headers);
    }

    public static PltResponse getImageGallery(PltClient plt, String language, String subfolder, String tplName, long int_lastAccessTimestamp) {
        HashMap<String, String> headers = new HashMap<>();
        String str_ts = WebUtil.getHeaderTimeStamp(int_lastAccessTimestamp);
        headers.put("If-Modified-Since", str_ts);
        // Like the generated-template form, but the caller's subfolder replaces the fixed
        // "generated" segment, e.g. subfolder "s" with no language gives "/imagegallery/s/tpl/t1".
        return plt.get("/imagegallery/" + (language != null ? ("lang/" + language + "/") : "") + subfolder + "/tpl/" + tplName, headers);
    }

    public static PltResponse getProductConfig(PltClient plt, String language) {
        return plt.get("/productconfig" + (language != null ? ("/lang/" + language) : ""));
    }

    public static PltResponse getProductConfig(PltClient plt, String language, String str_productAlias) {
        // With a language the alias follows it: "de" and "p5" give "/productconfig/lang/de/p5".
        return plt.get("/productconfig/" + (language != null ? ("lang/" + language + "/") : "") + str_productAlias);
    }

    public static PltResponse getProductDetail(PltClient pclient, long int_lastAccessTimestamp) {
        HashMap<String, String> headers = new HashMap<>();
        String str_ts = WebUtil.getHeaderTimeStamp(int_lastAccessTimestamp);
        headers.put("If-Modified-Since", str_ts);
        return pclient.get("/productdetail", headers);
    }

    public static PltResponse getProductDetail(PltClient pclient, String str_productID, long int_lastAccessTimestamp) {
        HashMap<String, String> headers = new HashMap<>();
        String str_ts = WebUtil.getHeaderTimeStamp(int_lastAccessTimestamp);
        headers.put("If-Modified-Since", str_ts);
        return pclient.get("/productdetail/" + str_productID, headers);
    }

    public static PltResponse getImageServer(PltClient plt) {
        return plt.get("/imageserver");
    }

    public static PltResponse getImageServer(PltClient plt, String str_drivername) {
        return plt.get("/imageserver/" + str_drivername);
    }

    /**
     * Requests the productdetailutf resource, which, unlike getProductDetail, sends no
     * If-Modified-Since header.
     */
    public static PltResponse getProductDetailUtf8(PltClient plt) {
        return plt.get("/productdetailutf");
    }

    public static PltResponse getProductDetailUtf8(PltClient plt, String str_product_id) {
        return plt.get("/productdetailutf/" + str_product_id);
    }

    public static PltResponse getMotivlist(PltClient pclient, String str_productID, long int_lastAccessTimestamp) {
        HashMap<String, String> headers = new HashMap<>();
        String str_ts = WebUtil.getHeaderTimeStamp(int_lastAccessTimestamp);
        headers.put("If-Modified-Since", str_ts);
        // The product id goes after a fixed product_id segment rather than directly after
        // motivlist.
        return pclient.get("/motivlist/product_id/" + str_productID, headers);
    }

    public static PltResponse getMotivlist(PltClient pclient, int int_page, long int_lastAccessTimestamp) {
        if (int_page < 1) throw new IllegalArgumentException("int_page msut be greater than zero");
        HashMap<String, String> headers = new HashMap<>();
        String str_ts = WebUtil.getHeaderTimeStamp(int_lastAccessTimestamp);
        headers.put("If-Modified-Since", str_ts);
        return pclient.get("/motivlist?page=" + int_page, headers);
    }
}
