package messages;

import fields.AccountFields;

/**
 * The reply to history.StudyConvertRequest: the chart studies in the TradingView chart's indicator
 * form, a JSON array text in TV_STUDIES(6135).
 */
public class ConvertTradingViewStudiesMessage {
    private final AccountMessage m_message;

    public ConvertTradingViewStudiesMessage(AccountMessage message) {
        m_message = message;
    }

    /** The converted indicators (JSON array text), null when the reply has none. */
    public String jsonArray() {
        return AccountFields.TV_STUDIES.getString(m_message);
    }

    @Override
    public String toString() {
        return "ConvertTradingViewStudiesMessage[" + jsonArray() + "]";
    }
}
