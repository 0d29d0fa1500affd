package login;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * Asks the server to switch the session's access mode: type "RW" with the mode as the request's
 * only value (ControlFlags.READ_WRITE or READ_ONLY).
 */
public class ReadWriteSwitchMessage extends BaseRequest {
    public static final String TYPE = "RW";
    public final int mode;

    public ReadWriteSwitchMessage(int mode) {
        super(TYPE);
        this.mode = mode;
        addField(AccountFields.VALUE.of(mode));
    }
}
