package utils;

import fields.AccountField;
import fields.AccountFields;

/**
 * A named column of a column-oriented server table (e.g. the live orders): the tag its values
 * come under, and how one value text becomes a field.
 */
public class FieldColumn {
    public final String canonicalName;
    public final AccountFields.Tag tag;

    public FieldColumn(String canonicalName, AccountFields.Tag tag) {
        this.canonicalName = canonicalName;
        this.tag = tag;
    }

    public int getTagId() {
        return tag.getTagId();
    }

    /** The field for one value of this column; null for a null value. */
    public AccountField parse(String value) {
        return value == null ? null : tag.parse(value);
    }
}
