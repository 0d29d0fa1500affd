package com.connection.auth2;

/** A permanent-token (PST) key: its raw key bytes, the user it belongs to and its password hint. */
public class PstKeyData {
    private final byte[] rawData;
    private final String userName;
    private final String password;

    public PstKeyData(byte[] rawData, String userName, String password) {
        this.rawData = rawData == null ? new byte[0] : rawData.clone();
        this.userName = userName;
        this.password = password;
    }

    public byte[] getRawData() {
        return rawData.clone();
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean hasData() {
        return rawData.length > 0;
    }

    @Override
    public String toString() {
        return "PstKeyData[user=" + userName + ", " + rawData.length + " bytes]";
    }
}
