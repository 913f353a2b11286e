/*
 * Lists ISO commands by instruction byte and recognises them in raw APDUs by looking up the second
 * byte, apdu[1]; cla() gives the class byte used with them.
 */
package org.alnovel.mobile.nfc.desfire;

public enum DESFireEV1ISOCommand {
	SELECT_FILE((byte) 0xA4), READ_BINARY((byte) 0xB0), UPDATE_BINARY(
			(byte) 0xD6), READ_RECORDS((byte) 0xB2), APPEND_RECORD((byte) 0xe2), GET_CHALLENGE(
			(byte) 0x84), INTERNAL_AUTHENTICATE((byte) 0x88), EXERNAL_AUTHENTICATE(
			(byte) 0x82);

	private byte ins;

	/**
	 * Linear scan over values(); returns null when no constant has this byte.
	 */
	public static DESFireEV1ISOCommand getIso(byte ins) {
		for (DESFireEV1ISOCommand iso : DESFireEV1ISOCommand.values()) {
			if (iso.ins == ins) {
				return iso;
			}
		}

		return null;
	}

	/**
	 * Needs an APDU of at least two bytes. Passing a null command returns true for any APDU whose
	 * second byte matches no constant.
	 */
	public static boolean is(DESFireEV1ISOCommand command, byte[] apdu) {
		DESFireEV1ISOCommand iso = getIso(apdu[1]);
		if (iso == command) {
			return true;
		}

		return false;
	}

	public static boolean isIso(byte[] apdu) {
		DESFireEV1ISOCommand iso = getIso(apdu[1]);
		if (iso != null) {
			return true;
		}

		return false;
	}

	DESFireEV1ISOCommand(byte ins) {
		this.ins = ins;
	}

	public byte ins() {
		return ins;
	}

	public static byte cla() {
		return (byte) 0x00;
	}

}
