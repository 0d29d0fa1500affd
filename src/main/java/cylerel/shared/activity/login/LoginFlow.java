package cylerel.shared.activity.login;

/**
 * The login in progress as the async managers see it (AsyncHost.getLoginFlow): they only hand it
 * on; its steps are LoginSubscription's states.
 */
public interface LoginFlow {
}
