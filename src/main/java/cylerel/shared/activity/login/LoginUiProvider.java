package cylerel.shared.activity.login;

/**
 * What the login logic needs from the screen: showing a dialog by id and a short message (the
 * demo login's DemoLoginLogic.LoginUiProvider, under the name the dialogs use).
 */
public interface LoginUiProvider extends DemoLoginLogic.LoginUiProvider {
}
