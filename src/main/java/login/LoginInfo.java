package login;

import fields.AccountFields;

import messages.AccountMessage;

/**
 * What the server said about the session when the login was accepted (the 35=A reply): the user,
 * the enabled features (comma-separated ControlFlags names), the accounts, the session token and
 * the upgrade notice ("n" normal, "f" forced, "sn" silent; see UpgradeTypes). Values the reply does
 * not carry stay null, 0 or false.
 */
public class LoginInfo {
    public String userName;
    public String features;
    public String accountList;
    public String sessionToken;
    public long serverTime;
    public boolean readOnly;
    public String serverName;
    public String upgradeType;
    public String upgradeMessage;
    public String upgradeUrl;
    public int heartbeatInterval;
    public int heartbeatTimeout;
    public boolean reconnect;
    public String waterMark;
    public int snapshotRefreshTimeout;
    public int refreshTimeout;
    public boolean whiteLabeledUser;
    public String shortName;
    public String name;
    public String logoUrl;

    /** The values of an accepted login reply. */
    public static LoginInfo fromReply(AccountMessage reply) {
        LoginInfo info = new LoginInfo();
        info.userName = AccountFields.USER_NAME.getString(reply);
        info.features = AccountFields.FEATURES.getString(reply);
        info.accountList = AccountFields.ACCOUNT_LIST.getString(reply);
        info.sessionToken = AccountFields.SESSION_TOKEN.getString(reply);
        Long time = AccountFields.SERVER_TIME.getLong(reply);
        info.serverTime = time != null ? time : 0L;
        return info;
    }

    public String userName() { return userName; }

    public String features() { return features; }

    public String accountList() { return accountList; }

    public String sessionToken() { return sessionToken; }

    public long serverTime() { return serverTime; }

    public boolean readOnly() { return readOnly; }

    public String serverName() { return serverName; }

    public String upgradeType() { return upgradeType; }

    public String upgradeMessage() { return upgradeMessage; }

    public String upgradeUrl() { return upgradeUrl; }

    public int heartbeatInterval() { return heartbeatInterval; }

    public int heartbeatTimeout() { return heartbeatTimeout; }

    public boolean reconnect() { return reconnect; }

    public String waterMark() { return waterMark; }

    public int snapshotRefreshTimeout() { return snapshotRefreshTimeout; }

    public int refreshTimeout() { return refreshTimeout; }

    public boolean whiteLabeledUser() { return whiteLabeledUser; }

    public String shortName() { return shortName; }

    public String name() { return name; }

    public String logoUrl() { return logoUrl; }

    /** A one-line description for the log (no token). */
    public String summary() {
        return "user=" + (userName == null ? null : privacy.MaskUtils.mask(userName)) + ", features=" + features
                + ", accounts=" + (accountList == null ? 0 : accountList.split(",").length);
    }
}
