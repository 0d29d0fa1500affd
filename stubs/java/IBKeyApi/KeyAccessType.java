package IBKeyApi;

/**
 * Stand-in for the IB Key SDK's key access kinds (the SDK itself is not available): how a token
 * accessor operation reaches the stored key. Callers only pass it through.
 */
public enum KeyAccessType {
    READ,
    WRITE
}
