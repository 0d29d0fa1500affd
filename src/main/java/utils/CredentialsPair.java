package utils;

/** The login's user name and the user name as originally entered. */
public class CredentialsPair extends ValuePair {

    public CredentialsPair(String userName, String originalUserName) {
        super(userName, originalUserName);
    }
}
