/*
 * JUnit makes a new instance for each test, so each test gets its own stub card and DESFireEV1
 * from the field initialisers, and no card state leaks between tests. Card failures are checked by
 * the ErrorCode of the CardException thrown, and library-side refusals by plain Java exception
 * types. The helpers create an AES application with one file, personalise the card, read a whole
 * file with a raw READ_DATA APDU, and watch the card's connect counter to tell whether the
 * keep-alive is running.
 */
package org.alnovel.mobile.nfc.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.alnovel.mobile.nfc.utils.AES;
import org.alnovel.mobile.nfc.utils.TDES;
import org.alnovel.mobile.nfc.utils.Utils;
import org.alnovel.mobile.stubs.DESFireEV1Card;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives DESFireEV1 on a stand-in card's Tag, as an app would, one test a job.
 */
@RunWith(RobolectricTestRunner.class)
public class DESFireEV1Test {

	/**
	 * Personalisation reports this UID, in hex, as the tokenValue.
	 */
	private static final byte[] UID = Utils.hexStringToByteArray("04112233445566");
	private static final byte[] DEFAULT_KEY = new byte[16];
	private static final byte[] KEY_A = Utils.hexStringToByteArray("00112233445566778899AABBCCDDEEFF");
	private static final byte[] KEY_B = Utils.hexStringToByteArray("0123456789ABCDEF0F1E2D3C4B5A6978");
	private static final byte[] KEY_C = Utils.hexStringToByteArray("A0A1A2A3A4A5A6A7B0B1B2B3B4B5B6B7");
	private static final byte[] AID_1 = { 0x11, 0x22, 0x33 };
	private static final byte[] AID_2 = { 0x44, 0x55, 0x66 };
	private static final byte[] FID_2 = { 0x01, 0x02 };
	private static final byte[] NO_ISO = new byte[0];

	/**
	 * This must be created before desfire, because open() reads its Tag.
	 */
	private final DESFireEV1Card card = new DESFireEV1Card(UID);
	private final DESFireEV1 desfire = open();

	/**
	 * A field initialiser cannot throw a checked exception, so IOException is wrapped.
	 */
	private DESFireEV1 open() {
		try {
			return new DESFireEV1(card.getTag());
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void openingACard() throws Exception {
		// This Tag offers only NFC-A and has no service, unlike the ISO-DEP Tag of the stub card.
		final Tag nfcA = new Tag(UID, new int[] { TagTechnology.NFC_A },
				new Bundle[] { new Bundle() }, 1, 0L, null);
		assertThrows(IllegalArgumentException.class, () -> new DESFireEV1(nfcA));

		// After disconnect, commands are refused with IllegalStateException rather than sent.
		desfire.disconnect();
		assertThrows(IllegalStateException.class,
				() -> desfire.authenticate(CipherAlgorithm.TDES, (byte) 0, DEFAULT_KEY));
	}

	@Test
	public void nativeAuthentication() throws Exception {
		// The PICC's key settings 0x01 have no AES bit, so only TDES authenticates there.
		desfire.authenticate(CipherAlgorithm.TDES, (byte) 0, DEFAULT_KEY);

		createAesApplicationWithFile();
		desfire.authenticate(CipherAlgorithm.AES, (byte) 0, DEFAULT_KEY);
		// File 1 is enciphered and key 0 holds its write right, so this write goes as a cryptogram
		// with CRC; offset 2 places KEY_A at bytes 2 to 17.
		desfire.writeToStdFile((byte) 1, 2, KEY_A, true);
		assertArrayEquals(KEY_A, Arrays.copyOfRange(read((byte) 1), 2, 18));

		assertError(ErrorCode.AUTHENTICATION_ERROR,
				() -> desfire.authenticate(CipherAlgorithm.AES, (byte) 0, KEY_A));
	}

	@Test
	public void isoAuthentication() throws Exception {
		createAesApplicationWithFile();
		// Another AES instance's IV leaves the default IV that ISO authentication uses
		new AES(KEY_A).updateIV(KEY_C);
		// isoAuthenticate takes no key argument, so the key for key 0 is set here first.
		ISOAuthenticateAESHelper.setKeyForAuthentication(DEFAULT_KEY);
		desfire.isoAuthenticate(CipherAlgorithm.AES, (byte) 0);
		desfire.writeToStdFile((byte) 1, 0, KEY_B, true);
		assertArrayEquals(KEY_B, Arrays.copyOf(read((byte) 1), 16));

		assertThrows(UnsupportedOperationException.class,
				() -> desfire.isoAuthenticate(CipherAlgorithm.TDES, (byte) 0));
	}

	@Test
	public void applications() throws Exception {
		desfire.createApplication(AID_1, (byte) 0x0F, (byte) 0x01, NO_ISO, NO_ISO);
		// 0xA1 asks for an AES application (bit 0x80) with ISO file IDs (bit 0x20) and one key, so
		// FID_2 can select it later.
		desfire.createApplication(AID_2, (byte) 0x0F, (byte) 0xA1, FID_2,
				Utils.encodeUTF8("APP2"));
		// assertIds compares by position, so the IDs must come back in creation order.
		assertIds(desfire.getApplicationIds(), AID_1, AID_2);
		assertError(ErrorCode.DUPLICATE_ERROR, () -> desfire.createApplication(AID_1,
				(byte) 0x0F, (byte) 0x01, NO_ISO, NO_ISO));

		// Each application takes only its own cipher, so authentication tells which is selected
		desfire.selectApplication(AID_1);
		desfire.authenticate(CipherAlgorithm.TDES, (byte) 0, DEFAULT_KEY);
		// The ISO select by FID_2 reaches AID_2, the only application with that FID.
		desfire.isoSelectFile(FID_2);
		desfire.authenticate(CipherAlgorithm.AES, (byte) 0, DEFAULT_KEY);

		// The card requires key 0 to be authenticated, and afterwards falls back to the PICC
		// because the deleted application was selected.
		desfire.deleteApplication(CipherAlgorithm.AES, AID_2, true, DEFAULT_KEY);
		assertIds(desfire.getApplicationIds(), AID_1);
		assertError(ErrorCode.APPLICATION_NOT_FOUND, () -> desfire.selectApplication(AID_2));
	}

	@Test
	public void keys() throws Exception {
		// With no session, changeKey is refused on the library side with IllegalStateException,
		// not with a CardException.
		assertThrows(IllegalStateException.class, () -> desfire.changeKey(CipherAlgorithm.AES,
				(byte) 0, (byte) 1, KEY_A));

		// 0x0B lacks bit 0x04, so file management would need key 0; 0x82 makes an AES application
		// with two keys.
		desfire.createApplication(AID_1, (byte) 0x0B, (byte) 0x82, NO_ISO, NO_ISO);
		desfire.selectApplication(AID_1);
		desfire.authenticate(CipherAlgorithm.AES, (byte) 0, DEFAULT_KEY);
		// Changing the authenticated key ends the session, so the next line authenticates again
		// with the new key.
		desfire.changeKey(CipherAlgorithm.AES, (byte) 0, (byte) 5, KEY_A);
		desfire.authenticate(CipherAlgorithm.AES, (byte) 0, KEY_A);
		// Key 1 is changed under key 0's session, so the card expects the new key XORed with the
		// old one and a second CRC.
		desfire.changeKey(CipherAlgorithm.AES, (byte) 1, (byte) 3, KEY_B);
		desfire.authenticate(CipherAlgorithm.AES, (byte) 1, KEY_B);
		assertError(ErrorCode.AUTHENTICATION_ERROR,
				() -> desfire.authenticate(CipherAlgorithm.AES, (byte) 0, DEFAULT_KEY));
		// The versions are the ones given to changeKey: 5 for key 0 and 3 for key 1.
		assertEquals(5, desfire.getKeyVersion(AID_1, (byte) 0));
		assertEquals(3, desfire.getKeyVersion(AID_1, (byte) 1));
		assertArrayEquals(new byte[] { 0x0B, (byte) 0x82 }, desfire.getMasterKeySettings(AID_1));

		desfire.selectPiccApplication();
		desfire.createApplication(AID_2, (byte) 0x0F, (byte) 0x01, NO_ISO, NO_ISO);
		desfire.selectApplication(AID_2);
		desfire.authenticate(CipherAlgorithm.TDES, (byte) 0, DEFAULT_KEY);
		// A TDES key is changed with version 0; the card keeps the old version for TDES keys.
		desfire.changeKey(CipherAlgorithm.TDES, (byte) 0, (byte) 0, KEY_C);
		desfire.authenticate(CipherAlgorithm.TDES, (byte) 0, KEY_C);
		assertError(ErrorCode.AUTHENTICATION_ERROR,
				() -> desfire.authenticate(CipherAlgorithm.TDES, (byte) 0, DEFAULT_KEY));
	}

	@Test
	public void standardFiles() throws Exception {
		createAesApplicationWithFile();
		// The card answers type 0, comm settings 3 and rights {0, 0}, so every right belongs to
		// key 0.
		final FileSettings before = new FileSettings(desfire.getFileSettings((byte) 1));
		assertTrue(before.isComEnciphered() && before.isReadable() && before.isWritable());
		assertTrue(before.isWriteEnciphered());
		desfire.authenticate(CipherAlgorithm.AES, (byte) 0, DEFAULT_KEY);
		desfire.writeToStdFile((byte) 1, 0, KEY_A, true);

		// This passes the card's check only because key 0, the change right, is still
		// authenticated.
		desfire.changeFileSettings((byte) 1);
		final FileSettings after = new FileSettings(desfire.getFileSettings((byte) 1));
		assertTrue(after.isComEnciphered() && after.isReadable() && after.isWritable());
		assertFalse(after.isWriteEnciphered());
		// The second write is plain, at offset 16, and the read shows both halves.
		desfire.writeToStdFile((byte) 1, 16, KEY_B, false);
		assertArrayEquals(concat(KEY_A, KEY_B), Arrays.copyOf(read((byte) 1), 32));

		desfire.deleteFile((byte) 1);
		assertError(ErrorCode.FILE_NOT_FOUND, () -> desfire.getFileSettings((byte) 1));
		// The file type byte is 1, not the 0 the card gives standard files, and the constructor
		// rejects it.
		assertThrows(IllegalArgumentException.class,
				() -> new FileSettings(new byte[] { 1, 0, 0, 0, 32, 0, 0 }));
	}

	@Test
	public void personalisation() throws Exception {
		assertFalse(desfire.hasAlnovelApplication());
		assertNull(desfire.getTokenTypeId());

		// KEY_C becomes the PICC's TDES key, and token type 77 is stored.
		personalise(KEY_C);
		assertEquals(Long.valueOf(77), desfire.getTokenTypeId());
		final JSONObject data = desfire.getPersonalizedData();
		assertEquals(Utils.toHexString(UID), data.getString("tokenValue"));
		assertEquals("77", data.getString("tokenTypeId"));
		desfire.selectAlnovelApplication();
		// The Alnovel application's key 0 is KEY_A and key 1 is KEY_B.
		desfire.authenticate(CipherAlgorithm.AES, (byte) 0, KEY_A);
		desfire.authenticate(CipherAlgorithm.AES, (byte) 1, KEY_B);
		desfire.selectPiccApplication();
		desfire.authenticate(CipherAlgorithm.TDES, (byte) 0, KEY_C);
	}

	@Test
	public void externalAuthentication() throws Exception {
		// Without the Alnovel application, no challenge is offered.
		assertFalse(desfire.startExternalAuthenticate((byte) 1, DESFireEV1.ALNOVEL_APP_ID_BYTES)
				.has("challenge"));

		personalise(null);
		final JSONObject start = desfire.startExternalAuthenticate((byte) 1,
				DESFireEV1.ALNOVEL_APP_ID_BYTES);
		assertEquals("77", start.getString("tokenTypeId"));
		// The remote side holds key 1, KEY_B, deciphers the challenge and builds the answer from
		// it.
		final AuthenticateAESHelper remote = new AuthenticateAESHelper(KEY_B);
		final byte[] answer = remote.decRndB(
				Utils.hexStringToByteArray(start.getString("challenge")));
		// The keep-alive runs from start until finish or cancel.
		assertKeptAlive();
		remote.decRndARotated(desfire.finishExternalAuthenticate(answer, null));
		assertKeepAliveStopped();

		desfire.startExternalAuthenticate((byte) 1, DESFireEV1.ALNOVEL_APP_ID_BYTES);
		assertKeptAlive();
		desfire.cancelExternalAuthenticate();
		assertKeepAliveStopped();
	}

	@Test
	public void formatting() throws Exception {
		desfire.createApplication(AID_1, (byte) 0x0F, (byte) 0x01, NO_ISO, NO_ISO);
		desfire.formatPICC(CipherAlgorithm.TDES, DEFAULT_KEY);
		assertTrue(desfire.getApplicationIds().isEmpty());

		personalise(KEY_C);
		// Key 0 of the PICC, now KEY_C, gives the challenge E(RndB).
		final byte[] challenge = Utils.hexStringToByteArray(desfire
				.startExternalAuthenticate((byte) 0, DESFireEV1.PICC_ID_BYTES)
				.getString("challenge"));
		final TDES remote = new TDES(KEY_C);
		final byte[] rndB = remote.dec(challenge);
		final byte[] rndA = new byte[8];
		new SecureRandom().nextBytes(rndA);
		// The card deciphers the answer chaining from E(RndB), so the IV becomes the challenge.
		remote.setIV(challenge);
		// This is a rotation left by one byte: b0 to b7 become b1 to b7 followed by b0, which the
		// card compares after deciphering.
		final byte[] rotatedRndB = concat(Arrays.copyOfRange(rndB, 1, 8), Arrays.copyOf(rndB, 1));
		// The session key is derived here from RndA and RndB, and formatPICC with a null key then
		// relies on it.
		desfire.finishExternalAuthenticate(remote.enc(concat(rndA, rotatedRndB)),
				AuthenticateTDESHelper.generateSessionKey(false, rndA, rndB));
		desfire.formatPICC(CipherAlgorithm.TDES, null);
		assertTrue(desfire.getApplicationIds().isEmpty());
		desfire.authenticate(CipherAlgorithm.TDES, (byte) 0, DEFAULT_KEY);
	}

	@Test
	public void sendApducGathersEveryFrame() throws Exception {
		final byte[] data = new byte[100];
		new SecureRandom().nextBytes(data);
		// 0x81 makes an AES application with one key, and rights {EE, EE} make every access free,
		// so no authentication is needed.
		desfire.createApplication(AID_1, (byte) 0x0F, (byte) 0x81, NO_ISO, NO_ISO);
		desfire.selectApplication(AID_1);
		desfire.createStdFile((byte) 2, FID_2, (byte) 0, new byte[] { (byte) 0xEE, (byte) 0xEE },
				data.length);
		desfire.writeToStdFile((byte) 2, 0, data, false);
		// The 100 bytes exceed the card's 59-byte frame, so the read answer comes in two frames
		// (59 and 41 bytes), and sendApduc must gather both.
		assertArrayEquals(data, read((byte) 2));
	}

	/**
	 * An AES application with two keys, selected, and its enciphered file 1 of 32 bytes that
	 * key 0 reads and writes.
	 */
	private void createAesApplicationWithFile() throws IOException {
		desfire.createApplication(AID_1, (byte) 0x0F, (byte) 0x82, NO_ISO, NO_ISO);
		desfire.selectApplication(AID_1);
		// Key settings 0x0F include bit 0x04, so the card lets the file be created without
		// authenticating first.
		desfire.createStdFile((byte) 1, FID_2, (byte) 3, new byte[] { 0, 0 }, 32);
	}

	private void personalise(final byte[] newPiccKey) throws IOException {
		// DEFAULT_KEY is the current PICC key; KEY_A and KEY_B become the application's keys 0 and
		// 1.
		desfire.initializeWithAlnovelApplication(DEFAULT_KEY, newPiccKey, KEY_A, KEY_B, 77);
	}

	private byte[] read(final byte fileNo) throws IOException {
		// READ_DATA with file number, 3-byte offset 0 and 3-byte length 0, which the card takes as
		// reading to the end of the file; its answer is plain even for an enciphered file.
		return desfire.sendApduc(Utils.createApduc(DESFireEV1Command.cla(),
				DESFireEV1Command.READ_DATA.ins(), (byte) 0, (byte) 0,
				new byte[] { fileNo, 0, 0, 0, 0, 0, 0 }, (byte) 0), null);
	}

	private void assertKeptAlive() throws InterruptedException {
		// At least one connect must happen within 350 ms.
		final int count = card.getKeepAliveCount();
		Thread.sleep(350);
		assertTrue(card.getKeepAliveCount() > count);
	}

	/**
	 * Once stopped, the keep-alive connects no more: not even a last time after it wakes.
	 */
	private void assertKeepAliveStopped() throws InterruptedException {
		final int count = card.getKeepAliveCount();
		Thread.sleep(250);
		assertEquals(count, card.getKeepAliveCount());
	}

	/**
	 * The test passes only if a CardException is thrown and carries the expected code.
	 */
	private static void assertError(final ErrorCode expected, final ThrowingRunnable call) {
		assertEquals(expected, assertThrows(CardException.class, call).getErrorCode());
	}

	private static void assertIds(final List<byte[]> ids, final byte[]... expected) {
		assertEquals(expected.length, ids.size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], ids.get(i));
		}
	}

	private static byte[] concat(final byte[] a, final byte[] b) {
		final byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
