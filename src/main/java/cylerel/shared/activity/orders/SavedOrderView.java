/*
 * Adapts the values a ticket saved in an OrderDataParcelable to the OrderView interface, so code
 * that reads an OrderView can load them as if they came from an order. Getters that carry saved
 * values read the wrapped parcelable on each call, and no other state is kept. Saved price text
 * goes through number(), which turns empty or unparsable text into null instead of throwing. The
 * saved quantity is split by the cash flag: it comes back either as a share size or as a cash
 * amount, never both. Fixed answers describe an order that is not active, blocked, market or
 * fractional.
 */
package cylerel.shared.activity.orders;

import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;
import util.StringUtils;

/**
 * The order values a ticket saved (OrderDataParcelable: account, side, type, prices, time in force,
 * outside RTH, quantity, algo, trigger price, id) seen as an OrderView, so the data holder loads
 * them like an order. What the ticket does not save (status, fills, presets, colors) is null.
 */
public class SavedOrderView implements OrderView {
    /**
     * The only state; every saved value is read from it on demand.
     */
    private final OrderDataParcelable m_saved;

    public SavedOrderView(OrderDataParcelable saved) {
        m_saved = saved;
    }

    /**
     * Trims and parses saved text as a Double, e.g. " 12.5 " gives 12.5. Empty text gives null,
     * and so does text Double.valueOf rejects such as "abc", so a blank or malformed saved price
     * reads as absent.
     */
    private static Double number(String text) {
        try {
            return StringUtils.isNotEmpty(text) ? Double.valueOf(text.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override public String getDisplayName() { return null; }
    @Override public Object getStatusDescription() { return null; }
    @Override public Object getDisplay() { return null; }
    @Override public Object getDisplayStatus() { return null; }
    @Override public Object getPrimaryFlag() { return null; }
    @Override public Object getAttributes() { return null; }
    @Override public String getEndTime() { return null; }
    @Override public String getOrderDescription() { return null; }
    @Override public Boolean isAllowDuplicateOpposite() { return null; }
    @Override public Object getAccount() { return m_saved.account(); }
    @Override public Object getAllocationMethod() { return null; }
    @Override public Object getAllocationPercentage() { return null; }

    /** The quantity the ticket showed (its saved text), else the order's quantity. */
    private Double savedQuantity() {
        // The displayed text wins whenever it is not empty, and the raw quantity is used only as a
        // fallback; e.g. text "100" with quantity "90" gives 100.0.
        return number(StringUtils.isNotEmpty(m_saved.quantityText()) ? m_saved.quantityText() : m_saved.quantity());
    }

    @Override
    public Double getTotalSize() {
        // A cash order keeps its amount out of the share size, so it reads null here and appears
        // under getTotalCashSize instead.
        return m_saved.isInCash() ? null : savedQuantity();
    }

    @Override
    public Double getTotalCashSize() {
        return m_saved.isInCash() ? savedQuantity() : null;
    }

    @Override public Boolean getDefaultFlag() { return null; }
    @Override public Object getDecisionMaker() { return null; }
    @Override public Object getTifCode() { return m_saved.tif(); }
    @Override public Object getEditableFlag() { return null; }

    @Override
    public Integer getQuantity() {
        // Truncates the share size to an int, e.g. 2.7 becomes 2; a cash order gives null because
        // getTotalSize does.
        Double quantity = getTotalSize();
        return quantity != null ? Integer.valueOf(quantity.intValue()) : null;
    }

    @Override public Object getLimitText() { return m_saved.limitPrice(); }
    @Override public Object getOffsetPct() { return null; }
    @Override public Object getCustomFlag() { return null; }
    @Override public Object getStopPresetValue() { return null; }
    /**
     * Parsed form of the same saved limit text that getLimitText returns unparsed.
     */
    @Override public Object getLimit() { return number(m_saved.limitPrice()); }
    @Override public Object getStopPrice() { return number(m_saved.stopPrice()); }
    @Override public Object hasStopPreset() { return null; }
    @Override public Object hasLimitPreset() { return null; }
    /**
     * The view carries no status, so it never counts as working at the server.
     */
    @Override public boolean isOrderActive() { return false; }
    @Override public Object getParentOrderId() { return null; }
    @Override public Long orderId() { return m_saved.orderId(); }

    /**
     * Prices pass through unchanged.
     */
    @Override
    public Double adjustPrice(Double price) {
        return price;
    }

    @Override public Object getPriceSymbol() { return m_saved.currency(); }
    @Override public Object getSymbolCode() { return m_saved.conidEx(); }

    /** The saved type's code alone: the data holder gives it the flags the order rules list with it. */
    @Override
    public Object buildTypeToken() {
        // With no saved type the result is an OrderTypeWithFlags around EMPTY; otherwise it is the
        // bare token findByCode returns, so callers receive one of two types depending on the
        // branch.
        String type = m_saved.orderType();
        return StringUtils.isNotEmpty(type) ? OrderTypeToken.findByCode(type) : OrderTypeWithFlags.of(OrderTypeToken.EMPTY);
    }

    @Override public String getOrderSubtype() { return m_saved.orderType(); }
    @Override public Object getUsePriceManagementAlgo() { return m_saved.pmAlgo(); }

    /** The saved values can be edited. */
    @Override public boolean isAvailable() { return true; }

    @Override public String getAlgoStrategy() { return m_saved.algoStrategy(); }
    @Override public Object getTrailingAmt() { return null; }
    @Override public Object getTrailingAmtUnit() { return null; }
    @Override public Object getEditableFieldIds() { return null; }
    /**
     * The raw saved quantity, while getSizeAndFills returns the quantity text the ticket
     * displayed.
     */
    @Override public Object getSize() { return m_saved.quantity(); }
    @Override public Object getManualOrderTime() { return null; }
    @Override public String getSymbolName() { return null; }
    @Override public Object getAlgoStrategyParams() { return null; }
    @Override public Object getCumFill() { return null; }
    @Override public Object getOptionAcct() { return null; }
    @Override public Object getOrdStatus() { return null; }
    @Override public Object getSizeAndFills() { return m_saved.quantityText(); }
    @Override public Object getOffsetAmt() { return null; }
    @Override public Object getBgColor() { return null; }
    @Override public String getSymbol() { return null; }
    @Override public Object getOutsideRth() { return m_saved.outsideRth(); }

    @Override
    public Object getSide() {
        // Only the first character of the saved side code is kept; an empty code gives null.
        String side = m_saved.getSideCode();
        return StringUtils.isNotEmpty(side) ? Character.valueOf(side.charAt(0)) : null;
    }

    @Override public Boolean isExitStrategyToolAvailable() { return null; }
    @Override public Object getRoute() { return null; }
    @Override public Object getSymbolValue() { return null; }
    @Override public String getOrderDescriptionWithContract() { return null; }
    @Override public String getConditions() { return null; }
    @Override public Object getOriginator() { return null; }
    /**
     * The same flag that decides between getTotalSize and getTotalCashSize.
     */
    @Override public Boolean isCashQuantity() { return m_saved.isInCash(); }
    @Override public Object getSecondaryPresetValue() { return null; }
    @Override public Object getSecondaryDisplayStatus() { return null; }
    @Override public String getOrderSide() { return m_saved.getSideCode(); }
    @Override public Object isPresetCustomized() { return null; }
    @Override public boolean isBlocked() { return false; }
    @Override public boolean isMarketOrder() { return false; }

    /** It holds an order's values (the saved ones). */
    @Override public boolean hasOrder() { return true; }

    @Override public boolean isDisplayOnly() { return m_saved.isDisplayOnly(); }
    @Override public boolean isFractional() { return false; }
    /**
     * Parsed like the limit and stop prices, so empty or malformed text gives null.
     */
    @Override public Object getTriggerPrice() { return number(m_saved.triggerPrice()); }
    @Override public Object getPresetFlag() { return null; }
    @Override public Object getPresetValue() { return null; }
}
