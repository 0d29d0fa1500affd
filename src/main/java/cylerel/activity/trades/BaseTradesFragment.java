/*
 * Base fragment for trade lists that reads and writes the trade filter through its orders
 * subscription. It adds a tax-optimizer entry to the page config menu when allowed and opens a
 * trade-detail screen for a tapped row. The config action is built as a deferred runnable that, at
 * run time, picks the intent for the trade screen. When the fragment's arguments hold a contract
 * exchange code, the intent targets that one contract; otherwise it targets the general trade
 * screen. Whether the entry is allowed depends on the PIN state and, for contract-specific pages,
 * on the security type. openTradeDetails writes the extras that BaseTradeDetailsActivity reads.
 */
package cylerel.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;

import androidx.fragment.app.Fragment;

import control.Control;
import control.ControlFlags;
import control.Record;

import dc.TradeDetails;

import app.orders.TradeFilter;

import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.impact.transactionhistory.ImpactTradeDetailsActivity;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;

import strings.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

import app.broker.AppServices;

import contractdetails.ContractDetailsData;

import app.contract.ConidExchange;
import app.valredex.ContractDetailsHolder;
import control.ContractInfo;
import app.contract.SecType;

import app.valredex.BaseOrdersSubscription;
import app.valredex.ValreDexArguments;

public abstract class BaseTradesFragment<T extends BaseOrdersSubscription> extends BaseFragment<T> implements PageConfigProvider {

    /**
     * Both filter accessors go through getOrCreateSubscription, so they work even before a
     * subscription exists.
     */
    public TradeFilter filter() {
        return getOrCreateSubscription().getFilter();
    }

    public boolean filter(final TradeFilter tradeFilter, boolean defaultValues) {
        return getOrCreateSubscription().setFilter(tradeFilter, defaultValues);
    }

    public abstract void filterChanged();
    public abstract void resetFilter();

    public abstract void onEnterParameterizedQueryContractSearch();

    public abstract void onExitFromParameterizedQueryContractSearch();

    /**
     * True when this fragment's or its parent's arguments carry local search text, or this
     * fragment's arguments carry a contract exchange code.
     */
    private boolean isInSearchByConIdExOrSearchByExactSymbolMode() {
        final Fragment parentFragment = getParentFragment();
        return (ValreDexArguments.hasLocalSearchText(getArguments()) ||
                (parentFragment != null && ValreDexArguments.hasLocalSearchText(parentFragment.getArguments())) ||
                ValreDexArguments.hasConidExchange(getArguments()));
    }

    private boolean isSearchByConIdEx() {
        return (ValreDexArguments.hasConidExchange(getArguments()));
    }

    public void resubscribe() {
        getOrCreateSubscription().resubscribe();
    }

    @Override public List<PageConfigContext> configItemsList() {
        // The list is empty unless the tax-optimizer entry is allowed, and that entry is its only
        // item.
        final List<PageConfigContext> res = new ArrayList<>();
        if (taxOptimizerWebAppAllowed()) {
            final Runnable operation = () ->  {
                // The activity is fetched when the action runs, not when the menu is built,
                // because the fragment may be detached by then.
                final Activity activity = getActivity();
                if (activity != null) {
                    final Intent taxOptimizerIntent;
                    if (isSearchByConIdEx()) {
                        final BaseBundle args = getArguments();
                        if (args == null) {
                            logger().err(".configItemsList Can't open TAX optimizer webapp due arguments missed");
                            return;
                        }
                        // The contract id is parsed from the stored exchange code.
                        final String conidExchange = args.getString("cylerel.activity.conidExchange");
                        final int conid = ConidExchange.parseConid(conidExchange);
                        // Symbol and description come from contract details on the activity's
                        // intent when present; otherwise a record is built from the exchange code.
                        final ContractDetailsData cdData = ContractDetailsData.fromIntent(activity.getIntent());
                        if (cdData != null) {
                            final ContractInfo ci = cdData.getContractInfo();
                            // A missing contract info gives a null description rather than
                            // failing.
                            taxOptimizerIntent = AppServices.getOrderStore().intentForTrade(activity, conid, cdData.getSymbol(), (ci != null) ? ci.getDescription() : null, null, null);
                        } else {
                            final Record r = Control.getInstance().buildRecordByCode(conidExchange);
                            taxOptimizerIntent = AppServices.getOrderStore().intentForTrade(activity, conid, r.getSymbol(), r.getDescription(), null, null);
                        }
                    } else {
                        taxOptimizerIntent = AppServices.getOrderStore().intentFor(activity);
                    }
                    roRwSwitchLogic().launchIntent(taxOptimizerIntent);
                } else {
                    logger().err(".configItemsList Can't open TAX optimizer webapp due can't get activity to start");
                }
            };
            // The menu entry is an ACTION item labeled from resources, carrying the runnable
            // above.
            res.add(new PageConfigContext(ResourceStrings.getString(R.string.CHANGE_TAX_LOTS), PageConfigContext.PageConfigType.ACTION, operation, null, "WebTaxOptimizer"));
        }
        return res;
    }

    @Override public boolean configItemsPresent() {
        // The menu counts as present when the default check finds items, or when the tax entry
        // would be added.
        return (PageConfigProvider.super.configItemsPresent() || taxOptimizerWebAppAllowed());
    }

    public boolean taxOptimizerWebAppAllowed() {
        // Without PIN permission the entry is never offered.
        if (!Control.getInstance().pinRequired().isAllowed()) {
            return false;
        }
        final BaseBundle args = getArguments();
        // Only contract-specific pages check the security type; any other page allows the entry.
        if (args != null && isSearchByConIdEx()) {
            final List<SecType> validTypes = SecType.getAllTypes();
            final String secTypeCode = args.getString("cylerel.activity.secType");
            final SecType secType = SecType.fromCode(secTypeCode);

            // An unknown type in the arguments falls back to the type on the portfolio record for
            // that contract.
            if (secType == SecType.UNKNOWN) {
                final String conidExchange = args.getString("cylerel.activity.conidExchange");
                final SecType secTypeFromReal = SecType.fromCode(Control.getInstance().getPortfolioStoreLazy().getOrCreateRecord(new ConidExchange(conidExchange), null, null).getSecType());
                return validTypes.contains(secTypeFromReal);
            } else {
                return (validTypes.contains(secType));
            }
        }
        // Reached when the arguments are missing or hold no contract exchange code.
        return true;
    }

    public void openTradeDetails(TradesTableRow tableRow) {
        final SecType secType = tableRow.getSecType();
        // For bonds, the trade description replaces the row's display name and key in the info and
        // symbol extras.
        final boolean isBond = SecType.isBond(secType);
        final TradeDetails tradeDetails = tableRow.getTradeDetails();
        // The impact build opens its own detail screen class; the extras are the same either way.
        Intent intent = new Intent(getActivity(), ControlFlags.isImpactBuild() ? ImpactTradeDetailsActivity.class : TradeDetailsActivity.class);
        intent.putExtra("cylerel.trade.execId", tableRow.getOrderRef());
        intent.putExtra("cylerel.trade.info", isBond ? tradeDetails.getDescription() : tableRow.getDisplayName());
        intent.putExtra("cylerel.trade.symbol", isBond ? tradeDetails.getDescription() : tableRow.getDisplayKey());
        intent.putExtra("cylerel.trade.time", tradeDetails.getTime());
        intent.putExtra("cylerel.activity.secType", secType.toString());
        intent.putExtra("cylerel.trade.liquidation", tableRow.isLiquidation());
        startActivity(intent);
    }
}
