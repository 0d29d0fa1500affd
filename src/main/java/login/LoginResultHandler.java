package login;

import commands.Command;

import messages.AccountMessage;

/**
 * The command of one login or logout request: the answer (same request id) goes to the login
 * handler. It is done after the first answer.
 */
public class LoginResultHandler implements Command {
    public final LoginHandler handler;

    public LoginResultHandler(LoginHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onMessage(AccountMessage message) {
        handler.onMessage(message);
    }

    @Override
    public void onError(String error) {
        handler.onError(error);
    }
}
