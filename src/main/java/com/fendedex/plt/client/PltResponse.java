package com.fendedex.plt.client;

/**
 * The Response object returned by the client. It contains the HTTP response Codes and the content sent with response body.
 *
 * @package com.fendedex.plt
 * @subpackage client
 */
public class PltResponse {
	public final int int_statusCode;
	public final String str_reasonPhrase;
	public final String str_contentType;
	public final String str_content;

	/**
	 * str_contentType is the raw Content-Type header, null when the server sends none. str_content
	 * holds the entire body.
	 */
	public PltResponse(final int int_statusCode, final String str_reasonPhrase, final String str_contentType, final String str_content ) {
		this.int_statusCode = int_statusCode;
		this.str_reasonPhrase = str_reasonPhrase;
		this.str_contentType = str_contentType;
		this.str_content = str_content;
	}
}
