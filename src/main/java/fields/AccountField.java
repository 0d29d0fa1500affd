package fields;

/** One "tag=value" field of a message. */
public interface AccountField {

    int getTag();

    Object getValue();

    /** Appends "tag=value" and SOH. */
    void appendTo(StringBuffer buffer);
}
