/*
 * Context-based checks: a permission's state, an enabled flag, dashes for empty values, and cell
 * colour.
 */
package app.broker;

import android.content.Context;

public interface ContextChecker {
    int getPermissionState(String permission, Context context);

    boolean isEnabled(Context context);

    boolean showDashForEmpty(Context context);

    int getValueColor(control.ContractInfo rowData, int columnType);
}
