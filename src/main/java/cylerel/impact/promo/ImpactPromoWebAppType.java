package cylerel.impact.promo;

import cylerel.app.R;

/**
 * The pages of the options trading promotion: the request for options permissions was just sent,
 * or one is still being reviewed; each with its message.
 */
public enum ImpactPromoWebAppType {
    OPTIONS_REQUEST(R.string.promo_options_requested),
    OPTIONS_PENDING(R.string.promo_options_pending);

    private final int m_messageId;

    ImpactPromoWebAppType(int messageId) {
        m_messageId = messageId;
    }

    public int messageId() {
        return m_messageId;
    }
}
