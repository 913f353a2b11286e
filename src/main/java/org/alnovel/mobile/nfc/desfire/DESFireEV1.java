package org.alnovel.mobile.nfc.desfire;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.alnovel.mobile.log.LogLevel;
import org.alnovel.mobile.log.LogTag;
import org.alnovel.mobile.nfc.utils.AES;
import org.alnovel.mobile.nfc.utils.AuthenticationResult;
import org.alnovel.mobile.nfc.utils.TDES;
import org.alnovel.mobile.nfc.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will be used for Mifare DESFire EV1 communication using ISO/DEP
 * protocol.
 */
public class DESFireEV1 {

	private static final LogTag TAG = LogTag.DESFireEV1;

	public static final byte TOKEN_TYPE_FILE_NUMBER = 0;
	public static final String TOKEN_TYPE_FILE_ISO_ID = "TT";

	/**
	 * Keeps the connection with the tag alive while an external
	 * authentication is pending.
	 */
	private class KeepAlive extends Thread {
		/**
		 * Written and read from different threads, hence volatile.
		 */
		private volatile boolean isStopped;

		@Override
		public void run() {
			// Keeps the technology "connected" on the tag by repeatedly
			// calling the hidden tag service through reflection.
			try {
				if (!isStopped) {
					final Tag tag = tech.getTag();
					final int connectedTechnology = (Integer) tag
							.getClass()
							.getMethod("getConnectedTechnology")
							.invoke(tag);
					final Object tagService = Tag.class.getMethod(
							"getTagService").invoke(tag);
					final Integer serviceHandle = (Integer) Tag.class.getMethod(
							"getServiceHandle").invoke(tag);
					final Method connect = tagService.getClass().getMethod(
							"connect", Integer.TYPE, Integer.TYPE);

					final long t0 = System.currentTimeMillis();
					while (!isStopped
							&& System.currentTimeMillis() - t0 < KEEP_ALIVE_MAX_WAIT) {
						Thread.sleep(KEEP_ALIVE_WAIT_TIMEOUT);
						LogLevel.DEBUG.log(TAG, "Keeping connection alive...");
						connect.invoke(tagService, serviceHandle,
								connectedTechnology);
					}
					isStopped = true;
				}
				LogLevel.DEBUG.log(TAG, "Keep alive thread finished");
			} catch (final Exception e) {
				LogLevel.DEBUG.log(TAG,
						"Keep alive thread finished with error", e);
			}
		}

		/**
		 * Waits for the thread to end, so that no connect call follows.
		 */
		public void stopKeepAlive() {
			isStopped = true;
			try {
				join();
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/*********************************************************************************************/

	private static final byte ADDITIONAL_FRAME = (byte) 0xAF;
	private static final int TRANSCEIVE_TIMEOUT = 20000;
	private static final byte ISO_OK_SW1 = (byte) 0x90;
	private static final byte OPERATION_OK = 0;
	private static final byte[] DEFAULT_TDES_KEY = new byte[16];
	private static final byte[] DEFAULT_AES_KEY = DEFAULT_TDES_KEY;

	public static final String ALNOVEL_APP_ID = "CY4";
	public static final String ALNOVEL_APP_ISO_ID = "C4";
	public static final String ALNOVEL_APP_ISO_DF_NAME = "ALNOVEL4";
	public static final byte[] ALNOVEL_APP_ID_BYTES = Utils
			.encodeUTF8(ALNOVEL_APP_ID);
	/** Default PICC id is used in DESFire EV1 to be 0000h */
	public static final byte[] PICC_ID_BYTES = new byte[3];
	private static final byte AMK_VERSION = 2;
	private AuthenticationResult authenticateResult;
	private IsoDep tech;
	private static final boolean ENABLE_KEEP_ALIVE = true;
	private static final int KEEP_ALIVE_WAIT_TIMEOUT = 100;
	private static final int KEEP_ALIVE_MAX_WAIT = 1 * 60 * 1000;
	/**
	 * Used to keep the connection alive in certain cases. See the
	 * {@link KeepAlive} class for details
	 */
	private KeepAlive keepAlive;

	private static void log(final String message) {
		LogLevel.DEBUG.log(TAG, message);
	}

	public DESFireEV1(final Tag tag) throws IOException {
		checkTag(tag);
		tech = IsoDep.get(tag);

		connect();
	}

	public byte[] authenticate(final CipherAlgorithm algorithm,
			final byte keyNum, final byte[] key) throws IOException {
		switch (algorithm) {
		case TDES:
			return authenticateTDES(keyNum, key);
		case AES:
			return authenticateAES(keyNum, key);
		default:
			throw new IllegalArgumentException("Unsupported cipher algorithm: "
					+ algorithm);
		}
	}

	/**
	 * Cancel an external authentication is an AES key was provided on
	 * {@link #startExternalAuthenticate(byte, byte[])} and it is needed to
	 * authenticate using a different algorithm
	 */
	public void cancelExternalAuthenticate() {
		stopKeepAlive();
	}

	/*
	 * The new file settings (byte string) shall be entirely transmitted to the
	 * PICC within one frame. Note that the settings are applied to the
	 * currently selected application. If the new settings are accepted by the
	 * card, the ChangeFileSettings command returns 91 00 h
	 */
	public byte[] changeFileSettings(final byte fileNo) throws IOException {
		// TODO: ACCESS RIGHTS: allow read and write access with key 0, allowed
		// to change this setting with key 0. CHANGECAR = key 3 (alnovel key)
		// READ AND WRITE = Free access.
		final byte[] changeFileSettingsData = new byte[] { fileNo,
				(byte) 0x03, (byte) 0xef, (byte) 0xff };
		return sendApduc(
				createWrappedApduc(DESFireEV1Command.CHANGE_FILE_SETTINGS,
						changeFileSettingsData), "Changing settings for file: "
						+ fileNo);
	}

	public byte[] changeKey(final CipherAlgorithm algorithm, final byte keyNo,
			final byte keyVersion, final byte[] key) throws IOException {
		switch (algorithm) {
		case TDES:
			return changeKeyTDES(keyNo, key);
		case AES:
			return changeKeyAES(keyNo, keyVersion, key);
		default:
			throw new IllegalArgumentException("Unsupported cipher algorithm: "
					+ algorithm);
		}
	}

	/**
	 * The algorithm and keyNo arguments are ignored: the PICC key 0 is changed with TDES. The
	 * method finishes by authenticating with the new key.
	 */
	public byte[] changePICCKey(final CipherAlgorithm algorithm,
			final byte keyNo, final byte[] oldKey, final byte[] newKey)
			throws IOException {
		selectPiccApplication();

		// PICC always uses TDES and key number 0
		authenticate(CipherAlgorithm.TDES, (byte) 0, oldKey);
		changeKeyTDES((byte) 0, newKey);
		return authenticate(CipherAlgorithm.TDES, (byte) 0, newKey);
	}

	/**
	 * AIDs are sent least significant byte first, hence the reversal. The array size assumes a
	 * 3-byte aid. The isoId length gives the offset of the DF name.
	 */
	public byte[] createApplication(final byte[] aid,
			final byte keySettings1, final byte keySettings2, final byte[] isoId,
			final byte[] isoDfName) throws IOException {
		final byte[] createApplicationCommandLine = new byte[2 + aid.length
				+ isoId.length + isoDfName.length];
		createApplicationCommandLine[0] = aid[2];
		createApplicationCommandLine[1] = aid[1];
		createApplicationCommandLine[2] = aid[0];
		createApplicationCommandLine[3] = keySettings1;
		createApplicationCommandLine[4] = keySettings2;
		System.arraycopy(isoId, 0, createApplicationCommandLine,
				5, isoId.length);
		System.arraycopy(isoDfName, 0, createApplicationCommandLine,
				5 + isoId.length, isoDfName.length);
		return sendApduc(
				createWrappedApduc(DESFireEV1Command.CREATE_APPLICATION,
						createApplicationCommandLine),
				"Creating application with id " + Utils.formatHex("", aid)
						+ "...");
	}

	public byte[] createStdFile(final byte fileNo, final byte[] isoId,
			final byte commSettings, final byte[] accessRights,
			final int fileSize) throws IOException {
		// Layout: file number (1), ISO id (2), comm settings (1), access rights (2), size (3,
		// little-endian). isoId and accessRights are expected to be exactly 2 bytes each.
		final byte[] createStdFileCommandLine = new byte[1 + 2 + 1 + 2 + 3];
		createStdFileCommandLine[0] = fileNo;
		System.arraycopy(isoId, 0, createStdFileCommandLine, 1, isoId.length);
		createStdFileCommandLine[3] = commSettings;
		System.arraycopy(accessRights, 0, createStdFileCommandLine, 4,
				accessRights.length);
		System.arraycopy(Utils.reverse(3, fileSize), 0,
				createStdFileCommandLine, 6, 3);
		return sendApduc(createWrappedApduc(DESFireEV1Command.CREATE_STD_FILE,
				createStdFileCommandLine), "Creating standard file with ISO ID: "
				+ Utils.formatHex(isoId));
	}

	// TODO: AES encrypted authentication
	public byte[] deleteApplication(final CipherAlgorithm authAlgorithm,
			final byte[] aid, final boolean fromApplication, final byte[] key)
			throws IOException {
		selectApplication(fromApplication ? aid : PICC_ID_BYTES);
		authenticate(authAlgorithm, (byte) 0, key);
		final byte[] applicationId = new byte[] { aid[2], aid[1], aid[0] };
		return sendApduc(createWrappedApduc(
				DESFireEV1Command.DELETE_APPLICATION, applicationId),
				"Deleting application by AID: " + Utils.formatHex(aid));
	}

	public byte[] deleteAlnovelApplication(final byte[] appKey)
			throws IOException {
		return deleteApplication(CipherAlgorithm.AES, ALNOVEL_APP_ID_BYTES,
				true, appKey);
	}

	public byte[] deleteFile(final byte fileNo) throws IOException {
		return sendApduc(
				createWrappedApduc(DESFireEV1Command.DELETE_FILE,
						new byte[] { fileNo }), "Deleting file: " + fileNo);
	}

	public void disconnect() throws IOException {
		stopKeepAlive();
		if (tech.isConnected()) {
			tech.close();
		}
	}

	/**
	 * The keep-alive is stopped before transceiving so the reflective connect calls don't
	 * interleave with this frame. This requires startExternalAuthenticate to have run first,
	 * otherwise authenticateResult may be null.
	 */
	public byte[] finishExternalAuthenticate(final byte[] rndARndBAESEnc,
			final byte[] sessionKey) throws IOException {
		stopKeepAlive();

		final byte[] resp = sendApduc(createWrappedApduc(
				DESFireEV1Command.GET_ADDITIONAL_FRAME, rndARndBAESEnc), false,
				"Finishing external authenticate. Sending E(RndA + RndB')");

		log("External authenticate, sessionKey: "
				+ (sessionKey == null ? "null" : "present"));
		authenticateResult.success(sessionKey, resp);

		return resp;
	}

	/**
	 * Formatting will reset the DESFire card to its original state.<br />
	 * <br />
	 * Following will be done: Delete all files and applications, set
	 * Application Master-key to TDES, reset Application Master-key to factory
	 * default key and mask all card access control except for Application
	 * Master-key, set to 00h Master key settings.<br />
	 * <br />
	 * An authentication with Application Master-key using TDES with factory
	 * default key is needed to execute the command.
	 */
	public byte[] formatPICC(final CipherAlgorithm algorithm,
			final byte[] authKey) throws IOException {
		// A null authKey means the session comes from a completed external authentication. In that
		// case the PICC master key is reset to the default TDES key and re-authenticated before
		// formatting.
		final boolean externalAuth = authKey == null;
		if (!externalAuth) {
			// A previous external authentication may still be waiting for its second frame.
			// Sending a dummy frame closes that exchange so the card accepts new commands; any
			// error from it is ignored.
			if (authenticateResult != null) {
				try {
					sendApduc(createWrappedApduc(
							DESFireEV1Command.GET_ADDITIONAL_FRAME,
							new byte[32]), false,
							"Finishing failed external authenticate (Required to complete the authentication process)");
				} catch (final Exception e) {
					// Ignore any error here
				}
			}

			selectPiccApplication();
			authenticate(algorithm, (byte) 0, authKey);
		}

		if (externalAuth) {
			// Force PICC key:
			changeKeyTDES((byte) 0, DEFAULT_TDES_KEY);
			authenticateTDES((byte) 0, DEFAULT_TDES_KEY);
		}

		return sendApduc(
				createWrappedApduc(DESFireEV1Command.FORMAT_PICC, null),
				"Formatting PICC "
						+ (authKey == null ? "(external authenticate)"
								: "(authenticating using + " + algorithm + ")...")

		);
	}

	/**
	 * The response is a run of 3-byte AIDs, each stored least significant byte first, so every
	 * group is reversed. The loop adds the group ending before each multiple of 3, and the final
	 * group is added after the loop. For example, 6 bytes give groups [0..2] at i=3 and [3..5]
	 * after the loop. A response shorter than 3 bytes, but not empty, would throw.
	 */
	public List<byte[]> getApplicationIds() throws IOException {
		selectPiccApplication();

		final byte[] applicationIds = sendApduc(createWrappedApduc(
				DESFireEV1Command.GET_APPLICATION_IDS, null),
				"Getting the Application IDs...");
		final List<byte[]> result = new ArrayList<byte[]>();
		if (applicationIds.length > 0) {
			for (int i = 0; i < applicationIds.length; i++) {
				final byte[] singleApp = new byte[3];
				// i starts at 1 in effect, because index 0 would produce an empty group.
				if (i > 0 && i % 3 == 0) {
					singleApp[0] = applicationIds[i - 1];
					singleApp[1] = applicationIds[i - 2];
					singleApp[2] = applicationIds[i - 3];
					result.add(singleApp);
				}
			}
			// Add last application ID element:
			result.add(new byte[] { applicationIds[applicationIds.length - 1],
					applicationIds[applicationIds.length - 2],
					applicationIds[applicationIds.length - 3] });
		}
		return result;
	}

	public byte[] getFileSettings(final byte fileNo) throws IOException {
		return sendApduc(
				createWrappedApduc(DESFireEV1Command.GET_FILE_SETTINGS,
						new byte[] { fileNo }), "Getting settings for file: "
						+ fileNo);
	}

	public byte getKeyVersion(final byte[] aid, final byte keyNo)
			throws IOException {
		selectApplication(aid);
		return sendApduc(createWrappedApduc(DESFireEV1Command.GET_KEY_VERSION,
				new byte[] { keyNo }), "Getting version of key: " + keyNo)[0];
	}

	/**
	 * Read Master Key settings.<br />
	 * An authentication with Application Master-key is needed to execute the
	 * command.
	 */
	public byte[] getMasterKeySettings(final byte[] aid) throws IOException {
		selectApplication(aid);
		// GetKeySettings
		return sendApduc(
				createWrappedApduc(DESFireEV1Command.GET_KEY_SETTINGS, null),
				"Getting Master Key Settings for AID=" + Utils.formatHex(aid)
						+ ")...");
	}

	public JSONObject getPersonalizedData() throws IOException, JSONException {
		final JSONObject result = new JSONObject();
		result.put("tokenValue", Utils.toHexString(tech.getTag().getId()));
		final Long typeId = getTokenTypeId();
		if (typeId != null) {
			result.put("tokenTypeId", String.valueOf(typeId));
		}
		return result;
	}

	/**
	 * This method assumes that the file to read the token type is number 0 and
	 * type is ASCII (UTF-8)
	 */
	public Long getTokenTypeId() throws IOException {
		if (!hasAlnovelApplication()) {
			return null;
		}

		// File offset
		final int offset = 0x000000;
		// Length to read (0 reads the whole file)
		final int length = 0x000000;
		final byte[] readTokenTypeData = sendApduc(
				createWrappedApduc(DESFireEV1Command.READ_DATA,
						new byte[] { //
								TOKEN_TYPE_FILE_NUMBER, //
								(byte) (offset >> 0), // Read little endian
								(byte) (offset >> 8), //
								(byte) (offset >> 16), //
								(byte) (length >> 0), // Read little endian
								(byte) (length >> 8), //
								(byte) (length >> 16) }),
				"Reading token type id from file number "
						+ TOKEN_TYPE_FILE_NUMBER + "...");
		// The token type id is terminated by a dot
		final String tokenTypeIdAscii = new String(readTokenTypeData, "UTF-8");
		final int firstDot = tokenTypeIdAscii.indexOf(".");
		if (firstDot == -1) {
			throw new CardException(ErrorCode.LENGTH_ERROR);
		}
		return Long.parseLong(tokenTypeIdAscii.substring(0, firstDot));
	}

	/**
	 * Only APPLICATION_NOT_FOUND means absent; every other card error is rethrown. As a side
	 * effect, the Alnovel application is left selected when it exists.
	 */
	public boolean hasAlnovelApplication() throws IOException {
		try {
			selectAlnovelApplication();
			return true;
		} catch (final CardException e) {
			if (e.getErrorCode() == ErrorCode.APPLICATION_NOT_FOUND) {
				return false;
			}
			throw e;
		}
	}

	/**
	 * The order matters. The files are created and written while the application still has its
	 * default AES master key. The master key is changed before the data key, and a fresh
	 * authentication is done before each change, because a key change can end the current session.
	 * The PICC key is changed last, because that step reselects the PICC application.
	 */
	public byte[] initializeWithAlnovelApplication(final byte[] oldPICCAuthKey,
			final byte[] newPICCAuthKey, final byte[] alnovelAppMasterKey,
			final byte[] alnovelAppKey, final long tokenTypeId)
			throws IOException {
		// Create the application
		final byte[] isoFileId = Utils.encodeUTF8(ALNOVEL_APP_ISO_ID);
		createApplication(
				ALNOVEL_APP_ID_BYTES,
				(byte) 0x09, // Application master key settings
				(byte) 0xA2, // AES keys, ISO file ids, 2 keys
				isoFileId, Utils.encodeUTF8(ALNOVEL_APP_ISO_DF_NAME));

		// Switch to the new application using the ISO file ID
		isoSelectFile(isoFileId);

		// Authenticate using AMK (factory/default key)
		authenticate(CipherAlgorithm.AES, (byte) 0, DEFAULT_AES_KEY);

		// Create token file
		createTokenTypeFile();

		// Change the token type file number 0 (the only existing, we already
		// know the length and the format of the file ASCII (UTF-8). We just
		// have to create a valid ASCII (UTF-8) with the token type id
		final byte[] tokenTypeIdAscii = Long.toString(tokenTypeId).getBytes(
				"UTF-8");
		final byte[] newBuffer = new byte[tokenTypeIdAscii.length + 1];
		System.arraycopy(tokenTypeIdAscii, 0, newBuffer, 0,
				tokenTypeIdAscii.length);
		newBuffer[newBuffer.length - 1] = ".".getBytes("UTF-8")[0];

		// Authenticates again before writing, so the write uses a fresh session key.
		authenticate(CipherAlgorithm.AES, (byte) 0, DEFAULT_AES_KEY);
		writeToStdFile(TOKEN_TYPE_FILE_NUMBER, 0x00, newBuffer, true);

		// Change AMK key (keyNum = 0, keyVersion = AMK_version)
		authenticate(CipherAlgorithm.AES, (byte) 0, DEFAULT_AES_KEY);
		changeKeyAES((byte) 0, AMK_VERSION, alnovelAppMasterKey);

		// Authenticate with the new AMK
		authenticate(CipherAlgorithm.AES, (byte) 0, alnovelAppMasterKey);

		// Change application data key
		final byte[] encAlnovelTransactionKey = changeKeyAES((byte) 1, (byte) 1,
				alnovelAppKey);

		// Authenticate again with the new AMK
		authenticate(CipherAlgorithm.AES, (byte) 0, alnovelAppMasterKey);

		// Change Default AMK for PICC if needed
		if (oldPICCAuthKey != null && newPICCAuthKey != null) {
			changePICCKey(CipherAlgorithm.TDES, (byte) 0, oldPICCAuthKey,
					newPICCAuthKey);
		}

		return encAlnovelTransactionKey;
	}

	/**
	 * ISO authentication sequence: GET CHALLENGE (16 bytes), then EXTERNAL AUTHENTICATE with the
	 * encrypted challenge, then INTERNAL AUTHENTICATE expecting 32 bytes. The helper's verify
	 * derives the session key.
	 */
	public byte[] isoAuthenticate(final CipherAlgorithm alg, final byte keyNum)
			throws IOException {

		if (!CipherAlgorithm.AES.equals(alg)) {
			throw new UnsupportedOperationException(
					"Only AES algorithm is supporting for ISO authentication");
		}

		checkConnection();

		log("ISO authentication...");
		final long t0 = System.currentTimeMillis();

		final ISOAuthenticateAESHelper authHelper = new ISOAuthenticateAESHelper();
		final byte[] piccChallenge = sendApduc(createIsoApduc(
				DESFireEV1ISOCommand.GET_CHALLENGE, (byte) 0x00, (byte) 0x00,
				null, (byte) 16), DESFireEV1ISOCommand.GET_CHALLENGE.name());

		// Step 2: send receivedChallenge
		sendApduc(
				createIsoApduc(DESFireEV1ISOCommand.EXERNAL_AUTHENTICATE,
						(byte) 0x09, keyNum,
						authHelper
								.getEncDataForExternalAuthenticate(piccChallenge),
						null), DESFireEV1ISOCommand.EXERNAL_AUTHENTICATE.name());

		// Step 3: check authentication
		final byte[] internalAuthResponse = sendApduc(
				createIsoApduc(DESFireEV1ISOCommand.INTERNAL_AUTHENTICATE,
						(byte) 0x09, keyNum, authHelper.getNewChallenge(),
						(byte) 32), DESFireEV1ISOCommand.INTERNAL_AUTHENTICATE
						.name());
		final byte[] sessionKey = authHelper.verify(internalAuthResponse);

		log("ISO authentication elapsed time: "
				+ (System.currentTimeMillis() - t0) + " ms");
		authenticateResult = new AuthenticationResult(keyNum, sessionKey, internalAuthResponse);
		return internalAuthResponse;
	}

	public byte[] isoSelectFile(final byte[] fid) throws IOException {
		// The ISO file id is sent with its two bytes swapped, so fid must hold at least 2 bytes.
		final byte[] fidSwapped = new byte[] { fid[1], fid[0] };
		return sendApduc(createIsoApduc(DESFireEV1ISOCommand.SELECT_FILE,
				(byte) 0, (byte) 0, fidSwapped, null),
				"Selecting application by ISO file ID: " + Utils.formatHex(fid));
	}

	public byte[] selectApplication(final byte[] aid) throws IOException {
		final byte[] applicationId = new byte[] { aid[2], aid[1], aid[0] };
		return sendApduc(createWrappedApduc(
				DESFireEV1Command.SELECT_APPLICATION, applicationId),
				"Selecting application by AID: " + Utils.formatHex(aid));
	}

	public byte[] selectAlnovelApplication() throws IOException {
		return selectApplication(ALNOVEL_APP_ID_BYTES);
	}

	public byte[] selectPiccApplication() throws IOException {
		return selectApplication(PICC_ID_BYTES);
	}

	public byte[] sendApduc(final byte[] apduc, final String comment)
			throws IOException, RuntimeException {
		return sendApduc(apduc, true, comment);
	}

	/**
	 * First half of a two-step authentication. The card's challenge is returned to the caller, who
	 * computes the answer elsewhere and passes it to finishExternalAuthenticate. Returns early,
	 * without a challenge, if the card has no token type. The keep-alive thread holds the tag
	 * connection open while waiting.
	 */
	public JSONObject startExternalAuthenticate(byte keyNo,
			final byte[] aid) throws IOException, JSONException {

		DESFireEV1Command command;
		byte[] startAuthData = new byte[] { keyNo };
		final JSONObject startAuthResult = new JSONObject();

		startAuthResult.put("tokenValue",
				Utils.toHexString(tech.getTag().getId()));

		final Long typeId = getTokenTypeId();
		if (typeId != null) {
			startAuthResult.put("tokenTypeId", String.valueOf(typeId));
		} else {
			// Unformatted card
			return startAuthResult;
		}

		// An all-zero first three bytes selects the PICC path.
		if (isPICC(aid)) {
			// Authentication with PICC (always use old TDES auth mode)
			selectPiccApplication();
			command = DESFireEV1Command.AUTHENTICATE_TDES;
		} else {
			command = DESFireEV1Command.AUTHENTICATE_AES;
			// Authenticates with key 0 instead of the requested key when the application's master
			// key version is below AMK_VERSION.
			if (getKeyVersion(aid, (byte) 0) < AMK_VERSION) {
				// Forces using the AMK (this works only for the Alnovel
				// application)
				keyNo = startAuthData[0] = 0;
			}
		}

		final byte[] sendData = createWrappedApduc(command, startAuthData);
		final byte[] data = sendApduc(sendData, false, "Starting external authenticate using "
				+ command.name());

		startAuthResult.put("challenge", Utils.toHexString(data));

		// Leaving connection "open":
		authenticateResult = new AuthenticationResult(keyNo);

		startKeepAlive();

		// The authentication is completed by finishExternalAuthenticate

		return startAuthResult;
	}

	/**
	 * Offset and length go little-endian in 3 bytes each, so both must fit in 24 bits. When
	 * encrypted, the sent payload is AES(session key) of data || CRC over (INS, fileNo, offset,
	 * length, data), padded. Length still gives the plain data size.
	 */
	public byte[] writeToStdFile(final byte fileNo, final int offset,
			final byte[] data, final boolean encrypted) throws IOException {
		final byte[] off = Utils.reverse(3, offset);
		final byte[] size = Utils.reverse(3, data.length);
		final DESFireEV1Command command = DESFireEV1Command.WRITE_DATA;

		byte[] payload = data;
		if (encrypted) {
			checkAuthentication();

			CRC32 crc = new CRC32();
			crc.update(command.ins());
			crc.update(fileNo);
			crc.update(off);
			crc.update(size);
			crc.update(data);
			final byte[] crcBytes = crc32(crc);
			log("CRC32 (write): " + Utils.formatHex(crcBytes));
			final byte[] newBuffer = Utils.newPaddedArray(data.length + crcBytes.length);
			System.arraycopy(data, 0, newBuffer, 0, data.length);
			System.arraycopy(crcBytes, 0, newBuffer, data.length, crcBytes.length);

			// Plain data = data || crcBytes || padding, encrypted with the
			// session key
			final AES aes = new AES(authenticateResult.getSessionKey());
			// Resets the IV before encrypting. The card checks the CRC over exactly the bytes
			// listed above, so their order must match the header that is sent.
			aes.updateIV(null);
			payload = aes.enc(newBuffer);
		}
		final byte[] writeDataCommandLine = new byte[1 + off.length + size.length
				+ payload.length];
		writeDataCommandLine[0] = fileNo; // file no
		System.arraycopy(off, 0, writeDataCommandLine, 1, off.length);
		System.arraycopy(size, 0, writeDataCommandLine, 1 + off.length,
				size.length);
		System.arraycopy(payload, 0, writeDataCommandLine, 1 + off.length + size.length,
				payload.length);
		return sendApduc(createWrappedApduc(command, writeDataCommandLine), false,
				"Writing data to file number " + fileNo + ": " + Utils.formatHex(data) + "...");
	}

	/**
	 * Standard three-pass authentication with RndA/RndB. The second frame is sent manually because
	 * the first reply ends in AF. The session key comes from the card's final answer, and the
	 * helper checks RndA during that step.
	 */
	private byte[] authenticateAES(final byte keyNo, final byte[] key)
			throws IOException {

		checkConnection();

		log("AES standard mode authentication...");
		final long t0 = System.currentTimeMillis();

		// Step 1: the helper generates a random RndA of 16 bytes
		final AuthenticateAESHelper authHelper = new AuthenticateAESHelper(key);
		byte[] sendData = new byte[] { keyNo };// AUTHENTICATE_AES + keyNo
		sendData = createWrappedApduc(DESFireEV1Command.AUTHENTICATE_AES,
				sendData);
		sendData = sendApduc(sendData, false, DESFireEV1Command.AUTHENTICATE_AES
				.name());
		// Step 2: decrypt RndB, rotate and append RndA (encrypt again)
		sendData = authHelper.decRndB(sendData);
		// Step 3:
		sendData = createWrappedApduc(DESFireEV1Command.GET_ADDITIONAL_FRAME,
				sendData);
		final byte[] response = sendApduc(sendData, false, "E(RndA + RndB')");
		// Step 4: decrypt the response and verify RndA is the same one
		// returned
		final byte[] sessionKey = authHelper.decRndARotated(response);

		log("AES standard mode authentication elapsed time: "
				+ (System.currentTimeMillis() - t0) + " ms");
		authenticateResult = new AuthenticationResult(keyNo, sessionKey, response);

		return response;
	}

	private byte[] authenticateTDES(final byte keyNo, final byte[] key)
			throws IOException {

		checkConnection();

		log("TDES Standard mode authentication...");
		final long t0 = System.currentTimeMillis();

		// Step 1: the helper generates a random RndA of 8 bytes
		final AuthenticateTDESHelper authHelper = new AuthenticateTDESHelper(
				key);
		byte[] sendData = new byte[] { keyNo };// AUTHENTICATE_TDES + keyNo
		sendData = createWrappedApduc(DESFireEV1Command.AUTHENTICATE_TDES,
				sendData);
		sendData = sendApduc(sendData, false, DESFireEV1Command.AUTHENTICATE_TDES
				.name());
		// Step 2: decrypt RndB, rotate and append RndA (encrypt again)
		sendData = authHelper.decRndB(sendData);
		// Step 3:
		sendData = createWrappedApduc(DESFireEV1Command.GET_ADDITIONAL_FRAME,
				sendData);
		final byte[] response = sendApduc(sendData, false, "E(RndA + RndB')");
		// Step 4: decrypt the response and verify RndA is the same one
		// returned
		final byte[] sessionKey = authHelper.decRndARotated(response);

		log("TDES standard mode authentication elapsed time: "
				+ (System.currentTimeMillis() - t0) + " ms");
		authenticateResult = new AuthenticationResult(keyNo, sessionKey, response);

		return response;
	}

	/**
	 * When the key being changed is not the authenticated one (Case I), the cryptogram is (new XOR
	 * old) || version || CRC of the command || CRC of the new key, padded. When it is the
	 * authenticated key (Case II), the cryptogram is new key || version || CRC, padded. The old
	 * key here is always the all-zero default. The whole block is encrypted with the current
	 * session key, so this requires a prior authenticate.
	 */
	private byte[] changeKeyAES(final byte keyNo, final byte keyVersion,
			final byte[] newKey) throws IOException {
		checkAuthentication();

		final byte[] oldKey = DEFAULT_AES_KEY;
		final boolean enc = authenticateResult.getKeyNum() != keyNo;
		byte[] keyData = enc ? Utils.xor(oldKey, newKey) : newKey;// Key XOR 0x00000
															// ... 0000h
		final DESFireEV1Command command = DESFireEV1Command.CHANGE_KEY;
		final int l = newKey.length;

		CRC32 crc = new CRC32();
		crc.update(command.ins());
		crc.update(keyNo);
		crc.update(keyData);
		crc.update(keyVersion);
		byte[] crc1 = crc32(crc);
		if (enc) {
			crc = new CRC32();
			crc.update(newKey);
			byte[] crc2 = crc32(crc);
			// Key || keyVersion || CRC32NK || CRC32K || padding with zeros
			int startExtra = l + 1 + crc1.length;
			byte[] newKeyData = Utils.newPaddedArray(startExtra + crc2.length);
			System.arraycopy(keyData, 0, newKeyData, 0, l);
			newKeyData[l] = keyVersion;
			System.arraycopy(crc1, 0, newKeyData, l + 1, crc1.length);
			System.arraycopy(crc2, 0, newKeyData, startExtra,
					crc2.length);
			keyData = newKeyData;

			log(command.name() + " DATA "
					+ "(Case I)");
		} else {
			int startPadding = l + 1 + crc1.length;
			byte[] newKeyData = Utils.newPaddedArray(startPadding);
			System.arraycopy(newKey, 0, newKeyData, 0, l);// Key
			newKeyData[l] = keyVersion;
			System.arraycopy(crc1, 0, newKeyData, startPadding - crc1.length,
					crc1.length);// CRC32NK
			keyData = newKeyData;

			log(command.name() + " DATA "
					+ "(Case II)");
		}
		final AES aes = new AES(authenticateResult.getSessionKey());
		final byte[] enData = aes.enc(keyData);
		final byte[] sendData = new byte[enData.length + 1];
		sendData[0] = keyNo;
		System.arraycopy(enData, 0, sendData, 1, enData.length);
		return sendApduc(createWrappedApduc(command, sendData),
				command.name());
	}

	/**
	 * The TDES cryptogram is new key || CRC of (INS, keyNo, key), padded to a multiple of 8 bytes
	 * and encrypted with the session key. No key version is sent.
	 */
	private byte[] changeKeyTDES(final byte keyNo, final byte[] newKey)
			throws IOException {
		checkAuthentication();

		final DESFireEV1Command command = DESFireEV1Command.CHANGE_KEY;
		final int l = newKey.length;
		final CRC32 crc = new CRC32();
		crc.update(command.ins());
		crc.update(keyNo);
		crc.update(newKey);
		byte[] crc1 = crc32(crc);
		byte[] newKeyData = Utils.newPaddedArray(l + crc1.length, 8);
		System.arraycopy(newKey, 0, newKeyData, 0, l);// Key
		System.arraycopy(crc1, 0, newKeyData, l, crc1.length);// CRC32NK

		log(command.name() + " DATA prepared");

		final TDES tdes = new TDES(authenticateResult.getSessionKey());
		final byte[] enData = tdes.enc(newKeyData);
		final byte[] sendData = new byte[enData.length + 1];
		sendData[0] = keyNo;
		System.arraycopy(enData, 0, sendData, 1, enData.length);
		return sendApduc(createWrappedApduc(command, sendData),
				command.name());
	}

	private void checkAuthentication() {
		checkConnection();
		if (authenticateResult == null) {
			throw new IllegalStateException("Missing authentication!");
		}
	}

	private void checkConnection() {
		if (!tech.isConnected()) {
			throw new IllegalStateException(
					"I/O operations to the tag were disabled. Tech disconnected.");
		}
	}

	private void checkTag(final Tag tag) {
		log(Utils.formatHex("Card Id:", tag.getId()));
		final StringBuilder sb = new StringBuilder("Supported technologies: ");
		boolean supported = false;
		final String[] techList = tag.getTechList();
		for (final String s : techList) {
			sb.append(s).append(", ");
			// The tag is accepted only if its technology list contains IsoDep; otherwise
			// IllegalArgumentException is thrown before any connection.
			supported = supported | s.equals(IsoDep.class.getName());
		}
		log(sb.toString());
		if (!supported) {
			throw new IllegalArgumentException(String.format(
					"The discovered tag doesn't support %s technology.",
					IsoDep.class.getName()));
		}
	}

	/**
	 * Does nothing if already connected. The 20 s timeout is set right after connect, before any
	 * transceive.
	 */
	private void connect() throws IOException {
		if (tech.isConnected()) {
			return;
		}

		tech.connect();
		tech.setTimeout(TRANSCEIVE_TIMEOUT);
	}

	/**
	 * DESFire CRC32 is the bitwise complement of java.util.zip.CRC32's value, written least
	 * significant byte first. For example, a value of 0x12345678 becomes ~0x12345678, which is
	 * 0xEDCBA987 in its low 32 bits, and is emitted as { 87, A9, CB, ED }.
	 */
	private byte[] crc32(final CRC32 crc) {
		final long value = ~crc.getValue();
		return new byte[] { (byte) (value & 0xFF),
				(byte) ((value >> 8) & 0xFF), (byte) ((value >> 16) & 0xFF),
				(byte) ((value >> 24) & 0xFF) };
	}

	private byte[] createIsoApduc(final DESFireEV1ISOCommand command,
			final byte p1, final byte p2, final byte[] data, final Byte le)
			throws IOException {
		return Utils.createApduc(DESFireEV1ISOCommand.cla(), command.ins(), p1, p2,
				data, le);
	}

	private byte[] createTokenTypeFile() throws IOException {
		// Access rights
		final byte[] accessRights = new byte[] { (byte) 0xE0, 0x00 };

		return createStdFile(TOKEN_TYPE_FILE_NUMBER,
				Utils.encodeUTF8(TOKEN_TYPE_FILE_ISO_ID),
				(byte) 0x03, // communication settings
				accessRights, 32);
	}

	private byte[] createWrappedApduc(final DESFireEV1Command command,
			final byte[] data) throws IOException {
		// Native commands wrapped in ISO 7816 framing: P1 = P2 = 0 and Le = 0.
		return Utils.createApduc(DESFireEV1Command.cla(), command.ins(),
				(byte) 0x00, (byte) 0x00, data, (byte) 0);
	}

	/**
	 * Maps the DESFire status byte SW2 to a CardException; it never returns normally.
	 */
	private void inspectError(final byte sw1, final byte sw2) {
		// Inspect status codes
		if (sw2 == DESFireErrorCode.PERMISSION_DENIED.getCode()) {
			// No reason to continue
			throw new CardException(ErrorCode.PERMISSION_DENIED,
					"Permission denied");
		} else if (sw2 == DESFireErrorCode.AUTHENTICATION_ERROR.getCode()) {
			throw new CardException(ErrorCode.AUTHENTICATION_ERROR,
					"Authentication failed");
		} else if (sw2 == DESFireErrorCode.LENGTH_ERROR.getCode()) {
			throw new CardException(ErrorCode.LENGTH_ERROR,
					"Length of command string invalid");
		} else if (sw2 == DESFireErrorCode.INTEGRITY_ERROR.getCode()) {
			throw new CardException(ErrorCode.INTEGRITY_ERROR,
					"CRC or MAC does not match data. Padding bytes not valid");
		} else if (sw2 == DESFireErrorCode.PARAMETER_ERROR.getCode()) {
			throw new CardException(ErrorCode.PARAMETER_ERROR,
					"Value of the parameter(s) invalid");
		} else if (sw2 == DESFireErrorCode.APPLICATION_NOT_FOUND.getCode()) {
			throw new CardException(ErrorCode.APPLICATION_NOT_FOUND,
					"Requested AID not present on PICC");
		} else if (sw2 == DESFireErrorCode.FILE_NOT_FOUND.getCode()) {
			throw new CardException(ErrorCode.FILE_NOT_FOUND,
					"Specified file number does not exist");
		} else if (sw2 == DESFireErrorCode.DUPLICATE_ERROR.getCode()) {
			throw new CardException(
					ErrorCode.DUPLICATE_ERROR,
					"Create of file/application failed because file/application with same number already exists");
		} else {
			throw new CardException(ErrorCode.UNKNOWN_ERROR,
					"Unknown status codes (SW1 | SW2): "
							+ Utils.formatHex(new byte[] { sw1, sw2 }));
		}
	}

	/**
	 * True when the first three bytes are zero, which is the PICC AID. The array must have at
	 * least 3 bytes.
	 */
	private boolean isPICC(final byte[] aid) {
		return (aid[0] | aid[1] | aid[2]) == 0;
	}

	/**
	 * Sends one APDU and gathers the response payloads of every frame, dropping each 2-byte status
	 * word. A wrapped response must carry the wrapped SW1 or a RuntimeException is thrown. Success
	 * is SW2 = 00 for wrapped commands, and 90 00 for ISO ones. SW2 = AF means more frames follow:
	 * they are fetched here only when autoGetAdditionalFrames is true. Any other status goes to
	 * inspectError, which always throws.
	 */
	private byte[] sendApduc(byte[] apduc, final boolean autoGetAdditionalFrames,
			final String comment) throws IOException, RuntimeException {

		byte[] result = transceive(apduc, comment);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean endFrame = false;
		while (!endFrame) {
			// Re-checked on every pass because apduc is replaced by a GET_ADDITIONAL_FRAME command
			// when further frames are fetched.
			final boolean isoCommand = DESFireEV1ISOCommand.isIso(apduc);
			// Assumes every response holds at least the two status bytes; a shorter array would
			// throw ArrayIndexOutOfBoundsException.
			final byte sw1 = result[result.length - 2];

			if (!isoCommand && DESFireEV1Command.wrappedSW1() != sw1) {
				throw new RuntimeException("Invalid response: "
						+ Utils.formatHex("", result));
			}

			baos.write(result, 0, result.length - 2);
			final byte sw2 = result[result.length - 1];
			if ((isoCommand && sw1 == ISO_OK_SW1 && sw2 == OPERATION_OK)
					|| (!isoCommand && sw2 == OPERATION_OK)) {
				endFrame = true;
			} else if (sw2 == ADDITIONAL_FRAME) {
				if (autoGetAdditionalFrames) {
					apduc = createWrappedApduc(DESFireEV1Command.GET_ADDITIONAL_FRAME,
							null);
					result = transceive(apduc, "Getting additional frame");
				} else {
					// The caller will have to manually get the additional
					// frames
					endFrame = true;
				}
			} else {
				inspectError(sw1, sw2);
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Any earlier keep-alive thread is stopped first, so that only one runs at a time.
	 */
	private void startKeepAlive() {
		if (ENABLE_KEEP_ALIVE) {
			if (keepAlive != null) {
				keepAlive.stopKeepAlive();
			}

			keepAlive = new KeepAlive();
			keepAlive.start();
		}
	}

	private void stopKeepAlive() {
		if (keepAlive != null) {
			keepAlive.stopKeepAlive();
		}
	}

	/**
	 * 
	 * @throws IOException
	 *             If there is an I/O error, the {@link Tag} is out of date, or
	 *             this method is called on the UI thread.
	 */
	private byte[] transceive(final byte[] data, final String comment)
			throws IOException {
		log(String.format("APDUC -> %s %s...", Utils.formatHex(data),
				comment == null ? "" : "(" + comment + ")"));
		final byte[] result = tech.transceive(data);
		log(Utils.formatHex("APDUR <- ", result));
		return result;
	}
}
