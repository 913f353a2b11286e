/*
 * Runs the host side of the native AES challenge-response with a DESFire EV1 card and derives a
 * 16-byte session key. decRndB must be called first: it decrypts the card's RndB, draws a random
 * 16-byte RndA and returns the encryption of RndA followed by RndB rotated left one byte.
 * decRndARotated then decrypts the card's reply, rotates it right, checks it equals RndA and
 * builds the session key from both randoms. After each step the AES IV is reset from the
 * ciphertext just handled, so both calls belong to one instance in that order.
 */
package org.alnovel.mobile.nfc.desfire;

import java.security.SecureRandom;

import org.alnovel.mobile.log.LogLevel;
import org.alnovel.mobile.log.LogTag;
import org.alnovel.mobile.nfc.utils.AES;
import org.alnovel.mobile.nfc.utils.Utils;

/**
 * Helper that handles the AES authentication for the DESFire EV1 card.
 * 
 */
public class AuthenticateAESHelper {

	private static final LogTag TAG = LogTag.AES;
	private static final SecureRandom RND = new SecureRandom();

	private AES aes;
	/**
	 * Set by decRndB and read by checkRndA and generateSessionKey; both stay null until decRndB
	 * runs, so calling decRndARotated first fails with a NullPointerException.
	 */
	private byte[] rndA, rndB;

	public AuthenticateAESHelper(byte[] key) {
		this.aes = new AES(key);
	}

	/**
	 * Receives and checks the received encrypted RndA.
	 * 
	 * @param encRndA
	 *            The encrypted received RndA
	 * @return The session key
	 */
	public byte[] decRndARotated(byte[] encRndA) {
		byte[] decRndARotated = this.aes.dec(encRndA);
		this.aes.setIV(encRndA);

		// Rotating right undoes a one-byte left rotation, so the check passes only when the reply
		// decrypts to RndA rotated left; a mismatch throws and no key is produced.
		this.checkRndA(rotateRight(decRndARotated));
		byte[] sessionKey = generateSessionKey();
		log("Session key: " + Utils.formatHex(sessionKey));
		return sessionKey;
	}

	/**
	 * 
	 * @param encRndB
	 *            The received encrypted RndB
	 * @return The encrypted RndA + rotateLeft(RndB)
	 */
	public byte[] decRndB(byte[] encRndB) {
		rndB = this.aes.dec(encRndB);
		aes.setIV(encRndB);

		// Generate our own rndA
		rndA = new byte[16];
		RND.nextBytes(rndA);
		log("rndA: " + Utils.formatHex(rndA));
		log("rndB: " + Utils.formatHex(rndB));

		// Rotate rndB left
		byte[] rotRndB = rotateLeft(rndB);
		// New buffer
		byte[] rndAAndRotRndB = new byte[rotRndB.length + rndA.length];
		System.arraycopy(rndA, 0, rndAAndRotRndB, 0, rndA.length);
		System.arraycopy(rotRndB, 0, rndAAndRotRndB, rndA.length,
				rotRndB.length);

		byte[] output = aes.enc(rndAAndRotRndB);
		byte[] IV = new byte[16];
		// Bytes 16–31 of the ciphertext, the block after the encrypted RndA, become the IV for the
		// next dec call.
		System.arraycopy(output, 16, IV, 0, 16);
		aes.setIV(IV);

		return output;
	}

	/**
	 * Compares the sent RndA and the received RndA
	 */
	private void checkRndA(byte[] receivedRndA) {
		LogLevel.DEBUG.log(TAG, "< RndA: " + Utils.formatHex(receivedRndA));

		// The length check runs first so the byte loop below never indexes past receivedRndA.
		if (this.rndA.length != receivedRndA.length) {
			throw new RuntimeException(String.format(
					"Sent and received RndA don't have the same length (%s and %s)",
					this.rndA.length, receivedRndA.length));
		}

		for (int i = 0; i < this.rndA.length; i++) {
			if (this.rndA[i] != receivedRndA[i]) {
				throw new RuntimeException(
						String.format(
								"Sent and received RndA are not equals (%s and %s)",
								Utils.formatHex(this.rndA),
								Utils.formatHex(receivedRndA)));
			}
		}

		LogLevel.DEBUG.log(TAG, "NATIVE (AES) Authentication successful!");
	}

	/**
	 * Takes bytes 0–3 of RndA, 0–3 of RndB, 12–15 of RndA and 12–15 of RndB in that order; both
	 * randoms must hold at least 16 bytes.
	 */
	private byte[] generateSessionKey() {
		byte[] sessionKey = new byte[16];

		sessionKey[0] = rndA[0];
		sessionKey[1] = rndA[1];
		sessionKey[2] = rndA[2];
		sessionKey[3] = rndA[3];
		sessionKey[4] = rndB[0];
		sessionKey[5] = rndB[1];
		sessionKey[6] = rndB[2];
		sessionKey[7] = rndB[3];
		sessionKey[8] = rndA[12];
		sessionKey[9] = rndA[13];
		sessionKey[10] = rndA[14];
		sessionKey[11] = rndA[15];
		sessionKey[12] = rndB[12];
		sessionKey[13] = rndB[13];
		sessionKey[14] = rndB[14];
		sessionKey[15] = rndB[15];

		return sessionKey;
	}

	private void log(String msg) {
		LogLevel.DEBUG.log(TAG, msg);
	}

	/**
	 * Returns a copy shifted one byte left with the first byte moved to the end, e.g. [01 02 03]
	 * becomes [02 03 01]; the input is left unchanged and an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private byte[] rotateLeft(byte[] buffer) {
		byte[] buff2 = new byte[buffer.length];
		System.arraycopy(buffer, 0, buff2, 0, buffer.length);
		byte first = buff2[0];
		System.arraycopy(buff2, 1, buff2, 0, buff2.length - 1);
		buff2[buff2.length - 1] = first;
		return buff2;
	}

	/**
	 * Inverse of rotateLeft: the last byte of a copy moves to the front, so [02 03 01] becomes [01
	 * 02 03].
	 */
	private byte[] rotateRight(byte[] buffer) {
		byte[] buff2 = new byte[buffer.length];
		System.arraycopy(buffer, 0, buff2, 0, buffer.length);
		byte last = buff2[buff2.length - 1];
		System.arraycopy(buff2, 0, buff2, 1, buff2.length - 1);
		buff2[0] = last;
		return buff2;
	}

}
