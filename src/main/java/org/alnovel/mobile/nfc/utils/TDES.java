/*
 * Wraps a Triple DES key for CBC encryption and decryption without padding, each call creating a
 * new Cipher from the stored IV, which starts as eight zero bytes.
 */
package org.alnovel.mobile.nfc.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TDES {
    private static final String TAG = "TDES";

    private SecretKeySpec secretKey;

    private byte[] iv;

    public static final byte[] DEFAULT_IV = new byte[8];

    public TDES(byte[] key) {
        secretKey = new SecretKeySpec(key, "DESede");
        // Shared without copying; no method here writes into the IV array, so the constant stays
        // zero.
        this.iv = DEFAULT_IV;
    }

    public byte[] dec(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(this.iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With NoPadding, data must be a multiple of 8 bytes; any cipher failure is rethrown
     * unchecked.
     */
    public byte[] enc(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(this.iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setIV(byte[] iv) {
        this.iv = iv;
    }
}
