/*
 * Holds one fixed row for the trade info table, built from a TradeRowItemBuilder. The builder
 * takes the title, text, privacy mode and hidden flag in its constructor, and takes enabled and
 * width through chained setters. The item's constructor reads each value through the builder's
 * static getters, so changing the builder later does not touch an item already built. The label
 * and value map to title and text, and width also serves as the dialog id.
 */
package cylerel.activity.trades;

import cylerel.shared.ui.component.PrivacyDisplayMode;

public class TradeRowItem extends InfoTable.InfoRow {
    public final String title;
    public final PrivacyDisplayMode privacyMode;
    public final CharSequence text;
    public final boolean hidden;
    /**
     * False unless setEnabled(true) was called on the builder.
     */
    public final boolean enabled;
    /**
     * Null unless the builder's setWidth was called; getWidth and getDialogId both return it.
     */
    public final Integer width;

    public TradeRowItem(TradeRowItemBuilder builder) {
        title = TradeRowItemBuilder.getTitle(builder);
        text = TradeRowItemBuilder.getText(builder);
        privacyMode = TradeRowItemBuilder.getPrivacyMode(builder);
        hidden = TradeRowItemBuilder.isHidden(builder);
        enabled = TradeRowItemBuilder.isEnabled(builder);
        width = TradeRowItemBuilder.getWidth(builder);
    }

    public String getTitle() {
        return title;
    }

    public PrivacyDisplayMode getPrivacyMode() {
        return privacyMode;
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** The info table's name column. */
    @Override
    public String getLabel() {
        return title;
    }

    /** The info table's value column: the text as the trade screen formatted it. */
    @Override
    public CharSequence getValue() {
        return text;
    }

    /** The text is already formatted for display. */
    public boolean needsFormatting() {
        return false;
    }

    /** The dialog a tap on the row opens (the builder's width); none when null. */
    public Integer getDialogId() {
        return width;
    }

    public PrivacyDisplayMode getPrivacyDisplayMode() {
        return privacyMode;
    }

        public Integer getWidth() {
        return width;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Title, text, privacyMode and hidden are fixed at construction, while enabled starts false
     * and width starts null until the chained setters change them.
     */
    public static class TradeRowItemBuilder {
        public final String title;
        public final CharSequence text;
        public final PrivacyDisplayMode privacyMode;
        public final boolean hidden;
        public boolean enabled;
        public Integer width;

        public TradeRowItemBuilder(String title, CharSequence text, PrivacyDisplayMode privacyMode, boolean hidden) {
            this.title = title;
            this.text = text;
            this.privacyMode = privacyMode;
            this.hidden = hidden;
        }

        public static boolean isHidden(TradeRowItemBuilder builder) {
            return builder.hidden;
        }

        public static boolean isEnabled(TradeRowItemBuilder builder) {
            return builder.enabled;
        }

        /**
         * Returns this, so the setters can be chained before fromBuilder.
         */
        public TradeRowItemBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public static CharSequence getText(TradeRowItemBuilder builder) {
            return builder.text;
        }

        public static Integer getWidth(TradeRowItemBuilder builder) {
            return builder.width;
        }

        public TradeRowItemBuilder setWidth(Integer width) {
            this.width = width;
            return this;
        }

        public static PrivacyDisplayMode getPrivacyMode(TradeRowItemBuilder builder) {
            return builder.privacyMode;
        }

        public static String getTitle(TradeRowItemBuilder builder) {
            return builder.title;
        }
    }

    /**
     * The same builder can be passed again, and each call makes a new item from the builder's
     * current values.
     */
    public static TradeRowItem fromBuilder(TradeRowItemBuilder builder) {
        return new TradeRowItem(builder);
    }
}
