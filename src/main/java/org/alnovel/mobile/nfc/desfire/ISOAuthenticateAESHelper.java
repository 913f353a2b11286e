/*
 * Carries out the host side of the ISO AES mutual authentication and derives a 16-byte session
 * key. getEncDataForExternalAuthenticate takes the card's challenge, draws a random RPCD1 and
 * returns both encrypted; getNewChallenge draws the PCD challenge; verify then decrypts the card's
 * answer, checks the challenge came back and builds the key. verify reads pcdChallenge and rpcd1,
 * so both earlier calls must have run on the same instance first. Each step uses a fresh Cipher
 * starting from AES.DEFAULT_IV, with no IV carried between steps.
 */
package org.alnovel.mobile.nfc.desfire;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.alnovel.mobile.log.LogLevel;
import org.alnovel.mobile.log.LogTag;
import org.alnovel.mobile.nfc.utils.AES;
import org.alnovel.mobile.nfc.utils.Utils;

/**
 * Helper that handles the AES authentication for the DESFire EV1 card with the
 * ISO commands.
 * 
 */
public class ISOAuthenticateAESHelper {
	private static final SecureRandom RND = new SecureRandom();
	private static final LogTag TAG = LogTag.ISO_AES;

	private SecretKeySpec secretKey;
	private byte[] pcdChallenge, piccChallenge, rpcd1, rpicc2;
	/**
	 * Shared by every instance; the no-argument constructor uses whatever value was last set, and
	 * if none was set SecretKeySpec rejects the null key with an IllegalArgumentException.
	 */
	private static byte[] keyForAuth;

	public static void setKeyForAuthentication(byte[] keyForAuth) {
		ISOAuthenticateAESHelper.keyForAuth = keyForAuth;
	}

	public ISOAuthenticateAESHelper() {
		this(keyForAuth);
	}

	public ISOAuthenticateAESHelper(byte[] key) {
		secretKey = new SecretKeySpec(key, "AES");
		pcdChallenge = null;
		piccChallenge = null;
		rpcd1 = null;
		rpicc2 = null;
	}

	/**
	 * 
	 * @param piccChallenge
	 *            The challenge received from the card
	 * @return The encrypted RPCD1 + PICC Challenge
	 */
	public byte[] getEncDataForExternalAuthenticate(byte[] piccChallenge) {
		this.piccChallenge = piccChallenge;
		try {
			this.rpcd1 = new byte[16];
			RND.nextBytes(rpcd1);
			LogLevel.DEBUG.log(TAG, "RPCD1: " + Utils.formatHex(rpcd1));

			// With a 16-byte challenge this is 32 bytes; under NoPadding the total must be a
			// multiple of 16, or doFinal fails and the catch rethrows it as a RuntimeException.
			byte[] rpcd1AndPiccChallenge = new byte[this.rpcd1.length
					+ this.piccChallenge.length];
			System.arraycopy(this.rpcd1, 0, rpcd1AndPiccChallenge, 0,
					this.rpcd1.length);
			System.arraycopy(this.piccChallenge, 0, rpcd1AndPiccChallenge,
					this.rpcd1.length, this.piccChallenge.length);

			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// Encrypts with the default IV, which the card and verify use too.
			cipher.init(Cipher.ENCRYPT_MODE, this.secretKey,
					new IvParameterSpec(AES.DEFAULT_IV));
			return cipher.doFinal(rpcd1AndPiccChallenge);
		} catch (Exception e) {
			// Checked cipher exceptions are wrapped so callers only see RuntimeException.
			throw new RuntimeException(e);
		}

	}

	public byte[] getNewChallenge() {
		// Generates our own challenge
		pcdChallenge = new byte[16];
		RND.nextBytes(pcdChallenge);
		LogLevel.DEBUG.log(TAG, "> RPCD2: " + Utils.formatHex(pcdChallenge));

		return pcdChallenge;
	}

	/**
	 * 
	 * @param encData
	 *            The received encrypted data
	 * @return The session key
	 */
	public byte[] verify(byte[] encData) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			IvParameterSpec ivSpec = new IvParameterSpec(AES.DEFAULT_IV);
			cipher.init(Cipher.DECRYPT_MODE, this.secretKey, ivSpec);

			// decData must hold at least 32 bytes: the first 16 are RPICC2 and the next 16 the
			// echoed PCD challenge; shorter data makes the copies throw, which the catch wraps.
			byte[] decData = cipher.doFinal(encData);
			rpicc2 = new byte[16];
			System.arraycopy(decData, 0, rpicc2, 0, rpicc2.length);
			LogLevel.DEBUG.log(TAG, "RPICC2: " + Utils.formatHex(rpicc2));

			byte[] receivedRpcd2 = new byte[16];
			System.arraycopy(decData, rpicc2.length, receivedRpcd2, 0, receivedRpcd2.length);
			// A mismatch throws here, so no session key is built; the failure reaches the caller
			// wrapped in a further RuntimeException by the catch below.
			this.checkRPCD2(receivedRpcd2);

			// Session key generation
			byte[] sessionKey = generateSessionKey();
			LogLevel.DEBUG.log(TAG,
					"Session key (ISO): " + Utils.formatHex(sessionKey));
			return sessionKey;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Compares the sent RPCD2 and the received RPCD2
	 */
	private void checkRPCD2(byte[] receivedRpcd2) {
		LogLevel.DEBUG.log(TAG, "< RPCD2: " + Utils.formatHex(receivedRpcd2));

		// pcdChallenge is null unless getNewChallenge ran, in which case this line throws a
		// NullPointerException.
		if (this.pcdChallenge.length != receivedRpcd2.length) {
			throw new RuntimeException(String.format(
					"Sent and received RPCD2 don't have the same length (%s and %s)",
					this.pcdChallenge.length, receivedRpcd2.length));
		}

		for (int i = 0; i < this.pcdChallenge.length; i++) {
			if (this.pcdChallenge[i] != receivedRpcd2[i]) {
				throw new RuntimeException(
						String.format(
								"Sent and received RPCD2 are not equals (%s and %s)",
								Utils.formatHex(this.pcdChallenge),
								Utils.formatHex(receivedRpcd2)));
			}
		}

		LogLevel.DEBUG.log(TAG, "ISO (AES) Authentication successful!");
	}

	/**
	 * Same layout as the native AES helper: RPCD1 bytes 0–3, RPICC2 bytes 0–3, RPCD1 bytes 12–15,
	 * RPICC2 bytes 12–15.
	 */
	private byte[] generateSessionKey() {
		byte[] sessionKey = new byte[16];

		sessionKey[0] = rpcd1[0];
		sessionKey[1] = rpcd1[1];
		sessionKey[2] = rpcd1[2];
		sessionKey[3] = rpcd1[3];
		sessionKey[4] = rpicc2[0];
		sessionKey[5] = rpicc2[1];
		sessionKey[6] = rpicc2[2];
		sessionKey[7] = rpicc2[3];
		sessionKey[8] = rpcd1[12];
		sessionKey[9] = rpcd1[13];
		sessionKey[10] = rpcd1[14];
		sessionKey[11] = rpcd1[15];
		sessionKey[12] = rpicc2[12];
		sessionKey[13] = rpicc2[13];
		sessionKey[14] = rpicc2[14];
		sessionKey[15] = rpicc2[15];

		return sessionKey;
	}

}
