package cylerel.activity.portfolio;

import cylerel.activity.base.BaseFragment;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * Base of the portfolio pages (positions, orders) shown in the portfolio container. Its
 * subscription binds the page's table when the fragment is bound (bindTable) and unbinds it before
 * the fragment is unbound (unbindTable).
 */
public abstract class BasePortfolioFragment extends BaseFragment<BaseSubscription> {

    /** A row holder that wants to hear when its view is attached to the window. */
    public interface AttachAwareViewHolder {
        void onAttachedToWindow();
    }

    /** Binds the page's table to the subscription's data. */
    public abstract void bindTable();

    /** Unbinds the page's table from the subscription's data. */
    public abstract void unbindTable();
}
