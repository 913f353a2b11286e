package org.alnovel.mobile.nfc.desfire;

/**
 * Errors reported to the callers of the library in a {@link CardException}.
 */
public enum ErrorCode {
	/**
	 * CardException.getErrorCode returns one of these, and tests compare against them.
	 */
	PERMISSION_DENIED, AUTHENTICATION_ERROR, LENGTH_ERROR, INTEGRITY_ERROR, PARAMETER_ERROR, APPLICATION_NOT_FOUND, FILE_NOT_FOUND, DUPLICATE_ERROR, UNKNOWN_ERROR
}
