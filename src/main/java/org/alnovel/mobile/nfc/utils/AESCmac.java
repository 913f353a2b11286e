/*
 * init must run before calculateHash. It builds a one-block AES/ECB encryptor from the key, keeps
 * the IV, and derives the two subkeys by encrypting a zero block and doubling the result once and
 * then twice. calculateHash runs the CBC chain by hand with that encryptor and masks only the
 * final block with a subkey. The cipher, IV and subkeys are shared instance state, so one init
 * serves any number of hashes with the same key and IV.
 */
package org.alnovel.mobile.nfc.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES CMAC (RFC 4493) whose CBC chain starts from the IV given to init instead of zeros. The
 * hash is the first macLength bytes of the 16-byte CMAC.
 */
public class AESCmac {
    private static final int BLOCK_SIZE = 16;

    /**
     * Must be 0 to 16, or the copy at the end of calculateHash throws.
     */
    private final int macLength;

    private Cipher cipher;

    private byte[] iv, k1, k2;

    public AESCmac(int macLength) {
        this.macLength = macLength;
    }

    public void init(SecretKeySpec key, IvParameterSpec ivSpec) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchPaddingException e) {
            // Reported as NoSuchAlgorithmException, which init already declares.
            throw new NoSuchAlgorithmException(e);
        }
        cipher.init(Cipher.ENCRYPT_MODE, key);
        iv = ivSpec.getIV();
        k1 = shiftLeft(encrypt(new byte[BLOCK_SIZE]));
        k2 = shiftLeft(k1);
    }

    public byte[] calculateHash(byte[] data) {
        // The block count rounds up and is at least 1: 0 bytes give 1 block, 20 bytes give 2, and
        // 32 bytes give 2.
        int blocks = Math.max(1, (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
        byte[] last = new byte[BLOCK_SIZE];
        int lastStart = (blocks - 1) * BLOCK_SIZE;
        int lastLength = data.length - lastStart;
        System.arraycopy(data, lastStart, last, 0, lastLength);
        // A full last block is masked with K1. A partial or empty one is padded with 0x80 and then
        // zeros, and masked with K2; 20 bytes leave 4 in the last block, so 0x80 goes at index 4.
        if (lastLength == BLOCK_SIZE) {
            last = Utils.xor(last, k1);
        } else {
            last[lastLength] = (byte) 0x80;
            last = Utils.xor(last, k2);
        }

        // Every block but the last is XORed into the chain and encrypted, one at a time.
        byte[] x = iv;
        byte[] block = new byte[BLOCK_SIZE];
        for (int i = 0; i < blocks - 1; i++) {
            System.arraycopy(data, i * BLOCK_SIZE, block, 0, BLOCK_SIZE);
            x = encrypt(Utils.xor(x, block));
        }
        x = encrypt(Utils.xor(x, last));

        byte[] mac = new byte[macLength];
        System.arraycopy(x, 0, mac, 0, macLength);
        return mac;
    }

    private byte[] encrypt(byte[] block) {
        try {
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Doubles a block in GF(2^128): shifts it left by one bit and, when the top bit was set, XORs
     * its last byte with 0x87.
     */
    private static byte[] shiftLeft(byte[] block) {
        byte[] result = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            // Carries the top bit of the next byte into this byte's low bit; the last byte takes
            // 0.
            int next = i + 1 < BLOCK_SIZE ? (block[i + 1] & 0xFF) >>> 7 : 0;
            result[i] = (byte) ((block[i] << 1) | next);
        }
        // Tests the input's top bit, the one the shift drops.
        if ((block[0] & 0x80) != 0) {
            result[BLOCK_SIZE - 1] ^= (byte) 0x87;
        }
        return result;
    }
}
