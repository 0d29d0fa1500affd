package res;

/**
 * Each constant holds the generated id of the named string resource.
 */
public abstract class StringIds {
    public static final int STRING_FIRST = R.string.tv_welcome_login_page_quote;
    public static final int STRING_SECOND = R.string.inputDue;
    public static final int STRING_THIRD = R.string.invCount;
    public static final int STRING_FOURTH = R.string.bracketOrderModifyConfirmTitle;
}
