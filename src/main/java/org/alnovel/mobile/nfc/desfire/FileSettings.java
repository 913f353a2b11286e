/*
 * Parses a file-settings response for a standard file and answers access and communication
 * questions from it. The constructor reads file type, communication setting and two access-right
 * bytes, keeping any bytes after the seventh as mac.
 */
package org.alnovel.mobile.nfc.desfire;

public class FileSettings {

	private byte fileType, comSettings;
	// read & write access
	// RW CAR
	// R W
	private byte[] accessRight, mac;

	public FileSettings(byte[] responseData) {
		process(responseData);
	}

	public byte[] getMac() {
		return mac;
	}

	public boolean isComEnciphered() {
		// Values 0, 1 and 3 select enciphered, MACed and plain checks respectively; any other
		// value makes all three false.
		return comSettings == 3;
	}

	public boolean isComMACed() {
		return comSettings == 1;
	}

	public boolean isComPlain() {
		return comSettings == 0;
	}

	public boolean isReadable() {
		// Readable unless both the RW and R nibbles are 15; isWritable likewise tests RW and W.
		return !(getRWAccessRight() == 15 && getRAccessRight() == 15);
	}

	public boolean isWritable() {
		return !(getRWAccessRight() == 15 && getWAccessRight() == 15);
	}

	public boolean isWriteEnciphered() {
		return isComEnciphered() && getRWAccessRight() != 14
				&& getWAccessRight() != 14;
	}

	private byte getChangeAccessRight() {
		return (byte) (accessRight[0] & 0x0F);
	}

	private byte getRAccessRight() {
		return (byte) ((accessRight[1] & 0xF0) >> 4);
	}

	private byte getRWAccessRight() {
		// Masking before the shift keeps the result in 0–15 whatever the sign of the byte, e.g.
		// 0xE3 gives 14.
		return (byte) ((accessRight[0] & 0xF0) >> 4);
	}

	private byte getWAccessRight() {
		return (byte) (accessRight[1] & 0x0F);
	}

	private void process(byte[] response) {
		this.fileType = response[0];
		if (fileType != 0) {
			throw new IllegalArgumentException("Unknown file type: " + fileType
					+ ". Only standards files (0x00) are supported");
		}
		this.comSettings = response[1];
		accessRight = new byte[] { response[2], response[3] };

		// Bytes 4–6 are not read; with seven or fewer bytes mac stays null, and fewer than four
		// bytes throws ArrayIndexOutOfBoundsException.
		if (response.length > 7) {
			mac = new byte[response.length - 7];
			System.arraycopy(response, 7, mac, 0, mac.length);
		}
	}

}
