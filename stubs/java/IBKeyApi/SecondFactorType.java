package IBKeyApi;

/**
 * Stand-in for the IB Key SDK's second factor device kinds (the SDK itself is not available).
 * Image tokens are tagged BINGO.
 */
public enum SecondFactorType {
    BINGO
}
