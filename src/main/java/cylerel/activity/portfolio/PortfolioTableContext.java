/*
 * Table context the portfolio adapter expects from its host: it handles position clicks and item
 * clicks, syncs the viewport and counts its rows, creates subscription keys, and exposes the
 * portfolio subscription.
 */
package cylerel.activity.portfolio;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.table.TableContext;

import model.BaseColumnModel;

import portfolio.PortfolioPosition;

public interface PortfolioTableContext extends TableContext {
    void onPositionClickAction(PortfolioPosition position);

    void viewportSynch(boolean snapToTop);

    void onPositionItemClick(
            int sysId, BaseColumnModel panelModel, PortfolioPosition selectedPortfolioPosition);

    /** Number of rows currently in the viewport. */
    int getViewportRowsCount();

    BaseSubscription.SubscriptionKey createSubscriptionKey();

    PortfolioHost getBasePortfolioSubscription();
}
