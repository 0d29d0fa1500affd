/*
 * Collects optional parameters for the router's ValreDex activity and turns them into an explicit
 * Intent. The setters return the builder for chaining, build() targets the activity class, and
 * fillBundle writes only the values that were set.
 */
package cylerel.shared.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.broker.AppServices;

import cylerel.shared.valredex.ValreDexPageType;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;

import contractdetails.ContractDetailsData;

import util.StringUtils;

import utils.LogUtils;

public class ValreDexIntentBuilder {
    /**
     * When null, no destination tab extra is written.
     */
    public final ValreDexPageType pageType;
    public final Class activityClass;
    public String conidExchange;
    public boolean openInRoot;
    public String symbol;
    public String secType;
    public ContractDetailsData contract;
    public long orderId;
    public boolean transparent;
    public boolean filterByOrder;

    public static Intent createDefaultIntent(Context context) {
        AppSettings userSettings = UserPersistentStorage.getSettings();
        // Missing settings count as false.
        boolean fakeRoot = userSettings != null && userSettings.isOpenInRoot();
        return new ValreDexIntentBuilder(null).setOpenInRoot(fakeRoot).build(context);
    }

    public ValreDexIntentBuilder(ValreDexPageType pageType) {
        // The activity class is taken from the router once, at construction.
        activityClass = AppServices.getRouter().valreDexActivity();
        this.pageType = pageType;
    }

    public Intent build(Context context) {
        Intent i = new Intent();
        i.setClass(
                context,
                activityClass
        );
        i.putExtras(fillBundle(null));
        return i;
    }

    /**
     * Pass a bundle to add to it; null creates a new one. Strings are written only when non-empty
     * and flags only when true.
     */
    public Bundle fillBundle(Bundle b) {
        if (b == null) {
            b = new Bundle();
        }

        if (pageType != null) {
            b.putString("cylerel.activity.valredex.destination.tab", pageType.codeName());
        }

        if (openInRoot) {
            b.putBoolean("open_in_root", true);
        }

        if (StringUtils.isNotEmpty(conidExchange)) {
            b.putString("cylerel.activity.conidExchange", conidExchange);
        }

        if (contract != null) {
            b.putParcelable("cylerel.contractdetails.data", contract);
        }

        if (StringUtils.isNotEmpty(symbol)) {
            b.putString("cylerel.activity.symbol", symbol);
        }

        if (StringUtils.isNotEmpty(secType)) {
            b.putString("cylerel.activity.secType", secType);
        }

        // The order id is written unless LogUtils.isZeroOrMaxLong accepts it.
        if (!LogUtils.isZeroOrMaxLong(orderId)) {
            b.putLong("cylerel.act.order.orderId", orderId);
        }

        if (transparent) {
            b.putBoolean("cylerel.activity.transparent", true);
        }

        // The trades page shows only the trades of the order (orderId).
        if (filterByOrder) {
            b.putBoolean("cylerel.activity.valredex.filterByOrder", true);
        }

        return b;
    }

    /**
     * Each setter only stores its value; nothing is checked until fillBundle runs.
     */
    public ValreDexIntentBuilder setConidExchange(String conidExchange) {
        this.conidExchange = conidExchange;
        return this;
    }

    public ValreDexIntentBuilder setOpenInRoot(boolean openInRoot) {
        this.openInRoot = openInRoot;
        return this;
    }

    public ValreDexIntentBuilder setSymbol(String symbol) {
        this.symbol = symbol;
        return this;
    }

    public ValreDexIntentBuilder setSecType(String secType) {
        this.secType = secType;
        return this;
    }

    public ValreDexIntentBuilder setContract(ContractDetailsData contract) {
        this.contract = contract;
        return this;
    }

    public ValreDexIntentBuilder setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    public ValreDexIntentBuilder setOrderId(long orderId) {
        this.orderId = orderId;
        return this;
    }

    public ValreDexIntentBuilder setFilterByOrder(boolean filterByOrder) {
        this.filterByOrder = filterByOrder;
        return this;
    }
}
