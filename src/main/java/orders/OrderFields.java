/*
 * Declares named ServiceConnection2 descriptors, each pairing a text label with an AccountFields
 * tag, plus a shared registry of descriptors. populate turns an AccountMessage's data into a table
 * keyed by server version. For each descriptor in the registry, it finds that descriptor's entry
 * and adds the resulting SharedPair to an OrderRecord. Only descriptors passed to register take
 * part in populate, so declaring a constant here does not make populate read it.
 */
package orders;

import java.util.Hashtable;

import fields.AccountFields;
import fields.SharedPair;
import messages.AccountMessage;
import messages.MessageUtils;
import utils.ValueList;

public abstract class OrderFields {
    /**
     * Registration order is the order in which populate visits fields; it walks this list by
     * index.
     */
    public static final ValueList registeredFields = new ValueList();

    /**
     * Each label is passed exactly as written, with spaces or underscores, and the second argument
     * is the tag from AccountFields whose data the descriptor carries.
     */
    public static final ServiceConnection2 orderId = new ServiceConnection2("order id", AccountFields.orderIdTag);
    public static final ServiceConnection2 conidex = new ServiceConnection2("conidex", AccountFields.conidexTag);
    public static final ServiceConnection2 symbol = new ServiceConnection2("symbol", AccountFields.symbolTag);
    public static final ServiceConnection2 side = new ServiceConnection2("side", AccountFields.sideTag);
    public static final ServiceConnection2 description1 = new ServiceConnection2("description1", AccountFields.description1Tag);
    public static final ServiceConnection2 description2 = new ServiceConnection2("description2", AccountFields.description2Tag);
    public static final ServiceConnection2 listingExchange = new ServiceConnection2("listingExchange", AccountFields.listingExchangeTag);
    public static final ServiceConnection2 optionAcct = new ServiceConnection2("option_acct", AccountFields.optionAcctTag);
    public static final ServiceConnection2 company = new ServiceConnection2("company", AccountFields.companyTag);
    /**
     * Size and cash quantity have separate tags. OrderSubscription.getSize reads cashQuantityTag
     * whenever it has a value and sizeTag otherwise, so when both are present the cash value wins.
     */
    public static final ServiceConnection2 size = new ServiceConnection2("size", AccountFields.sizeTag);
    public static final ServiceConnection2 cashQuantity = new ServiceConnection2("cash quantity", AccountFields.cashQuantityTag);
    /**
     * The same choice applies to totals: getTotalAmount reads totalCashSizeTag when cash quantity
     * is present and totalSizeTag otherwise.
     */
    public static final ServiceConnection2 totalSize = new ServiceConnection2("total size", AccountFields.totalSizeTag);
    public static final ServiceConnection2 totalCashSize = new ServiceConnection2("total cash size", AccountFields.totalCashSizeTag);
    public static final ServiceConnection2 display = new ServiceConnection2("display", AccountFields.displayTag);
    public static final ServiceConnection2 account = new ServiceConnection2("account", AccountFields.accountTag);
    public static final ServiceConnection2 type = new ServiceConnection2("type", AccountFields.typeTag);
    public static final ServiceConnection2 limit = new ServiceConnection2("limit", AccountFields.limitTag);
    public static final ServiceConnection2 stop = new ServiceConnection2("stop", AccountFields.stopTag);
    public static final ServiceConnection2 offsetAmt = new ServiceConnection2("offset amt", AccountFields.offsetAmtTag);
    public static final ServiceConnection2 offsetPct = new ServiceConnection2("offset pct", AccountFields.offsetPctTag);
    public static final ServiceConnection2 trailingAmt = new ServiceConnection2("trailing amt", AccountFields.trailingAmtTag);
    public static final ServiceConnection2 trailingAmtUnit = new ServiceConnection2("trailing amt unit", AccountFields.trailingAmtUnitTag);
    /**
     * The numeric fill amount behind OrderSubscription.getCumFill, which getQuantity and
     * getTotalQuantity use. sizeAndFills is read only as text.
     */
    public static final ServiceConnection2 cumFill = new ServiceConnection2("cum fill", AccountFields.cumFillTag);
    public static final ServiceConnection2 sizeAndFills = new ServiceConnection2("size and fills", AccountFields.sizeAndFillsTag);
    public static final ServiceConnection2 ordStatus = new ServiceConnection2("ord status", AccountFields.ordStatusTag);
    public static final ServiceConnection2 ordStatusDescription = new ServiceConnection2("ord status description", AccountFields.ordStatusDescriptionTag);
    public static final ServiceConnection2 tif = new ServiceConnection2("tif", AccountFields.tifTag);
    public static final ServiceConnection2 startTime = new ServiceConnection2("start time", AccountFields.startTimeTag);
    public static final ServiceConnection2 endTime = new ServiceConnection2("end time", AccountFields.endTimeTag);
    public static final ServiceConnection2 fgColor = new ServiceConnection2("fg color", AccountFields.fgColorTag);
    public static final ServiceConnection2 bgColor = new ServiceConnection2("bg color", AccountFields.bgColorTag);
    /**
     * Flags like these are read back as Boolean, so a missing value gives null rather than false.
     */
    public static final ServiceConnection2 notEditable = new ServiceConnection2("not editable", AccountFields.notEditableTag);
    public static final ServiceConnection2 cannotCancel = new ServiceConnection2("cannot cancel", AccountFields.cannotCancelTag);
    public static final ServiceConnection2 outsideRth = new ServiceConnection2("outside rth", AccountFields.outsideRthTag);
    public static final ServiceConnection2 securityType = new ServiceConnection2("security type", AccountFields.securityTypeTag);
    public static final ServiceConnection2 availChartPeriods = new ServiceConnection2("avail chart periods", AccountFields.availChartPeriodsTag);
    public static final ServiceConnection2 orderActive = new ServiceConnection2("order active", AccountFields.orderActiveTag);
    public static final ServiceConnection2 parentOrderId = new ServiceConnection2("parent_order_id", AccountFields.parentOrderIdTag);
    public static final ServiceConnection2 lmtPriceOffset = new ServiceConnection2("lmt price offset", AccountFields.lmtPriceOffsetTag);
    public static final ServiceConnection2 workingIndicator = new ServiceConnection2("working indicator", AccountFields.workingIndicatorTag);
    /**
     * Unlike its neighbours, this label is not a literal; it takes the tag's own name, so the two
     * always match.
     */
    public static final ServiceConnection2 conId = new ServiceConnection2(AccountFields.conIdTag.getName(), AccountFields.conIdTag);
    public static final ServiceConnection2 allocationMethod = new ServiceConnection2("allocation method", AccountFields.allocationMethodTag);
    public static final ServiceConnection2 allocationPercentage = new ServiceConnection2("allocation percentage", AccountFields.allocationPercentageTag);
    public static final ServiceConnection2 orderSubtype = new ServiceConnection2("order subtype", AccountFields.orderSubtypeTag);
    public static final ServiceConnection2 algoAttributes = new ServiceConnection2("algo attributes", AccountFields.algoAttributesTag);
    public static final ServiceConnection2 editableFields = new ServiceConnection2("editable fields", AccountFields.editableFieldsTag);
    public static final ServiceConnection2 usePriceManagementAlgo = new ServiceConnection2("use price management algo", AccountFields.usePriceManagementAlgoTag);
    public static final ServiceConnection2 manualOrderTime = new ServiceConnection2("manual_order_time", AccountFields.manualOrderTimeTag);
    public static final ServiceConnection2 orderDescription = new ServiceConnection2("order_description", AccountFields.orderDescriptionTag);
    public static final ServiceConnection2 orderDescriptionWithContract = new ServiceConnection2("order_description_with_contract", AccountFields.orderDescriptionWithContractTag);
    public static final ServiceConnection2 orderCurrency = new ServiceConnection2("order_currency", AccountFields.orderCurrencyTag);
    public static final ServiceConnection2 decisionMaker = new ServiceConnection2("decision_maker", AccountFields.decisionMakerTag);
    public static final ServiceConnection2 hasManualOrderTimeUi = new ServiceConnection2("has_manual_order_time_ui", AccountFields.hasManualOrderTimeUiTag);
    public static final ServiceConnection2 muniComplianceStr = new ServiceConnection2("muni_compliance_str", AccountFields.muniComplianceStrTag);
    public static final ServiceConnection2 orderOrigin = new ServiceConnection2("order_origin", AccountFields.orderOriginTag);
    public static final ServiceConnection2 childrenOrderIds = new ServiceConnection2("children_order_ids", AccountFields.childrenOrderIdsTag);
    public static final ServiceConnection2 exitStrategyChartDescription = new ServiceConnection2("exit_strategy_chart_description", AccountFields.exitStrategyChartDescriptionTag);
    public static final ServiceConnection2 exitStrategyToolAvailability = new ServiceConnection2("exit_strategy_tool_availability", AccountFields.exitStrategyToolAvailabilityTag);
    public static final ServiceConnection2 allowDuplicateOpposite = new ServiceConnection2("allow_duplicate_opposite", AccountFields.allowDuplicateOppositeTag);
    public static final ServiceConnection2 algoStrategy = new ServiceConnection2("algo_strategy", AccountFields.algoStrategyTag);
    public static final ServiceConnection2 algoStrategyParams = new ServiceConnection2("algo_strategy_params", AccountFields.algoStrategyParamsTag);
    public static final ServiceConnection2 tifDuration = new ServiceConnection2("tif_duration", AccountFields.tifDurationTag);
    public static final ServiceConnection2 isEventTrading = new ServiceConnection2("is_event_trading", AccountFields.isEventTradingTag);
    /**
     * OrderSubscription.getOrderJsonPayload returns this payload as a raw string; nothing here
     * parses it.
     */
    public static final ServiceConnection2 orderJsonPayload = new ServiceConnection2("order_json_payload", AccountFields.orderJsonPayloadTag);

    /**
     * Appends with no duplicate check, so registering a field twice makes populate add its pair
     * twice.
     */
    public static void register(ServiceConnection2 field) {
        registeredFields.add(field);
    }

    /**
     * A field is filled only when its version maps to exactly one value. For example, {5 ->
     * ["BUY"]} adds getChannel("BUY") for the field with version 5, while an empty list, a missing
     * entry, or ["A","B"] adds nothing for that field.
     */
    public static void populate(AccountMessage msg, OrderRecord rec) {
        final Hashtable fieldTable = MessageUtils.toFieldTable(msg.getData());

        // The size is read once, so a field registered while the loop runs is not visited in that
        // pass.
        for (int index = 0, len = registeredFields.size(); index < len; index++) {
            final ServiceConnection2 field = (ServiceConnection2)registeredFields.get(index);
            final int version = field.getServerVersion();
            // The key is boxed to Integer because the table is keyed by Integer, and Integer
            // equality compares by value.
            final ValueList values = (ValueList) fieldTable.get(new Integer(version));
            // The single value is cast to String, so a non-string entry throws ClassCastException
            // here.
            if (values != null && values.size() == 1) {
                final SharedPair pair = field.getChannel((String) values.get(0));
                rec.addField(pair);
            }
        }
    }
}
