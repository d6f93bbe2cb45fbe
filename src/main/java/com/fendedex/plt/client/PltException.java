/*
 * Unchecked wrapper for I/O, signing and HTTP failures in the client and the authenticator, so
 * callers need not declare or catch them.
 */
package com.fendedex.plt.client;

/**
 * Exception occurring within the client.
 *
 * @package com.fendedex.plt
 * @subpackage client
 */
public class PltException extends RuntimeException {

	private static final long serialVersionUID = -4343075913106992882L;

	public PltException() {
		super();
	}
	public PltException(String detailMessage) {
		super(detailMessage);
	}
	public PltException(Throwable throwable) {
		super(throwable);
	}
	public PltException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
