package IBKeyApi;

/**
 * Stand-in for the IB Key SDK's phone kinds (the SDK itself is not available): the kind of phone
 * number a user registers for IB Key.
 */
public enum PhoneType {
    MOBILE,
    MOBILE_WORK,
    MOBILE_OTHER
}
