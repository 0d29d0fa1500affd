package s2;

import java.util.ArrayList;
import java.util.List;

import cylerel.activity.combo.OptionChainActivity;
import cylerel.shared.ui.PageFlipper;
import z7.PageTracker;

/**
 * What the option chain's parts reach the screen through: the activity, its subscription and page
 * tracker, the pages' adapters; and the swiper's page changes (it is the flipper's listener).
 */
public class OptionChainProvider implements PageFlipper.PageFlipListener {
    /** The pages' adapters of each chain screen: the screen's providers (its logic's and its own) share them. */
    private static final java.util.Map<OptionChainActivity, List<OptionChainAdapter>> ADAPTERS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private final OptionChainActivity m_activity;
    private final List<OptionChainAdapter> m_adapters;

    public OptionChainProvider(OptionChainActivity activity) {
        m_activity = activity;
        m_adapters = ADAPTERS.computeIfAbsent(activity, a -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    public OptionChainActivity activity() {
        return m_activity;
    }

    public OptionChainSubscription subscription() {
        return m_activity.getSubscription();
    }

    public PageTracker pageTracker() {
        return m_activity.pageTracker();
    }

    /** A page's adapter was made (one per page, in page order). */
    public void registerAdapter(OptionChainAdapter adapter) {
        m_adapters.add(adapter);
    }

    public ArrayList<OptionChainAdapter> adapters() {
        return new ArrayList<>(m_adapters);
    }

    public void clearAdapters() {
        m_adapters.clear();
    }

    @Override
    public void onForward() {
        PageTracker tracker = pageTracker();
        if (tracker != null) {
            tracker.setCurrentIndex(tracker.currentIndex() + 1);
        }
    }

    @Override
    public void onBackward() {
        PageTracker tracker = pageTracker();
        if (tracker != null) {
            tracker.setCurrentIndex(tracker.currentIndex() - 1);
        }
    }

    @Override
    public void onAnimationEnd() {
        m_activity.swipeAnimationEnded();
    }
}
