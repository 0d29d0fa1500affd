package com.connection.auth2;

/**
 * The kinds of authentication token a login can present. Each has a bit in the login's token
 * mask (xyzMaskId) and one in the custom login mask (loginCustomMaskId).
 */
public enum XYZSessionTokenType {
    NONE(0L),
    PERM_TOKEN(1L),
    SOFT_TOKEN(2L),
    TST_TOKEN(4L),
    TST_PIN_TOKEN(8L),
    ZENITH_KEY(16L),
    K_IN_MEMORY(32L);

    private final long mask;

    XYZSessionTokenType(long mask) {
        this.mask = mask;
    }

    public long xyzMaskId() {
        return mask;
    }

    /** The same bit, shifted into the upper half of the login mask. */
    public long loginCustomMaskId() {
        return mask << 16;
    }

    public boolean isZenith() {
        return this == ZENITH_KEY;
    }

    public boolean isPermanentOrTstToken() {
        return this == PERM_TOKEN || this == TST_TOKEN || this == TST_PIN_TOKEN;
    }

    public boolean isPermanentToken() {
        return this == PERM_TOKEN;
    }

    public boolean isSoft() {
        return this == SOFT_TOKEN;
    }

    /** The type whose mask bit is set in the mask (the lowest one); NONE when none. */
    public static XYZSessionTokenType byXyzMaskId(long mask) {
        for (XYZSessionTokenType t : values()) {
            if (t != NONE && (mask & t.mask) != 0) {
                return t;
            }
        }
        return NONE;
    }
}
