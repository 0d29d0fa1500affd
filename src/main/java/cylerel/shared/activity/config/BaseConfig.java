package cylerel.shared.activity.config;

/**
 * Session-wide configuration switches. oneTimeSubAccount: the user picked a sub-account for this
 * session only (it is not remembered); a new login resets it.
 */
public class BaseConfig {

    public static volatile boolean s_oneTimeSubAccount;

    public static void setOneTimeSubAccount(boolean oneTime) {
        s_oneTimeSubAccount = oneTime;
    }
}
