/*
 * Sends JSON API requests. Each one starts from getBaseRequest, which sets fixed headers, the
 * application headers and, when an authenticator is set, an Authorization header. Every request
 * goes through execute on one static OkHttpClient with 20-second connect and read timeouts. The
 * result comes back as a PltResponse holding the status, reason, content type and full body text.
 * Any HTTP status is returned rather than thrown, and only an IOException becomes a PltException.
 */
package com.fendedex.plt.client;

import com.fendedex.designer.util.WebUtil;
import com.fendedex.plt.authentication.PltAuthenticator;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the PLT Api.
 *
 * @package com.fendedex.plt
 * @subpackage client
 */
public class PltClient {
	/**
	 * Paths given to the request methods are appended to WebUtil.serverUrl(BASE_URL).
	 */
	protected static final String BASE_URL = "https://api.service.example";

	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	//Shared Okhttp instance for all API requests.
	private static final OkHttpClient obj_httpClient = new OkHttpClient();

	protected final PltApplicationInfo obj_appInfo;

	protected PltAuthenticator obj_authenticator;


	static {
		// Runs once per class load, so the timeouts apply to every PltClient instance.
		obj_httpClient.setConnectTimeout(20000, TimeUnit.MILLISECONDS);
		obj_httpClient.setReadTimeout(20000, TimeUnit.MILLISECONDS);
	}

	public PltClient(final PltApplicationInfo obj_appInfo, final PltAuthenticator obj_authenticator) {
		this.obj_appInfo = obj_appInfo;
		this.obj_authenticator = obj_authenticator;
	}

	/**
	 * The map becomes a flat JSON object of string values; for example, {name=x} is sent as
	 * {"name":"x"}. The map must not be null.
	 */
	public PltResponse post(final String str_url, final Map<String, String> obj_params) {
		final Request.Builder obj_request = getBaseRequest().url(WebUtil.serverUrl(BASE_URL) + str_url);
		final JSONObject obj_jsonParams = new JSONObject();

		for (final Map.Entry<String, String> obj_singleParam : obj_params.entrySet()) {
			try {
				obj_jsonParams.put(obj_singleParam.getKey(), obj_singleParam.getValue());
			} catch (final JSONException e) {
				// Entries that cannot be added are skipped.
			}
		}

		obj_request.post(RequestBody.create(JSON, obj_jsonParams.toString()));
		return execute(obj_request.build());
	}

	public PltResponse patch(final String str_url, final Map<String, String> obj_params){
		final Request.Builder obj_request = getBaseRequest().url(WebUtil.serverUrl(BASE_URL) + str_url);
		final JSONObject obj_jsonParams = new JSONObject();

		for(final Map.Entry<String, String> obj_singelParam: obj_params.entrySet()){
			try {
				obj_jsonParams.put(obj_singelParam.getKey(), obj_singelParam.getValue());
			} catch (final JSONException e) {
				// Entries that cannot be added are skipped.
			}
		}

		// Same body encoding as post, but sent with the PATCH method.
		obj_request.patch(RequestBody.create(JSON, obj_jsonParams.toString()));
		return execute(obj_request.build());
	}

	public PltResponse get(final String str_url){
		return execute(getBaseRequest().get().url(WebUtil.serverUrl(BASE_URL) + str_url).build());
	}

	/**
	 * A null map is allowed. addHeader adds values next to the base headers instead of replacing
	 * them, so passing Accept yields two Accept headers.
	 */
	public PltResponse get(final String str_url, final Map<String, String> obj_headers) {
		final Request.Builder obj_request = getBaseRequest().get().url(WebUtil.serverUrl(BASE_URL) + str_url);

		if (obj_headers != null) {
			for (final Map.Entry<String, String> obj_singelParam : obj_headers.entrySet()) {
				obj_request.addHeader(obj_singelParam.getKey(), obj_singelParam.getValue());
			}
		}

		return execute(obj_request.build());
	}

	public PltResponse delete(final String str_url){
		return execute(getBaseRequest().delete().url(WebUtil.serverUrl(BASE_URL) + str_url).build());
	}

	/**
	 * header() replaces earlier values. The Authorization value is the token type and the token
	 * joined by one space, and fetching either one may trigger a token refresh.
	 */
	private Request.Builder getBaseRequest() {
		final Request.Builder obj_request = new Request.Builder();
		obj_request.header("User-Agent", "Android Plt Client");
		obj_request.header("Accept", "application/json");

		obj_request.header("X-Apptype", obj_appInfo.str_appType);
		obj_request.header("X-Appversion", obj_appInfo.str_appMajorVersion);
		obj_request.header("X-Appminorversion", obj_appInfo.str_appMinorVersion);
		obj_request.header("X-Appdevicetype", obj_appInfo.str_appDeviceType);
		obj_request.header("X-PSORenewCacheKey", "1");

		if (obj_authenticator != null) {
			obj_request.header("Authorization", obj_authenticator.getTokenType() + " " + obj_authenticator.getAccessToken());
		}

		return obj_request;
	}

	/**
	 * string() reads and closes the whole body. Content-Type is null when the server sends none.
	 */
	private PltResponse execute(final Request obj_request){
		try {
			final Response response = obj_httpClient.newCall(obj_request).execute();
			return new PltResponse(response.code(), response.message(), response.header("Content-Type"), response.body().string());

		} catch (final IOException e) {
			throw new PltException(e);
		}
	}
}
