package com.connection.auth2;

/** The authentication protocol a login offers: its id and version. */
public class AuthProtocol {

    private final int id;
    private final int version;

    public AuthProtocol(int id, int version) {
        this.id = id;
        this.version = version;
    }

    public int getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return id + "." + version;
    }
}
