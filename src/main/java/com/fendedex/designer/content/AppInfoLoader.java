/*
 * Fetches a JSON app-info document over HTTP on a background thread. It stores the document's
 * high-traffic flag through PreferencesUtil and returns the first update entry that this device
 * can install, or null when there is none. deliverResult caches each result in mData.
 * onStartLoading delivers that cache again and starts a new load only when content changed or
 * nothing is cached. onReset cancels any load and drops the cache. Network failures, JSON errors
 * and non-OK responses all give null, the same as "no update".
 */
package com.fendedex.designer.content;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.AsyncTaskLoader;

import com.fendedex.designer.util.PreferencesUtil;
import com.fendedex.designer.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoLoader extends AsyncTaskLoader<AppInfoLoader.AppInfo> {
	/**
	 * The defaults -1 and "" are never delivered, because an AppInfo is only created once a
	 * matching entry has filled all three fields.
	 */
	public static class AppInfo
	{
		public int int_versionCode = -1;
		public String str_versionName = "";
		public String str_updateChanges = "";
	}

	/**
	 * Null both before the first delivery and after a load that found no update, so in either case
	 * the next start triggers a fresh load.
	 */
	protected AppInfo mData = null;

	public AppInfoLoader(final Context obj_context) {
		super(obj_context);
	}

	@Override
	public AppInfo loadInBackground() {
		InputStream obj_inputStream = null;
		HttpURLConnection obj_urlConnection = null;
		AppInfo obj_result = null;

		try {
			final URL obj_url = new URL(WebUtil.serverUrl("https://plt.shop.example/android/appInfo.js"));
			obj_urlConnection = (HttpURLConnection) obj_url.openConnection();
			obj_urlConnection.setDoInput(true);
			// Both timeouts are 20000 ms. A server that stalls in either phase throws an
			// IOException, and the result is null.
			obj_urlConnection.setReadTimeout(20000);
			obj_urlConnection.setConnectTimeout(20000);
			obj_urlConnection.connect();

			final int int_responseCode = obj_urlConnection.getResponseCode();
			// Any status other than 200 skips reading entirely and returns null.
			if (int_responseCode == HttpURLConnection.HTTP_OK) {
				final ByteArrayOutputStream obj_outputStream = new ByteArrayOutputStream();
				obj_inputStream = new BufferedInputStream(obj_urlConnection.getInputStream());
				final byte[] aByte_buffer = new byte[1024];
				int int_bytesRead;
				// Reads 1024-byte chunks until read returns -1 at end of stream, so the whole body
				// is buffered before it is decoded as UTF-8.
				while ((int_bytesRead = obj_inputStream.read(aByte_buffer)) > 0) {
					obj_outputStream.write(aByte_buffer, 0, int_bytesRead);
				}
				obj_inputStream.close();
				// Nulling the stream after closing it keeps the finally block from closing it a
				// second time.
				obj_inputStream = null;
				final String str_jsonAppInfo = obj_outputStream.toString("UTF-8");
				final JSONObject obj_jsonAppInfo = new JSONObject(str_jsonAppInfo);
				// The flag is saved before the update array is read, so it persists even if a
				// later lookup throws. A missing key saves false.
				PreferencesUtil.setHighTraffic(getContext(), obj_jsonAppInfo.optBoolean("is_highTraffic", false));
				final JSONArray aObj_updateInfos = obj_jsonAppInfo.getJSONArray("aObj_updateInfos");
				JSONObject obj_updateInfo;
				// Array order decides the result, since the first matching entry breaks the loop.
				// For example, entries with version codes 23 then 22, both with minimum SDKs the
				// device meets, return 23.
				for (int int_index = 0; int_index < aObj_updateInfos.length(); ++int_index) {
					obj_updateInfo = aObj_updateInfos.getJSONObject(int_index);
					// 21 is the version code of this build; only newer versions count as updates
					if (obj_updateInfo.getInt("int_minSdkVersion") <= Build.VERSION.SDK_INT && 21 < obj_updateInfo.getInt("int_versionCode")) {
						obj_result = new AppInfo();
						obj_result.int_versionCode = obj_updateInfo.getInt("int_versionCode");
						obj_result.str_versionName = obj_updateInfo.getString("str_versionName");
						obj_result.str_updateChanges = obj_updateInfo.getString("str_updateChanges");
						break;
					}
				}
			}
		}
		catch (final JSONException obj_exception) {
			// A missing key or malformed JSON discards any result built so far.
			obj_result = null;
			obj_exception.printStackTrace();
		}
		catch (final MalformedURLException obj_exception) {
			// no action
		}
		catch (final IOException obj_exception) {
			// no action
		}
		finally {
			// Only non-null here if an exception interrupted the read, so the stream is closed on
			// that path.
			if (null != obj_inputStream) {
				try {
					obj_inputStream.close();
				}
				catch (final IOException obj_exception) {
					// no action
				}
			}
			if (null != obj_urlConnection) {
				obj_urlConnection.disconnect();
			}
		}

		return obj_result;
	}

	@Override
	public void deliverResult(final AppInfo obj_data) {
		super.deliverResult(obj_data);
		mData = obj_data;
	}

	@Override
	protected void onStartLoading() {
		// Handle as active
		if (null != mData) {
			deliverResult(mData);
		}

		if (takeContentChanged() || null == mData) {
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

		onStopLoading();
		mData = null;
	}
}
