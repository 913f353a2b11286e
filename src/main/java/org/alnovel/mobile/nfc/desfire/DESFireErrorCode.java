/*
 * Names card error codes, each bound to one status byte returned by getCode(); there is no reverse
 * lookup from a byte to a constant.
 */
package org.alnovel.mobile.nfc.desfire;

public enum DESFireErrorCode {
	PERMISSION_DENIED((byte) 0x9d), INTEGRITY_ERROR((byte) 0x1E), AUTHENTICATION_ERROR(
			(byte) 0xAE), LENGTH_ERROR((byte) 0x7E), PARAMETER_ERROR(
			(byte) 0x9E), APPLICATION_NOT_FOUND((byte) 0xA0), FILE_NOT_FOUND(
			(byte) 0xF0), DUPLICATE_ERROR((byte) 0xDE);

	private byte code;

	DESFireErrorCode(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return code;
	}
}
