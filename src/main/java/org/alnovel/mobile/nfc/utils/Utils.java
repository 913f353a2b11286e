package org.alnovel.mobile.nfc.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;

public class Utils {

    /**
     * Builds a short APDU as CLA INS P1 P2, then Lc and data only when data is non-null, then Le
     * only when le is non-null. Lc is a single byte, so only the low 8 bits of the data length are
     * written.
     */
    public static byte[] createApduc(byte cla, byte ins, byte p1, byte p2, byte[] data, Byte le) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(cla); // Class (CLA)
        baos.write(ins); // Instruction (INS)
        baos.write(p1); // Parameter 1 (P1)
        baos.write(p2); // Parameter 2 (P2)
        if (data != null)
        {
            baos.write(data.length); // Lc
            baos.write(data); // Command
        }
        if (le != null)
        {
            baos.write(le.byteValue());
        }
        return baos.toByteArray();
    }

    /**
     * Encodes the given string to a byte array using UTF-8 encoding
     * 
     * @param value
     *            The value
     * @return The encoded value as a byte array
     */
    public static byte[] encodeUTF8(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Formats a byte array as an hexadecimal string: "01 23 45..."
     * @param value The value
     */
    public static String formatHex(byte[] value) {
        return formatHex("", toHexString(value));
    }

    /**
     * Formats a byte array as an hexadecimal string: "01 23 45..."
     * 
     * @param prefix The text to prefix
     * @param value The value
     */
    public static String formatHex(String prefix, byte[] value) {
        return formatHex(prefix, toHexString(value));
    }

    /**
     * Formats an hexadecimal string by grouping its digits in pairs: "01 01 04..."
     * 
     * @param prefix The text to prefix
     * @param data The input string
     */
    public static String formatHex(String prefix, String data) {
        StringBuilder builder = new StringBuilder();
        char[] tmp = data.toCharArray();
        // A space goes after every second character and the trailing one is trimmed. For example,
        // "0a0b0" becomes "0A 0B 0".
        for (int i = 0; i < tmp.length; i++) {
            builder.append(tmp[i]);
            if (i % 2 != 0) {
                builder.append(" ");
            }
        }
        return prefix + builder.toString().trim().toUpperCase(Locale.US);
    }

    public static byte[] hexStringToByteArray(String s) {
        // Spaces are stripped before the length check, so "01 2" is rejected as odd while "01 23"
        // gives {0x01, 0x23}.
        s = s.replace(" ", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Bad input string: " + s);
        }
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * True when the first half equals the second half. For example, {1,2,1,2} is true, {1,2,2,1}
     * is false and an empty array is true.
     */
    public static boolean isSymmetric(byte[] data) {
        if (data.length % 2 != 0) {
            return false;
        }
        int size = data.length / 2;

        for (int i = 0; i < size; i++) {
            if (data[i] != data[size + i]) {
                return false;
            }
        }

        return true;
    }

    public static int lengthOf(byte[] data) {
        return data == null ? 0 : data.length;
    }

    public static byte[] newPaddedArray(int len) {
        return newPaddedArray(len, 16);
    }

    /**
     * Rounds len up to the next multiple of blockSize. For example, 20 with 16 gives 32, and 0
     * gives an empty array.
     */
    public static byte[] newPaddedArray(int len, int blockSize) {
        int mod = len % blockSize;
        return new byte[mod == 0 ? len : len + blockSize - mod];
    }

    /**
     * Reverses the order of the bytes of the given length in the specified value. For example, reversing (2, 0x0A0B)
     * results in {0B, 0A}
     */
    public static byte[] reverse(int len, int value) {
        // An int holds at most 4 bytes. Bytes come out least significant first, and len 0 yields
        // an empty array.
        if (len < 0 || len > 4) {
            throw new IllegalArgumentException("bytes count must be between 0 and 4");
        }
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) ((value >> (i * 8)) & 0xFF);
        }
        return result;
    }

    public static String toHexString(byte[] bytes) {
        int length = bytes.length;
        String result = "";

        for (int i = 0; i < length; i++) {
            // Adding 0x100 forces three hex digits so the substring keeps a leading zero. For
            // example, 0x05 becomes "105" and then "05".
            result += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
        }

        return result;
    }

    /**
     * Converts a byte array to a JSON array, or null if the input is null
     */
    public static JSONArray toJSONArray(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (byte val : bytes) {
            // Java bytes are signed, so 0xFF is stored as -1.
            result.put(val);
        }
        return result;
    }

    public static byte[] xor(byte[] value1, byte[] value2) {
        // A null array counts as length 0, so two nulls yield an empty array, while a null paired
        // with a non-empty array throws.
        int len1 = lengthOf(value1);
        int len2 = lengthOf(value2);
        if (len1 != len2) {
            throw new IllegalArgumentException("Can't calculate XOR: the arrays must have the same length");
        }

        byte[] result = new byte[len1];
        for (int i = 0; i < len1; i++) {
            result[i] = (byte) (value1[i] ^ value2[i]);
        }
        return result;
    }
}
