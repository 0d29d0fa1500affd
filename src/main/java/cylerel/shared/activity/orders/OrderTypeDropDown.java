/*
 * Abstract drop-down of order types for the order entry screens, built on OrderListBase with a
 * custom OrderTypeAdapter. Besides real order types, the list can hold three shared marker items:
 * an edit-preset row, an algo mode switch row and a fallback row. updateDropDownItems and
 * updateFixedItem add or remove these according to the order rules, and refreshDropDown runs both
 * and then invalidates the list. The adapter picks row text, width and layout by row view type and
 * reports clicks on the special rows to the spinner's listener. Value changes flow from
 * onValueChanged through onSelectionChanged, which drops equal values, to notifySelection, which
 * fires the base change event and then the onPreviewSelected hook.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import common.OrderStringUtils;

import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.TrackingUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;

import resources.DimenResIds;
import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import utils.ArrayUtils;
import utils.LogUtils;

public abstract class OrderTypeDropDown extends OrderListBase {

    /**
     * Static marker items shared by every drop-down. The adapter's getPosition and remove locate
     * them by equality, not by identity.
     */
    public final static OrderTypeWithFlags mainItem = new OrderTypeWithFlags(OrderTypeToken.EDIT_PRESET.getCode());
    public final static OrderTypeWithFlags secondaryItem = new OrderTypeWithFlags(OrderTypeToken.FAKE_BASIC_ALGO_SWITCH.getCode());
    public final static OrderTypeWithFlags fallbackItem = new OrderTypeWithFlags(OrderTypeToken.IBOT.getCode());
    public static final String defaultOrderTypeLabel = ResourceStrings.getString(StringIds.m6);
    public static final String editPresetFormat = ResourceStrings.getString(StringIds.n6);
    public ImageView infoIcon;
    public View infoView;
    /**
     * Raw Comparator returned by getComparator; it delegates to compareOrderTypes.
     */
    public static final Comparator orderTypeComparator = (x, y) -> compareOrderTypes((OrderTypeWithFlags) x, (OrderTypeWithFlags) y);

    public static boolean matchesId(String id, OrderTypeWithFlags type) {
        return OrderStringUtils.isSameText(type.getToken().getCode(), id);
    }

    public static int compareOrderTypes(OrderTypeWithFlags item1, OrderTypeWithFlags item2) {
        // A null first argument sorts first; otherwise a null second argument sorts last.
        if (item1 == null)
            return -1;
        if (item2 == null)
            return 1;

        // Ties on token code are broken by the hidden, preset, default and algo flags in that
        // order, false before true. For example, two items with the same code where only the
        // second is hidden compare as -1.
        int result = item1.getToken().getCode().compareTo(item2.getToken().getCode());
        if (result == 0)
            result = Boolean.compare(item1.isHidden(), item2.isHidden());
        if (result == 0)
            result = Boolean.compare(item1.isPreset(), item2.isPreset());
        if (result == 0)
            result = Boolean.compare(item1.isDefault(), item2.isDefault());
        if (result == 0)
            result = Boolean.compare(item1.isAlgo(), item2.isAlgo());
        return result;
    }

    public OrderTypeDropDown(OrderScreen host,
            ArrayList orderTypes, View view, int labelId, int valueId, int signId,
            OrderEntryPresenter.OrderEntryListener changeListener) {
        super(host, orderTypes, view, labelId, valueId, signId, changeListener);
    }

    public OrderTypeDropDown(OrderScreen host, ArrayList orderTypes, View view,
            OrderEntryPresenter.OrderEntryListener changeListener) {
        this(host, orderTypes, view, ViewIds.Z0, ViewIds.O1, ViewIds.c1, changeListener);
    }

    @Override
    public OrderTypeWithFlags getSelectedValue() {
        OrderTypeWithFlags selItem = (OrderTypeWithFlags) super.getSelectedValue();
        // Falls back to the default value when nothing is selected, so callers such as
        // isIbAlgoSelected see the default type rather than null when a default exists.
        return selItem == null ? (OrderTypeWithFlags) getDefaultValue() : selItem;
    }

    public static class OrderTypeAdapter extends SpinnerBase.SpinnerAdapter {
        /**
         * Width in pixels of the algo mode row, measured in getView; it stays zero until that row
         * has been built once.
         */
        public int ibAlgoWidth  = 0;

        /**
         * Decides which radio button the algo row shows as checked; updateDropDownItems sets it
         * through setDropDownMode.
         */
        public BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;

        public static BaseOrderEntryDataHolder.OrderTypeDropDownMode getDropDownMode(OrderTypeAdapter adapter) {
            return adapter.dropDownMode;
        }
        public static void setDropDownMode(OrderTypeAdapter adapter, BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode) {
            adapter.dropDownMode = dropDownMode;
        }

        public OrderTypeAdapter(Context context, int resourceId, List items,
                                          SpinnerBase host) {
            super(context, resourceId, items, host);
        }

        @Override public String getItemText(int position) {
            int itemViewType = getItemViewType(position);

            if (itemViewType == DropDownRowType.EDIT_PRESET.id()) {
                String presetName = getListener().getPresetName();
                // Uses the preset name from the listener when there is one, otherwise the default
                // label.
                return OrderStringUtils.isNotEmpty(presetName) ? String.format(editPresetFormat, presetName) : defaultOrderTypeLabel;
            }

            if (itemViewType == DropDownRowType.IBOT_KEY.id()) {
                // Only the first line of the multi-line resource text is shown in the row.
                return ResourceStrings.getString(StringIds.pg).split("\n")[0];
            }

            if (itemViewType == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
                return ResourceStrings.getString(StringIds.N1) + " " + ResourceStrings.getString(StringIds.O);
            }

            return super.getItemText(position);
        }

        @Override public float getItemWidth(TextPaint tp, int position) {
            float result = super.getItemWidth(tp, position);

            if (getItemViewType(position) == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
                // a measured row width takes precedence over the estimate
                if (ibAlgoWidth != 0) {
                    result = ibAlgoWidth;
                } else {
                    float rb = ResourceStrings.getDimension(DimenResIds.H0) * 2;
                    result += rb;
                }
            }

            return result;
        }

        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            int itemViewType = getItemViewType(position);

            if (itemViewType == DropDownRowType.IBOT_KEY.id()) {
                View result = convertView;

                // Reuses the recycled row when one is given; the click listener is set on every
                // bind, replacing any earlier one.
                if (result == null) {
                    result = getInflater().inflate(LayoutIds.E1, parent, false);
                }

                result.findViewById(ViewIds.H3).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        getListener().onIbotKeyClicked();
                    }
                });

                return result;
            }

            if (itemViewType == DropDownRowType.EDIT_PRESET.id()) {
                View result = convertView;

                if (result == null) {
                    result = getInflater().inflate(LayoutIds.S1, parent, false);
                }

                TextView presetView = (TextView) result.findViewById(ViewIds.Jk);
                // The text is set on every bind because the preset name can change between binds.
                presetView.setText(getItemText(position));

                presetView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        getListener().onEditPresetClicked();
                    }
                });

                return result;
            }

            if (itemViewType == DropDownRowType.MIDPRICE.id()) {
                View result = convertView;

                if (result == null) {
                    // Paddings are applied only when the row is first inflated; a recycled row
                    // already has them.
                    result = getInflater().inflate(LayoutIds.i1, parent, false);

                    final int MP_VERTICAL_MARGIN = ResourceStrings.getDimensionPixelSize(DimenResIds.K0);
                    result.findViewById(ViewIds.he).setPadding(0,
                        MP_VERTICAL_MARGIN,
                        0,
                        MP_VERTICAL_MARGIN
                    );

                    result.setPaddingRelative(
                        ResourceStrings.getDimensionPixelSize(DimenResIds.j0),
                        0,
                        0,
                        0
                    );
                }

                bindView(position, result, true);

                return result;
            }

            if (itemViewType == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
                View result = convertView;

                if (result == null) {
                    result = getInflater().inflate(LayoutIds.Q1, parent, false);
                }

                RadioButton buttonBasic = ((RadioButton) result.findViewById(ViewIds.Sf));
                // Checked states mirror the adapter's dropDownMode. Clicks do not change
                // dropDownMode here; they only report the chosen mode to the listener.
                buttonBasic.setChecked(dropDownMode.basic());
                buttonBasic.setOnClickListener(view -> onBasicClicked(view));


                RadioButton button = ((RadioButton) result.findViewById(ViewIds.Rf));
                button.setChecked(dropDownMode.ibAlgo());
                button.setOnClickListener(view -> onIbAlgoClicked(view));

                TrackingUtil.setTrackedClickListener(result.findViewById(ViewIds.ad),
                    TrackingUtil.DEFAULT_TRACKING, view -> onDetailsClicked(view));

                LinearLayout rl = (LinearLayout) result.findViewById(ViewIds.Rb);
                if (rl != null) {
                    // The row width fits two copies of the wider label plus both buttons'
                    // horizontal paddings and six spacings. Labels of 80 and 60 px, paddings of 10
                    // each and a spacing of 4 give 160 + 40 + 24 = 224, which then overrides the
                    // estimate in getItemWidth.
                    ibAlgoWidth = (int)(
                        Math.max(button.getPaint().measureText(button.getText().toString()),
                                    buttonBasic.getPaint().measureText(buttonBasic.getText().toString())
                        ) * 2
                        + button.getPaddingLeft()
                        + button.getPaddingRight()
                        + buttonBasic.getPaddingLeft()
                        + buttonBasic.getPaddingRight()
                    );
                    final float spacing = ResourceStrings.getDimension(DimenResIds.k0);
                    ibAlgoWidth += 6 * spacing;
                    rl.setLayoutParams(new LinearLayout.LayoutParams(ibAlgoWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                return result;
            }

            return super.getView(position, convertView, parent);
        }

        public final void onBasicClicked(View view) {
            getListener().onDropDownModeSelected(BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode);
        }

        public final void onIbAlgoClicked(View view) {
            // The algo button selects the limit variant of the algo mode.
            getListener().onDropDownModeSelected(BaseOrderEntryDataHolder.OrderTypeDropDownMode.IbAlgoModeLimit);
        }

        public final void onDetailsClicked(View view) {
            getListener().onIbAlgoDetailsClicked();
        }
    }

    public final boolean isIbAlgoSelected() {
        OrderTypeWithFlags orderType = getSelectedValue();
        OrderTypeToken token = orderType != null ? orderType.getToken() : null;
        // Returns false when nothing is selected or the token is missing.
        return token != null && token.getTokenType().isIbAlgo();
    }

    public boolean isPrimarySelected() {
        return getSelectedValue() != null && OrderStringUtils.isEqual(getSelectedValue().getToken(), OrderTypeToken.MIDPRICE);
    }

    public boolean isBasicModeSupported() {
        // Subclasses that return true let updateDefaultSelection pick the fallback item in basic
        // mode.
        return false;
    }

    public final void updateDropDownItems(OrderRulesResponse orderRules, BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode) {
        ArrayAdapter adapter = getAdapter();

        // The algo switch row is shown only for non-embedded lists whose rules support algo.
        // Otherwise it is removed, which changes nothing if it is not in the list.
        if (orderRules != null && !isEmbedded() && orderRules.isIbAlgoSupported()) {
            if (adapter.getPosition(secondaryItem) < 0) {
                // not present -> add
                int fbIdx = adapter.getPosition(fallbackItem);
                if (fbIdx >= 0) {
                    adapter.remove(fallbackItem);
                }
                adapter.add(secondaryItem);
                if (fbIdx >= 0) {
                    adapter.add(fallbackItem);
                }
            }
            // The cast relies on getAdapter returning the OrderTypeAdapter built by createAdapter.
            // The mode is stored only when the switch row is shown.
            OrderTypeAdapter.setDropDownMode((OrderTypeAdapter) adapter, dropDownMode);
        } else {
            adapter.remove(secondaryItem);
        }
    }

    public void onPreviewSelected(OrderTypeWithFlags selectedType) {
        // do nothing
    }

    public void notifySelection(OrderTypeWithFlags oldType, OrderTypeWithFlags newType) {
        // Calls the base fireValueChanged directly, because this class overrides fireValueChanged
        // to route here; calling the override would loop.
        super.fireValueChanged(oldType, newType);
        onPreviewSelected(newType);
    }

    public void onSelectionChanged(OrderTypeWithFlags oldType, OrderTypeWithFlags newType) {
        // Equal old and new values raise no event.
        if (!OrderStringUtils.isEqual(oldType, newType)) {
            notifySelection(oldType, newType);
        }
    }

    @Override
    public void onValueChanged(Object oldType, Object newType) {
        onSelectionChanged((OrderTypeWithFlags) oldType, (OrderTypeWithFlags) newType);
    }

    @Override
    public void fireValueChanged(Object oldType, Object newType) {
        notifySelection((OrderTypeWithFlags) oldType, (OrderTypeWithFlags) newType);
    }

    public void updateDefaultSelection() {
        if (isBasicModeSupported()) {
            // In basic mode the fallback item is selected instead of the normal default.
            if (OrderTypeAdapter.getDropDownMode((OrderTypeAdapter) getAdapter()).basic()) {
                selectItem(fallbackItem);
                return;
            }
        }

        selectDefault();
    }

    @Override
    public String getLabel(Object choice) {
        return getItemLabel((OrderTypeWithFlags) choice);
    }

    public void refreshDropDown(OrderRulesResponse response, BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDown, boolean isFromStage1) {
        updateDropDownItems(response, dropDown);
        updateFixedItem(isFromStage1);
        invalidateList();
    }

    @Override
    public void setItems(List items) {
        OrderTypeWithFlags selItem = getSelectedValue();

        // A non-standard current selection is appended to the new items when it is missing, so it
        // stays selectable; the caller's list is modified in place.
        if (selItem != null && !selItem.getToken().isStandard() && items != null && !items.contains(selItem)) {
            items.add(selItem);
        }

        super.setItems(items);
    }

    public boolean containsType(OrderTypeWithFlags type) {
        for (OrderTypeWithFlags item : (List<OrderTypeWithFlags>) getItems()) {
            // Matches on token identity only, ignoring the flags that compareOrderTypes also
            // weighs.
            if (item.getToken() == type.getToken()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean containsChoice(Object choice) {
        return containsType((OrderTypeWithFlags) choice);
    }

    @Override
    public void initViews() {
        super.initViews();

        infoView = getContainer().findViewById(ViewIds.ad);
        // The info view may be absent from the layout; when present, clicking it shows info for
        // the current selection.
        if (infoView != null) {
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onOrderTypeClicked(getSelectedValue());
                }
            });
        }
        infoIcon = ((ImageView) getContainer().findViewById(ViewIds.d7));
    }

    public void onOrderTypeClicked(OrderTypeWithFlags type) {
        showInfo();
    }

    @Override
    public boolean isTextInputAllowed() {
        return false;
    }

    public Object getUnknownItem(OrderView order) {
        return null;
    }

    public final Object findItemByOrderId(OrderView order) {
        List orderTypes = getItems();
        // Items are matched by comparing the order's algo strategy with each item's token code.
        String id = order.getAlgoStrategy();
        Object unknownItem = null;

        if (OrderStringUtils.isEmpty(id)) {
            unknownItem = getUnknownItem(order);
        } else {
            List matchedItems = ArrayUtils.filter(orderTypes,
                (item) -> matchesId(id, (OrderTypeWithFlags) item)
            );

            if (!LogUtils.isEmpty(matchedItems)) {
                // When several items match, the first in list order wins.
                unknownItem = matchedItems.get(0);
            } else {
                LogUtils.logError("OrderTypeDropDown.getOrderTypeFromAbstractDataInt failed to find Strategy with ID=" + id);
                // Unmatched ids are logged and passed to getUnknownItem, which returns null unless
                // a subclass overrides it.
                unknownItem = getUnknownItem(order);
            }
        }

        return unknownItem;
    }

    @Override public OrderTypeWithFlags createItem(String id) {
        return new OrderTypeWithFlags(id);
    }

    @Override public OrderTypeWithFlags findItem(String text) {
        for (OrderTypeWithFlags strat : (List<OrderTypeWithFlags>) getItems()) {
            OrderTypeToken tok = strat.getToken();
            if (OrderStringUtils.isSameText(tok.getCode(), text) ||
                OrderStringUtils.isSameText(tok.getDisplayName(), text)
                ) {
                return strat;
            }
        }

        // When nothing matches by code or display name, a new item with the EMPTY token is
        // returned instead of null.
        return new OrderTypeWithFlags(OrderTypeToken.EMPTY.getCode());
    }

    public String getItemLabel(OrderTypeWithFlags choice) {
        return choice != null ? choice.getToken().getDisplayName() : "";
    }

    @Override public String getPresetName() {
        OrderPresets op = getOrderRules() != null ? getOrderRules().getOrderPresets() : null;
        // Returns an empty string when there are no rules or no presets.
        return op != null ? op.getPn() : "";
    }

    @Override
    public void loadFromOrder(Object value) {
        // The result can be a list item, a token or, from getUnknownItem, some other object; each
        // kind takes its own branch.
        Object toSet = findItemByOrderId((OrderView)value);
        if (toSet instanceof OrderTypeWithFlags) {
            // resolveItem swaps in the list's own equal instance, so the selection matches an
            // adapter entry.
            setValue(resolveItem((OrderTypeWithFlags)toSet));
        } else if (toSet instanceof OrderTypeToken) {
            OrderTypeToken orderType = (OrderTypeToken)toSet;
            // An empty token clears the selection.
            setValue(resolveItem(OrderTypeToken.isEmpty(orderType) ?
                null : new OrderTypeWithFlags(orderType.getCode())));
        } else {
            OrderTypeWithFlags found = toSet != null && !OrderStringUtils.isEmpty(toSet.toString()) ?
                findItem(toSet.toString()) : null;
            // A default-flagged lookup result counts as not found, so the raw text is shown
            // instead.
            if (OrderTypeWithFlags.isDefault(found)) {
                found = null;
            }
            setValue(found);
            if (found == null) {
                getValueView().setText(toSet == null ? "" : toSet.toString());
            }
        }
    }

    @Override public void updateLayout(boolean force) {
        // in embedded mode an ibAlgo selection also forces the adjustment
        force |= !isEmbedded() ? force : isIbAlgoSelected();
        super.updateLayout(force);
    }

    @Override
    public Comparator getComparator() {
        return orderTypeComparator;
    }

    public void setIconVisible(boolean visible) {
        BaseUIUtil.setVisible(infoIcon, visible);
    }

    public void setInfoVisible(boolean visible) {
        BaseUIUtil.setVisible(infoView, visible);
    }

    @Override
    public int getValueViewId() {
        return ViewIds.qb;
    }

    public final OrderTypeWithFlags resolveItem(OrderTypeWithFlags type) {
        return findInList(type, getItems());
    }

    public static OrderTypeWithFlags findInList(OrderTypeWithFlags candidate, List all) {
        // An equal item in the list replaces the candidate. With no match, a null candidate or an
        // empty list, the candidate is returned unchanged.
        int idx = candidate != null && !LogUtils.isEmpty(all) ? all.indexOf(candidate) : -1;

        if (idx >= 0) {
            // use the list's own instance of the equal item
            candidate = (OrderTypeWithFlags) all.get(idx);
        }

        return candidate;
    }

    public final void updateFixedItem(boolean isNewOrder) {
        OrderRulesResponse response = getOrderRules();
        OrderPresets presets = response != null ? response.getOrderPresets() : null;

        // The edit-preset row appears only for existing orders whose applied presets left invalid
        // fields. refreshDropDown passes its isFromStage1 flag in as isNewOrder.
        boolean shouldBeVisible = !isNewOrder && presets != null && !presets.getInvalidFields().isEmpty() && presets.isPresetsApplied();

        ArrayAdapter adapter = (ArrayAdapter)getAdapter();
        // The row is removed first, so repeated calls never add it twice.
        adapter.remove(mainItem);

        if (shouldBeVisible) {
            getAdapter().add(mainItem);
        }

        // need sync UI
        getPopup().notifyChanged();
    }

    public void bindInfoClick(boolean bind) {
        // Passing false leaves any listener already on the info button in place.
        if (bind) {
            getInfoButton().setClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onOrderTypeClicked(getSelectedValue());
                }
            });
        }
    }

    @Override
    public SpinnerBase.SpinnerAdapter createAdapter(Activity host, List items, SpinnerBase selectionHandler) {
        // The casts in updateDropDownItems and updateDefaultSelection rely on the adapter created
        // here.
        return new OrderTypeAdapter(host, LayoutIds.R1, items, selectionHandler);
    }
}
