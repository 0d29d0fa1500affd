package cylerel.shared.ui.table;

/**
 * A cell holder told the extra width its column gets beyond its share.
 */
public interface ExtraWidthHolder {
    void setExtraWidth(int width);
}
