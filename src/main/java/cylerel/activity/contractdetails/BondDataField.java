package cylerel.activity.contractdetails;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cylerel.app.R;
import fields.FieldIds;
import fields.FieldSet;
import strings.ResourceStrings;

/** A bond's data shown in a bond panel: the record field it comes from and its label. */
public enum BondDataField {
    ISSUER(FieldIds.BOND_ISSUER, R.string.BOND_ISSUER),
    COUPON(FieldIds.BOND_COUPON, R.string.BOND_COUPON),
    MATURITY(FieldIds.BOND_MATURITY, R.string.BOND_MATURITY),
    RATINGS(FieldIds.BOND_RATINGS, R.string.BOND_RATINGS),
    CALLABLE(FieldIds.BOND_CALLABLE, R.string.BOND_CALLABLE),
    PUTTABLE(FieldIds.BOND_PUTTABLE, R.string.BOND_PUTTABLE),
    CONVERTIBLE(FieldIds.BOND_CONVERTIBLE, R.string.BOND_CONVERTIBLE);

    /** The bond's features (boolean fields), the bond features section's rows. */
    public static final List<BondDataField> FEATURES = Collections.unmodifiableList(Arrays.asList(CALLABLE, PUTTABLE, CONVERTIBLE));

    /** What the order ticket shows of a bond. */
    public static final List<BondDataField> ORDER_ENTRY_DESCRIPTION = Collections.unmodifiableList(Arrays.asList(ISSUER, COUPON, MATURITY, RATINGS));

    /** The general bond section: its reduced (collapsed) and extended lists. */
    public static final List<BondDataField> GENERAL_REDUCED = Collections.unmodifiableList(Arrays.asList(COUPON, MATURITY));
    public static final List<BondDataField> GENERAL_EXTENDED = Collections.unmodifiableList(Arrays.asList(COUPON, MATURITY, RATINGS));

    /** The bond description section's lists; the record's issuer leads both (a null record: the bond's usual fields). */
    public static List<BondDataField> descriptionSectionReducedList(control.Record record) {
        return Collections.singletonList(ISSUER);
    }

    public static List<BondDataField> descriptionSectionExtendedList(control.Record record) {
        return Collections.unmodifiableList(Arrays.asList(ISSUER, RATINGS));
    }

    private final int m_fieldId;
    private final int m_labelRes;

    BondDataField(int fieldId, int labelRes) {
        m_fieldId = fieldId;
        m_labelRes = labelRes;
    }

    public int fieldId() {
        return m_fieldId;
    }

    public String label() {
        return ResourceStrings.getString(m_labelRes);
    }

    /** The market-data fields to request for the given bond data. */
    public static FieldSet createFlagsList(List<BondDataField> fields) {
        Integer[] ids = new Integer[fields.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = fields.get(i).m_fieldId;
        }
        return new FieldSet(ids);
    }
}
