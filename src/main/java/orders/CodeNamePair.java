package orders;

/**
 * Pairs a numeric code with a name.
 *
 */
public class CodeNamePair {
    /**
     * Fields are final and there is no equals override, so pairs compare by identity.
     */
    public final int code;
    public final String name;

    public CodeNamePair(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

}
