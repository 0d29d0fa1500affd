/*
 * Drives the time-in-force picker of the order entry screen. The picker is a dropdown of OrderSpec
 * items plus two optional switch rows, orth and algo, and a crypto info row. TifPresenter
 * refreshes the text, the title and the three rows whenever the value changes. TifState lets the
 * dropdown adapter read the selector's flags, and TifDropDownAdapter draws the orth and algo
 * entries as switch rows and every other entry as a text row. applyOrder reads both flags and then
 * the TIF code from an OrderView before it picks a spec. syncOrthItem and syncAlgoItem add or
 * remove the two extra entries according to the allowed checks, which return false here unless
 * overridden.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import common.OrderStringUtils;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.orders.OrderEntryPresenter.OrderEntryListener;
import cylerel.shared.activity.orders.SpinnerBase.SpinnerAdapter;
import cylerel.shared.app.AsyncHost;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.LinksUtils;
import cylerel.shared.util.TrackingUtil;

import java.util.ArrayList;
import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderSpec;
import orders.OrderView;
import orders.OrderView.OrderViewAdapter;
import orders.TimeInForce;

import resources.ColorIds2;
import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import app.broker.AppServices;

import strings.ResourceStrings;

import utils.LogUtils;

public abstract class TimeInForceSelector extends OrderListBase {
    /**
     * Ties the list state to the extra rows. Each refresh rewrites the shown text and the title,
     * recomputes the orth, algo and info rows, and then reports the change to the selector.
     */
    public class TifPresenter extends ListPresenter
    {
        public TifPresenter(ListState state) {
            super(state);
        }

        public void onInfoClick(View v)
        {
            showCryptoInfo();
        }

        @Override
        public void onInit()
        {
            super.onInit();
            // Click listeners are attached only after the base initialisation has run.
            setClickListeners(true);
        }

        @Override
        public void bindItem(Object item)
        {
            bindSelectedItem((OrderSpec)item);
        }

        @Override
        public void refreshView()
        {
            TextView tv = getState().getTextView();
            // Nothing is redrawn or reported while the state has no text view, so onValueChanged
            // fires only once that view exists.
            if (tv != null)
            {
                OrderSpec value = (OrderSpec) getCurrentItem();
                String text = getState().getDisplayText(value);

                tv.setText(text);

                TimeInForceSelector.this.getTitleView().setText( text );
                updateOrthRow();
                updateAlgoRow();
                updateInfoRow();

                TimeInForceSelector.this.onValueChanged();
            }
        }

        public final void updateOrthRow()
        {
            if (getOrthRow() != null)
            {
                // The row shows only when three things hold: the selector is enabled, orth is
                // allowed, and a flag has been read. Its visibility then follows the checked
                // state; in every other case the row is hidden.
                if (TimeInForceSelector.this.isEnabled() &&
                        isOrthAllowed() &&
                        (getOrthFlag() != null)) {
                    BaseUIUtil.setVisibilityFlag(getOrthRow(), isOrthChecked());
                } else {
                    getOrthRow().setVisibility(View.GONE);
                }
            }

        }

        /* info row only visible when the selected tif is PAX */
        public final void updateInfoRow() {
            if (getInfoRow() != null) {
                OrderSpec tif = (OrderSpec) TimeInForceSelector.this.getValue();

                // Only the PAX exchange key shows the row. A click on it goes through the tracking
                // helper to showCryptoInfo.
                if (tif != null && TimeInForce.PAX.equals(tif.getExchangeKey())) {
                    getInfoRow().setVisibility(View.VISIBLE);
                    TrackingUtil.setClickListener(getInfoRow(), TrackingUtil.CLICK_EVENT, v -> onInfoClick( v ));
                } else {
                    getInfoRow().setVisibility(View.GONE);
                }
            }
        }

        public final void updateAlgoRow()
        {
            if (getAlgoRow() != null)
            {
                if (TimeInForceSelector.this.isEnabled() &&
                        isAlgoAllowed() &&
                        (getAlgoFlag() != null)) {
                    BaseUIUtil.setVisibilityFlag(getAlgoRow(), isAlgoChecked());
                } else {
                    getAlgoRow().setVisibility(View.GONE);
                }
            }
        }

        public void setOrthChecked(boolean checked) {
            // Marks the change as a user action before storing the flag, then passes the unchanged
            // TIF value to the listener. setOrthFlag already refreshes once, and the last call
            // refreshes again after the listener has reacted.
            TimeInForceSelector.this.setUserAction(true);
            setOrthFlag(checked);
            TimeInForceSelector.this.getListener().onFieldChanged(TimeInForceSelector.this, TimeInForceSelector.this.getValue());
            refreshView();
        }



        public void setAlgoChecked(boolean checked) {
            // Same sequence as setOrthChecked, but for the algo flag.
            TimeInForceSelector.this.setUserAction(true);
            setAlgoFlag(checked);
            TimeInForceSelector.this.getListener().onFieldChanged(TimeInForceSelector.this, TimeInForceSelector.this.getValue());
            refreshView();
        }

        public final void setClickListeners(boolean listen)
        {
            // Listeners are changed only when all three rows exist; a layout missing any of them
            // gets none. Enabling attaches the orth and algo handlers and re-checks the info row
            // against the current value. Disabling clears all three rows.
            if (getOrthRow() != null && getAlgoRow() != null && getInfoRow() != null)
            {
                if (listen)
                {
                    attachClickListener(getOrthRow());
                    attachClickListener(getAlgoRow());
                    TimeInForceSelector.this.updateInfoRow((OrderSpec) TimeInForceSelector.this.getValue());
                } else
                {
                    getOrthRow().setOnClickListener(null);
                    getAlgoRow().setOnClickListener(null);
                    getInfoRow().setOnClickListener(null);
                }
            }
        }

       public void bindSelectedItem(OrderSpec item) {
            // After the base binding, the orth and algo entries are added to or removed from the
            // adapter to match the current allowed checks.
            super.bindItem(item);
            syncOrthItem();
            syncAlgoItem();
        }

        @Override
        public void onEnabledChanged( boolean isEnabled ) {
            super.onEnabledChanged( isEnabled );
            // Keeps row clicks in step with the enabled state, so a disabled selector's rows stop
            // reacting.
            this.setClickListeners( isEnabled );
        }
    }

    /**
     * Gives the dropdown adapter, which reaches the selector only through its presenter's state,
     * read access to the selector's disabled and checked answers.
     */
    public class TifState extends ListState
    {
        public TifState(OrderEntryFieldSection parentSection)
        {
            super(parentSection);
        }

        public boolean isOrthDisabledState()
        {
            return isOrthDisabled();
        }

        public boolean isAlgoDisabledState()
        {
            return isAlgoDisabled();
        }

        public boolean isOrthCheckedState()
        {
            return isOrthChecked();
        }

        public boolean isAlgoCheckedState()
        {
            return isAlgoChecked();
        }

    }

    /**
     * Chooses one of three row kinds from getItemViewType: the orth switch row, the algo switch
     * row, or a plain TIF row with an optional crypto icon.
     */
    public static class TifDropDownAdapter extends SpinnerAdapter {
        //if a row is touched -- do nothing
        public static final View.OnTouchListener preventClickThrough = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        };

        public TifDropDownAdapter(Activity context, int resource, List items, SpinnerBase presenter) {
            super(context, resource, items, presenter);
        }

        @Override
        public float measureItemWidth(TextPaint tmpPaint, int i) {
            int viewType = getItemViewType(i);

            // Switch rows get a fixed width of 200 dp whatever their text. For example, at density
            // 2.0 the width is 200 × 2.0 + 0.5, truncated to 400 px. All other rows use the base
            // text measurement.
            if ((viewType == DropDownRowType.TIF_ORTH.id()) || (viewType == DropDownRowType.TIF_USE_ALGO.id()))
            {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                return (int)(dm.density * 200.0f + 0.5f );
            } else {
                return super.measureItemWidth(tmpPaint, i);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            if (viewType == DropDownRowType.TIF_ORTH.id())
            {
                // Both switch kinds inflate the same layout. A view recycled from the other kind
                // therefore has its icon, info button, label, switch state and listener set again
                // below.
                if (convertView == null) {
                    convertView = getInflater().inflate(LayoutIds.T1, null);
                }

                ((ImageView)convertView.findViewById(ViewIds.F6)).setImageDrawable(ResourceStrings.getDrawable(ColorIds2.p3));
                convertView.findViewById(ViewIds.nc).setVisibility(View.GONE);
                ((TextView)convertView.findViewById(ViewIds.G6)).setText(StringIds.oi);
                SwitchCompat orthSwitch = (SwitchCompat)convertView.findViewById(ViewIds.V0);

                final TifPresenter presenter = (TifPresenter) getPresenter();
                final TifState state = (TifState)presenter.getState();

                orthSwitch.setChecked(state.isOrthCheckedState());

                // Toggling goes through the presenter, which stores the flag, notifies the
                // listener and refreshes the view.
                orthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        presenter.setOrthChecked(isChecked);
                    }
                });

                orthSwitch.setEnabled(!state.isOrthDisabledState());
                convertView.setOnTouchListener(preventClickThrough);
            } else if (viewType == DropDownRowType.TIF_USE_ALGO.id())
            {
                if (convertView == null)
                {
                    convertView = getInflater().inflate(LayoutIds.T1, null);
                }

                ((ImageView)convertView.findViewById(ViewIds.F6)).setImageDrawable(ResourceStrings.getDrawable(ColorIds2.t3));
                // Only the algo row shows the more-info button, which opens the price management
                // page through the session's activity.
                View moreInfoBtn = convertView.findViewById(ViewIds.nc);
                moreInfoBtn.setVisibility(View.VISIBLE);
                moreInfoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPriceInfoClick();
                    }
                });
                ((TextView)convertView.findViewById(ViewIds.G6)).setText(StringIds.vp);
                SwitchCompat algoSwitch = (SwitchCompat)convertView.findViewById(ViewIds.V0);

                final TifPresenter presenter = (TifPresenter) getPresenter();
                final TifState state = (TifState)presenter.getState();

                algoSwitch.setChecked(state.isAlgoCheckedState());

                algoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        presenter.setAlgoChecked(isChecked);
                    }
                });

                algoSwitch.setEnabled(!state.isAlgoDisabledState());

                convertView.setOnTouchListener(preventClickThrough);
            } else
            {
                // Regular rows show the item's display text. The crypto icon appears only for the
                // PAX key, and otherwise its listener is cleared so a recycled row does not keep
                // it.
                final OrderSpec tif = (OrderSpec)getItem(position);
                String text = getPresenter().getState().getDisplayText(tif);

                if (convertView == null) {
                    convertView = getInflater().inflate(LayoutIds.U1, null);
                }

                TextView tv = (TextView) convertView.findViewById(ViewIds.Cj);

                tv. setText(text);

                boolean isCryto = (tif != null) && TimeInForce.PAX.equals(tif.getExchangeKey());

                View cryptoIcon = convertView.findViewById(ViewIds.Dj);
                if (isCryto) {
                    cryptoIcon.setVisibility(View.VISIBLE);
                    TrackingUtil.setClickListener(cryptoIcon, TrackingUtil.CLICK_EVENT, v -> onCryptoInfoClick( v ));
                } else {
                    cryptoIcon.setVisibility(View.GONE);
                    cryptoIcon.setOnClickListener(null);
                }

                bindView(position, convertView, true);
            }

            return convertView;
        }

        private static void onCryptoInfoClick( View v ) {
            showCryptoInfo();
        }

        public final void onPriceInfoClick()
        {
            AsyncHost asyncHost = AppServices.getSessionFacade().getAsyncHost();

            // The link is requested only when the session's async host is a
            // StatefulSubscriptionActivity; otherwise the click does nothing.
            if (asyncHost instanceof StatefulSubscriptionActivity) {
                ((StatefulSubscriptionActivity) asyncHost).requestLink("price_mgmt_info", LinksUtils.getInfoPageUrl(), new LinksUtils.LoggingUrlCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // The callback data is cast to the destination URL, which the same
                        // activity then displays.
                        openPriceMgmtUrl((String) data);
                    }

                    public void openPriceMgmtUrl(String newDestUrl) {
                        ((StatefulSubscriptionActivity) asyncHost).display(newDestUrl, true, null);
                    }
                });
            }
        }
    }

    /**
     * Both the presenter's info row and the adapter's crypto icon lead here. In both cases the
     * only effect is a tracking event.
     */
    public static void showCryptoInfo() {
        showCryptoLimitInfo();
    }

    public static void showCryptoLimitInfo() {
        TrackingUtil.trackEvent( "crypto_buy_limit_info", 0 );
    }

    /**
     * In this class, title is used only to name the selector in the log message written by
     * applyOrder.
     */
    public final String title;

    /**
     * Filled by findViews. Any of these may be null when the layout lacks that row, which the
     * presenter's update methods check before use.
     */
    public View orthRow;
    public View algoRow;
    public View infoRow;

    /**
     * A null flag means no flag was read from the order; the matching switch row stays hidden
     * while its flag is null.
     */
    public Boolean orthFlag;
    public Boolean algoFlag;

    /**
     * Extra dropdown entries that the adapter draws as switch rows. The values 98 and 99 are the
     * second OrderSpec argument, and after an add the adapter is sorted with PRIORITY_COMPARATOR.
     */
    public OrderSpec orthItem = new OrderSpec(TimeInForce.ORTH.getCode(), 98);
    public OrderSpec algoItem = new OrderSpec(TimeInForce.USE_ALGO.getCode(), 99);

    public TimeInForceSelector(OrderScreen activity,
                               ArrayList<?> items,
                               View rootView,
                               OrderEntryListener listener,
                               String title)
    {
        // Uses the default row, title and container view ids.
        this(activity, items, rootView, ViewIds.f1, ViewIds.c2, ViewIds.g1, listener, title);
    }

    public TimeInForceSelector(OrderScreen activity,
                               ArrayList<?> items,
                               View rootView,
                               int rowResId,
                               int titleResId,
                               int containerResId,
                               OrderEntryListener listener,
                               String title)
    {
        super(activity, items, rootView,
                rowResId,
                titleResId,
                containerResId,
                listener);

        this.title = title;
    }

    @Override
    public boolean isSelectable(Object item)
    {
        return isSelectableItem((OrderSpec)item);
    }

    public boolean isSelectableItem(OrderSpec spec) {
        // On top of the base check, a null spec, or one whose exchange key equals
        // TimeInForce.NONE, cannot be picked.
        return super.isSelectable(spec) && (spec != null) && !OrderStringUtils.isEqualValue(spec.getExchangeKey(), TimeInForce.NONE);
    }

    /**
     * The allowed, disabled, has-option and read hooks return false or null here. So the switch
     * rows and extra entries stay off unless a subclass overrides these hooks.
     */
    public boolean isOrthAllowed() {
        return false;
    }

    public boolean isAlgoAllowed() {
        return false;
    }

    public boolean isAlgoDisabled() {
        return false;
    }

    public boolean isOrthDisabled() {
        return false;
    }

    public Object readTifValue(OrderView orderView)
    {
        return orderView.getTifCode();
    }

    public Object readOrthFlag(OrderView orderView) { return null; }

    public Object readAlgoFlag(OrderView orderView) { return null; }

    public boolean isOrthChecked()
    {
        return LogUtils.boolOrDefault(orthFlag, false);
    }

    public boolean isAlgoChecked() {
        return LogUtils.boolOrDefault(algoFlag, false);
    }

    public boolean hasOrthOption() {
        return false;
    }

    @Override
    public void applyOrder(Object order) {
        OrderView ov = (OrderView) order;
        // The flags are applied before the value, so the later refresh already sees them.
        applyOrthFlag(ov);
        applyAlgoFlag(ov);

        Object value = readTifValue(ov);
        // A null code becomes an empty string. A single space counts as no TIF, so no lookup runs
        // and spec stays null.
        String tifVal = value != null ? value.toString() : "";
        OrderSpec spec = null;

        final List items = getItems();

        if (!OrderStringUtils.isEqual(" ", tifVal)) {
            // The code is looked up in the selector's own items first. When isSpecMatch returns
            // true for that result, the lookup is repeated in the list from the latest rules
            // response, a list that is null when no response is held.
            spec = (OrderSpec) OrderUtils.findParamValueHolder( items, tifVal ).getValue();
            if (OrderSpec.isSpecMatch(spec)) {
                // fall back to the list from the latest rules response
                OrderRulesResponse rulesResponse = getRulesResponse();

                final List rulesList = rulesResponse != null ? rulesResponse.getParamValueHolders(): null;
                spec = (OrderSpec) OrderUtils.findParamValueHolder(rulesList, tifVal).getValue();
            }
        }

        final boolean hasOrth = hasOrthOption();

        if (hasOrth) {
            // With the orth option, a non-empty code that wasn't found still gets a spec built
            // from the raw code. For example, "XYZ" becomes new OrderSpec("XYZ", -1, true).
            if ((spec == null || OrderSpec.isSpecMatch(spec)) && OrderStringUtils.isNonEmpty(tifVal)) {
                spec = new OrderSpec(tifVal, -1, true);
            }
        }

        // A null spec falls back to the default spec for display, but onItemApplied only ever
        // receives a spec that is not null.
        setValue(spec != null ? spec : OrderSpec.defaultSpec());

        if (spec != null) {
            onItemApplied(spec, hasOrth);
        } else if ((order instanceof OrderViewAdapter) && (items != null) && (items.size() > 0) && OrderStringUtils.isNonEmpty(tifVal)) {
            LogUtils.logError(String.format("Failed to update '%s' Time-In-Force item since '%s' wasn't recognized. Available range:%s", title, tifVal, items));
        }

        if (hasOrth) {
            setSelectedItem(null);
        }
    }

    /* override to update eg.  fields related to the selected item*/
    public void onItemApplied(OrderSpec orderSpec, boolean hasOrth ) {}

    @Override
    public void findViews() {
        // Looks up the optional rows in the root view; a layout without a row leaves that field
        // null.
        orthRow = getRootView().findViewById(ViewIds.v0);
        algoRow = getRootView().findViewById(ViewIds.q2);
        infoRow = getRootView().findViewById(ViewIds.dl);
    }

    private View getOrthRow() {
        return orthRow;
    }

    private View getAlgoRow() {
        return algoRow;
    }

    private View getInfoRow() {
        return infoRow;
    }

    private Boolean getOrthFlag() {
        return orthFlag;
    }

    private Boolean getAlgoFlag() {
        return algoFlag;
    }

    public void setOrthFlag(Boolean orthFlag) {
        // Every flag change redraws through the presenter, so these setters need a presenter to
        // already exist.
        this.orthFlag = orthFlag;
        getPresenter().refreshView();
    }

    public void setAlgoFlag(Boolean algoFlag) {
        this.algoFlag = algoFlag;
        getPresenter().refreshView();
    }

    @Override
    public TifState createState(OrderEntryFieldSection fieldSection)
    {
        return new TifState(fieldSection);
    }

    @Override
    public int getLayoutResId()
    {
        return ViewIds.qb;
    }

    @Override
    public SpinnerBase createPresenter(ListState state)
    {
        return new TifPresenter(state);
    }

    @Override
    public SpinnerAdapter createAdapter(Activity activity,
                                        List items,
                                        SpinnerBase presenter)
    {
        return new TifDropDownAdapter(activity,
                LayoutIds.R1,
                items,
                presenter);
    }

    @Override
    public OrderSpec defaultItem(String value)
    {
        return OrderSpec.defaultSpec();
    }

    @Override
    public OrderSpec findItemByValue(String key)
    {
        // Compares the exchange key's description with the key, ignoring case, and returns the
        // first match or null.
        for (OrderSpec tif : (List<OrderSpec>) getItems())
        {
            if (LogUtils.equalsIgnoreCaseNullable(tif.getExchangeKey().getDescription(), key))
            {
                return tif;
            }
        }
        return null;
    }

    @Override
    public String getDisplayText(Object item)
    {
        return getItemText((OrderSpec)item);
    }

    public String getItemText(OrderSpec item)
    {
        // A null item shows as empty text.
        return (item != null) ? item.getExchangeKey().getDescription() : "";
    }

    public final void syncOrthItem() {
        // getPosition returns -1 for an absent item, so membership is checked against the
        // adapter's current contents before an add or a remove.
        boolean isCurrentlyAdded = this.getTifAdapter().getPosition(this.orthItem) > -1;
        boolean shouldBeAdded = this.isOrthAllowed();
        this.updateListMembership(this.orthItem, shouldBeAdded, isCurrentlyAdded);
    }

    public final void syncAlgoItem() {
        boolean isCurrentlyAdded = this.getTifAdapter().getPosition(algoItem) > -1;
        boolean shouldBeAdded = this.isAlgoAllowed();
        this.updateListMembership(algoItem, shouldBeAdded, isCurrentlyAdded);
    }

    public TifDropDownAdapter getTifAdapter() {
        return (TifDropDownAdapter)super.getAdapter();
    }

    public final void updateListMembership(OrderSpec item, boolean shouldBeAdded, boolean isCurrentlyAdded) {
        // An add re-sorts the adapter by priority so the new entry lands in order; a remove needs
        // no sort. The presenter refreshes in every case, even when nothing changed.
        if (shouldBeAdded && !isCurrentlyAdded) {
            this.getTifAdapter().add(item);
            this.getTifAdapter().sort(OrderSpec.PRIORITY_COMPARATOR);
            this.notifyAdapterChanged();
        } else if (!shouldBeAdded && isCurrentlyAdded) {
            this.getTifAdapter().remove(item);
            this.notifyAdapterChanged();
        }

        this.getPresenter().refreshView();
    }

    @Override
    public void refreshItems() {
        // Refreshing the items only brings the two extra entries in line with the allowed checks.
        this.syncOrthItem();
        this.syncAlgoItem();
    }

    public static void onInfoIconClicked( View v ) {
        showCryptoLimitInfo();
    }

    public final void updateInfoRow( OrderSpec currSpec ) {
        // Reached from setClickListeners after its null checks, so infoRow exists here. Unlike the
        // presenter's updateInfoRow, this sets or clears only the listener and leaves visibility
        // alone.
        if (currSpec != null && TimeInForce.PAX.equals(currSpec.getExchangeKey())) {
            TrackingUtil.setClickListener(infoRow, TrackingUtil.CLICK_EVENT, v -> TimeInForceSelector.onInfoIconClicked( v ));
        } else {
            infoRow.setOnClickListener(null);
        }
    }

    public final void applyOrthFlag(OrderView orderView) {
        Object rawOrthFlag = readOrthFlag(orderView);
        // The flag may arrive as a Boolean or as text parsed with Boolean.parseBoolean, so "TRUE"
        // gives true and "yes" gives false. Any other value, including null, clears the flag.
        if (rawOrthFlag instanceof Boolean) {
            this.setOrthFlag((Boolean)rawOrthFlag);
        } else if (rawOrthFlag instanceof String) {
            this.setOrthFlag(Boolean.parseBoolean((String) rawOrthFlag));
        } else {
            this.setOrthFlag(null);
        }
    }

    public final void applyAlgoFlag(OrderView orderView) {
        // Converts the algo flag the same way, so both switch rows accept the same value forms.
        Object rawFlag = readAlgoFlag(orderView);
        if (rawFlag instanceof Boolean) {
            this.setAlgoFlag((Boolean)rawFlag);
        } else if (rawFlag instanceof String) {
            this.setAlgoFlag(Boolean.parseBoolean((String) rawFlag));
        } else {
            this.setAlgoFlag(null);
        }
    }

}
