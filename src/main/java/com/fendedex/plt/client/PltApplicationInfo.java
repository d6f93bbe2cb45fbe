/*
 * Immutable set of four application descriptors. PltClient copies them into the X-App headers of
 * every request.
 */
package com.fendedex.plt.client;

/**
 * Value object that is submitted to the API as the application description .
 *
 * @package com.fendedex.plt
 * @subpackage client
 */
public class PltApplicationInfo {
	public final String str_appType;
	public final String str_appMajorVersion;
	public final String str_appMinorVersion;
	public final String str_appDeviceType;

	public PltApplicationInfo(final String str_appType, final String str_appMajorVersion, final String str_appMinorVersion, final String str_appDeviceType){
		// Every field must be non-null, because each is sent as a header value on every request.
		if (str_appType == null || str_appMajorVersion == null || str_appMinorVersion == null || str_appDeviceType == null){
			throw new IllegalArgumentException("All Arguments must not be null!");
		}

		this.str_appType = str_appType;
		this.str_appMajorVersion = str_appMajorVersion;
		this.str_appMinorVersion = str_appMinorVersion;
		this.str_appDeviceType = str_appDeviceType;
	}
}
