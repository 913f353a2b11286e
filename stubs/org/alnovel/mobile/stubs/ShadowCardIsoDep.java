/*
 * Part of the stand-in for a DESFire EV1 card and the phone's NFC service, for the tests and the
 * example: a Robolectric shadow of IsoDep that hands every APDU to the stand-in card of the
 * IsoDep's Tag. It is not the real NFC stack.
 */
package org.alnovel.mobile.stubs;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Sends the APDUs of an {@link IsoDep} to the {@link DESFireEV1Card} that made its Tag.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {

	@RealObject
	private IsoDep isoDep;

	@Override
	@Implementation
	protected byte[] transceive(final byte[] data) throws IOException {
		if (!isConnected()) {
			throw new IllegalStateException("Call connect() first!");
		}
		// Unlike Android, any timeout set by setTimeout() is ignored here.
		return DESFireEV1Card.of(isoDep.getTag()).transceive(data);
	}
}
