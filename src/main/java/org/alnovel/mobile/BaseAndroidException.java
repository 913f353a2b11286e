package org.alnovel.mobile;

import org.alnovel.mobile.nfc.desfire.ErrorCode;

/**
 * Unchecked failure of the library, carrying the {@link ErrorCode} that tells
 * what went wrong.
 */
public class BaseAndroidException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * May be null; the constructor keeps whatever it is given.
	 */
	private final ErrorCode errorCode;

	public BaseAndroidException(ErrorCode errorCode, String message,
			Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

}
