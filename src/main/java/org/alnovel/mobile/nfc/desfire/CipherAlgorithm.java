package org.alnovel.mobile.nfc.desfire;

/**
 * Algorithms supported by the DESFire cards
 * 
 */
public enum CipherAlgorithm {
	/**
	 * Cipher used for card authentication.
	 */
	AES, TDES
}
