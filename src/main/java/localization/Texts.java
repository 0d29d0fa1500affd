package localization;

import cylerel.app.R;
import strings.ResourceStrings;

/** Texts the login shows by id, and filling a text's argument place (see ContractStrings.substitute). */
public final class Texts {
    public static final int LOGIN_FAILED = R.string.LOGIN_FAILED;
    public static final int READ_ONLY_LOGIN_FAILED = R.string.READ_ONLY_LOGIN_FAILED;

    private Texts() {
    }

    public static String get(int id) {
        return ResourceStrings.getString(id);
    }

    public static String substitute(String text, String value) {
        return ContractStrings.substitute(text, value);
    }
}
