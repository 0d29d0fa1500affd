package cylerel.shared.fyi;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Pager of the FYI notification screen (NotificationFragment), which is its own page provider.
 */
public class FyiPagerAdapter extends NotificationPagerAdapter {

    public FyiPagerAdapter(@NonNull Fragment host, FyiFragments provider) {
        super(host, provider);
    }
}
