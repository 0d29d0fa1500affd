package fields;

/**
 * What a trades request asks for: the column fields of the trades (their FieldSet, sent as
 * MD_FIELDS) or CANCEL, which stops the running trades subscription.
 */
public final class FieldKind {
    public static final FieldKind CANCEL = new FieldKind(FieldSet.EMPTY, true);

    public final FieldSet fields;
    public final boolean cancel;

    private FieldKind(FieldSet fields, boolean cancel) {
        this.fields = fields != null ? fields : FieldSet.EMPTY;
        this.cancel = cancel;
    }

    public static FieldKind fromFieldSet(FieldSet fields) {
        return new FieldKind(fields, false);
    }

    public boolean isCancel() {
        return cancel;
    }

    @Override
    public String toString() {
        return cancel ? "CANCEL" : "FieldKind" + fields;
    }
}
