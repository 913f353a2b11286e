/*
 * Stand-in for a MIFARE DESFire EV1 card, and through its Tag for the phone's NFC service, for the
 * tests and the example: it is not a card. It answers the native and ISO commands that DESFireEV1
 * sends, each answer computed from what it receives: random challenges, AES and TDES from
 * javax.crypto, DESFire CRC32 checks and state that changes. It knows no other command.
 */
package org.alnovel.mobile.stubs;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A DESFire EV1 card that makes its own {@link Tag}. The Tag's NFC service counts the connect
 * calls that keep the connection alive.
 */
public class DESFireEV1Card implements InvocationHandler {

	private static final SecureRandom RND = new SecureRandom();
	private static final int FRAME_SIZE = 59;
	private static final int SERVICE_HANDLE = 1;
	private static final byte[] NONE = new byte[0];

	private static final byte ADDITIONAL_FRAME = (byte) 0xAF;
	private static final byte PERMISSION_DENIED = (byte) 0x9D;
	private static final byte AUTHENTICATION_ERROR = (byte) 0xAE;
	private static final byte LENGTH_ERROR = 0x7E;
	private static final byte INTEGRITY_ERROR = 0x1E;
	private static final byte PARAMETER_ERROR = (byte) 0x9E;
	private static final byte APPLICATION_NOT_FOUND = (byte) 0xA0;
	private static final byte FILE_NOT_FOUND = (byte) 0xF0;
	private static final byte DUPLICATE_ERROR = (byte) 0xDE;
	private static final byte BOUNDARY_ERROR = (byte) 0xBE;
	private static final byte ILLEGAL_COMMAND = 0x1C;

	private static final Status ISO_FILE_NOT_FOUND = new Status(0x6A, 0x82);
	private static final Status ISO_WRONG_P1_P2 = new Status(0x6A, 0x86);
	private static final Status ISO_WRONG_CRYPTOGRAM = new Status(0x63, 0x00);
	private static final Status ISO_UNKNOWN_INSTRUCTION = new Status(0x6D, 0x00);

	/** Access to a file: none, free (E) or through the authenticated key. */
	private static final int DENIED = 0, FREE = 1, KEYED = 2;

	/**
	 * A failure status word, thrown by a command and sent as the whole answer.
	 */
	private static final class Status extends Exception {
		private static final long serialVersionUID = 1L;

		final byte[] sw;

		Status(final int sw1, final int sw2) {
			super(null, null, false, false);
			sw = new byte[] { (byte) sw1, (byte) sw2 };
		}
	}

	/**
	 * An application: its key settings, keys and their versions, ISO FID and standard files. The
	 * PICC is one too, with AID 000000.
	 */
	private static final class Application {
		final byte keySettings1, keySettings2;
		final byte[][] keys;
		final byte[] keyVersions;
		final int isoFid;
		final Map<Integer, StdFile> files = new LinkedHashMap<>();

		Application(final byte keySettings1, final byte keySettings2, final int isoFid) {
			this.keySettings1 = keySettings1;
			this.keySettings2 = keySettings2;
			this.isoFid = isoFid;
			keys = new byte[keySettings2 & 0x0F][];
			Arrays.setAll(keys, i -> new byte[16]);
			keyVersions = new byte[keys.length];
		}

		/**
		 * Only bit 7 is read here. A 3K3DES application (bits 7-6 = 01 on a real DESFire EV1) is
		 * treated as TDES with 16-byte keys in this stub.
		 */
		boolean isAes() {
			return (keySettings2 & 0x80) != 0;
		}
	}

	private static final class StdFile {
		byte commSettings;
		byte[] accessRights;
		final byte[] data;

		StdFile(final byte commSettings, final byte[] accessRights, final int size) {
			this.commSettings = commSettings;
			this.accessRights = accessRights;
			data = new byte[size];
		}
	}

	/**
	 * An exchange under way, named by the instruction that began it: a native authentication
	 * (keyNo, RndB, E(RndB)), frames still to send (AF, frames), an ISO challenge (84, RPICC1) or
	 * an ISO external authentication (82, keyNo, RPCD1).
	 */
	private static final class Exchange {
		final byte ins;
		final int keyNo;
		final byte[] random, data;

		Exchange(final byte ins, final int keyNo, final byte[] random, final byte[] data) {
			this.ins = ins;
			this.keyNo = keyNo;
			this.random = random;
			this.data = data;
		}
	}

	private final Tag tag;
	private final AtomicInteger keepAliveCount = new AtomicInteger();
	private final Application picc = new Application((byte) 0x0F, (byte) 0x01, -1);
	private final Map<Integer, Application> applications = new LinkedHashMap<>();
	private Application selected = picc;
	private int authKeyNo = -1;
	private boolean sessionAes;
	private byte[] sessionKey;
	private Exchange exchange;

	public DESFireEV1Card(final byte[] uid) {
		final INfcTag service = (INfcTag) Proxy.newProxyInstance(
				INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class }, this);
		tag = new Tag(uid, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() },
				SERVICE_HANDLE, 0L, service);
	}

	/**
	 * The card that made the given Tag.
	 */
	public static DESFireEV1Card of(final Tag tag) {
		return (DESFireEV1Card) Proxy.getInvocationHandler(tag.getTagService());
	}

	public Tag getTag() {
		return tag;
	}

	/**
	 * How often the NFC service was asked to connect, as the keep-alive does.
	 */
	public int getKeepAliveCount() {
		return keepAliveCount.get();
	}

	/**
	 * The NFC service of the Tag: it is always up to date, counts connect calls and answers the
	 * return type's default to anything else.
	 */
	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args)
			throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		switch (method.getName()) {
		// Unlike Android's NFC service, connect here opens nothing: it only counts and answers 0.
		// Every other call gets false, 0 or null.
		case "isTagUpToDate":
			return true;
		case "connect":
			keepAliveCount.incrementAndGet();
			return 0;
		default:
			final Class<?> type = method.getReturnType();
			return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0)
					: null;
		}
	}

	/**
	 * Answers one APDU: native commands (CLA 90) end in 91 and a status, ISO ones (CLA 00) in a
	 * status word.
	 */
	public synchronized byte[] transceive(final byte[] apdu) {
		final Exchange previous = exchange;
		exchange = null;
		final boolean iso = apdu[0] == 0;
		try {
			final byte[] data = apdu.length > 5
					? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : NONE;
			if (iso) {
				return concat(iso(apdu[1], apdu[2], apdu[3], data, previous),
						new byte[] { (byte) 0x90, 0 });
			}
			return command(apdu[1], data, previous);
		} catch (final Status status) {
			return status.sw;
		}
	}

	private byte[] command(final byte ins, final byte[] data, final Exchange previous)
			throws Status {
		switch (ins) {
		case ADDITIONAL_FRAME:
			return additionalFrame(data, previous);
		case 0x5A:
			require(data.length == 3, LENGTH_ERROR);
			select(application(number(data, 0, 3)));
			return answer(NONE);
		case 0x6A:
			return applicationIds();
		case 0x45:
			return answer(new byte[] { selected.keySettings1, selected.keySettings2 });
		case 0x64:
			require(data.length == 1, LENGTH_ERROR);
			return answer(new byte[] { selected.keyVersions[keyNo(data[0])] });
		case (byte) 0xCA:
			return createApplication(data);
		case (byte) 0xDA:
			return deleteApplication(data);
		case (byte) 0xFC:
			require(selected == picc && authKeyNo == 0, PERMISSION_DENIED);
			applications.clear();
			endAuthentication();
			return answer(NONE);
		case (byte) 0xAA:
		case 0x1A:
			return authenticate(ins, data);
		case (byte) 0xC4:
			return changeKey(data);
		case (byte) 0xCD:
			return createStdFile(data);
		case (byte) 0xDF:
			require(data.length == 1, LENGTH_ERROR);
			checkFileManagement();
			file(data[0]);
			selected.files.remove((int) data[0]);
			return answer(NONE);
		case (byte) 0xF5:
			require(data.length == 1, LENGTH_ERROR);
			final StdFile file = file(data[0]);
			return answer(concat(new byte[] { 0, file.commSettings }, file.accessRights,
					little(file.data.length, 3)));
		case 0x5F:
			return changeFileSettings(data);
		case (byte) 0xBD:
			return readData(data);
		case 0x3D:
			return writeData(data);
		default:
			throw fail(ILLEGAL_COMMAND);
		}
	}

	/**
	 * The next frame of a long answer, or the second step of a native authentication.
	 */
	private byte[] additionalFrame(final byte[] data, final Exchange previous) throws Status {
		require(previous != null, ILLEGAL_COMMAND);
		if (previous.ins == ADDITIONAL_FRAME) {
			return answer(previous.data);
		}
		require(previous.ins == (byte) 0xAA || previous.ins == 0x1A, ILLEGAL_COMMAND);
		final boolean aes = previous.ins == (byte) 0xAA;
		final byte[] key = selected.keys[previous.keyNo];
		final int n = previous.random.length;
		require(data.length == 2 * n, LENGTH_ERROR);
		final byte[] plain = crypt(Cipher.DECRYPT_MODE, aes, key, previous.data, data);
		require(Arrays.equals(Arrays.copyOfRange(plain, n, 2 * n), rotateLeft(previous.random)),
				AUTHENTICATION_ERROR);
		final byte[] rndA = Arrays.copyOf(plain, n);
		final byte[] answer = crypt(Cipher.ENCRYPT_MODE, aes, key,
				Arrays.copyOfRange(data, n, 2 * n), rotateLeft(rndA));
		final boolean halvesEqual = Arrays.equals(Arrays.copyOf(key, 8),
				Arrays.copyOfRange(key, 8, 16));
		authenticated(previous.keyNo, aes, sessionKey(rndA, previous.random, aes, halvesEqual));
		return answer(answer);
	}

	/**
	 * First step of a native authentication: E(RndB) with the key, zero IV.
	 */
	private byte[] authenticate(final byte ins, final byte[] data) throws Status {
		endAuthentication();
		require(data.length == 1, LENGTH_ERROR);
		final int keyNo = keyNo(data[0]);
		final boolean aes = ins == (byte) 0xAA;
		require(aes == selected.isAes(), AUTHENTICATION_ERROR);
		final byte[] rndB = random(aes ? 16 : 8);
		final byte[] encRndB = crypt(Cipher.ENCRYPT_MODE, aes, selected.keys[keyNo], null, rndB);
		exchange = new Exchange(ins, keyNo, rndB, encRndB);
		return concat(encRndB, new byte[] { (byte) 0x91, ADDITIONAL_FRAME });
	}

	private byte[] applicationIds() throws Status {
		require(selected == picc, PERMISSION_DENIED);
		final ByteArrayOutputStream ids = new ByteArrayOutputStream();
		for (final int aid : applications.keySet()) {
			ids.writeBytes(little(aid, 3));
		}
		return answer(ids.toByteArray());
	}

	/**
	 * The cryptogram is deciphered with the session key; its layout depends on the key's cipher
	 * and on whether the key changed is the authenticated one.
	 */
	private byte[] changeKey(final byte[] data) throws Status {
		require(sessionKey != null, PERMISSION_DENIED);
		require(data.length > 1, LENGTH_ERROR);
		final int keyNo = keyNo(data[0]);
		require(authKeyNo == 0 || keyNo == authKeyNo, PERMISSION_DENIED);
		final byte[] plain = crypt(Cipher.DECRYPT_MODE, sessionAes, sessionKey, null,
				Arrays.copyOfRange(data, 1, data.length));
		final byte[] command = { (byte) 0xC4, data[0] };
		byte[] newKey = Arrays.copyOf(plain, 16);
		byte version = selected.keyVersions[keyNo];
		if (selected.isAes()) {
			version = plain[16];
			require(Arrays.equals(crc(command, newKey, new byte[] { version }),
					Arrays.copyOfRange(plain, 17, 21)), INTEGRITY_ERROR);
			if (keyNo != authKeyNo) {
				newKey = xor(newKey, selected.keys[keyNo]);
				require(Arrays.equals(crc(newKey), Arrays.copyOfRange(plain, 21, 25)),
						INTEGRITY_ERROR);
			}
		} else {
			require(Arrays.equals(crc(command, newKey), Arrays.copyOfRange(plain, 16, 20)),
					INTEGRITY_ERROR);
		}
		selected.keys[keyNo] = newKey;
		selected.keyVersions[keyNo] = version;
		if (keyNo == authKeyNo) {
			endAuthentication();
		}
		return answer(NONE);
	}

	private byte[] changeFileSettings(final byte[] data) throws Status {
		require(data.length == 4, LENGTH_ERROR);
		final StdFile file = file(data[0]);
		require(access(file.accessRights[0] & 0x0F) != DENIED, PERMISSION_DENIED);
		file.commSettings = data[1];
		file.accessRights = Arrays.copyOfRange(data, 2, 4);
		return answer(NONE);
	}

	private byte[] createApplication(final byte[] data) throws Status {
		require(selected == picc && ((picc.keySettings1 & 0x04) != 0 || authKeyNo == 0),
				PERMISSION_DENIED);
		final boolean isoIds = data.length > 4 && (data[4] & 0x20) != 0;
		require(data.length >= (isoIds ? 7 : 5), LENGTH_ERROR);
		final int aid = number(data, 0, 3);
		require(!applications.containsKey(aid), DUPLICATE_ERROR);
		applications.put(aid, new Application(data[3], data[4], isoIds ? number(data, 5, 2) : -1));
		return answer(NONE);
	}

	private byte[] createStdFile(final byte[] data) throws Status {
		require(data.length == 9, LENGTH_ERROR);
		checkFileManagement();
		require(!selected.files.containsKey((int) data[0]), DUPLICATE_ERROR);
		selected.files.put((int) data[0], new StdFile(data[3], Arrays.copyOfRange(data, 4, 6),
				number(data, 6, 3)));
		return answer(NONE);
	}

	private byte[] deleteApplication(final byte[] data) throws Status {
		require(data.length == 3, LENGTH_ERROR);
		final int aid = number(data, 0, 3);
		final Application application = application(aid);
		require(authKeyNo == 0 && (selected == picc || selected == application),
				PERMISSION_DENIED);
		applications.remove(aid);
		if (selected == application) {
			select(picc);
		}
		return answer(NONE);
	}

	/**
	 * Reads are plain. A length of 0 reads to the end of the file.
	 */
	private byte[] readData(final byte[] data) throws Status {
		// A real DESFire EV1 MACs or enciphers ReadData answers for files with communication
		// settings 1 or 3; this stub always answers plain.
		require(data.length == 7, LENGTH_ERROR);
		final StdFile file = file(data[0]);
		require(access(file.accessRights[1] >> 4 & 0x0F, file.accessRights[0] >> 4 & 0x0F) != DENIED,
				PERMISSION_DENIED);
		final int size = file.data.length;
		final int offset = number(data, 1, 3);
		require(offset <= size, BOUNDARY_ERROR);
		final int length = number(data, 4, 3) == 0 ? size - offset : number(data, 4, 3);
		require(offset + length <= size, BOUNDARY_ERROR);
		return answer(Arrays.copyOfRange(file.data, offset, offset + length));
	}

	/**
	 * A write with the authenticated key to an enciphered file carries E(data || CRC, padded)
	 * under the session key; any other write is plain.
	 */
	private byte[] writeData(final byte[] data) throws Status {
		require(data.length >= 7, LENGTH_ERROR);
		final StdFile file = file(data[0]);
		final int access = access(file.accessRights[1] & 0x0F, file.accessRights[0] >> 4 & 0x0F);
		require(access != DENIED, PERMISSION_DENIED);
		final int offset = number(data, 1, 3);
		final int length = number(data, 4, 3);
		byte[] payload = Arrays.copyOfRange(data, 7, data.length);
		if (access == KEYED && file.commSettings == 3) {
			final byte[] plain = crypt(Cipher.DECRYPT_MODE, sessionAes, sessionKey, null, payload);
			payload = Arrays.copyOf(plain, length);
			require(Arrays.equals(crc(new byte[] { 0x3D }, Arrays.copyOf(data, 7), payload),
					Arrays.copyOfRange(plain, length, length + 4)), INTEGRITY_ERROR);
		}
		require(payload.length == length, LENGTH_ERROR);
		require(offset + length <= file.data.length, BOUNDARY_ERROR);
		System.arraycopy(payload, 0, file.data, offset, length);
		return answer(NONE);
	}

	private byte[] iso(final byte ins, final byte p1, final byte p2, final byte[] data,
			final Exchange previous) throws Status {
		switch (ins) {
		case (byte) 0xA4:
			if (p1 != 0 || p2 != 0) {
				throw ISO_WRONG_P1_P2;
			}
			for (final Application application : applications.values()) {
				if (data.length == 2 && application.isoFid == ((data[0] & 0xFF) << 8 | data[1] & 0xFF)) {
					select(application);
					return NONE;
				}
			}
			throw ISO_FILE_NOT_FOUND;
		case (byte) 0x84:
			exchange = new Exchange(ins, -1, random(16), null);
			return exchange.random;
		case (byte) 0x82: {
			endAuthentication();
			final int keyNo = isoKeyNo(p1, p2);
			if (previous == null || previous.ins != (byte) 0x84 || data.length != 32) {
				throw ISO_WRONG_CRYPTOGRAM;
			}
			final byte[] plain = crypt(Cipher.DECRYPT_MODE, true, selected.keys[keyNo], null, data);
			if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), previous.random)) {
				throw ISO_WRONG_CRYPTOGRAM;
			}
			exchange = new Exchange(ins, keyNo, Arrays.copyOf(plain, 16), null);
			return NONE;
		}
		case (byte) 0x88: {
			final int keyNo = isoKeyNo(p1, p2);
			if (previous == null || previous.ins != (byte) 0x82 || previous.keyNo != keyNo
					|| data.length != 16) {
				throw ISO_WRONG_CRYPTOGRAM;
			}
			final byte[] rpicc2 = random(16);
			authenticated(keyNo, true, sessionKey(previous.random, rpicc2, true, false));
			return crypt(Cipher.ENCRYPT_MODE, true, selected.keys[keyNo], null,
					concat(rpicc2, data));
		}
		default:
			throw ISO_UNKNOWN_INSTRUCTION;
		}
	}

	/**
	 * ISO authentication takes P1 09 (AES) and an AES key number in P2.
	 */
	private int isoKeyNo(final byte p1, final byte p2) throws Status {
		if (p1 != 0x09 || !selected.isAes() || p2 < 0 || p2 >= selected.keys.length) {
			throw ISO_WRONG_P1_P2;
		}
		return p2;
	}

	/**
	 * A successful answer, in frames of 59 bytes when it is longer.
	 */
	private byte[] answer(final byte[] data) {
		if (data.length <= FRAME_SIZE) {
			return concat(data, new byte[] { (byte) 0x91, 0 });
		}
		exchange = new Exchange(ADDITIONAL_FRAME, -1, null,
				Arrays.copyOfRange(data, FRAME_SIZE, data.length));
		return concat(Arrays.copyOf(data, FRAME_SIZE),
				new byte[] { (byte) 0x91, ADDITIONAL_FRAME });
	}

	/**
	 * The access that the given rights (key numbers) allow: through the authenticated key, free
	 * (E) or none (F, or a key that is not authenticated).
	 */
	private int access(final int... rights) {
		int access = DENIED;
		for (final int right : rights) {
			if (right == authKeyNo) {
				return KEYED;
			}
			if (right == 0x0E) {
				access = FREE;
			}
		}
		return access;
	}

	private Application application(final int aid) throws Status {
		final Application application = aid == 0 ? picc : applications.get(aid);
		require(application != null, APPLICATION_NOT_FOUND);
		return application;
	}

	private void authenticated(final int keyNo, final boolean aes, final byte[] key) {
		authKeyNo = keyNo;
		sessionAes = aes;
		sessionKey = key;
	}

	/**
	 * Files are managed in an application, with its key 0 unless its settings make it free.
	 */
	private void checkFileManagement() throws Status {
		require(selected != picc && ((selected.keySettings1 & 0x04) != 0 || authKeyNo == 0),
				PERMISSION_DENIED);
	}

	private void endAuthentication() {
		authenticated(-1, false, null);
	}

	private StdFile file(final byte fileNo) throws Status {
		final StdFile file = selected.files.get((int) fileNo);
		require(file != null, FILE_NOT_FOUND);
		return file;
	}

	private int keyNo(final byte keyNo) throws Status {
		require(keyNo >= 0 && keyNo < selected.keys.length, PARAMETER_ERROR);
		return keyNo;
	}

	private void select(final Application application) {
		selected = application;
		endAuthentication();
	}

	private static Status fail(final byte code) {
		return new Status(0x91, code);
	}

	private static void require(final boolean condition, final byte code) throws Status {
		if (!condition) {
			throw fail(code);
		}
	}

	/**
	 * AES or TDES in CBC mode without padding; a null IV is the zero IV. A 16-byte TDES key is
	 * used as K1 K2 K1.
	 */
	private static byte[] crypt(final int mode, final boolean aes, final byte[] key,
			final byte[] iv, final byte[] data) throws Status {
		try {
			final Cipher cipher = Cipher.getInstance(aes ? "AES/CBC/NoPadding"
					: "DESede/CBC/NoPadding");
			final SecretKeySpec keySpec = aes ? new SecretKeySpec(key, "AES")
					: new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede");
			cipher.init(mode, keySpec,
					new IvParameterSpec(iv == null ? new byte[aes ? 16 : 8] : iv));
			return cipher.doFinal(data);
		} catch (final GeneralSecurityException e) {
			throw fail(LENGTH_ERROR);
		}
	}

	/**
	 * DESFire CRC32 of the parts: the complement of CRC32, least significant byte first.
	 */
	private static byte[] crc(final byte[]... parts) {
		final CRC32 crc = new CRC32();
		for (final byte[] part : parts) {
			crc.update(part);
		}
		return little((int) ~crc.getValue(), 4);
	}

	private static byte[] concat(final byte[]... parts) {
		final ByteArrayOutputStream result = new ByteArrayOutputStream();
		for (final byte[] part : parts) {
			result.writeBytes(part);
		}
		return result.toByteArray();
	}

	/**
	 * The number in length bytes, least significant first.
	 */
	private static byte[] little(final int value, final int length) {
		final byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			result[i] = (byte) (value >> 8 * i);
		}
		return result;
	}

	/**
	 * The number stored in data from offset on, least significant byte first.
	 */
	private static int number(final byte[] data, final int offset, final int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = value << 8 | data[offset + i] & 0xFF;
		}
		return value;
	}

	private static byte[] random(final int length) {
		final byte[] random = new byte[length];
		RND.nextBytes(random);
		return random;
	}

	private static byte[] rotateLeft(final byte[] data) {
		final byte[] result = Arrays.copyOfRange(data, 1, data.length + 1);
		result[data.length - 1] = data[0];
		return result;
	}

	/**
	 * Session key: a 0-3, b 0-3, then a and b 12-15 (AES) or 4-7 (TDES), or for a TDES key whose
	 * halves are equal the first 8 bytes twice.
	 */
	private static byte[] sessionKey(final byte[] a, final byte[] b, final boolean aes,
			final boolean halvesEqual) {
		final int second = aes ? 12 : 4;
		final byte[] key = new byte[16];
		System.arraycopy(a, 0, key, 0, 4);
		System.arraycopy(b, 0, key, 4, 4);
		if (halvesEqual && !aes) {
			System.arraycopy(key, 0, key, 8, 8);
		} else {
			System.arraycopy(a, second, key, 8, 4);
			System.arraycopy(b, second, key, 12, 4);
		}
		return key;
	}

	private static byte[] xor(final byte[] a, final byte[] b) {
		final byte[] result = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = (byte) (a[i] ^ b[i]);
		}
		return result;
	}
}
