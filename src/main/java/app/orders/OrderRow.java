/*
 * Base table row that wraps one OrderRecord2 and maps its fields to column values and tree data.
 * Every getter reads the current order. So setOrder, which updateItems uses for in-place updates,
 * changes what the row shows while its level, child ids and parent stay. A row built with a parent
 * takes the parent's level and child-id array.
 */
package app.orders;

import model.BaseColumnModel;

import theme.ThemeColors;

import orders.OrderRecord2;

import util.StringUtils;

import model.TableRow;
import utils.TextUtils;

import app.contract.ConidExchange;
import app.contract.SecType;

public abstract class OrderRow
        extends BaseColumnModel
        implements TableRow
{
    /**
     * May be null, as for a row built with no order; orderId and getStatus allow that, while the
     * other getters read it directly.
     */
    public OrderRecord2 order;
    public int level;
    public Long[] childIds;
    public OrderRow parentRow;

    public OrderRow(OrderRecord2 order, OrderRow parent)
    {
        this.order = order;
        this.parentRow = parent;

        // The child shares the parent's child-id array reference and takes the same level, not one
        // deeper.
        if(parent != null)
        {
            this.childIds = parent.getChildIds();
            this.level = parent.getLevel();
        }
    }

    @Override
    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }

    public String getSymbol()
    {
        return order.getContractSortKey();
    }

    public String getExchange()
    {
        return order.getDescription0();
    }

    /**
     * A null background colour string gives the default type colour.
     */
    public int getOrderType()
    {
        String ord = order.getBgColor();
        return ord == null ? ThemeColors.DEFAULT_TYPE_COLOR : ThemeColors.parseColor(ord);
    }

    /**
     * Futures use the symbol. Other types fall back from the display name to description1 and then
     * to the symbol when a value has no text. A contract that needs a suffix gets description4
     * joined on with a space, unless it is blank.
     */
    public String getDisplayName()
    {
        String rawName;

        if (SecType.isFuturesCode(order.getSecurityType()))
        {
            rawName = order.getSymbol();
        }
        else
        {
            rawName = order.getDisplayName();

            if (!StringUtils.hasText(rawName))
            {
                rawName = order.getDescription1();
            }

            if (!StringUtils.hasText(rawName))
            {
                rawName = order.getSymbol();
            }
        }

        ConidExchange ord = order.getConidexContract();

        if (ord != null && ord.needsSuffix())
        {
            String suffix = order.getDescription4();

            if (!StringUtils.isBlank(suffix))
            {
                rawName = TextUtils.joinWith(rawName," ",suffix);
            }
        }

        return rawName;
    }

    public String getSecondaryName()
    {
        return order.getDescription2();
    }

    public int getPriceType()
    {
        String fgColor = order.getForegroundColor();
        return fgColor == null
                ? ThemeColors.DEFAULT_PRICE_COLOR
                : ThemeColors.parseColor(fgColor);
    }

    /**
     * Builds the fill text, then " @ ", then the price text. A non-blank secondary label replaces
     * the fill. A null fill, or one whose intValue is 0, shows "--", as does a blank price. For
     * example, fill 0 and price 12.5 give "-- @ 12.5", and a fill of 0.4 also gives "--".
     */
    public String getDetails()
    {
        StringBuilder text = new StringBuilder();
        String secondaryLabel = order.getSecondaryLabel();

        if(StringUtils.isBlank(secondaryLabel))
        {
            Number cumFill = order.getCumFill();
            String cumFillText = cumFill == null || cumFill.intValue() == 0 ? "--" : cumFill.toString();
            text.append(cumFillText);
        }
        else
        {
            text.append(secondaryLabel);
        }

        text.append(" @ ");

        String price = order.getAvgPrice();
        String priceText = StringUtils.isBlank(price) ? "--" : price;
        text.append(priceText);

        return text.toString();
    }

    public String getDescription()
    {
        return order.getDescription();
    }

    public String getSecurityType()
    {
        return order.getOrderDetailsShort();
    }

    public Character getMarketFlag()
    {
        return order.getSide();
    }

    public String getType()
    {
        return order.getOrderStatus();
    }

    public OrderRecord2 getOrder()
    {
        return order;
    }

    public void setOrder(OrderRecord2 order)
    {
        this.order = order;
    }

    @Override
    public Long getParentId()
    {
        return order.getParentId();
    }

    @Override
    public Long getRecordId()
    {
        return order.getId();
    }

    @Override
    public Long[] getChildIds()
    {
        return childIds;
    }

    @Override
    public void setChildIds(Long[] childIds)
    {
        this.childIds = childIds;
    }

    @Override
    public boolean hasParent()
    {
        return order.hasParentId();
    }

    @Override
    public Long orderId()
    {
        // Null when there is no order, unlike the other order getters.
        return order == null ? null : (Long) order.getKey();
    }

    /** The order's status (null without an order). */
    public String getStatus()
    {
        return order != null ? order.getOrderStatus() : null;
    }

    /** The colour of the order's status icon. */
    public int getStatusColor()
    {
        return cylerel.shared.activity.liveorders.StatusView.colorOf(getStatus());
    }

    /** How deep the row is under its top parent (0 for a top row). */
    public int getChildLevel()
    {
        return getLevel();
    }

    /** The order's side code ('B', 'S', ...); null when not sent. */
    public Character getSideChar()
    {
        return getMarketFlag();
    }
}
