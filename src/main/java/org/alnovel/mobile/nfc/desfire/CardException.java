/*
 * Wraps an ErrorCode with an optional message and cause; each constructor forwards to the base
 * class, passing null for whichever of message or cause it does not take.
 */
package org.alnovel.mobile.nfc.desfire;

import org.alnovel.mobile.BaseAndroidException;

public class CardException extends BaseAndroidException {

	private static final long serialVersionUID = 1L;

	public CardException(ErrorCode errCode) {
		super(errCode, null, null);
	}

	public CardException(ErrorCode errCode, String message) {
		super(errCode, message, null);
	}

	public CardException(ErrorCode errCode, String message, Throwable cause) {
		super(errCode, message, cause);
	}

	public CardException(ErrorCode errCode, Throwable cause) {
		super(errCode, null, cause);
	}

}
