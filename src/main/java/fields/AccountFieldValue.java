package fields;

/** A field with its tag and value, as a request carries it. */
public class AccountFieldValue implements SharedPair {

    private final AccountFields.FieldSpec spec;
    private final Object value;

    public AccountFieldValue(AccountFields.FieldSpec spec, Object value) {
        this.spec = spec;
        this.value = value;
    }

    public AccountFields.FieldSpec getSpec() {
        return spec;
    }

    @Override
    public int getTag() {
        return spec.getTag();
    }

    @Override
    public Object getValue() {
        return value;
    }

    /** The value as written on the wire. */
    public String getText() {
        return value == null ? null : AccountFields.encode(value);
    }

    @Override
    public void appendTo(StringBuffer buffer) {
        spec.appendTo(buffer, value);
    }

    @Override
    public String toString() {
        return spec.getTag() + "=" + getText();
    }
}
