package org.alnovel.mobile.example;

import android.nfc.Tag;

import org.alnovel.mobile.nfc.desfire.CipherAlgorithm;
import org.alnovel.mobile.nfc.desfire.DESFireEV1;
import org.alnovel.mobile.nfc.utils.Utils;
import org.alnovel.mobile.stubs.DESFireEV1Card;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does when a card is tapped: it opens the card from the Tag, personalises it with
 * the Alnovel application, prints the card's data, authenticates with the new application master
 * key and disconnects. The card is the stand-in of stubs/, and Robolectric hosts Android.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonaliseCardExample {

	@Test
	public void tapCard() throws Exception {
		final Tag tag = new DESFireEV1Card(
				Utils.hexStringToByteArray("04A1B2C3D4E5F6")).getTag();
		final byte[] appMasterKey = Utils
				.hexStringToByteArray("00112233445566778899AABBCCDDEEFF");
		final byte[] appDataKey = Utils
				.hexStringToByteArray("FFEEDDCCBBAA99887766554433221100");
		final byte[] newPiccKey = Utils
				.hexStringToByteArray("0123456789ABCDEF0F1E2D3C4B5A6978");
		final long tokenTypeId = 42;

		final DESFireEV1 card = new DESFireEV1(tag);
		// The first key is the card's current PICC master key. After this, the PICC takes
		// newPiccKey with TDES.
		card.initializeWithAlnovelApplication(new byte[16], newPiccKey,
				appMasterKey, appDataKey, tokenTypeId);
		System.out.println(card.getPersonalizedData());

		// Authentication works on the selected application, so the Alnovel one is selected first.
		card.selectAlnovelApplication();
		// Key 0 of the Alnovel application is its master key, an AES key.
		card.authenticate(CipherAlgorithm.AES, (byte) 0, appMasterKey);
		System.out.println("Authenticated with the new application master key");
		card.disconnect();
	}
}
