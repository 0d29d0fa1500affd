package com.connection.auth2;

/** Token bytes and whether they are encrypted for storage or ready to use. */
public class TokenByteData {

    /** STORAGE: encrypted with the device key; PC_READY: plain, ready to present. */
    public enum ENCRYPTION { STORAGE, PC_READY }

    private final byte[] bytes;
    private final ENCRYPTION encryption;

    public TokenByteData(byte[] bytes, ENCRYPTION encryption) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
        this.encryption = encryption;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public ENCRYPTION getEncryption() {
        return encryption;
    }

    public boolean isEmpty() {
        return bytes.length == 0;
    }

    /** The bytes as lowercase hex (how a token value travels in TOKENS). */
    public String toHex() {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public boolean isReady() {
        return encryption == ENCRYPTION.PC_READY;
    }
}
