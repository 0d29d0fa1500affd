package keyerror;

import IBKeyApi.KeyCallbackError;

/**
 * An IB Key error with the texts the user sees for it: a subclass maps each error to a title,
 * a description and whether the user can retry.
 */
public abstract class KeyErrorInfo {
    public final KeyCallbackError error;

    public KeyErrorInfo(KeyCallbackError error) {
        this.error = error;
    }

    public abstract boolean isRecoverable(KeyCallbackError status);

    public abstract String getTitle(KeyCallbackError status);

    public abstract String getDescription(KeyCallbackError status);

    public KeyCallbackError getError() {
        return error;
    }

    public boolean isRecoverable() {
        return isRecoverable(error);
    }

    public String getTitle() {
        return getTitle(error);
    }

    public String getDescription() {
        return getDescription(error);
    }

    /** Title and description as one text, for places that show a single message. */
    public String toMessage() {
        return getTitle() + "\n" + getDescription();
    }

    @Override
    public String toString() {
        return "KeyErrorInfo[" + error + "]";
    }
}
