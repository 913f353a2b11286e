/*
 * Carries the outcome of an authentication for one key number: success is judged only by whether a
 * session key is present, so the one-argument constructor gives a failed result that success can
 * complete later.
 */
package org.alnovel.mobile.nfc.utils;

public class AuthenticationResult {
    private byte[] sessionKey;

    private byte[] apdur;

    private byte keyNum;

    public AuthenticationResult(byte keyNum) {
        this(keyNum, null, null);
    }

    public AuthenticationResult(byte keyNum, byte[] sessionKey, byte[] apdur) {
        this.sessionKey = sessionKey;
        this.apdur = apdur;
        this.keyNum = keyNum;
    }

    public byte[] getApdur() {
        return apdur;
    }

    public byte getKeyNum() {
        return keyNum;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public boolean isSuccessful() {
        return sessionKey != null;
    }

    public void success(byte[] sessionKey, byte[] apdur) {
        this.apdur = apdur;
        this.sessionKey = sessionKey;
    }
}
