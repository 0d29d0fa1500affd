package cylerel.shared.util;

import android.content.Context;
import android.content.Intent;

import app.broker.AppServices;

import app.contract.SecType;

import cylerel.impact.search.scanner.ScannerType;
import cylerel.shared.selectcontract.RedirectTarget;

import java.io.Serializable;

/**
 * Convenience methods to create Intents which start the SelectContractActivity,
 * or allow SelectContractActivity to return a result/new Intent
 */
public abstract class SelectContractIntents {
    /**
     * Return an Intent which will display a SelectContractActivity,
     * which returns to its parent when work is finished
     * @param ctx
     * @param chartMode whether the activity is shown transparent
     * @param filter default security types
     * @param lastSymbol previous symbol used
     * @return a valid Intent for starting SelectContractActivity
     */
    public static Intent createSelectContractIntent(Context ctx, boolean chartMode, String[] filter, String lastSymbol) {
        final Intent selectIntent = createBaseIntent(ctx);
        selectIntent.putExtra("cylerel.form.selectcontract.returnToParent", true);
        selectIntent.putExtra("cylerel.activity.transparent", chartMode);
        selectIntent.putExtra("cylerel.form.selectcontract.secTypeFilter", filter);
        // The title extra is always set, to an empty string, never left absent.
        selectIntent.putExtra("cylerel.selectcontract.title", "");
        // A null lastSymbol leaves the contractQuery extra unset, so no query is prefilled.
        if (lastSymbol != null) {
            selectIntent.putExtra("cylerel.form.selectcontract.contractQuery", lastSymbol);
        }
        return selectIntent;
    }

    /**
     * Same as the inline search intent, but with a null contractQuery, so the title extra is null.
     */
    public static Intent createSelectContractIntentForSecTypes(Context ctx, String[] secTypesFilter, String[] secTypesCompanySearchFilter,
                                                               String regionCompanySearch) {
        return createInlineSearchIntent(ctx, secTypesFilter, secTypesCompanySearchFilter, regionCompanySearch, null);
    }

    /**
     * Return an Intent which will display a SelectContractActivity
     * in inline searchable mode
     * @param ctx
     * @param secTypesFilter Security types used in search
     * @param secTypesCompanySearchFilter Secondary security types filter
     * @param regionCompanySearch Security types used at company search
     * @param contractQuery title of the screen
     * @return a valid Intent for starting SelectContractActivity
     */
    public static Intent createInlineSearchIntent(Context ctx,
                                                  String[] secTypesFilter, String[] secTypesCompanySearchFilter,
                                                  String regionCompanySearch, String contractQuery) {
        final Intent selectIntent = createBaseIntent(ctx);
        selectIntent.putExtra("cylerel.form.selectcontract.secTypeFilter", secTypesFilter);
        selectIntent.putExtra("cylerel.form.selectcontract.secTypeFilterSecondary", secTypesCompanySearchFilter);
        // regionCompanySearch is stored under the companySearchSecTypes key.
        selectIntent.putExtra("cylerel.form.selectcontract.companySearchSecTypes", regionCompanySearch);
        selectIntent.putExtra("cylerel.form.selectcontract.inlineSearchMode", true);
        selectIntent.putExtra("cylerel.selectcontract.title", contractQuery);
        return selectIntent;
    }

    /**
     * Return an Intent which will display a SelectContractActivity,
     * which redirects to the given target
     * @param ctx
     * @param filter
     * @param companySearchSecTypes
     * @param target
     * @return a valid Intent for starting SelectContractActivity
     */
    public static Intent createRedirectSearchIntent(Context ctx, String[] filter,
                                                    String[] filterSecondary, String companySearchSecTypes,
                                                    RedirectTarget target) {
        Intent intent = createSelectContractIntentForSecTypes(ctx, filter, filterSecondary, companySearchSecTypes);
        // The redirect target travels as its enum name. A null target throws NullPointerException,
        // and renaming a constant changes the stored value.
        intent.putExtra("cylerel.selectcontract.redirect_target", target.name());
        return intent;
    }

    /**
     * Unlike the redirect search intent, this sets neither inline search mode nor a secondary
     * filter.
     */
    public static Intent createRedirectIntent(Context ctx, String[] filter,
                                              String companySearchSecTypes,
                                              RedirectTarget target) {
        final Intent redirectIntent = createBaseIntent(ctx);
        redirectIntent.putExtra("cylerel.selectcontract.redirect_target", target.name());
        redirectIntent.putExtra("cylerel.form.selectcontract.companySearchSecTypes", companySearchSecTypes);
        redirectIntent.putExtra("cylerel.form.selectcontract.secTypeFilter", filter);
        return redirectIntent;
    }

    /**
     * Return an Intent which will display a SelectContractActivity,
     * starting the Scanner first
     * @param ctx
     * @return a valid Intent for starting SelectContractActivity
     */
    public static Intent createStocksScannerIntent(Context ctx) {
        final Intent intent = createBaseIntent(ctx);
        // The scanner type travels as its ordinal, so reordering ScannerType constants changes
        // which scanner opens.
        intent.putExtra("cylerel.selectcontract.scanner_type", ScannerType.STOCKS.ordinal());
        return intent;
    }

    public static Intent createLocalSearchIntent(Context ctx, String localSearchText, Serializable localSearchMode) {
        final Intent intent = createBaseIntent(ctx);
        intent.putExtra("cylerel.selectcontract.local_search_text", localSearchText);
        intent.putExtra("cylerel.selectcontract.local_search_mode", localSearchMode);
        return intent;
    }

    /**
     * A null secType or target throws NullPointerException.
     */
    public static Intent createDerivativeSearchIntent(Context ctx, RedirectTarget target, SecType secType) {
        final Intent intent = createBaseIntent(ctx);
        intent.putExtra("cylerel.selectcontract.required_derivative_sec_type", secType.getCode());
        intent.putExtra("cylerel.selectcontract.redirect_target", target.name());
        return intent;
    }

    /**
     * create intent for order editing
     * @param ctx
     * @param side
     * @param contractQuery
     * @return
     */
    public static Intent createOrderEditIntent(Context ctx, char side, String contractQuery,
                                               boolean isInlineSearchMode) {
        // The filter uses toString() of INDEX and BAG, while companySearchSecTypes uses the joined
        // codes of the basic types.
        Intent intent = createRedirectIntent(ctx,
                new String[]{SecType.INDEX.toString(), SecType.BAG.toString()},
                SecType.joinTypeCodes(SecType.getBasicTypes()), RedirectTarget.ORDER_EDIT);
        if (contractQuery != null) {
            intent.putExtra("cylerel.form.selectcontract.contractQuery", contractQuery);
        }
        // only buy or sell sides are passed on
        if (side == 'B' || side == 'S') {
            // The side travels as a char extra. Any other side leaves the extra absent.
            intent.putExtra("cylerel.act.contractdetails.orderSide", side);
        }
        // Always written, so false is stored explicitly.
        intent.putExtra("cylerel.form.selectcontract.inlineSearchMode", isInlineSearchMode);
        return intent;
    }

    /**
     * Creates the base Intent for the SelectContractActivity
     */
    public static Intent createBaseIntent(Context ctx) {
        // The target activity class comes from the router at runtime, so every intent here opens
        // whatever class it returns.
        return new Intent(ctx, AppServices.getRouter().queryContractActivity());
    }
}
