package cylerel.shared.ui.component;

/**
 * The items of a wheel: their texts, how many, which one is current (centred), and the longest
 * text length (for the wheel's width).
 */
public interface WheelAdapter {
    int getItemsCount();

    String getItem(int index);

    int getCurrentIndex();

    void setCurrentIndex(int index);

    int getMaxTextLength();
}
