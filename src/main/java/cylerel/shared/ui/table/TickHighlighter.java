package cylerel.shared.ui.table;

import android.graphics.Color;
import android.view.View;

/**
 * Flashes a cell's background when its row's value changed (change state up or down).
 */
public final class TickHighlighter {

    public static final int UP_COLOR = 0x4000C853;
    public static final int DOWN_COLOR = 0x40D50000;
    public static final long FLASH_MS = 500;

    private TickHighlighter() {
    }

    /**
     * changeState above 0 flashes the up colour, below 0 the down colour; 0 (or no data or view)
     * leaves the background clear.
     */
    public static void highlight(int changeState, View view, Object rowData) {
        if (view == null) {
            return;
        }
        if (changeState == 0 || rowData == null) {
            view.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        view.setBackgroundColor(changeState > 0 ? UP_COLOR : DOWN_COLOR);
        view.postDelayed(() -> view.setBackgroundColor(Color.TRANSPARENT), FLASH_MS);
    }
}
