package com.fendedex.designer.util;

import com.paypal.android.sdk.payments.PayPalConfiguration;

/**
 * Fixed configuration values.
 */
public final class Configuration {

	/**
	 * PayPal SDK configuration, passed to PayPalService and PaymentActivity. The no-network
	 * environment needs no client id; sandbox or production need one set with clientId(...).
	 */
	public static final PayPalConfiguration PAYPAL_CONFIG = new PayPalConfiguration()
			.environment(PayPalConfiguration.ENVIRONMENT_NO_NETWORK);

	private Configuration() {
	}
}
