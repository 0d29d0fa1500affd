/*
 * Gives the accessibility node of a host view a role description that reads as a column, on top of
 * the base delegate's setup.
 */
package cylerel.shared.util.accessibility;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import res.StringIds;

import strings.ResourceStrings;

public class ColumnAccessibilityDelegate extends LoggedAccessibilityDelegate {

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setRoleDescription(ResourceStrings.getString(StringIds.columnRole));
    }
}
