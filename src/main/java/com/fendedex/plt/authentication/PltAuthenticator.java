package com.fendedex.plt.authentication;

/**
 * Interface for how accessToken are supplied to the PLT client.
 *
 * @package com.fendedex.plt
 * @subpackage authentication
 */
public interface PltAuthenticator {

	/**
	 * Supply access token to authorize requests.
	 * @return the access token as String
	 */
	public String getAccessToken();

	/**
	 * Supply access token type to authorize requests.
	 * @return the access tokens type as String
	 */
	public String getTokenType();
}
