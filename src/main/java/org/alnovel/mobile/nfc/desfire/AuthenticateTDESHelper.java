/*
 * Runs the host side of the native TDES challenge-response with a DESFire EV1 card, following the
 * AES helper with 8-byte blocks and randoms. decRndB decrypts the card's RndB, generates an 8-byte
 * RndA and returns the encryption of RndA followed by RndB rotated left one byte. decRndARotated
 * must come afterwards, since it checks the card's reply against the stored RndA and derives the
 * session key from both randoms. The TDES IV is reset after every step from the ciphertext just
 * handled.
 */
package org.alnovel.mobile.nfc.desfire;

import java.security.SecureRandom;
import java.util.Objects;

import org.alnovel.mobile.log.LogLevel;
import org.alnovel.mobile.log.LogTag;
import org.alnovel.mobile.nfc.utils.TDES;
import org.alnovel.mobile.nfc.utils.Utils;

public class AuthenticateTDESHelper {
	private static final LogTag TAG = LogTag.TDES;
	private static final SecureRandom RND = new SecureRandom();

	/**
	 * key is kept only so decRndARotated can ask Utils.isSymmetric which session-key form to
	 * build.
	 */
	private byte[] rndA, rndB, key;
	private TDES des;

	public AuthenticateTDESHelper(byte[] key) {
		// A null key fails here with a NullPointerException carrying this message, before TDES is
		// built.
		Objects.requireNonNull(key, "TDES: Null key");
		this.key = key;
		this.des = new TDES(key);
	}

	/**
	 * Receives and checks the encrypted rotated RndA.
	 * 
	 * @param encRndARotated
	 *            The encrypted received rotated RndA
	 * @return The session key
	 */
	public byte[] decRndARotated(byte[] encRndARotated) {
		byte[] decRndARotated = this.des.dec(encRndARotated);
		this.des.setIV(encRndARotated);

		// Rotating right undoes a one-byte left rotation, so the check passes only when the reply
		// decrypts to RndA rotated left; otherwise a RuntimeException is thrown.
		this.checkRndA(rotateRight(decRndARotated));
		byte[] sessionKey = generateSessionKey(Utils.isSymmetric(key), rndA,
				rndB);
		log("Session key: " + Utils.formatHex(sessionKey));
		return sessionKey;
	}

	public byte[] decRndB(byte[] encRndB) {
		rndB = this.des.dec(encRndB);
		this.des.setIV(encRndB);

		rndA = new byte[8];
		RND.nextBytes(rndA);
		log("rndA: " + Utils.formatHex(rndA));
		log("rndB: " + Utils.formatHex(rndB));

		byte[] rotRndB = rotateLeft(rndB);
		byte[] rndAAndRotRndB = new byte[rotRndB.length + rndA.length];
		System.arraycopy(rndA, 0, rndAAndRotRndB, 0, rndA.length);
		System.arraycopy(rotRndB, 0, rndAAndRotRndB, rndA.length, rotRndB.length);

		byte[] output = des.enc(rndAAndRotRndB);
		byte[] IV = new byte[8];
		// Bytes 8–15 of the ciphertext, the second 8-byte block, become the IV for the next dec
		// call.
		System.arraycopy(output, 8, IV, 0, 8);
		this.des.setIV(IV);

		return output;
	}

	private void checkRndA(byte[] receivedRndA) {
		LogLevel.DEBUG.log(TAG, "< RndA: " + Utils.formatHex(receivedRndA));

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

		LogLevel.DEBUG.log(TAG, "NATIVE (TDES) Authentication successful!");
	}

	private void log(String msg) {
		LogLevel.DEBUG.log(TAG, msg);
	}

	private byte[] rotateLeft(byte[] buffer) {
		byte[] buff2 = new byte[buffer.length];
		System.arraycopy(buffer, 0, buff2, 0, buffer.length);
		byte first = buff2[0];
		System.arraycopy(buff2, 1, buff2, 0, buff2.length - 1);
		buff2[buff2.length - 1] = first;
		return buff2;
	}

	private byte[] rotateRight(byte[] buffer) {
		byte[] buff2 = new byte[buffer.length];
		System.arraycopy(buffer, 0, buff2, 0, buffer.length);
		byte last = buff2[buff2.length - 1];
		System.arraycopy(buff2, 0, buff2, 1, buff2.length - 1);
		buff2[0] = last;
		return buff2;
	}

	/**
	 * Static, so the key can be derived from given randoms without an instance. With A0..A7 and
	 * B0..B7 the first half is A0 A1 A2 A3 B0 B1 B2 B3; if symmetricKey the second half repeats
	 * it, otherwise it is A4 A5 A6 A7 B4 B5 B6 B7. Both arrays need at least 8 bytes in the second
	 * case and 4 in the first.
	 */
	public static byte[] generateSessionKey(boolean symmetricKey, byte[] rndA,
			byte[] rndB) {
		byte[] sessionKey = new byte[16];
		sessionKey[0] = rndA[0];
		sessionKey[1] = rndA[1];
		sessionKey[2] = rndA[2];
		sessionKey[3] = rndA[3];
		sessionKey[4] = rndB[0];
		sessionKey[5] = rndB[1];
		sessionKey[6] = rndB[2];
		sessionKey[7] = rndB[3];
		if (symmetricKey) {
			// Copies bytes 0–7 onto 8–15, giving two identical 8-byte halves.
			System.arraycopy(sessionKey, 0, sessionKey, 8, 8);
		} else {
			sessionKey[8] = rndA[4];
			sessionKey[9] = rndA[5];
			sessionKey[10] = rndA[6];
			sessionKey[11] = rndA[7];
			sessionKey[12] = rndB[4];
			sessionKey[13] = rndB[5];
			sessionKey[14] = rndB[6];
			sessionKey[15] = rndB[7];
		}
		return sessionKey;
	}

}
