package org.alnovel.mobile.log;

/**
 * Tags under which the library writes its log messages.
 */
public enum LogTag {
	/**
	 * The constant's name is the Android log tag itself.
	 */
	AES, TDES, ISO_AES, DESFireEV1
}
