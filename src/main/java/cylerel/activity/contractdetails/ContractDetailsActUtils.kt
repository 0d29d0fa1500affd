/*
 * Opens the screens reachable from a contract-details view: order tickets, exit strategy, option
 * chain, option roll, event-trader pages and generic record screens, all built as Intents from a
 * ContractDetailsView, a Record and ContractDetailsData. Most openers attach the shared contract
 * extras through putContractExtras or build their own symbol extras, then launch either through
 * the view's roRwSwitchLogic, when Control reports a read-only/read-write switch is needed, or
 * straight through the view. Missing conids are reported through logMissedConid, which writes to
 * the given LogSink and to Analytics, and the calling opener then passes on null or returns
 * without launching.
 */
package cylerel.activity.contractdetails

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import combo.ComboLeg
import app.contract.ConidExchange
import app.contract.SecType
import contractdetails.ContractDetailsData
import contractdetails.ContractDetailsData as ContractData
import control.Control
import control.OrderSide
import control.Record
import cylerel.activity.combo.webapp.WebAppComboActivity
import cylerel.activity.orders.ExitStrategyActivity
import cylerel.impact.options.ImpactOptionChainActivity
import cylerel.impact.options.ImpactOptionChainSubscription
import cylerel.shared.app.Analytics
import cylerel.shared.persistent.PersistentConfig
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.RequestCodes
import navigation.AccountNavigator
import portfolio.PortfolioPosition2
import portfolio.PortfolioPositionUtils
import app.broker.AppServices
import ssoserver.SsoPages
import util.LogSink
import util.StringUtils
import utils.LogUtils

object ContractDetailsActUtils {

    @JvmStatic
    fun putContractExtras(
        intent: Intent,
        cd: ContractDetailsView,
        cdData: ContractData?
    ) {
        intent.putExtra("cylerel.contractdetails.data", cdData)
        // The receiving screen gets the id of the view's subscription key, not the key object,
        // under the "index" extra.
        val subscriptionKey = cd.createSubscriptionKey().id()
        intent.putExtra("cylerel.contractdetails.index", subscriptionKey)
    }

    @JvmStatic
    fun resolveConid(logger: LogSink, record: Record, conid: Int?, isUnderlying: Boolean): Int? {
        // For underlying lookups the conid is parsed out of the record's underlying conid-exchange
        // string, and the passed conid is ignored; otherwise the passed conid is returned as is,
        // so null is returned, after logging, whenever the chosen source is absent.
        return if (isUnderlying) {
            val underlyingConidEx = record.underlyingConidEx()
            val underlyingConid = underlyingConidEx?.let { ConidExchange(it).conid() }
            if (underlyingConidEx == null) {
                logMissedConid(logger, "Underlying missing ConidEx: ${record.conidExch()} SEC Type: ${record.secType()}")
            }
            underlyingConid
        } else {
            if (conid == null) {
                logMissedConid(logger, "ConidEx: ${record.conidExch()} SEC Type: ${record.secType()}")
            }
            conid
        }
    }

    @JvmStatic
    fun openOrderTicket(
        cd: ContractDetailsView,
        record: Record?,
        partitionRecord: PortfolioPosition2?,
        cdData: ContractData?,
        side: Char,
        isClose: Boolean
    ) {
        // Event contracts skip the native ticket and go to the event-trader web page; they close
        // unless the side is 'B' and isClose is false, so side 'S' with isClose false still opens
        // in close mode.
        if (record?.isEventContract() == true) {
            openEventTraderOrder(cd.context, record.conidExchange().conid(), !(StringUtils.areEqual(Character.valueOf(
                side), 'B') && !isClose))
            return
        }
        var orderSide = side
        var quantity = 0.0
        // A close takes its size from the partition position when one is given, else from the
        // record; the sign picks the side, so "-3" gives quantity -3.0 and side 'B', and "5" gives
        // 5.0 and 'S'. The quantity keeps its sign in the extra, and a non-close ticket sends 0.0
        // with the caller's side.
        if (isClose) {
            val value = if (partitionRecord != null) {
                partitionRecord.position()
            } else {
                record?.position()
            }
            quantity = BaseUIUtil.parsePosition(value).toDouble()
            orderSide = if (quantity < 0) 'B' else 'S'
        }
        val intent = Intent(cd.context, AppServices.getRouter().orderActivityClass())
        putContractExtras(intent, cd, cdData)
        intent.putExtra("cylerel.act.contractdetails.orderSize", quantity)
        intent.putExtra("cylerel.act.contractdetails.orderSide", orderSide)
        intent.putExtra("cylerel.act.contractdetails.orderClose", isClose)
        intent.putExtra("cylerel.activity.orders.sameRecord", true)
        intent.putExtra("cylerel.activity.transparent", true)
        if (partitionRecord != null) {
            intent.putExtra("cylerel.pportfolio.partition.id", partitionRecord.allocationId())
        }
        // The view is told a child screen is opening before it is launched.
        cd.childNavigation(true)
        if (Control.instance().needsRoRwSwitch()) {
            cd.roRwSwitchLogic().launchIntent(intent)
        } else {
            cd.startActivity(intent)
        }
    }

    @JvmStatic
    fun openExitStrategy(
        cd: ContractDetailsView,
        record: Record?,
        cdData: ContractData?,
        allocationId: String?
    ) {
        val state = cd.states()
        LogUtils.logWithFlag("CD.openExitStrategy(allocationId=$allocationId) states: $state", true)
        // A paused view ignores the request, so no exit-strategy screen is started behind a screen
        // that is no longer in front.
        if (state.isPaused()) {
            LogUtils.logWarning("ignored showExitStrategyTool: OrderEditActivity is paused")
            return
        }
        try {
            // The position string for the given allocation is checked in order: empty or null is
            // logged and ignored, exactly "0" is logged and ignored, and otherwise a leading "-"
            // means a short position that exits with BUY, anything else a long one that exits with
            // SELL.
            val position = ContractDetailsUtils.position(record, allocationId)
            if (StringUtils.isNotEmpty(position)) {
                if (StringUtils.equalsString(position, "0")) {
                    LogUtils.logError("openExitStrategy ignored: position is zero")
                    return
                }
                val orderSide = if (position!!.startsWith("-")) OrderSide.BUY else OrderSide.SELL
                val intent = ExitStrategyActivity.createIntent(cd.context, orderSide.code())
                if (StringUtils.isNotEmpty(allocationId)) {
                    intent.putExtra("cylerel.pportfolio.partition.id", allocationId)
                }
                putContractExtras(intent, cd, cdData)
                if (Control.instance().needsRoRwSwitch()) {
                    // Launched for a result under EXIT_STRATEGY, so the calling screen gets the
                    // outcome back.
                    cd.roRwSwitchLogic().launchIntentForResult(intent, RequestCodes.EXIT_STRATEGY)
                } else {
                    cd.startActivityForResult(intent, RequestCodes.EXIT_STRATEGY)
                }
            } else {
                LogUtils.logError("openExitStrategy ignored: position is null")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.logErrorWithCause("showExitStrategyTool error: ${e.toString()}", e)
        }
    }

    @JvmStatic
    fun logMissedConid(logger: LogSink, issueDetails: String) {
        // Sends the same text to the LogSink and to Analytics as an EXCEPTION event, with the
        // stored user name under the METHOD parameter and the message under ERROR.
        val message = "MP-7795: Conid was not found. $issueDetails"
        logger.err("-> ContractDetailsActUtils.logMissedConidEx $message")
        Analytics.logEvent(Analytics.Event.EXCEPTION, Exception(message), mapOf(
            Analytics.Param.METHOD.id() to Analytics.paramValue(PersistentConfig.instance.uname),
            Analytics.Param.ERROR.id() to message
        ))
    }

    @JvmStatic
    fun openActivityForRecord(
        cd: ContractDetailsView,
        record: Record?,
        cdData: ContractData?,
        activityClazz: Class<*>,
        misc: String?
    ) {
        // Same as startActivityForRecord with a non-transparent window.
        startActivityForRecord(cd, record, cdData, activityClazz, misc, false)
    }

    @JvmStatic
    fun startActivityForRecord(
        cd: ContractDetailsView,
        record: Record?,
        cdData: ContractData?,
        activityClazz: Class<*>,
        misc: String?,
        isTransparent: Boolean
    ) {
        val intent = Intent(cd.context, activityClazz)
        intent.putExtra("cylerel.contractdetails.data", cdData)
        intent.putExtra("cylerel.activity.transparent", isTransparent)
        val recordExchange = record?.conidExch()
        // The sec type is resolved from the record's code even when the record is null, and its
        // code is sent under both the secType and underlying.secType extras.
        val secType = SecType.fromCode(record?.secType())

        intent.putExtra("cylerel.activity.conidExchange", recordExchange)
        intent.putExtra("cylerel.activity.secType", secType.code)

        // take symbol info from record
        var symbol = record?.symbol()
        var exchange = record?.exchange()
        var localSymbol = record?.localSymbol()
        var primaryExchange = record?.primaryExchange()
        var currency = record?.currency()
        var isCfd = record?.isEventContract()

        // Only a record without a symbol switches to the contract key, and then every symbol
        // field, exchange and the event-contract flag come from the key, even those the record
        // had.
        if (symbol == null) {
            // take from cd data
            val key = cdData?.contractKey()
            symbol = key?.symbol(false)

            // For example, if the key's symbol comes back equal to the sec type code, the contract
            // info's symbol name is used instead.
            if (StringUtils.areEqual(symbol, secType.code)) {
                // a sec type in place of the symbol is too generic, use the contract's symbol
                symbol = cdData?.contractInfo()?.symbolName()
            }

            localSymbol = key?.localSymbol()
            primaryExchange = key?.primaryExchange()
            currency = key?.currency()
            exchange = key?.exchange()
            isCfd = key?.isEventContract()
        }

        // The full symbol is built from the record's conid-exchange plus whichever field set was
        // chosen above, with a missing event-contract flag treated as false.
        val fullSymbol = BaseUIUtil.buildFullSymbol(
            recordExchange,
            secType,
            symbol,
            localSymbol,
            primaryExchange,
            currency,
            isCfd ?: false
        )
        intent.putExtra("cylerel.activity.symbol", fullSymbol)
        intent.putExtra("cylerel.activity.exchange", exchange)
        intent.putExtra("cylerel.activity.underlying.secType", secType.code)
        intent.putExtra("cylerel.activity.ext_pos_holder", record?.extPosHolder())
        // The misc extra is added only when a value is given.
        misc?.let {
            intent.putExtra("cylerel.contractdetails.misc", it)
        }
        if (Control.instance().needsRoRwSwitch()) {
            cd.roRwSwitchLogic().launchIntent(intent)
        } else {
            cd.startActivity(intent)
        }
    }


    @JvmStatic
    fun openEventTraderOrder(context: Context?, conid:Int, isClose: Boolean){
        // Without a context nothing opens and only an error is logged.
        if (context == null) {
            LogUtils.logError(".openEventTraderOrder ");
            return
        }
        // The same word, "close" or "buy", is sent as both the side and the intent parameter of
        // the event-trader page.
        val side = if (isClose) "close" else "buy"
        val ctaIntent = SsoPages.eventTraderPage().withParams(
            mutableMapOf(
                "conid" to conid.toString(),
                "side" to side,
                "intent" to side
            )
        )
        AccountNavigator.open(context, ctaIntent)
    }

    @JvmStatic
    fun openImpactOptionChain(
        cd: ContractDetailsView,
        cdData: ContractDetailsData,
        isRollover: Boolean,
        logger: LogSink
    ) {
        val record = cdData.record()
        // Derivatives open the chain of their base contract, any other sec type its own
        // conid-exchange; if that is null the miss is logged and nothing is started.
        val conid = if (SecType.isDerivative(SecType.fromCode(cdData.secType()))) record.baseConidEx() else record.conidExch()
        if (conid == null) {
            logMissedConid(
                logger,
                "ConidEx: ${record.conidExch()} SEC Type: ${cdData.secType()} Rollover mode: $isRollover"
            )
            return
        }

        // Rollover mode also passes the current contract and its position, cut to a whole number
        // by the Double-to-Int step (2.7 becomes 2), and picks BUY for a short position and SELL
        // otherwise.
        val intent = if (isRollover) {
            ImpactOptionChainActivity.createRolloverIntent(
                cd.context,
                conid,
                cdData.symbol,
                record.conidExch(),
                BaseUIUtil.parsePosition(record.position()).toDouble().toInt(),
                if (PortfolioPositionUtils.isShortPosition(record)) {
                    ImpactOptionChainSubscription.Mode.BUY
                } else {
                    ImpactOptionChainSubscription.Mode.SELL
                }
            )
        } else {
            ImpactOptionChainActivity.createIntent(cd.context, conid, cdData.symbol)
        }

        cd.startActivityForResult(intent, RequestCodes.OPTION_TRADE)
    }

    @JvmStatic
    fun openOptionRoll(cd: ContractDetailsView, record: Record?, addLeg: Boolean) {
        val ticker = record?.symbol()
        val context = cd.context
        // Returns silently when there is no record, no context, or no conid-exchange on the
        // record.
        if (record == null || context == null) {
            return
        }
        val conidEx = record.conidExchange() ?: return
        val secType = record.secType()
        val isOptions = SecType.isOptionLike(SecType.fromCode(secType))
        // Option-like contracts roll on their underlying's conid string, anything else on its own.
        val conid = if (isOptions) record.underlyingConidEx() else conidEx.conidExString()
        val qty = BaseUIUtil.parsePosition(record.position()).toDouble()
        val comboLegs = ArrayList<ComboLeg>()
        // With addLeg the held contract goes in as the single starting leg at the full signed
        // position size; without it the roll screen starts with no legs.
        if(addLeg) {
            comboLegs.add(ComboLeg(conidEx, qty))
        }
        val intent = WebAppComboActivity.getOptionRollStartActivityIntent(
            context, conid, ticker, secType, null, comboLegs
        )
        cd.startActivityForResult(intent, RequestCodes.OPTION_TRADE)
    }
}
