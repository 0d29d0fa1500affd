/*
 * Presents one order as a flat set of display values and puts two sources behind the same
 * interface. OrderViewAdapter reads a live OrderSubscription and reformats its fields. It uses the
 * current OrderRulesResponse to resolve order types and price strings, and most of its getters
 * answer null or false while the subscription has no order data. PreviewOrderView builds the
 * values for a new order from a rules response, its presets and the caller's price, account and
 * algo, all fixed at construction. The default methods take sent, pending, accepted and reject
 * state only from orderId, getOrdStatus and getStatusDescription.
 */
package orders;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationMethodData;
import account.AllocationMethods;
import control.Control;
import control.OrderPriceUtils;
import control.OrderSide;
import util.StringUtils;
import utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface OrderView {
    String getDisplayName();

    Object getStatusDescription();

    Object getDisplay();

    Object getDisplayStatus();

    Object getPrimaryFlag();

    Object getAttributes();

    String getEndTime();

    String getOrderDescription();

    Boolean isAllowDuplicateOpposite();

    Object getAccount();

    Object getAllocationMethod();

    Object getAllocationPercentage();

    Double getTotalSize();

    Double getTotalCashSize();

    Boolean getDefaultFlag();

    Object getDecisionMaker();

    Object getTifCode();

    Object getEditableFlag();

    Integer getQuantity();

    Object getLimitText();

    Object getOffsetPct();

    Object getCustomFlag();

    Object getStopPresetValue();

    Object getLimit();

    Object getStopPrice();

    Object hasStopPreset();

    Object hasLimitPreset();

    boolean isOrderActive();

    Object getParentOrderId();

    Long orderId();

    /**
     * Adds the cumulative fill to the given value when the fill is positive.
     */
    Double adjustPrice(Double price);

    Object getPriceSymbol();

    Object getSymbolCode();

    Object buildTypeToken();

    String getOrderSubtype();

    Object getUsePriceManagementAlgo();

    boolean isAvailable();

    String getAlgoStrategy();

    Object getTrailingAmt();

    Object getTrailingAmtUnit();

    Object getEditableFieldIds();

    Object getSize();

    Object getManualOrderTime();

    String getSymbolName();

    Object getAlgoStrategyParams();

    Object getCumFill();

    Object getOptionAcct();

    Object getOrdStatus();

    Object getSizeAndFills();

    Object getOffsetAmt();

    Object getBgColor();

    String getSymbol();

    Object getOutsideRth();

    Object getSide();

    Boolean isExitStrategyToolAvailable();

    Object getRoute();

    Object getSymbolValue();

    String getOrderDescriptionWithContract();

    /** The order's conditions JSON (the order's JSON payload; null when it has none). */
    String getConditions();

    /** Who placed the order (the order origin code). */
    Object getOriginator();

    /** Whether the order's size is a cash amount. */
    Boolean isCashQuantity();

    Object getSecondaryPresetValue();

    Object getSecondaryDisplayStatus();

    String getOrderSide();

    Object isPresetCustomized();

    boolean isBlocked();

    boolean isMarketOrder();

    boolean hasOrder();

    boolean isDisplayOnly();

    boolean isFractional();

    Object getTriggerPrice();

    Object getPresetFlag();

    Object getPresetValue();

    /** The order's id (null until it was sent). */
    default Object getId() {
        return orderId();
    }

    /** The order went to the server (it has an id). */
    default boolean isSent() {
        return orderId() != null;
    }

    /** The order's type with its flags. */
    default Object getOrderType() {
        return buildTypeToken();
    }

    /** The live order's data has come. */
    default boolean isLoaded() {
        return hasOrder();
    }

    /** The order's status text. */
    default Object status() {
        return getOrdStatus();
    }

    /** A status is known for the order. */
    default boolean hasStatus() {
        return getOrdStatus() != null;
    }

    /** The order was sent and waits for the server (PendingSubmit / PreSubmitted) or has no status yet. */
    default boolean isPending() {
        Object status = getOrdStatus();
        // A null status counts as pending, so an adapter without order data (whose getOrdStatus
        // returns null) reads as pending; the pre-submitted forms are decided by OrderStatuses.
        return status == null || "PendingSubmit".equals(status) || OrderStatuses.isPreSubmitted(status.toString());
    }

    /** The server took the order (it has data and did not fail). */
    default boolean isAccepted() {
        Object status = getOrdStatus();
        // A missing status reaches OrderStatuses.isFailed as null. Acceptance also needs hasOrder,
        // which PreviewOrderView always reports as true.
        return hasOrder() && !OrderStatuses.isFailed(status != null ? status.toString() : null);
    }

    /** Why the server rejected the order (its status description), null when it did not. */
    default String rejectReason() {
        Object status = getOrdStatus();
        Object description = getStatusDescription();
        // The description comes back only when the status is a failure and a description exists; a
        // failed order without a description still gives null.
        return status != null && OrderStatuses.isFailed(status.toString()) && description != null ? description.toString() : null;
    }

    /** The code of the order's row (its order id) whose values changed. */
    default Object row() {
        return orderId();
    }

    /**
     * Every value is read from the subscription behind a hasOrder check, so an adapter built
     * before data arrives returns nulls and false until the subscription has an order. The rules
     * field can be swapped later, and that changes the results of buildTypeToken, getLimit,
     * getLimitText and getStopPrice.
     */
    class OrderViewAdapter implements OrderView{
        public OrderViewAdapter(OrderSubscription subscription, OrderRulesResponse rules) {
            this.source = subscription;
            this.rules = rules;
        }

        /** New rules came for the live order (e.g. a changed price cap): the view reads them from now on. */
        public void processPriceCap(OrderRulesResponse response) {
            // Same effect as setRules: the field is replaced outright. A null response makes the
            // price getters return raw strings.
            this.rules = response;
        }

        @Override
        public AllocationMethods getAllocationMethod() {
            // A missing key, or no order data, gives null without a lookup.
            Character key = hasOrder() ? source.getAllocationMethod() : null;
            return key != null ? AllocationMethods.findByKey(key) : null;
        }

        @Override
        public Double getAllocationPercentage() {
            return hasOrder() ? source.getAllocationPercentage() : null;
        }

        @Override
        public Object getUsePriceManagementAlgo() {
            return hasOrder() ? source.getUsePriceManagementAlgo() : null;
        }

        @Override
        public String getSymbol() {
            // Returns the subscription's TIF duration; the symbol itself comes from getSymbolName.
            return hasOrder() ? source.getTifDuration() : null;
        }

        @Override
        public String getOrderDescriptionWithContract() {
            return hasOrder() ? source.getOrderDescriptionWithContract() : null;
        }

        @Override
        public String getConditions() {
            return hasOrder() ? source.getOrderJsonPayload() : null;
        }

        @Override
        public Object getOriginator() {
            return hasOrder() ? source.getOrderOrigin() : null;
        }

        @Override
        public Boolean isCashQuantity() {
            return hasOrder() ? source.hasCashQuantity() : null;
        }

        @Override
        public Object getEditableFlag() {
            return null;
        }

        @Override
        public boolean isAvailable() {
            // Available only with order data, when the not-editable flag is not true (null counts
            // as editable) and the order is not event trading.
            return  hasOrder() &&
                    !(source.getNotEditable()!=null && source.getNotEditable())
                    && !source.isEventTrading();
        }

        public String getDisplayText() {
            return hasOrder() ? source.getDisplayText() : null;
        }

        @Override
        public Object getOffsetPct() {
            Double pct = hasOrder() ? source.getOffsetPct() : null;
            // Scales a fraction to a percent: 0.05 becomes 5.0, and null stays null.
            return pct == null ? null : pct * 100D;
        }

        @Override
        public Object hasStopPreset() {
            return null;
        }

        @Override
        public Object getOutsideRth() {
            return hasOrder() ? source.getOutsideRth() : null;
        }

        @Override
        public Double getTotalSize() {
            // Whatever Number the subscription gives is widened to Double.
            Number result = hasOrder() ? source.getTotalSize() : null;
            return result != null ? result.doubleValue() : null;
        }

        @Override
        public Integer getQuantity() {
            // Display-only (event trading) orders report no quantity. Other quantities are
            // truncated by intValue, so 12.7 becomes 12.
            Number quantity = hasOrder() && !isDisplayOnly() ? source.getQuantity() : null;
            return quantity != null ? Integer.valueOf(quantity.intValue()) : null;
        }

        @Override
        public Object hasLimitPreset() {
            return null;
        }

        @Override
        public Object getDecisionMaker() {
            return hasOrder() ? source.getDecisionMaker() : null;
        }

        @Override
        public Object getParentOrderId() {
            return hasOrder() ? source.getParentOrderId() : null;
        }

        @Override
        public Object getOrdStatus() {
            return hasOrder() ? source.getOrdStatus() : null;
        }

        @Override
        public boolean isMarketOrder() {
            Character isWorking = hasOrder() ? source.getWorkingIndicator() : null;
            // True only when the working indicator equals ACTIVE_MARK; a null indicator or no
            // order data gives false.
            return isWorking != null && isWorking == ACTIVE_MARK;
        }

        @Override
        public Double adjustPrice(Double limit) {
            // Null input comes back null. With no order data, or a fill of zero or less, the input
            // is returned unchanged. Example: limit 100.0 with a cumulative fill of 5 gives 105.0.
            Double result = limit;
            if (limit != null) {
                if (hasOrder() && source.getCumFill() != null) {
                    double fillQty = source.getCumFill().doubleValue();
                    if (fillQty > 0) {
                        result = fillQty + limit;
                    }
                }
            }
            return result;
        }

        @Override
        public Object getAlgoStrategyParams() {
            return hasOrder() ? source.getAlgoStrategyParams() : null;
        }

        @Override
        public boolean isFractional() {
            // Reads the cannot-cancel flag, treating null as false.
            return hasOrder() && LogUtils.boolOrDefault(source.getCannotCancel(), false);
        }

        @Override
        public Boolean isAllowDuplicateOpposite() {
            // Checks only that a source exists, not hasOrder, so this and
            // isExitStrategyToolAvailable read the subscription even before its order data
            // arrives.
            return source!=null? source.isAllowDuplicateOpposite(): null;
        }

        @Override
        public Boolean isExitStrategyToolAvailable() {
            return source != null ? source.isExitStrategyToolAvailable() : null;
        }

        @Override
        public Object getCumFill() {
            return hasOrder() ? source.getCumFill() : null;
        }

        @Override
        public Object getTrailingAmt() {
            return hasOrder() ? source.getTrailingAmt() : null;
        }

        @Override
        public Object getOffsetAmt() {
            return hasOrder() ? source.getOffsetAmt() : null;
        }

        @Override
        public Object getCustomFlag() {
            return null;
        }

        @Override
        public String getEndTime() {
            return hasOrder() ? source.getEndTime() : null;
        }

        @Override
        public Character getSide() {
            return hasOrder() ? source.side() : null;
        }

        @Override
        public Object getSize() {
            Number n = hasOrder() ? source.getSize() : null;
            return n != null ? n.doubleValue() : null;
        }

        @Override
        public Object getSymbolCode() {
            return null;
        }

        @Override
        public Object getEditableFieldIds() {
            // Splits the editable field list on the U+001E character into Integers, so "3" +
            // U+001E + "7" gives [3, 7]. Null, empty or a lone separator give null, and split
            // drops trailing empty pieces. A piece that is not an integer makes parseInt throw
            // NumberFormatException.
            String fields = hasOrder() ? source.getEditableFields() : null;
            List ids = null;
            if(StringUtils.isNotEmpty(fields) && !StringUtils.equalsIgnoreCase(fields, "\u001e")){
                String[] ints = fields.split("\u001e");
                if (ints.length > 0){
                    ids = new ArrayList();
                    for (String intStr : ints) {
                        ids.add(Integer.parseInt(intStr));
                    }
                }
            }
            return ids;
        }

        @Override
        public Object getSecondaryPresetValue() {
            return null;
        }

        @Override
        public Object getSecondaryDisplayStatus() {
            return null;
        }

        @Override
        public boolean isBlocked() {
            // Live orders never count an OCO preset. A missing side falls back to
            // OrderSide.DEFAULT's code before the shared isOrderBlocked rule runs.
            Character side = getSide();
            return PreviewOrderView.isOrderBlocked(false, this.buildTypeToken(), side != null ? side : OrderSide.DEFAULT.getCode(), getAlgoStrategy());
        }

        @Override
        public OrderTypeWithFlags buildTypeToken() {
            String subtype = hasOrder() ? source.getOrderSubtype() : null;
            if (StringUtils.isEmpty(subtype)) { return null; }
            // With no rules the subtype is wrapped directly. With rules it is looked up by name in
            // the non-preview order type list, getOrderTypes(false).
            OrderTypeWithFlags typeToken = this.rules == null ? new OrderTypeWithFlags(subtype) : this.rules.getOrderTypes(false).findByName(subtype);

            // A name the rules do not know is still wrapped, so the result is null only when the
            // subtype is empty or there is no order data.
            return typeToken == null ? new OrderTypeWithFlags(subtype): typeToken;
        }

        @Override
        public Object getPriceSymbol() {
            return hasOrder() ? source.getPriceSymbol() : null;
        }

        @Override
        public Double getTotalCashSize() {
            Number tcs = hasOrder() ? source.getTotalCashSize() : null;
            return tcs != null ? tcs.doubleValue() : null;
        }

        @Override
        public String getOrderSubtype() {
            return hasOrder() ? source.getOrderSubtype() : null;
        }

        @Override
        public String getOrderSide() {
            return hasOrder() ? source.getOrderSide() : null;
        }

        @Override
        public String getDisplayName() {
            return null;
        }

        @Override
        public Object getStopPresetValue() {
            return null;
        }


        @Override
        public Object getSymbolValue() {
            return null;
        }

        @Override
        public Object getDisplayStatus() {
            return null;
        }

        @Override
        public Object getPresetFlag() {
            return null;
        }

        @Override
        public Object getPrimaryFlag() {
            return null;
        }

        @Override
        public boolean isOrderActive() {
            Boolean status = hasOrder() ? source.getOrderActive() : null;
            // Unknown activity counts as active: a null flag or no order data returns true.
            return status == null || status;
        }

        @Override
        public Object getTrailingAmtUnit() {
            return hasOrder() ? source.getTrailingAmtUnit() : null;
        }

        @Override
        public boolean isDisplayOnly() {
            // Event trading orders are display-only, which also hides their quantity in
            // getQuantity and makes isAvailable false.
            return hasOrder() && source.isEventTrading();
        }

        @Override
        public String getOrderDescription() {
            return hasOrder() ? source.getOrderDescription() : null;
        }

        @Override
        public Object getTifCode() {
            return hasOrder() ? source.getTif() : null;
        }

        @Override
        public Object getTriggerPrice() {
            return hasOrder() ? source.getFgColor() : null;
        }

        @Override
        public Object isPresetCustomized() {
            return null;
        }

        @Override
        public Object getStopPrice() {
            String stopPrice = hasOrder() ? source.getStopPrice() : null;
            if (stopPrice == null) { return null; }
            // With rules, the text is resolved through getPriceForSymbol and gives a Double, or
            // null when the rules hold no entry for it. Without rules the raw string is returned,
            // so callers may get either type.
            return rules != null ? getPriceForSymbol(stopPrice) : stopPrice;
        }

        @Override
        public Object getOptionAcct() {
            return hasOrder() ? source.getOptionAcct() : null;
        }

        @Override
        public String getAlgoStrategy() {
            return hasOrder() ? source.getAlgoStrategy() : null;
        }

        @Override
        public Object getLimitText() {
            String limitText = hasOrder() ? source.getLimitText() : null;
            if (limitText == null) {return null;}
            // Same rule as getStopPrice: a Double from the rules' price table (null on no match),
            // or the raw string when no rules are set.
            return rules !=null ? getPriceForSymbol(limitText) : limitText;
        }

        @Override
        public Boolean getDefaultFlag() {
            return hasOrder() ? source.isDefault() : null;
        }

        @Override
        public Object getPresetValue() {
            return null;
        }

        @Override
        public Object getAttributes() {
            return hasOrder() ? source.getAttributes() : null;
        }

        @Override
        public Object getLimit() {
            String limit = hasOrder() ? source.getLimit() : null;
            if (limit == null) { return null; }
            // Resolved like getStopPrice and getLimitText, so the type of the result depends on
            // whether rules are set.
            return rules != null ? getPriceForSymbol(limit) : limit;
        }

        @Override
        public Object getBgColor() {
            return hasOrder() ? source.getBgColor() : null;
        }

        @Override
        public Object getRoute() {
            return hasOrder() ? source.getRoute() : null;
        }

        @Override
        public Long orderId() {
            return hasOrder() ? source.orderId() : null;
        }

        @Override
        public Object getStatusDescription() {
            return hasOrder() ? source.getOrdStatusDescription() : null;
        }

        @Override
        public Object getDisplay() {
            return hasOrder() ? source.getDisplay() : null;
        }

        @Override
        public Object getAccount() {
            String accountId = hasOrder() ? source.getAccount() : null;
            // An empty or missing account id, including the no-data case, falls back to Control's
            // default account; any other id is resolved through AllocationDataHolder.
            if (StringUtils.isEmpty(accountId)) {
                return Control.getInstance().getDefaultAccount();
            }
            return AllocationDataHolder.findAccount(accountId);
        }

        @Override
        public boolean hasOrder() {
            // Every gated getter goes through this check. A missing subscription and a
            // subscription without order data both give false.
            return source != null && source.hasOrder();
        }

        public void setRules(OrderRulesResponse rules) {
            this.rules = rules;
        }

        /**
         * The field is not final, so reassigning it changes isMarketOrder for every adapter.
         */
        public static char ACTIVE_MARK = 'Y';
        public final OrderSubscription source;
        /**
         * Changed by setRules and processPriceCap; while it is null, prices and type names are not
         * resolved.
         */
        public OrderRulesResponse rules;
        public final Double getPriceForSymbol(String stopPrice) {
            // Looks the price string up in the rules' price table and returns its numeric value;
            // no rules or no entry gives null.
            OrderPriceUtils prices = rules == null ? null : rules.getPrices().lookup(stopPrice);
            return prices == null ? null : prices.getValue();
        }
        @Override
        public Object getManualOrderTime() {
            return hasOrder() ? source.getManualOrderTime() : null;
        }

        @Override
        public String getSymbolName() {
            return hasOrder() ? source.getSymbol() : null;
        }

        @Override
        public Object getSizeAndFills() {
            return hasOrder() ? source.getSizeAndFills() : null;
        }


    }

    /**
     * Snapshot view for a new order whose values are all computed in the constructor. hasOrder is
     * always true, orderId always null and getOrdStatus the empty string, so the default isSent is
     * false.
     */
    class PreviewOrderView implements OrderView {
        public PreviewOrderView(OrderRulesResponse response, Double price, char orderSide, boolean isPreview, Account account, String orderAlgo) {
            // The response must not be null. Its preview order type list, getOrderTypes(true),
            // decides isAvailable.
            this.positions = response.getOrderTypes(true);
            this.isPreview = isPreview;
            accountProvider = account;

            OrderPresets orderPresets = response.getPresets();
            // Presets apply only when the PIN requirement is enabled and the response has presets.
            // Otherwise the else branch builds defaults from the response and orderSide, and that
            // branch is the only place orderSide is used.
            if (Control.getInstance().pinRequired().isEnabled() && orderPresets != null) {
                // Share size wins over cash size. fallbackFlag records that only the cash size was
                // present, and getDefaultFlag exposes it.
                Double presetSize = orderPresets.getSize() != null ? orderPresets.getSize() : orderPresets.getCashSize();
                fallbackFlag = orderPresets.getSize() == null && orderPresets.getCashSize() != null;
                boolean forceSize = orderPresets.isClsOnly();
                if(isPreview){
                    // In preview mode the preset size replaces the caller's price when isClsOnly
                    // is set and a preset size exists, or when the caller's price is null.
                    // Example: price 10 with preset size 5 gives 5 when forced and 10 when not.
                    this.price = (forceSize && presetSize != null) || price == null ? presetSize : price;
                }
                else if(PREVIEW_EXCLUDED_STRATEGIES.contains(orderAlgo)){
                    // Algos in PREVIEW_EXCLUDED_STRATEGIES keep the caller's price outside preview
                    // mode. Any other algo, including null, takes the preset size.
                    this.price = price == null ? presetSize : price;
                }
                else{
                    this.price = presetSize;
                }
                // Preview mode uses the preset dsz only when isClsOnly is set, and otherwise the
                // response's default quantity; outside preview dsz is always used.
                quantity = isPreview ? (forceSize ? orderPresets.getDsz() : response.getDefaultQuantity()) : orderPresets.getDsz();
                this.symbol = orderPresets.getTimeInForce().getCode();
                this.isDefault = LogUtils.boolOrDefault(orderPresets.getPmAlgo(), false);
                if (orderPresets.getPreset() != null) {
                    primaryPreset = orderPresets.getPreset();
                    secondaryPreset = primaryPreset.getSecondaryPreset();
                    stopPreset = primaryPreset.getStopPreset();
                    hasPreset = true;
                } else {
                    // An empty preset keeps primaryPreset non-null, which getRoute, getLimit and
                    // the other preset getters dereference without checks; hasPreset stays false.
                    primaryPreset = new OrderPreset();
                }

                // A non-empty preset error turns isBlocked off.
                hasNoPresets = StringUtils.isNotEmpty(orderPresets.getErr());

                this.tag = orderPresets.getStrategy();
            } else {
                primaryPreset = OrderPreset.createDefault(response, orderSide);
                // Without presets, a null caller price falls back to the response's default size,
                // and the time in force is DAY.
                this.price = price == null ? response.getDefaultSize() : price;
                quantity = response.getDefaultQuantity();
                symbol = TimeInForce.DAY.getCode();
                isDefault = false;
                fallbackFlag = Boolean.FALSE;
                hasNoPresets = false;
                tag = null;
            }
        }

        @Override
        public Object getDisplay() {
            return quantity;
        }

        @Override
        public Boolean getDefaultFlag() {
            return fallbackFlag;
        }

        @Override
        public Boolean isExitStrategyToolAvailable() {
            return null;
        }

        @Override
        public String getAlgoStrategy() {
            return tag;
        }

        /**
         * Blocks only when all of these hold: no OCO preset, a non-null token that
         * isValidOrderToken accepts, a side that is not sell, and no exit algo. Example: a LIMIT
         * buy with no attached presets and no algo is blocked, while the same order as a sell is
         * not.
         */
        public static boolean isOrderBlocked(boolean hasOcoPreset, Object typeToken, char side, String exitAlgo) {
            return !hasOcoPreset && typeToken != null && isValidOrderToken(typeToken)
                    && !OrderSide.fromCode(side).isSell()
                    && StringUtils.isEmpty(exitAlgo);
        }

        public static boolean isValidOrderToken(Object typeToken) {
            // OrderTypeWithFlags and OrderTypeToken values are unwrapped directly; any other value
            // is turned into a string and looked up as a code.
            if (typeToken instanceof OrderTypeWithFlags) {
                return isSupportedToken(((OrderTypeWithFlags) typeToken).getOrderTypeToken());
            }
            if(typeToken instanceof OrderTypeToken){
                return isSupportedToken((OrderTypeToken) typeToken);
            }

            return isSupportedToken(StringUtils.isNull(typeToken) ? null: OrderTypeToken.findByCode(StringUtils.asString(typeToken)));
        }

        public static boolean isSupportedToken(OrderTypeToken token) {
            // Empty, MARKET and LIMIT tokens count as supported; every other type does not.
            return OrderTypeToken.isEmpty(token)
                    || StringUtils.equal(OrderTypeToken.MARKET, token)
                    || StringUtils.equal(OrderTypeToken.LIMIT, token);
        }

        public final OrderTypeList positions;
        public final boolean isPreview;
        public final Account accountProvider;
        /**
         * Never null once the constructor finishes, unlike the stop and secondary presets, which
         * may be.
         */
        public OrderPreset primaryPreset;
        public final Double quantity;
        /**
         * Holds the size chosen in the constructor. getSize returns it, while quantity is returned
         * by getDisplay.
         */
        public final Double price;
        public final Boolean fallbackFlag;
        public OrderPreset secondaryPreset;
        public OrderPreset stopPreset;
        public boolean isDefault;
        public final String tag;
        /**
         * Both constructor branches overwrite this, so the DAY initialiser is only the field
         * default.
         */
        public String symbol = TimeInForce.DAY.getCode();
        public boolean hasPreset = false;

        public final boolean hasNoPresets;
        @Override
        public String getDisplayName() {
            return null;
        }

        @Override
        public boolean isAvailable() {
            return !positions.isEmpty();
        }

        /**
         * Algos whose caller price is kept outside preview mode. They are matched with contains,
         * so spelling and case must match exactly.
         */
        public static  final List PREVIEW_EXCLUDED_STRATEGIES = Arrays.asList(
                "MobileOptionRoll",
                "BetterComboUS",
                "SingleSidedOptionsChain",
                "OptionsWizard",
                "SwapPositions"
        );

        @Override
        public Object getTriggerPrice() {
            return null;
        }

        @Override
        public Object getStatusDescription() {
            return "";
        }

        @Override
        public Object getParentOrderId() {
            return null;
        }

        @Override
        public Object getDisplayStatus() {
            // In preview mode, or with no stop preset, a null token is passed to
            // AttachOrderDisplayStatus.fromToken.
            OrderTypeToken token = isPreview || stopPreset == null ? null : stopPreset.getOrderType();
            return AttachOrderDisplayStatus.fromToken(token);
        }

        @Override
        public Object getStopPresetValue() {
            return stopPreset != null ? stopPreset.getLimit() : null;
        }

        @Override
        public Object getPrimaryFlag() {
            return primaryPreset.getPrimaryFlag();
        }

        @Override
        public Object getAttributes() {
            return null;
        }

        @Override
        public Object getEditableFlag() {
            // The string "true" or "false", depending on whether a preset came with the response.
            return Boolean.toString(hasPreset);
        }

        @Override
        public Double getTotalSize() {
            return null;
        }

        @Override
        public boolean isMarketOrder() {
            return false;
        }

        @Override
        public Double adjustPrice(Double price) {
            return price;
        }

        @Override
        public Object getAllocationMethod() {
            // Preview mode reports PctChange with -100 percent (see getAllocationPercentage).
            // Otherwise the account's allocation data decides, and a missing account or missing
            // data gives null.
            if (isPreview) {
                return AllocationMethods.PctChange;
            }
            AllocationMethodData data = accountProvider != null ? accountProvider.getAllocationData() : null;
            return data != null ? data.getMethod() : null;
        }

        @Override
        public Object getAllocationPercentage() {
            return isPreview ? -100.0D : null;
        }

        @Override
        public String getOrderDescription() {
            return null;
        }

        @Override
        public Boolean isAllowDuplicateOpposite() {
            return null;
        }

        @Override
        public Object getAccount() {
            return accountProvider;
        }

        @Override
        public Object getRoute() {
            return primaryPreset.getRoute();
        }

        @Override
        public String getOrderDescriptionWithContract() {
            return null;
        }

        @Override
        public String getConditions() {
            // a new order built from presets has no conditions yet
            return null;
        }

        @Override
        public Object getOriginator() {
            // a new order has no origin yet
            return null;
        }

        @Override
        public Boolean isCashQuantity() {
            return null;
        }

        @Override
        public String getEndTime() {
            return null;
        }

        @Override
        public Object getOptionAcct() {
            return 'c';
        }

        @Override
        public Object getCumFill() {
            return null;
        }

        @Override
        public String getOrderSubtype() {
            return null;
        }

        @Override
        public Double getTotalCashSize() {
            return null;
        }

        @Override
        public Object getUsePriceManagementAlgo() {
            // The preset's pm algo flag, read with boolOrDefault defaulting to false, and false in
            // the default branch; getCustomFlag and isPresetCustomized return the same value.
            return isDefault;
        }

        @Override
        public Object getTrailingAmtUnit() {
            return primaryPreset.getTrailingAmtUnit();
        }

        @Override
        public String getSymbol() {
            return null;
        }

        @Override
        public Object getOutsideRth() {
            return primaryPreset.isOutsideRth();
        }

        @Override
        public Object getDecisionMaker() {
            return null;
        }

        @Override
        public Object getOffsetPct() {
            return null;
        }

        @Override
        public Object getTrailingAmt() {
            return primaryPreset.getTrailingAmt();
        }

        @Override
        public Object getOffsetAmt() {
            return null;
        }

        @Override
        public Object isPresetCustomized() {
            return isDefault;
        }

        @Override
        public Object hasStopPreset() {
            // True only when a stop preset exists and its outside-RTH flag is set; hasLimitPreset
            // applies the same rule to the secondary preset.
            return stopPreset != null && stopPreset.isOutsideRth();
        }

        @Override
        public Object getSize() {
            return price;
        }

        @Override
        public Object getSymbolCode() {
            // Falls back to the STOP attach type's token when there is no stop preset.
            OrderTypeToken token = stopPreset != null ? stopPreset.getOrderType() : AttachStopType.STOP.orderTypeToken();
            return token !=null ? token.getCode():null;
        }

        @Override
        public Object buildTypeToken() {
            return primaryPreset.getOrderType();
        }

        @Override
        public Object getTifCode() {
            return symbol;
        }

        @Override
        public Object getCustomFlag() {
            return isDefault;
        }

        @Override
        public Object getStopPrice() {
            return primaryPreset.getStopPrice();
        }

        @Override
        public Object getOrdStatus() {
            // Empty, not null, so hasStatus is true and the default isPending does not take its
            // null branch.
            return "";
        }

        @Override
        public Object getLimitText() {
            return primaryPreset.getLimitText();
        }

        @Override
        public Object getLimit() {
            return primaryPreset.getLimit();
        }

        @Override
        public Object getAlgoStrategyParams() {
            return null;
        }

        @Override
        public boolean isOrderActive() {
            return false;
        }

        @Override
        public Object hasLimitPreset() {
            return secondaryPreset != null && secondaryPreset.isOutsideRth();
        }

        @Override
        public Object getSecondaryPresetValue() {
            return secondaryPreset != null ? secondaryPreset.getLimit() : null;
        }

        @Override
        public Object getSecondaryDisplayStatus() {
            OrderTypeToken token = !isPreview && secondaryPreset != null ? secondaryPreset.getOrderType() : null;
            return AttachOrderDisplayStatus.fromToken(token);
        }

        @Override
        public String getOrderSide() {
            return null;
        }

        @Override
        public boolean isBlocked() {
            // Either attached preset counts as OCO and stops blocking, and a preset error disables
            // blocking altogether. The side is always OrderSide.DEFAULT.
            return !hasNoPresets && isOrderBlocked(secondaryPreset != null || stopPreset != null, buildTypeToken(), OrderSide.DEFAULT.getCode(), getAlgoStrategy());
        }

        @Override
        public Object getPresetFlag() {
            return stopPreset != null ? stopPreset.getStopPrice() : null;
        }

        @Override
        public Object getPresetValue() {
            return null;
        }

        @Override
        public Object getSizeAndFills() {
            return null;
        }

        @Override
        public boolean isFractional() {
            return false;
        }

        @Override
        public boolean isDisplayOnly() {
            return false;
        }

        @Override
        public Object getEditableFieldIds() {
            return null;
        }

        @Override
        public Integer getQuantity() {
            return null;
        }

        @Override
        public Object getBgColor() {
            return null;
        }

        @Override
        public Object getSymbolValue() {
            // getSymbolValue and getPriceSymbol both return the time in force code held in symbol.
            return symbol;
        }

        @Override
        public Object getPriceSymbol() {
            return symbol;
        }

        @Override
        public boolean hasOrder() {
            // Always true, so every default that needs hasOrder treats a new order as loaded.
            return true;
        }

        @Override
        public Object getSide() {
            return null;
        }

        @Override
        public String getSymbolName() {
            return null;
        }

        @Override
        public Object getManualOrderTime() {
            return null;
        }

        @Override
        public Long orderId() {
            return null;
        }
    }
}
