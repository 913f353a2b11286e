/*
 * Checks an AES CMAC implementation against fixed key, IV, APDU and expected MAC vectors given as
 * hex strings. main feeds each vector to test, which converts hex to bytes, calls calculateCMAC
 * and compares the hex result, stopping at the first mismatch with a RuntimeException.
 */
package org.alnovel.mobile.nfc.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCmacTest {

    public static void main(final String args[]) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        AESCmacTest test = new AESCmacTest();

        // Utils.toHexString of 16 zero bytes gives 32 zero digits, a zero IV; the second IV begins
        // with the first vector's expected MAC 7D4831403B10FA40, and the fourth with the third's.
        test.test("CB45D8074BD262A526782FEF5049B5D5", Utils.toHexString(new byte[16]), "45", "7D4831403B10FA40");
        test.test("CB45D8074BD262A526782FEF5049B5D5", "7D37AEF6276F35936E65807D81D0139D", "0F8400", "C5D5E829E923C3B5");
        test.test("0AAF803DD2A6252D851B69B9E4F63801", "A6589DC8FC47D2E4F37AF645C3EBA07D", "BD03000000150000", "CB9E26FB8175742B");
        test.test("0AAF803DD2A6252D851B69B9E4F63801", "CB9E26FB8175742BA56843906C883F50", "0102030405060708090A0B0C0D0E0F10111213141500", "DF5C0EA3D6331E4F");
        test.test("0AAF803DD2A6252D851B69B9E4F63801", Utils.toHexString(new byte[16]), "3D030000001500000102030405060708090A0B0C0D0E0F101112131415", "BEF5B687604234F7");
    }

    public byte[] calculateCMAC(byte[] key, byte[] iv, byte[] apdu) throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // A new instance per call, so no state carries between vectors; every expected value is 8
        // bytes, 16 hex digits.
        AESCmac aescmac = new AESCmac(8);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        aescmac.init(keySpec, ivSpec);
        return aescmac.calculateHash(apdu);
    }

    private void test(String key, String iv, String apdu, String expected) throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        byte[] cmac = calculateCMAC(Utils.hexStringToByteArray(key),
                Utils.hexStringToByteArray(iv),
                Utils.hexStringToByteArray(apdu));

        String cmacValue = Utils.toHexString(cmac);

        // equalsIgnoreCase because toHexString emits lowercase digits while the vectors are
        // uppercase.
        if (!cmacValue.equalsIgnoreCase(expected)) {
            throw new RuntimeException(String.format("Calculed CMAC is not the expected one: %s != %s", cmacValue, expected));
        }

        System.out.println();
        System.out.println(apdu + " -> " + cmacValue.toUpperCase() + " OK!");
    }
}
