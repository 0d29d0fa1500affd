/*
 * Quotes fragment that runs on a SearchSubscription configured from its arguments. It takes its
 * title from the current page, hides tabs on every resume, and ignores clicks on highlighted rows
 * while the mobile-auth redirect is on.
 */
package cylerel.activity.quotes;

import androidx.recyclerview.widget.RecyclerView;

import control.Control;

import cylerel.shared.activity.base.BaseSubscription;

import quotes.QuotesRow;
import utils.QuotesAdapter;

public class QuotesSearchFragment extends BaseRegularQuotesFragment<SearchSubscription> {

    @Override
    public SearchSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... subArgs) {
        // The key argument is ignored in favour of createSubscriptionKey().
        SearchSubscription subscription = new SearchSubscription(createSubscriptionKey(), layoutType());
        subscription.applyArguments(getArguments());
        return subscription;
    }

    @Override
    public String getTitle() {
        return pageTracker().getPageTitle(pageTracker().getCurrentPage());
    }

    @Override
    public void onListItemClick(int position, RecyclerView.Adapter adapter) {
        QuotesRow row = ((QuotesAdapter) adapter).getRow(position);
        // Highlighted rows do nothing while the mobile-auth redirect is on; every other click goes
        // to the base handling.
        if (!Control.getInstance().pinRequired().redirectMobileAuth() || !row.isHighlighted()) {
            super.onListItemClick(position, adapter);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Runs after the base resume, so hiding tabs is the last resume step.
        hideTabs();
    }
}
