/*
 * Obtains OAuth access tokens with the JWT bearer grant. A constructor loads a PKCS#8 RSA private
 * key from a PEM-style stream or string and builds the iss, sub and aud claims. retrieveToken
 * signs a header.payload assertion with that key and posts it to the server's /oauth endpoint.
 * getAccessToken and getTokenType share the cached token, type and expiry fields, and call
 * retrieveToken under the instance lock whenever the expiry has passed. The claims object is
 * reused across refreshes, and iat and exp are overwritten each time.
 */
package com.fendedex.plt.authentication;

import android.text.TextUtils;
import android.util.Base64;
import android.util.JsonReader;

import com.fendedex.designer.util.WebUtil;
import com.fendedex.plt.client.PltException;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of 2 legged oauth using a signed JWT bearer assertion.
 *
 * @package com.fendedex.plt
 * @subpackage authentication
 */
public class PltJwtAuthenticator implements PltAuthenticator {

	protected static final String BASE_URL = "https://api.service.example";
	/**
	 * Precomputed Base64url JWT header; it is the first segment of every assertion and the first
	 * input to the signature.
	 */
	protected static final String HEADER_BASE_64 = "eyJhbGciOiJSUzI1NiIsInR5cCI6IkpXVCJ9";
	protected static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";

	/**
	 * Expiry in epoch seconds. It starts at 0, so the first getAccessToken or getTokenType call
	 * always fetches a token.
	 */
	protected long int_expirationTime;
	protected String str_accessToken;
	protected String str_tokenType;

	protected PrivateKey obj_privateKey;

	/**
	 * Claims shared by every refresh: iss, sub and aud are fixed in the constructor, and iat and
	 * exp are replaced by each retrieveToken.
	 */
	protected final JSONObject obj_payload;
	protected final String str_scope;

	protected final String str_clientId;

	/**
	 * Only the public constructors call this directly; they then load the key. Both iss and sub
	 * carry the client id, and aud is the server URL derived from BASE_URL.
	 */
	PltJwtAuthenticator(final String str_clientId, final String str_scope) {
		this.str_scope = str_scope;
		this.str_clientId = str_clientId;

		obj_payload = new JSONObject();
		try {
			obj_payload.put("iss", str_clientId);
			obj_payload.put("sub", str_clientId);
			obj_payload.put("aud", WebUtil.serverUrl(BASE_URL));
		} catch (final JSONException e) {
			throw new IllegalArgumentException("str_clientId not valid.");
		}
	}

	/**
	 * Scopes are joined with single spaces, so ["read", "write"] is sent as scope "read write".
	 */
	public PltJwtAuthenticator(final String str_clientId, final InputStream obj_privateKeyFile, final Collection<String> obj_scopeList) throws InvalidKeySpecException {
		this(str_clientId, obj_privateKeyFile, TextUtils.join(" ", obj_scopeList));
	}

	public PltJwtAuthenticator(final String str_clientId, final InputStream obj_privateKeyFile, final String str_scope) throws InvalidKeySpecException {
		this(str_clientId, str_scope);

		final StringBuilder obj_builder = new StringBuilder();
		final LineNumberReader obj_reader  = new LineNumberReader(new InputStreamReader(obj_privateKeyFile));

		try {
			String str_tmp;
			// Lines up to and including the first BEGIN...KEY line are consumed; the match ignores
			// case.
			while ((str_tmp = obj_reader.readLine()) != null && !str_tmp.matches("(?i)-----BEGIN(.*)KEY-----")) {
				// Skip everything before the key header.
			}
			// The do-while appends this first body line before testing for the END marker, so
			// every line between the markers, up to end of stream, is collected.
			str_tmp = obj_reader.readLine();
			do {
				obj_builder.append(str_tmp);
				obj_builder.append("\n");
				str_tmp = obj_reader.readLine();
			} while (str_tmp != null && !str_tmp.matches("(?i)-----END(.*)KEY-----"));
		} catch (final IOException e) {
			// Read failures are reported as the constructor's only checked exception type.
			throw new InvalidKeySpecException(e);
		} finally {
			try {
				// Closing the reader also closes the caller's InputStream, so the stream cannot be
				// reused after construction.
				obj_reader.close();
			} catch (final IOException e) { }
		}

		final byte[] encoded = Base64.decode(obj_builder.toString(), Base64.DEFAULT);
		// The decoded bytes must be a PKCS#8 RSA key; otherwise generatePrivate throws
		// InvalidKeySpecException out of the constructor.
		final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
		KeyFactory kf;
		try {
			kf = KeyFactory.getInstance("RSA");
			obj_privateKey = kf.generatePrivate(keySpec);
		} catch (final NoSuchAlgorithmException e) { }
	}

	public PltJwtAuthenticator(final String str_clientId, final String str_privateKey, final String str_scope) throws InvalidKeySpecException {
		this(str_clientId, str_scope);

		// The first replace drops any text after an END marker on the same line. The second
		// removes both marker lines and the whitespace after them, leaving only the Base64 body to
		// decode.
		final byte[] encoded = Base64.decode(str_privateKey.replaceAll("(?mi)(-----END .*? KEY-----).*" ,"$1").replaceAll("(?i)-----(BEGIN|END) .* KEY-----\\s*",""), Base64.DEFAULT);
		final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
		KeyFactory kf;
		try {
			kf = KeyFactory.getInstance("RSA");
			obj_privateKey = kf.generatePrivate(keySpec);
		} catch (final NoSuchAlgorithmException e) { }
	}

	protected void retrieveToken() {
		// Timestamps are in seconds, as JWT iat and exp claims require; for example, 1700000000123
		// ms becomes 1700000000.
		final long currentTime = System.currentTimeMillis() / 1000;

		//Adding the iat and exp timestamp to the payload. Those are needed in order to calculate the time for which the token is valid.
		try {
			obj_payload.put("iat", currentTime);
			obj_payload.put("exp", currentTime + 3600);
		} catch (final JSONException e) { }

		System.out.println(obj_payload.toString());

		try {
			//Base64 url encoded Payload, without padding as compact JWTs have it:
			final byte[] aByte_payload = Base64.encode(obj_payload.toString().getBytes("UTF-8"), Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING);

			final Signature obj_signer = Signature.getInstance("SHA256withRSA"); // The client side is only doing RS256 signatures.
			obj_signer.initSign(obj_privateKey);

			obj_signer.update(HEADER_BASE_64.getBytes("UTF-8")); // The header is already Base64 encoded.
			obj_signer.update((byte) 46); // The dot separator
			obj_signer.update(aByte_payload);


			final FormEncodingBuilder obj_postFormBuilder = new FormEncodingBuilder();
			obj_postFormBuilder.add("scope", str_scope);
			obj_postFormBuilder.add("grant_type", GRANT_TYPE);
			// addEncoded skips form escaping. The URL-safe unpadded alphabet and the dots need
			// none, and escaping them would change the signed text.
			obj_postFormBuilder.addEncoded("assertion", HEADER_BASE_64 + "." + new String(aByte_payload, "US-ASCII") + "." + Base64.encodeToString(obj_signer.sign(), Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING));

			final Request obj_oauthRequest = new Request.Builder()
				.url(WebUtil.serverUrl(BASE_URL) + "/oauth")
				.post(obj_postFormBuilder.build())
				.build();

			//Send The request
			final OkHttpClient obj_httpClient = new OkHttpClient();
			// A new OkHttpClient with default settings is used here, not the shared client that
			// PltClient configures with timeouts.
			final Response obj_response = obj_httpClient.newCall(obj_oauthRequest).execute();

			if (!obj_response.isSuccessful()) {
				// A non-2xx status ends the refresh with the unchecked PltException, which reaches
				// the caller of getAccessToken or getTokenType, as a failed request or signing does
				// below. The stored token and expiry stay unchanged.
				obj_response.body().close();
				throw new PltException(obj_response.toString());
			}

			// Only access_token and token_type are read, and any other key is skipped. If either
			// is absent, the field keeps its earlier value, which is null before the first
			// success.
			final JsonReader obj_jsonReader = new JsonReader(new StringReader(obj_response.body().string()));
			obj_jsonReader.beginObject();

			while (obj_jsonReader.hasNext()) {
				final String str_key = obj_jsonReader.nextName();

				if ("access_token".equals(str_key)) {

					str_accessToken = obj_jsonReader.nextString();

				} else if ("token_type".equals(str_key)) {

					str_tokenType = obj_jsonReader.nextString();

				} else {

					obj_jsonReader.skipValue();
				}
			}
			obj_jsonReader.endObject();

			// currentTime is taken before the request. A refresh started at t=1000 sends exp 4600
			// and stores 4500; calls at 4500 reuse the token, and the first call at 4501 refreshes
			// it.
			int_expirationTime = currentTime + 3500; // Minus 100 seconds in order to prevent the token from expiring on the server.
		} catch (final UnsupportedEncodingException e) {
			// Each checked failure is printed and rethrown as the unchecked PltException, which
			// leaves the cached token and expiry as they were.
			e.printStackTrace();
			throw new PltException(e);
		} catch (final InvalidKeyException e) {
			e.printStackTrace();
			throw new PltException(e);
		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new PltException(e);
		} catch (final IOException e) {
			e.printStackTrace();
			throw new PltException(e);
		} catch (final SignatureException e) {
			e.printStackTrace();
			throw new PltException(e);
		}
	}

	/**
	 * Refreshes happen lazily on the caller's thread and may block on the network. synchronized
	 * keeps concurrent callers on one instance from starting parallel refreshes.
	 */
	@Override
	public synchronized String getAccessToken() {
		if (int_expirationTime < (System.currentTimeMillis() / 1000)) {
			//Access token is expired. Refresh it.
			retrieveToken();
		}

		return str_accessToken;
	}

	/**
	 * Shares the expiry check with getAccessToken, so whichever is called first after expiry
	 * performs the refresh.
	 */
	@Override
	public synchronized String getTokenType() {
		if (int_expirationTime < (System.currentTimeMillis() / 1000)) {
			//Access token is expired. Refresh it.
			retrieveToken();
		}

		return str_tokenType;
	}
}
