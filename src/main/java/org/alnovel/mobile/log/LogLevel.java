package org.alnovel.mobile.log;

import android.util.Log;

/**
 * Log levels of the library, each writing to Android's log under the tag's name.
 */
public enum LogLevel {
	DEBUG;

	public void log(final LogTag tag, final String message) {
		// This is the only level, and it logs at Android's debug priority.
		Log.d(tag.name(), message);
	}

	public void log(final LogTag tag, final String message, final Throwable cause) {
		Log.d(tag.name(), message, cause);
	}
}
