/*
 * Holds live order records for one account, fixed at construction, and keeps them fed by a
 * subscription sent through Control. The request methods set the listener and build a request
 * message, and each ends in sendRequest, which drops the previous subscription, sends the new one
 * with a response handler wrapping the callback, and stores its id. Replies reach onLoaded or
 * onError, with this instance as the usual callback. onLoaded queues the batch's contract ids into
 * the static pendingResults queue for pollResult, then passes the batch to the base storage.
 * unsubscribeLiveOrders sends a catch-all request whose callback drops the subscription, and
 * clears stored state at once.
 */
package orders;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import account.Account;
import app.contract.ConidExchange;
import control.Control;
import fields.AccountFields;
import fields.ResourceIds;
import filter.SymbolFilter;
import messages.BaseRequest;
import util.StringUtils;
import utils.BaseStorage;
import cylerel.shared.ui.table.FilterTextChangedEvent;
import utils.LogUtils;

public class LiveOrdersStorage extends BaseStorage implements OrderRequestCallback {

	/**
	 * Returned as-is by getRequiredTypes; Arrays.asList gives a fixed-size list, so callers cannot
	 * add or remove types.
	 */
	public static final List DEFAULT_TYPES = Arrays.asList(AccountFields.DEFAULT_ORDER_FIELD);
	/**
	 * Static, so one queue is shared by every instance: collectContracts adds one set per loaded
	 * batch, pollResult removes the oldest, and clear() on any instance empties it for all.
	 */
	public static final LinkedBlockingQueue pendingResults = new LinkedBlockingQueue();

	public final String accountId;
	/**
	 * Id of the subscription last opened by sendRequest; null before the first request and after
	 * the unsubscribe callback's cleanup.
	 */
	public String subscriptionId;

	public LiveOrdersStorage(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * Cancel live order
	 */
	public final void cancelLiveOrder(OrderRecord2 ft) {
		// Only non-null records reporting isHalted are acted on; for them the contract id comes
		// from the record's conidex and, when valid, Control.haltContract is called with the
		// record's symbol.
		if (ft != null && ft.isHalted()) {
			OrderRecord2 rootRecord = ft;
			int conid = ConidExchange.toConid(rootRecord.getConidex());
			if (StringUtils.isValidId(conid)) {
				getControlInstance().haltContract(conid, rootRecord.getSymbol());
			}
		}
	}

	private Control getControlInstance() {
		return Control.getInstance();
	}

	/**
	 *
	 * Create order instance from request
	 *
	 * @param requestMsg Request message
	 * @return Order record instance
	 */
	@Override
	public OrderRecord2 createOrder(BaseRequest requestMsg) {
		return new OrderRecord2(requestMsg);
	}

	/**
	 * Create response handler
	 *
	 * @return OrdersCommand if there is no account id, LightOrdersCommand otherwise
	 */
	public final LightOrdersCommand newResponseHandler(OrderRequestCallback callback) {
		// The ternary compiles only because OrdersCommand is assignable to LightOrdersCommand; the
		// callback given here is the one that receives onLoaded or onError.
		return StringUtils.isEmpty(accountId) ? new OrdersCommand(callback) :
				new LightOrdersCommand(callback, accountId);
	}

	public final BaseRequest createLiveRequest(String selectedAcct, ConidExchange conidex, Long orderId, OrdersStatusFilter ordersStatusFilter,
										  String orderFilterText, long requestInterval, SymbolFilter symbolFilter, String orderTypeTokenText,
										  LiveOrderStatusFilterFlagType filterFlagType) {
		// This storage's own accountId travels alongside the selected account, so the message
		// carries both.
		return OrderMessage.createOrderMessage(selectedAcct, conidex, orderId, ordersStatusFilter, orderFilterText, requestInterval, symbolFilter, orderTypeTokenText, accountId, filterFlagType);
	}

	@Override
	public Long getOrderId(BaseRequest baseRequest) {
		return AccountFields.ORDER_KEY_FIELD.getLong(baseRequest);
	}

	public void requestLiveOrders(Account account, Long orderId, OrdersStatusFilter ordersStatusFilter, String filterStatusMask, long requestInterval,
								  List stringSet, final FilterTextChangedEvent processEvent, String orderTypeTokenText, LiveOrderStatusFilterFlagType filterFlagType) {
		setListener(processEvent);

		// Unlike requestLiveOrdersByFilter, the symbol list is wrapped with SymbolFilter.of even
		// when it is empty.
		subscribeByOrderId(account.getAccountId(), orderId, ordersStatusFilter, filterStatusMask, requestInterval, SymbolFilter.of(stringSet), orderTypeTokenText, filterFlagType, this);
	}

	public void requestLiveOrdersByFilter(Account account, ConidExchange conidex, OrdersStatusFilter ordersStatusFilter, String filterStatusMask, long requestInterval,
										  List symbolFilter, final FilterTextChangedEvent processEvent, String orderTypeTokenText, LiveOrderStatusFilterFlagType filterFlagType) {
		setListener(processEvent);

		// An empty symbol list maps to SymbolFilter.EMPTY rather than to a filter built from an
		// empty list.
		SymbolFilter filter = LogUtils.isEmpty(symbolFilter) ? SymbolFilter.EMPTY : SymbolFilter.of(symbolFilter);
		subscribeByFilter(account.getAccountId(), conidex, ordersStatusFilter, filterStatusMask, requestInterval, filter, orderTypeTokenText, filterFlagType, this);
	}

	/**
	 * Request a single order by its id
	 */
	public final void subscribeByOrderId(String selectedAccount, Long orderId, OrdersStatusFilter ordersStatusFilter, String filterStatusMask, long requestInterval,
									SymbolFilter symbolFilter, String orderTypeTokenText, LiveOrderStatusFilterFlagType filterFlagType, OrderRequestCallback callback) {
		// Passes null for conidex together with the given order id.
		sendRequest(callback, createLiveRequest(selectedAccount, null, orderId, ordersStatusFilter, filterStatusMask, requestInterval, symbolFilter, orderTypeTokenText, filterFlagType));
	}

	/**
	 * Request with the filter
	 *
	 * @param selectedAccount The selected account
	 */
	public final void subscribeByFilter(String selectedAccount, ConidExchange conidex, OrdersStatusFilter ordersStatusFilter, String filterStatusMask, long requestInterval,
								   SymbolFilter symbolFilter, String orderTypeTokenText, LiveOrderStatusFilterFlagType filterFlagType, OrderRequestCallback callback) {
		// The order id is null here; conidex and the filters shape the request instead.
		BaseRequest request = createLiveRequest(selectedAccount, conidex, null, ordersStatusFilter, filterStatusMask, requestInterval, symbolFilter, orderTypeTokenText, filterFlagType);
		sendRequest(callback, request);
	}

	public final void sendRequest(OrderRequestCallback callback, BaseRequest request) {
		// The previous subscription is dropped first, because subscriptionId is overwritten below
		// and the old id would otherwise be lost.
		getControlInstance().sendSymbol(subscriptionId);//Clean up subscription
		LightOrdersCommand callbacks = newResponseHandler(callback);

		subscriptionId = getControlInstance().sendMessage(request, callbacks);
	}

	/**
	 * Store contracts for the underlying, child and attached orders
	 *
	 * @param orders The found order records
	 */
	public final void collectContracts(List orders) {
		// A HashSet, so an id shared by several orders appears once; two orders whose entries map
		// to {A, B} and {B} yield {A, B}.
		AbstractCollection contracts = new HashSet();

		for (Object order : orders) {
			// Each order must be a BaseRequest, or the cast throws ClassCastException; every entry
			// becomes an id through ResourceIds.toId.
			contracts.addAll(((BaseRequest) order).getEntries().stream().map(ResourceIds::toId).collect(Collectors.toList()));
		}

		// One set is queued per call, an empty one for an empty list.
		pendingResults.add(contracts);
	}

	public void unsubscribeLiveOrders(String selectedAccountName) {
		//Subscribe for all
		subscribeByFilter("", null, OrdersStatusFilter.NONE, null, -1, SymbolFilter.ALL, selectedAccountName, null, new OrderRequestCallback() {
			// Runs on success and error alike; it reads subscriptionId when the reply arrives,
			// which is this request's id unless another request was sent meanwhile, then drops
			// that subscription and unsets a command built with no callback.
			private void cleanup() {
				getControlInstance().sendSymbol(subscriptionId);//Unsubscribe
				subscriptionId = null;
				getControlInstance().unsetCommand(newResponseHandler(null));//Remove subscription
			}

			@Override
			public void onError(String errText) {
				cleanup();

				logger().err("IOrdersProcessor.fail unsubscribeLiveOrders fail: " + errText);
			}

			@Override
			public void onLoaded(OrderBatch orders) {
				cleanup();

				if (logger().extLogEnabled()) {
					logger().log("unsubscribeLiveOrders OK");
				}
			}
		});

		// These run right after sending, without waiting for the reply: the listener is removed,
		// then records and the shared pending queue are emptied.
		setListener(null);//Reset live orders

		clear();
	}

	public Set pollResult() {
		// Returns the oldest queued contract-id set, or null when the queue is empty; the cast
		// relies on collectContracts queuing only sets.
		return (Set) pendingResults.poll();
	}

	@Override
	public void onError(String errText) {
		logger().err(".fail requestLiveOrders fail: " + errText);
	}

	@Override
	public void onLoaded(OrderBatch result) {
		if (logger().extLogEnabled()) {
			logger().log(".onOrders requestLiveOrders OK: " + result);
		}

		List orders = result.getOrders();
		// Contracts are queued before onOrdersReceived, so this batch's set is already in
		// pendingResults when the base storage handles the batch.
		collectContracts(orders);

		int count = orders.size();
		if (logger().extLogEnabled()) {
			logger().log(".onOrders Received " + count + " orders records");
		}

		onOrdersReceived(result);
	}

	@Override
	public void cancelOrders(Object orderId) {
		// A non-null orderId must be a Long or the cast throws; null means every stored record is
		// passed to cancelLiveOrder.
		Long id = orderId != null ? (Long) orderId : null;
		if (id != null) {
			// A null from getRecord for an unknown id is ignored by cancelLiveOrder.
			cancelLiveOrder((OrderRecord2) getRecord(id));
		} else {
			if (records != null) {
				for (Object o :
						records.values()) {
					OrderRecord2 value = (OrderRecord2) o;
					cancelLiveOrder(value);
				}
			}
		}
	}

	@Override
	public void clear() {
		// The static queue is cleared first, which affects every instance, then the base storage's
		// own state.
		pendingResults.clear();
		super.clear();
	}

	@Override
	public List getRequiredTypes() {
		return DEFAULT_TYPES;
	}

	@Override
	public String getName() {
		return "OrdersStorage";
	}
}
