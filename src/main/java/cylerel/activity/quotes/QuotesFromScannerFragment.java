/*
 * Quotes screen for the rows a scanner returned, built on the search fragment. It swaps in a
 * WatchlistSubscription and an adapter without one field, and shows the scanner panel. It wires
 * two buttons: one saves the current page's symbols through ChainRequest and reports the outcome,
 * and the other asks the subscription to store the scanner as a watchlist, whose results come back
 * through WatchlistResultHandler. Messages appear as a snackbar on the activity's coordinator
 * view, or as a toast when that view is absent.
 */
package cylerel.activity.quotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import conid.ConidKey;

import contractdetails.ContractDetailsData;

import control.Control;
import control.Record;

import app.broker.DialogFactory;

import localization.ContractStrings;

import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.BaseUIUtil;

import quotes.ChainRequest;
import quotes.QuotesPage;
import quotes.QuotesRow;

import strings.ResourceStrings;

import cylerel.activity.selectcontract.ResultCallback;
import utils.QuotesAdapter;

public class QuotesFromScannerFragment extends QuotesSearchFragment {

    @Override
    public QuotesAdapter createQuotesAdapter(QuotesPage page, boolean useExtraColumns) {
        // The fragment is passed twice: once as the enclosing instance for the inner adapter class
        // and once as its ActivityFeatures.
        return new QuotesFromScannerAdapter(this, this, page, useExtraColumns, m_tableRowListener, quotesSubscription(), layoutType());
    }

    @Override
    public SearchSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... subArgs) {
        // The key and subArgs passed in are ignored. A WatchlistSubscription is built so the
        // add-to-monitor button can later call saveToWatchlist on it, and the fragment arguments
        // configure it.
        WatchlistSubscription subscription = new WatchlistSubscription(createSubscriptionKey(), layoutType());
        subscription.applyArguments(getArguments());
        return subscription;
    }

    @Override
    public Intent createOpenContractDetailsIntent(ConidKey conid, Record rec, ContractDetailsData [] details, boolean isMutualFund) {
        Intent intent = super.createOpenContractDetailsIntent(conid, rec, details, isMutualFund);
        // The contract details screen is opened with the transparent flag set.
        intent.putExtra("cylerel.activity.transparent", true);
        return intent;
    }

    @Override
    public void onListItemClick(int position, RecyclerView.Adapter adapter) {
        QuotesRow row = ((QuotesAdapter) adapter).getRow(position);
        // A click reaches the base handling unless the mobile-auth redirect is on and the row is
        // highlighted; in that case it is swallowed.
        if (!Control.getInstance().pinRequired().redirectMobileAuth() || !row.isHighlighted()) {
            super.onListItemClick(position, adapter);
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The scanner panel is always made visible, while each of the two buttons inside is wired
        // only if the layout contains it.
        BaseUIUtil.setVisible(view.findViewById(R.id.runned_scanner_panel), true);
        View saveSymbolsView = view.findViewById(R.id.save_symbols);
        if (null != saveSymbolsView) {
            saveSymbolsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuotesPage quotesPage = pageTracker().getCurrentPage();

                    ChainRequest.saveSymbols(quotesPage, new ResultCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            // The success payload is taken to be the name of the new list, cast to
                            // String and inserted into the localized confirmation.
                            String scannerName = (String) object;
                            showAddedSnackBar(scannerName);
                        }

                        @Override
                        public void onMessage(String message) {
                            // Any message from the save uses the non-success snackbar style.
                            showSnackBar(message, false);
                        }

                        public void showAddedSnackBar(String watchlistName) {
                            String watchListAddedSuccessfullyMsg = ContractStrings.format(ResourceStrings.getString(R.string.SCANNER_ADDED_AS_WATCHLIST), watchlistName);
                            showSnackBar(watchListAddedSuccessfullyMsg, true);
                        }
                    });
                }
            });
        }

        View addToMonitorView = view.findViewById(R.id.add_to_monitor);
        if (null != addToMonitorView) {
            addToMonitorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = getArguments();
                    // All four values come from the fragment arguments under these keys; a missing
                    // string key reads as null and a missing boolean key as false.
                    String scannerId = args.getString("cylerel.activity.QuotesFromScannerActivity.scannerId");
                    String scannerPageName = args.getString("cylerel.quotes.pageName");
                    boolean isReadOnly = args.getBoolean("cylerel.activity.QuotesFromScannerActivity.scannerReadOnly");
                    boolean collapseOnDone = args.getBoolean("cylerel.intent.collapse.stack.on.done");
                    QuotesSubscription subscription = quotesSubscription();
                    // Only a WatchlistSubscription can save, so with any other subscription type
                    // the click does nothing.
                    if (subscription instanceof WatchlistSubscription) {
                        ((WatchlistSubscription)subscription).saveToWatchlist(scannerId, scannerPageName, isReadOnly, collapseOnDone);
                    }
                }
            });
        }
    }

    /**
     * Left empty so no refresh runs for scanner results.
     */
    @Override
    public void refreshIfNeeded(boolean ignoreInitialTabIndex) {
    }

    /**
     * The work is posted through BaseUIUtil.runOnUi. Inside, a snackbar on the activity's
     * coordinator view is preferred and a long toast on DialogFactory's current activity is the
     * fallback; with neither available, the message is dropped.
     */
    public void showSnackBar(final String message, final boolean success) {
        BaseUIUtil.runOnUi(new Runnable() {
            @Override
            public void run() {
                Activity activity = activity();
                View coordinator = null;
                if (null != activity) {
                    coordinator = activity.findViewById(R.id.coordinator);
                }
                if (null != coordinator) {
                    BaseUIUtil.showSnackBar(activity, coordinator, message, success);
                } else if (null != DialogFactory.getCurrentActivity()) {
                    Toast.makeText(DialogFactory.getCurrentActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
