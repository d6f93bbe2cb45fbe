/*
 * Thin wrappers that call PltClient.get without extra headers for API endpoints, SSL certificates
 * and DHL tracking, building each path by plain string concatenation.
 */
package com.fendedex.plt.impl;

import com.fendedex.plt.client.PltClient;
import com.fendedex.plt.client.PltResponse;

public final class PltCommon {
    public static PltResponse getApiEndpoints(PltClient plt) {
        return plt.get("/apiendpoints");
    }

    public static PltResponse getSslCertificate(PltClient plt) {
        return plt.get("/sslcertificate");
    }

    public static PltResponse getSslCertificate(PltClient plt, String serverName) {
        return plt.get("/sslcertificate/" + serverName);
    }

    /**
     * Path example: otid "7" and trackingId "T9" give "/dhltracking/7/T9".
     */
    public static PltResponse getDhlTracking(PltClient plt, String otid, String trackingId) {
        return plt.get("/dhltracking/" + otid + "/" + trackingId);
    }
}
