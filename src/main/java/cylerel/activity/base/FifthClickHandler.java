/*
 * Contract for installing a fifth-click handler on a view it supplies.
 */
package cylerel.activity.base;

import android.view.View;

public interface FifthClickHandler {
    boolean installFifthClick();
    void onFifthClick();
    View fifthClickView();
}
