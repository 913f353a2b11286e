/*
 * Wraps one AES key for CBC encryption and decryption without padding, with an IV kept between
 * calls. Each enc or dec call builds a fresh Cipher from the current IV, so chaining across calls
 * needs setIV or updateIV first.
 */
package org.alnovel.mobile.nfc.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    private static final String TAG = "AES";

    private SecretKeySpec secretKey;

    private byte[] iv;

    public static final byte[] DEFAULT_IV = new byte[16];

    public AES(byte[] key) {
        secretKey = new SecretKeySpec(key, "AES");
        // Cloned so that updateIV, which writes into this array, never alters the shared zero
        // constant.
        this.iv = DEFAULT_IV.clone();
    }

    public byte[] dec(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(this.iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] enc(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(this.iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setIV(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Overwrites the current IV in place from index 0; shorter data leaves the tail bytes
     * unchanged, and null is ignored.
     */
    public void updateIV(byte[] data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            iv[i] = data[i];
        }
    }
}
