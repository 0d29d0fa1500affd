package cylerel.shared.util.accessibility;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import utils.TaggedLogger;

/** An accessibility delegate that writes what it reports to the log when extended logging is on. */
public class LoggedAccessibilityDelegate extends AccessibilityDelegateCompat {

    private static final TaggedLogger LOG = new TaggedLogger("A11y:");

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        if (LOG.extLogEnabled()) {
            LOG.debug(getClass().getSimpleName() + " " + host + ": " + info.getContentDescription());
        }
    }
}
