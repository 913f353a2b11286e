/*
 * Maps each DESFire EV1 command to its instruction byte, read through ins(). cla() returns the one
 * class byte shared by all constants and wrappedSW1() a fixed status byte; neither depends on the
 * constant.
 */
package org.alnovel.mobile.nfc.desfire;

/**
 * Stores the codes sent to the smart card in order to distinguish the commands.
 * 
 */
public enum DESFireEV1Command {
	GET_ADDITIONAL_FRAME((byte) 0xAF), GET_APPLICATION_IDS((byte) 0x6A), GET_KEY_SETTINGS(
			(byte) 0x45), CREATE_APPLICATION((byte) 0xCA), DELETE_APPLICATION(
			(byte) 0xDA), FORMAT_PICC((byte) 0xFC), SELECT_APPLICATION(
			(byte) 0x5A), CREATE_STD_FILE((byte) 0xCD), CHANGE_KEY((byte) 0xC4), GET_KEY_VERSION(
			(byte) 0x64), AUTHENTICATE_AES((byte) 0xAA), AUTHENTICATE_TDES(
			(byte) 0x1A), WRITE_DATA((byte) 0x3D), READ_DATA((byte) 0xBD), GET_FILE_SETTINGS(
			(byte) 0xF5), DELETE_FILE((byte) 0xDF), CHANGE_FILE_SETTINGS(
			(byte) 0x5f);

	/**
	 * Fixed per constant at declaration; the enum offers no lookup from a byte back to a command.
	 */
	private byte ins;

	DESFireEV1Command(byte ins) {
		this.ins = ins;
	}

	public byte ins() {
		return ins;
	}

	public static byte cla() {
		return (byte) 0x90;
	}

	// (status) codes
	public static byte wrappedSW1() {
		return (byte) 0x91;
	}

}
