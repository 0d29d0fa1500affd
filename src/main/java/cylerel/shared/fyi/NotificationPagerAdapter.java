package cylerel.shared.fyi;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import fyi.FyiSettings;

/**
 * Pages of the notification screen, one per mode: FYI notifications when FYIs are enabled (paid
 * login), else the TWS push messages; then the bulletins. The provider makes each page's fragment.
 */
public class NotificationPagerAdapter extends FragmentStateAdapter {
    private final FyiFragments m_provider;
    private final List<NotificationMode> m_modes = new ArrayList<>();

    public NotificationPagerAdapter(@NonNull Fragment host, FyiFragments provider) {
        super(host);
        m_provider = provider;
        m_modes.add(FyiSettings.instance().isEnabled() ? NotificationMode.FYI : NotificationMode.TWS_PUSH);
        m_modes.add(NotificationMode.BULLETIN);
    }

    public NotificationMode getModeAt(int position) {
        return position >= 0 && position < m_modes.size() ? m_modes.get(position) : null;
    }

    /**
     * Page index of the mode, -1 when the adapter has no page for it.
     */
    public int indexOf(NotificationMode mode) {
        return m_modes.indexOf(mode);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (getModeAt(position)) {
            case BULLETIN:
                return (Fragment) m_provider.bulletinFragment();
            case TWS_PUSH:
                return (Fragment) m_provider.twsPushFragment();
            case FYI:
            default:
                return (Fragment) m_provider.fyiFragment();
        }
    }

    /** The tab title of the page: FYI, messages (TWS push) or bulletins. */
    public CharSequence getPageTitle(int position) {
        NotificationMode mode = getModeAt(position);
        if (mode == null) {
            return "";
        }
        switch (mode) {
            case BULLETIN:
                return strings.ResourceStrings.getString(cylerel.app.R.string.p12_tab_bulletins);
            case TWS_PUSH:
                return strings.ResourceStrings.getString(cylerel.app.R.string.p12_tab_tws_push);
            case FYI:
            default:
                return strings.ResourceStrings.getString(cylerel.app.R.string.p12_tab_fyi);
        }
    }

    @Override
    public int getItemCount() {
        return m_modes.size();
    }
}
