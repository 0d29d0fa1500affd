package cylerel.activity.exercise;

import control.Record;

import model.BaseColumnModel;

import portfolio.PortfolioPosition;

import rows.PositionRowModel;

/**
 * A row of the option expiration list: an expiration date's header, the separator after its
 * options, or one option position.
 */
public class ExpirationRowItem extends BaseColumnModel implements PositionRowModel {
    private final String m_title;
    private final PortfolioPosition m_position;
    private final boolean m_header;

    private ExpirationRowItem(String title, PortfolioPosition position, boolean header) {
        m_title = title;
        m_position = position;
        m_header = header;
    }

    public static ExpirationRowItem header(String expiry) {
        return new ExpirationRowItem(expiry, null, true);
    }

    public static ExpirationRowItem separator() {
        return new ExpirationRowItem(null, null, false);
    }

    public static ExpirationRowItem position(PortfolioPosition position) {
        return new ExpirationRowItem(null, position, false);
    }

    public boolean isHeader() {
        return m_header;
    }

    public boolean isSeparator() {
        return !m_header && m_position == null;
    }

    /** The header's expiration date. */
    public String title() {
        return m_title;
    }

    /** The option record of a position row (null for headers and separators). */
    @Override
    public Record record() {
        return m_position != null ? m_position.getContract() : null;
    }

    @Override
    public PortfolioPosition getPosition() {
        return m_position;
    }
}
