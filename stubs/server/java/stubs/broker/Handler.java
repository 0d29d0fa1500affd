package stubs.broker;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import stubs.broker.StubBrokerServer.Account;
import stubs.broker.StubBrokerServer.Alert;
import stubs.broker.StubBrokerServer.Contract;
import stubs.broker.StubBrokerServer.Fyi;
import stubs.broker.StubBrokerServer.Message;
import stubs.broker.StubBrokerServer.Order;
import stubs.broker.StubBrokerServer.Position;
import stubs.broker.StubBrokerServer.Session;
import stubs.broker.StubBrokerServer.Trade;

import static stubs.broker.StubBrokerServer.*;

/**
 * Part of the stand-in broker server: answers one request of a session from the server's state. Lists go out
 * as repeated groups of fields, each group starting with its key tag; a list's end is a message with the
 * same type and request id and STATUS=1.
 */
final class Handler {
	private final StubBrokerServer server;
	private final Session session;

	Handler(StubBrokerServer server, Session session) {
		this.server = server;
		this.session = session;
	}

	void handle(Message m) {
		String type = m.type();
		String id = m.get(REQUEST_ID);
		if ("A".equals(type)) {
			login(m, id);
			return;
		}
		if ("H".equals(type)) {
			session.send(new Message("H").add(REQUEST_ID, id).add(SESSION_CHALLENGE, session.newChallenge()).add(SERVER_TIME, System.currentTimeMillis()));
			return;
		}
		if ("0".equals(type)) {
			session.send(new Message("0").add(REQUEST_ID, id).add(HEARTBEAT_ID, m.get(HEARTBEAT_ID)).add(SERVER_TIME, System.currentTimeMillis()));
			return;
		}
		if (session.user == null) {
			error(type, id, "401", "Not logged in");
			return;
		}
		switch (type) {
			case "5":
				session.send(new Message("5").add(REQUEST_ID, id));
				session.close();
				break;
			case "M":
				marketDataRequest(m, id);
				break;
			case "f":
				search(m, id);
				break;
			case "c":
				orderRules(m, id);
				break;
			case "d":
				submitOrder(m, id);
				break;
			case "m":
				orderStatus(m, id);
				break;
			case "l":
			case "ll":
				liveOrders(m, id, type);
				break;
			case "t":
				trades(m, id);
				break;
			case "AP":
				positions(m, id);
				break;
			case "as":
				accountSummary(m, id);
				break;
			case "al":
				alerts(m, id);
				break;
			case "u":
				fyis(m, id);
				break;
			case "CAP":
				closeAllPositions(m, id);
				break;
			case "OC":
				optionExpirations(m, id);
				break;
			case "OS":
				optionStrikes(m, id);
				break;
			case "HD":
				history(m, id);
				break;
			case "CM":
				command(m, id);
				break;
			case "WB":
				watchlistBatch(m, id);
				break;
			case "WL":
				watchlistStorage(m, id);
				break;
			case "SC":
				scanner(m, id);
				break;
			case "LK":
				links(m, id);
				break;
			case "SO":
				ssoParams(m, id);
				break;
			case "TD":
				tradeDetails(m, id);
				break;
			default:
				error(type, id, "400", "Unsupported request type " + type);
		}
	}

	private void error(String type, String id, String code, String text) {
		session.send(new Message(type).add(REQUEST_ID, id).add(ERROR_CODE, code).add(ERROR_TEXT, text));
	}

	private void end(String type, String id) {
		session.send(new Message(type).add(REQUEST_ID, id).add(STATUS, 1));
	}

	private void login(Message m, String id) {
		User user = server.users.get(m.get(USER_NAME));
		String response = m.get(AUTH_RESPONSE);
		if (user == null || response == null || !response.equalsIgnoreCase(hmac(user.password, session.challenge))) {
			session.send(new Message("A").add(REQUEST_ID, id).add(LOGIN_RESULT, 0).add(ERROR_CODE, "1001")
					.add(ERROR_TEXT, "Invalid user name or password"));
			return;
		}
		session.user = user;
		session.send(new Message("A").add(REQUEST_ID, id).add(LOGIN_RESULT, 1)
				.add(SESSION_TOKEN, UUID.randomUUID().toString()).add(USER_NAME, user.name).add(FEATURES, "isFyiAllowed,isAccountPermitted")
				.add(ACCOUNT_LIST, accountList(user)).add(SERVER_TIME, System.currentTimeMillis()));
	}

	/** ACCOUNT_LIST entries "id:alias:currency:flags"; the first is the default account. */
	private String accountList(User user) {
		List<String> entries = new ArrayList<>();
		for (String id : user.accounts) {
			entries.add(id + "::" + server.accounts.get(id).currency + ":" + (id.startsWith("DU") ? "F" : ""));
		}
		return String.join(",", entries);
	}

	// ---- market data

	private Contract contractOf(String conidex) {
		if (conidex == null) {
			return null;
		}
		int at = conidex.indexOf('@');
		try {
			return server.contracts.get(Integer.parseInt(at < 0 ? conidex : conidex.substring(0, at)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** SCOPE R replaces the connection's quotes with these contracts, A adds them, S answers once. */
	private void marketDataRequest(Message m, String id) {
		String scope = m.get(SCOPE) == null ? "A" : m.get(SCOPE);
		List<Session.Quote> asked = new ArrayList<>();
		Contract contract = null;
		for (int i = 0; i < m.tags.size(); i++) {
			int tag = m.tags.get(i)[0];
			String value = m.values.get(i);
			if (tag == CONIDEX) {
				contract = contractOf(value);
				if (contract == null) {
					error("M", id, "200", "No such contract " + value);
					return;
				}
			} else if (tag == MD_FIELDS && contract != null) {
				asked.add(new Session.Quote(contract, value.isEmpty() ? BigInteger.ZERO.not() : new BigInteger(value, 16), id));
				contract = null;
			}
		}
		if ("S".equals(scope)) {
			session.send(marketData(id, asked, false, true));
			return;
		}
		if ("R".equals(scope)) {
			session.quotes.clear();
		}
		for (Session.Quote q : asked) {
			session.quotes.put(q.contract.conid, q);
		}
		if (!asked.isEmpty()) {
			session.send(marketData(id, asked, false, false));
		}
	}

	/** The values of the quotes; with onlyChanged, those that changed since last sent (null if none). */
	Message marketData(String id, List<Session.Quote> quotes, boolean onlyChanged, boolean snapshot) {
		Message m = new Message("M").add(REQUEST_ID, id);
		boolean any = false;
		for (Session.Quote q : quotes) {
			Message values = new Message("M");
			for (Map.Entry<Integer, String> v : values(q.contract).entrySet()) {
				if (!q.mask.testBit(v.getKey()) || (onlyChanged && v.getValue().equals(q.sent.get(v.getKey())))) {
					continue;
				}
				q.sent.put(v.getKey(), v.getValue());
				values.add(FIELD_BASE + v.getKey(), v.getValue());
			}
			if (values.tags.size() > 1 || !onlyChanged) {
				m.add(CONIDEX, q.contract.conidex());
				for (int i = 1; i < values.tags.size(); i++) {
					m.add(values.tags.get(i)[0], values.values.get(i));
				}
				if (snapshot) {
					m.add(FIELD_BASE + F_SNAPSHOT_TIME, System.currentTimeMillis());
				}
				any = true;
			}
		}
		return any || !onlyChanged ? m : null;
	}

	private Map<Integer, String> values(Contract c) {
		Map<Integer, String> v = new java.util.LinkedHashMap<>();
		v.put(F_CONID, String.valueOf(c.conid));
		v.put(F_SYMBOL, c.symbol);
		v.put(F_SEC_TYPE, c.secType);
		v.put(F_EXCHANGE, c.exchange);
		v.put(F_CURRENCY, c.currency);
		v.put(F_COMPANY_NAME, c.description);
		v.put(F_LAST_PRICE, fmt(c.last));
		v.put(F_BID, fmt(c.bid()));
		v.put(F_ASK, fmt(c.ask()));
		v.put(F_BID_SIZE, "100");
		v.put(F_ASK_SIZE, "100");
		v.put(F_CLOSE, fmt(c.close));
		v.put(F_HIGH, fmt(c.high));
		v.put(F_LOW, fmt(c.low));
		v.put(F_VOLUME, String.valueOf(c.volume));
		v.put(F_CHANGE, fmt(round(c.last - c.close, c.tick())));
		v.put(F_CHANGE_PERCENT, String.format(Locale.US, "%.2f%%", 100 * (c.last - c.close) / c.close));
		// a contract one of the user's accounts holds has a position and so a P&L
		boolean held = false;
		double unrealized = 0, daily = 0;
		for (String account : session.user != null ? session.user.accounts : new ArrayList<String>()) {
			Position p = server.accounts.get(account).positions.get(c.conid);
			if (p != null) {
				held = true;
				unrealized += (c.last - p.avgCost) * p.quantity;
				daily += (c.last - c.close) * p.quantity;
			}
		}
		v.put(F_HAS_POSITION, held ? "1" : "0");
		v.put(F_PNL, held ? "1" : "0");
		// the P&L of the user's position moves with the quote (added by helper P)
		if (held) {
			v.put(F_UNREALIZED_PNL, fmt(unrealized));
			v.put(F_DAILY_PNL, fmt(daily));
		}
		return v;
	}

	// ---- contracts

	private void search(Message m, String id) {
		String symbol = m.get(SYMBOL);
		String conid = m.get(CONID);
		Message reply = new Message("f").add(REQUEST_ID, id);
		for (Contract c : server.contracts.values()) {
			boolean match = conid != null ? conid.equals(String.valueOf(c.conid))
					: symbol != null && (c.symbol.toUpperCase(Locale.US).startsWith(symbol.toUpperCase(Locale.US))
					|| c.description.toUpperCase(Locale.US).contains(symbol.toUpperCase(Locale.US)));
			if (match) {
				reply.add(CONID, c.conid).add(CONIDEX, c.conidex()).add(SYMBOL, c.symbol).add(SEC_TYPE, c.secType)
						.add(EXCHANGE, c.exchange).add(CURRENCY, c.currency).add(DESCRIPTION, c.description);
			}
		}
		session.send(reply);
		end("f", id);
	}

	// ---- orders

	/**
	 * 35=d, the app's order submit (orders.OrderSubmitMessage): the order's fields under the app's
	 * submit tags (quantity 6108, TIF 6127, order type 6136, contract CONIDEX), or a cancel
	 * (CANCEL_FLAG with ORDER_ID). Answered as 35=d with the order's fields. (Added by helper 07.)
	 */
	private void submitOrder(Message m, String id) {
		String cancel = m.get(CANCEL_FLAG);
		if ("1".equals(cancel) || "true".equalsIgnoreCase(cancel)) {
			String orderId = m.get(ORDER_ID);
			Order o = orderId == null ? null : server.orders.get(Long.parseLong(orderId));
			if (o == null || !session.owns(o.account)) {
				error("d", id, "404", "No such order " + orderId);
				return;
			}
			if (!o.working()) {
				error("d", id, "409", "Order " + orderId + " is " + o.status + " and can't be cancelled");
				return;
			}
			o.status = "Cancelled";
			reply("d", id, o);
			return;
		}
		copyIfMissing(m, SUBMIT_SIZE, SIZE);
		copyIfMissing(m, SUBMIT_TIF, TIF);
		copyIfMissing(m, SUBMIT_TYPE, ORDER_TYPE);
		placeOrModify(m, id, "d");
	}

	private static void copyIfMissing(Message m, int from, int to) {
		if (m.get(to) == null && m.get(from) != null) {
			m.add(to, m.get(from));
		}
	}

	/**
	 * 35=c, the order ticket's order-rules request (orders.PlaceOrderRequest, added by helper T1): the contract
	 * (conid@exchange; the app sends it under ACCOUNT_ID 6002, else CONIDEX), the side (under SEC_TYPE) and
	 * JSON_DATA with the ticket's values. Answered as 35=c with the rules as JSON in JSON_PAYLOAD (6063): the
	 * order types the stand-in takes (the app's codes), LIMIT first, the contract's tick as price rules, a default quantity and the
	 * user's accounts (keys: orders/OrderRulesResponse.java).
	 */
	private void orderRules(Message m, String id) {
		Contract c = contractOf(m.get(ACCOUNT_ID));
		if (c == null) {
			c = contractOf(m.get(CONIDEX));
		}
		if (c == null) {
			error("c", id, "200", "No such contract " + (m.get(ACCOUNT_ID) != null ? m.get(ACCOUNT_ID) : m.get(CONIDEX)));
			return;
		}
		com.google.gson.JsonObject rules = new com.google.gson.JsonObject();
		com.google.gson.JsonArray types = new com.google.gson.JsonArray();
		// the app's order type codes (orders.OrderTypeToken), limit first
		for (String type : new String[] {"LIMIT", "MARKET", "STOP", "STOP_LIMIT"}) {
			types.add(type);
		}
		rules.add("orderTypes", types);
		rules.addProperty("orderType", "LIMIT");
		rules.addProperty("priceRules", "0:" + fmt(c.tick()));
		rules.addProperty("priceDecimals", c.tick() < 0.01 ? 4 : 2);
		rules.addProperty("defaultQuantity", "CASH".equals(c.secType) ? 10000 : 100);
		rules.addProperty("sizeIncrement", 1);
		rules.addProperty("currency", c.currency);
		rules.addProperty("tradingAllowed", true);
		com.google.gson.JsonArray accounts = new com.google.gson.JsonArray();
		for (String account : session.user.accounts) {
			accounts.add(account);
		}
		rules.add("accounts", accounts);
		session.send(new Message("c").add(REQUEST_ID, id).add(JSON_PAYLOAD, rules.toString()));
	}

	static final int ACCOUNT_ID = 6002, JSON_PAYLOAD = 6063;

	/** The submit's own tags for quantity, time in force and order type (fields.AccountFields Period, TIF, TYPE). */
	static final int SUBMIT_SIZE = 6108, SUBMIT_TIF = 6127, SUBMIT_TYPE = 6136, ORDER_KEY = 6092, ORDER_SIZE = 6102;

	private void placeOrModify(Message m, String id, String type) {
		String orderId = m.get(ORDER_ID);
		if (orderId != null) {
			Order o = server.orders.get(Long.parseLong(orderId));
			if (o == null || !session.owns(o.account)) {
				error(type, id, "404", "No such order " + orderId);
				return;
			}
			if (!o.working()) {
				error(type, id, "409", "Order " + orderId + " is " + o.status);
				return;
			}
			if (m.get(SIZE) != null) {
				o.quantity = Double.parseDouble(m.get(SIZE));
			}
			if (m.get(LIMIT_PRICE) != null) {
				o.limit = Double.parseDouble(m.get(LIMIT_PRICE));
			}
			if (m.get(STOP_PRICE) != null) {
				o.stop = Double.parseDouble(m.get(STOP_PRICE));
			}
			reply(type, id, o);
			return;
		}
		String account = m.get(ACCOUNT) != null ? m.get(ACCOUNT) : session.user.accounts.get(0);
		Contract c = m.get(CONID) != null ? contractOf(m.get(CONID)) : contractOf(m.get(CONIDEX));
		String side = m.get(SIDE);
		String orderType = m.get(ORDER_TYPE) == null ? "LMT" : m.get(ORDER_TYPE);
		if (!session.owns(account)) {
			error(type, id, "403", "Account " + account + " is not yours");
			return;
		}
		if (c == null || side == null || m.get(SIZE) == null) {
			error(type, id, "400", "An order needs a contract, a side and a quantity");
			return;
		}
		double qty = Double.parseDouble(m.get(SIZE));
		if (qty <= 0) {
			error(type, id, "400", "Quantity must be positive");
			return;
		}
		String kind = typeKind(orderType);
		if ((kind.contains("LMT") && m.get(LIMIT_PRICE) == null) || (kind.startsWith("STP") && m.get(STOP_PRICE) == null)) {
			error(type, id, "400", "Order type " + orderType + " needs its price");
			return;
		}
		double limit = m.get(LIMIT_PRICE) == null ? 0 : Double.parseDouble(m.get(LIMIT_PRICE));
		double stop = m.get(STOP_PRICE) == null ? 0 : Double.parseDouble(m.get(STOP_PRICE));
		Account a = server.accounts.get(account);
		double cost = qty * (limit > 0 ? limit : c.ask());
		if (isBuy(side) && cost > a.cash) {
			error(type, id, "201", "Insufficient funds: the order costs " + fmt(cost) + " " + c.currency);
			return;
		}
		Order o = new Order(server.nextOrderId++, account, c.conid, side, qty, orderType, limit, stop, m.get(TIF) == null ? "DAY" : m.get(TIF));
		server.orders.put(o.id, o);
		reply(type, id, o);
		server.tryFill(o);
	}

	private void reply(String type, String id, Order o) {
		session.send(orderFields(new Message(type).add(REQUEST_ID, id), o, server));
		for (Session s : server.sessions) {
			s.pushOrder(o);
		}
	}

	private void orderStatus(Message m, String id) {
		String orderId = m.get(ORDER_ID);
		Order o = orderId == null ? null : server.orders.get(Long.parseLong(orderId));
		if (o == null || !session.owns(o.account)) {
			error("m", id, "404", "No such order " + orderId);
			return;
		}
		if ("S".equals(m.get(6162))) {
			if (!o.working()) {
				error("m", id, "409", "Order " + orderId + " is " + o.status + " and can't be cancelled");
				return;
			}
			o.status = "Cancelled";
			for (Session s : server.sessions) {
				s.pushOrder(o);
			}
		}
		session.send(orderFields(new Message("m").add(REQUEST_ID, id), o, server));
	}

	static Message orderFields(Message m, Order o, StubBrokerServer server) {
		Contract c = server.contracts.get(o.conid);
		// ORDER_KEY_FIELD (6092): the key the app's live orders store keeps each order under (LiveOrdersStorage.getOrderId);
		// ORDER_SIZE (6102, AccountFields.PERIOD): the quantity as the app's order list reads it (OrderColumns.size)
		return m.add(ORDER_ID, o.id).add(ORDER_KEY, o.id).add(ACCOUNT, o.account).add(CONID, o.conid).add(CONIDEX, c.conidex())
				.add(SYMBOL, c.symbol).add(SIDE, o.side).add(SIZE, o.quantity).add(ORDER_SIZE, o.quantity).add(ORDER_TYPE, o.type)
				.add(LIMIT_PRICE, o.limit == 0 ? null : o.limit).add(STOP_PRICE, o.stop == 0 ? null : o.stop)
				.add(TIF, o.tif).add(ORDER_STATUS, o.status).add(CUM_FILL, o.filled)
				.add(AVG_PRICE, o.filled == 0 ? null : o.avgFill).add(ORDER_TIME, o.time);
	}

	private void liveOrders(Message m, String id, String type) {
		// 6002 names an account, or (on "ll") the app's order table key, which filters nothing
		String account = m.get(6002) != null && session.owns(m.get(6002)) ? m.get(6002) : null;
		String conidex = m.get(CONIDEX) == null || m.get(CONIDEX).isEmpty() ? null : m.get(CONIDEX);
		Message reply = new Message(type).add(REQUEST_ID, id);
		for (Order o : server.orders.values()) {
			if (session.owns(o.account) && (account == null || account.equals(o.account))
					&& (conidex == null || conidex.startsWith(o.conid + "@") || conidex.equals(String.valueOf(o.conid)))) {
				orderFields(reply, o, server);
			}
		}
		session.send(reply);
		end(type, id);
		session.ordersRequestId = id;
	}

	static Message tradeFields(Message m, Trade t, StubBrokerServer server) {
		Contract c = server.contracts.get(t.conid);
		return m.add(KEY, t.execId).add(ORDER_ID, t.orderId).add(ACCOUNT, t.account).add(CONID, t.conid)
				.add(SYMBOL, c.symbol).add(SIDE, t.side).add(SIZE, t.quantity).add(LAST_PRICE, t.price)
				.add(ORDER_TIME, t.time).add(EXCHANGE, c.exchange);
	}

	private void trades(Message m, String id) {
		Message reply = new Message("t").add(REQUEST_ID, id);
		for (Trade t : server.trades) {
			if (session.owns(t.account)) {
				tradeFields(reply, t, server);
			}
		}
		session.send(reply);
		end("t", id);
		session.tradesRequestId = id;
	}

	// ---- portfolio and account

	private String accountOf(Message m) {
		String account = m.get(ACCOUNT) != null ? m.get(ACCOUNT) : m.get(6002);
		return account != null ? account : session.user.accounts.get(0);
	}

	private void positions(Message m, String id) {
		String account = accountOf(m);
		if (!session.owns(account)) {
			error("AP", id, "403", "Account " + account + " is not yours");
			return;
		}
		Message reply = new Message("AP").add(REQUEST_ID, id);
		for (Map.Entry<Integer, Position> e : server.accounts.get(account).positions.entrySet()) {
			Contract c = server.contracts.get(e.getKey());
			Position p = e.getValue();
			reply.add(CONID, c.conid).add(CONIDEX, c.conidex()).add(SYMBOL, c.symbol).add(SEC_TYPE, c.secType)
					.add(CURRENCY, c.currency).add(FIELD_BASE + F_POSITION, fmt(p.quantity))
					.add(FIELD_BASE + F_AVG_PRICE, fmt(p.avgCost)).add(FIELD_BASE + F_LAST_PRICE, fmt(c.last))
					.add(FIELD_BASE + F_MARKET_VALUE, fmt(p.quantity * c.last))
					.add(FIELD_BASE + F_UNREALIZED_PNL, fmt((c.last - p.avgCost) * p.quantity))
					.add(FIELD_BASE + F_DAILY_PNL, fmt((c.last - c.close) * p.quantity)).add(FIELD_BASE + F_PNL, "1");
		}
		session.send(reply);
		end("AP", id);
	}

	private void accountSummary(Message m, String id) {
		String account = accountOf(m);
		if (!session.owns(account)) {
			error("as", id, "403", "Account " + account + " is not yours");
			return;
		}
		Account a = server.accounts.get(account);
		double positions = 0, unrealized = 0, daily = 0;
		for (Map.Entry<Integer, Position> e : a.positions.entrySet()) {
			Contract c = server.contracts.get(e.getKey());
			positions += e.getValue().quantity * c.last;
			unrealized += (c.last - e.getValue().avgCost) * e.getValue().quantity;
			daily += (c.last - c.close) * e.getValue().quantity;
		}
		Message reply = new Message("as").add(REQUEST_ID, id).add(ACCOUNT, a.id).add(CURRENCY, a.currency);
		String[][] rows = {{"NetLiquidation", fmt(a.cash + positions)}, {"TotalCashValue", fmt(a.cash)},
				{"GrossPositionValue", fmt(positions)}, {"UnrealizedPnL", fmt(unrealized)},
				{"RealizedPnL", fmt(a.realizedPnl)}, {"DailyPnL", fmt(daily)}, {"BuyingPower", fmt(Math.max(0, a.cash))}};
		for (String[] r : rows) {
			reply.add(KEY, r[0]).add(ACCOUNT_VALUE, r[1]);
		}
		session.send(reply);
		end("as", id);
	}

	// ---- alerts and FYI

	private void alerts(Message m, String id) {
		String account = accountOf(m);
		String key = m.get(KEY);
		if ("1".equals(m.get(CANCEL_FLAG)) && key != null) {
			server.alerts.removeIf(a -> String.valueOf(a.id).equals(key) && session.owns(a.account));
		} else if (m.get(CONID) != null && m.get(LAST_PRICE) != null) {
			Contract c = contractOf(m.get(CONID));
			if (c == null) {
				error("al", id, "200", "No such contract " + m.get(CONID));
				return;
			}
			double price = Double.parseDouble(m.get(LAST_PRICE));
			server.alerts.add(new Alert(server.nextAlertId++, account, m.get(TEXT) == null ? c.symbol : m.get(TEXT),
					c.conid, price > c.last, price));
		}
		Message reply = new Message("al").add(REQUEST_ID, id);
		for (Alert a : server.alerts) {
			if (session.owns(a.account)) {
				reply.add(KEY, a.id).add(TEXT, a.name).add(CONID, a.conid).add(LAST_PRICE, a.price)
						.add(6158, a.triggered ? 0 : 1);
			}
		}
		session.send(reply);
		end("al", id);
		session.alertsRequestId = id;
	}

	private void fyis(Message m, String id) {
		String read = m.get(KEY);
		List<Fyi> mine = new ArrayList<>();
		for (Fyi f : server.fyis) {
			if (session.owns(f.account)) {
				mine.add(f);
				if (read != null && read.equals(String.valueOf(f.id))) {
					f.read = true;
				}
			}
		}
		Message reply = new Message("u").add(REQUEST_ID, id);
		for (Fyi f : mine) {
			reply.add(KEY, f.id).add(TEXT, f.title).add(ORDER_TIME, f.time).add(ACCOUNT, f.account).add(STATUS, f.read ? 1 : 0);
		}
		session.send(reply);
		end("u", id);
	}

	// ---- chart history (35=HD)

	/** Standard bar sizes a period is split into, smallest first. */
	private static final long[] BAR_SIZES = {60000L, 300000L, 900000L, 1800000L, 3600000L, 14400000L, 86400000L, 604800000L};
	private static final long DAY = 86400000L;

	/**
	 * A duration such as "5min", "1h", "2d", "1w", "6M", "1y". A lone "m" is months in a period
	 * (the chart settings' "1m") and minutes in a bar size. 0 for text that is not a duration.
	 */
	static long durationMillis(String text, boolean period) {
		if (text == null) {
			return 0;
		}
		java.util.regex.Matcher mt = java.util.regex.Pattern.compile("(\\d+)\\s*([A-Za-z]+)").matcher(text.trim());
		if (!mt.matches()) {
			return 0;
		}
		long n = Long.parseLong(mt.group(1));
		String unit = mt.group(2);
		switch (unit) {
			case "s": case "sec": case "S":
				return n * 1000L;
			case "min": case "mins":
				return n * 60000L;
			case "m":
				return period ? n * 30 * DAY : n * 60000L;
			case "h": case "H":
				return n * 3600000L;
			case "d": case "D":
				return n * DAY;
			case "w": case "W":
				return n * 7 * DAY;
			case "M":
				return n * 30 * DAY;
			case "y": case "Y":
				return n * 365 * DAY;
			default:
				return 0;
		}
	}

	/**
	 * 35=HD (history.HistoryRequest): bars of the contract's price derived from its current last price by a
	 * walk that is the same for the same contract, bar size and bar time. The bar size is the request's
	 * "barSize", else the smallest standard size that splits "period" into at most "bars" (100 when 0) bars;
	 * the count is period / bar size (capped by "bars"), else "bars". "pan":"BACKWARD" gives the page before.
	 * The newest bar is the current one and closes at the last price. Snapshots only ("live": false).
	 */
	private void history(Message m, String id) {
		if ("1".equals(m.get(CANCEL_FLAG))) {
			return; // no live history here to stop
		}
		Contract c = contractOf(m.get(CONIDEX));
		if (c == null) {
			error("HD", id, "200", "No such contract " + m.get(CONIDEX));
			return;
		}
		com.google.gson.JsonObject params;
		try {
			params = com.google.gson.JsonParser.parseString(m.get(6062) == null ? "{}" : m.get(6062)).getAsJsonObject();
		} catch (RuntimeException e) {
			error("HD", id, "400", "Bad history parameters");
			return;
		}
		int wanted = params.has("bars") ? params.get("bars").getAsInt() : 0;
		long span = durationMillis(params.has("period") ? params.get("period").getAsString() : null, true);
		long bar = durationMillis(params.has("barSize") ? params.get("barSize").getAsString() : null, false);
		int target = wanted > 0 ? wanted : 100;
		if (bar == 0) {
			if (span == 0) {
				error("HD", id, "400", "A history needs a period or a bar size");
				return;
			}
			bar = BAR_SIZES[BAR_SIZES.length - 1];
			for (long size : BAR_SIZES) {
				if (span / size <= target) {
					bar = size;
					break;
				}
			}
		}
		int count = span > 0 ? (int) Math.max(1, Math.min(span / bar, wanted > 0 ? wanted : 2000)) : target;
		count = Math.min(count, 2000);
		int offset = params.has("pan") && "BACKWARD".equals(params.get("pan").getAsString()) ? count : 0;
		long factor = Math.round(1 / c.tick());
		double sigma = Math.min(0.05, Math.max(0.0005, 0.01 * Math.sqrt((double) bar / DAY)));
		long current = System.currentTimeMillis() / bar * bar;
		// walk back from the current bar: close[k + 1] = close[k] / (1 + step(k)), each step seeded by the bar's time
		double close = c.last;
		StringBuilder bars = new StringBuilder();
		List<String> out = new ArrayList<>();
		for (int k = 0; k < offset + count; k++) {
			long t = current - k * bar;
			Random r = new Random(c.conid * 1000003L + bar * 31 + t / bar);
			double previous = Math.max(c.tick(), close / (1 + sigma * r.nextGaussian()));
			if (k >= offset) {
				double high = Math.max(previous, close) * (1 + Math.abs(r.nextGaussian()) * sigma / 2);
				double low = Math.min(previous, close) * (1 - Math.abs(r.nextGaussian()) * sigma / 2);
				long volume = Math.max(1, bar / 60000L) * (100 + r.nextInt(5000));
				out.add("{\"t\":" + t + ",\"o\":" + Math.round(previous * factor) + ",\"h\":" + Math.round(high * factor)
						+ ",\"l\":" + Math.round(low * factor) + ",\"c\":" + Math.round(close * factor) + ",\"v\":" + volume + "}");
			}
			close = previous;
		}
		for (int i = out.size() - 1; i >= 0; i--) {
			bars.append(bars.length() == 0 ? "" : ",").append(out.get(i));
		}
		long start = current - (offset + count - 1) * bar;
		session.send(new Message("HD").add(REQUEST_ID, id).add(6062, "{\"factor\":" + factor + ",\"volumeFactor\":1,\"start\":" + start
				+ ",\"bars\":[" + bars + "],\"live\":false}"));
	}

	// ---- server commands (35=CM)

	/** Contracts in one page of a command's contract list. */
	static final int PAGE_SIZE = 10;

	/** 35=CM (app.contract.CommandDataRequest): JSON_DATA {"code","params"}; the reply's JSON_DATA is the result. */
	private void command(Message m, String id) {
		com.google.gson.JsonObject request;
		try {
			request = com.google.gson.JsonParser.parseString(m.get(6062) == null ? "{}" : m.get(6062)).getAsJsonObject();
		} catch (RuntimeException e) {
			error("CM", id, "400", "Bad command");
			return;
		}
		String code = request.has("code") ? request.get("code").getAsString() : "";
		com.google.gson.JsonObject params = request.has("params") && request.get("params").isJsonObject()
				? request.getAsJsonObject("params") : new com.google.gson.JsonObject();
		switch (code) {
			case "impact.industries":
				industries(id, contractOf(string(params, "conidEx")));
				break;
			case "impact.popular":
				popular(id, params);
				break;
			case "impact.industry":
				industry(id, params);
				break;
			case "order.accountCheck":
				orderAccountCheck(id, params);
				break;
			default:
				if (code.startsWith("similar_")) {
					com.google.gson.JsonObject similar = params.deepCopy();
					similar.addProperty("code", code);
					industry(id, similar);
					break;
				}
				error("CM", id, "400", "Unknown command " + code);
		}
	}

	private static String string(com.google.gson.JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	/**
	 * order.accountCheck {conidEx, account}: whether the user may order that contract in that account (none given:
	 * the default account). {"account", "error": not the user's account, "warning": the contract trades in another
	 * currency than the account's base currency}; an unknown contract is an error reply.
	 */
	private void orderAccountCheck(String id, com.google.gson.JsonObject params) {
		String conidEx = string(params, "conidEx");
		Contract c = contractOf(conidEx);
		if (conidEx != null && c == null) {
			error("CM", id, "200", "No such contract " + conidEx);
			return;
		}
		String account = string(params, "account") != null ? string(params, "account") : session.user.accounts.get(0);
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		result.addProperty("account", account);
		Account a = server.accounts.get(account);
		if (!session.owns(account) || a == null) {
			result.addProperty("error", "Account " + account + " is not yours");
		} else if (c != null && !c.currency.equals(a.currency)) {
			result.addProperty("warning", c.symbol + " trades in " + c.currency + "; account " + account + " is in " + a.currency
					+ ", so the order converts currency");
		}
		session.send(new Message("CM").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	/** impact.industries: the industries of the data, the given contract's own first. */
	private void industries(String id, Contract of) {
		List<String> codes = new ArrayList<>(server.industries.keySet());
		if (of != null && of.industry != null) {
			codes.remove(of.industry);
			codes.add(0, of.industry);
		}
		com.google.gson.JsonArray list = new com.google.gson.JsonArray();
		for (String code : codes) {
			com.google.gson.JsonObject item = new com.google.gson.JsonObject();
			item.addProperty("code", code);
			item.addProperty("name", server.industries.get(code));
			list.add(item);
		}
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		result.add("industries", list);
		session.send(new Message("CM").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	/**
	 * Whether a contract fits the list's "secType": none fits all; a derivative type fits the contracts that
	 * have such derivatives here (options: stocks, as 35=OC), another type the contracts of that type.
	 */
	private static boolean fits(Contract c, String secType) {
		if (secType == null || secType.isEmpty()) {
			return true;
		}
		return "OPT".equals(secType) ? "STK".equals(c.secType) : secType.equals(c.secType);
	}

	/** How much the users trade and hold a contract: its orders and open positions in all accounts. */
	private int activity(Contract c) {
		int n = 0;
		for (Order o : server.orders.values()) {
			n += o.conid == c.conid ? 1 : 0;
		}
		for (Account a : server.accounts.values()) {
			n += a.positions.containsKey(c.conid) ? 1 : 0;
		}
		return n;
	}

	/** impact.popular: the fitting contracts by activity, then volume (the given contract left out). */
	private void popular(String id, com.google.gson.JsonObject params) {
		String secType = string(params, "secType");
		Contract exclude = contractOf(string(params, "conidEx"));
		List<Contract> list = new ArrayList<>();
		for (Contract c : server.contracts.values()) {
			if (c != exclude && fits(c, secType)) {
				list.add(c);
			}
		}
		list.sort((a, b) -> activity(a) != activity(b) ? Integer.compare(activity(b), activity(a)) : Long.compare(b.volume, a.volume));
		contractPage(id, list, string(params, "page"));
	}

	// ---- market scanner (35=SC; added by helper S)

	/**
	 * 35=SC (control.ScannerMessage): JSON_DATA = scan params {"scanCode","instrument","location","filters"}, or
	 * {"symbol"} to scan one symbol; CANCEL_FLAG=1 stops a scan (a snapshot does not run on: nothing to answer).
	 * Reply JSON_DATA {"exchange","instrument","location","results":["conid@exch",..]}: the contracts of the
	 * instrument's kind (stock scans "STK"/"SQ": STK; ETF scans "ETF"/"EQ": ETF; none given: all), most active
	 * first as impact.popular ranks them, or those of the symbol. The stand-in keeps no fundamentals, so the
	 * filters do not narrow the list.
	 */
	private void scanner(Message m, String id) {
		if ("1".equals(m.get(CANCEL_FLAG))) {
			return;
		}
		com.google.gson.JsonObject params;
		try {
			params = com.google.gson.JsonParser.parseString(m.get(6062) == null ? "{}" : m.get(6062)).getAsJsonObject();
		} catch (RuntimeException e) {
			error("SC", id, "400", "Bad scanner parameters");
			return;
		}
		String symbol = string(params, "symbol");
		String instrument = string(params, "instrument");
		String secType = instrument == null ? null
				: "SQ".equals(instrument) || "STK".equals(instrument) ? "STK"
				: "EQ".equals(instrument) || "ETF".equals(instrument) ? "ETF" : instrument;
		List<Contract> list = new ArrayList<>();
		for (Contract c : server.contracts.values()) {
			if (symbol != null ? symbol.equalsIgnoreCase(c.symbol) : secType == null || secType.equals(c.secType)) {
				list.add(c);
			}
		}
		list.sort((a, b) -> activity(a) != activity(b) ? Integer.compare(activity(b), activity(a)) : Long.compare(b.volume, a.volume));
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		if (!list.isEmpty()) {
			result.addProperty("exchange", list.get(0).exchange);
		}
		if (instrument != null) {
			result.addProperty("instrument", instrument);
		}
		if (string(params, "location") != null) {
			result.addProperty("location", string(params, "location"));
		}
		com.google.gson.JsonArray results = new com.google.gson.JsonArray();
		for (Contract c : list) {
			results.add(c.conidex());
		}
		result.add("results", results);
		session.send(new Message("SC").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	/** impact.industry: the fitting contracts of the industry "code"; "similar_<conid>": those of that contract's industry but it. */
	private void industry(String id, com.google.gson.JsonObject params) {
		String code = string(params, "code");
		Contract like = null;
		if (code != null && code.startsWith("similar_")) {
			like = contractOf(code.substring("similar_".length()));
			if (like == null) {
				error("CM", id, "200", "No such contract " + code.substring("similar_".length()));
				return;
			}
			code = like.industry;
		} else if (code == null || !server.industries.containsKey(code)) {
			error("CM", id, "404", "No such industry " + code);
			return;
		}
		List<Contract> list = new ArrayList<>();
		for (Contract c : server.contracts.values()) {
			if (c != like && code != null && code.equals(c.industry) && fits(c, string(params, "secType"))) {
				list.add(c);
			}
		}
		contractPage(id, list, string(params, "page"));
	}

	/** One page of a contract list: {"contracts":["conid@exch",..],"nextPage"} ("page" is the index to start at; no nextPage at the end). */
	private void contractPage(String id, List<Contract> list, String page) {
		int from;
		try {
			from = page == null ? 0 : Integer.parseInt(page);
		} catch (NumberFormatException e) {
			error("CM", id, "400", "Bad page " + page);
			return;
		}
		com.google.gson.JsonArray contracts = new com.google.gson.JsonArray();
		int to = Math.min(list.size(), from + PAGE_SIZE);
		for (int i = Math.max(0, from); i < to; i++) {
			contracts.add(list.get(i).conidex());
		}
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		result.add("contracts", contracts);
		if (to < list.size()) {
			result.addProperty("nextPage", String.valueOf(to));
		}
		session.send(new Message("CM").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	// ---- cloud-stored quote pages (35=WB, 35=WL)

	/** The stored key of a page line ("$Name,conidEx,..", "#Name,..", "*" after the marker: predefined): marker + escaped name. */
	static String pageKey(String line) {
		int start = line.length() > 1 && line.charAt(1) == '*' ? 2 : 1;
		int comma = line.indexOf(',', start);
		return line.charAt(0) + (comma < 0 ? line.substring(start) : line.substring(start, comma));
	}

	private static String escapeName(String name) {
		return name.replace("%", "%25").replace(",", "%2C").replace("\n", "%0A");
	}

	/**
	 * 35=WB (cloud.BatchMessage): JSON_DATA = array of {"op":"save","pages":text (a page a line)} (a page
	 * replaces the stored one of its kind and name) and {"op":"delete","names":[..],"type":"WATCHLIST"|"SCANNER"}.
	 * All operations are checked before any is applied. Reply {"pages": the number of pages stored}.
	 */
	private void watchlistBatch(Message m, String id) {
		com.google.gson.JsonArray ops;
		try {
			ops = com.google.gson.JsonParser.parseString(m.get(6062) == null ? "[]" : m.get(6062)).getAsJsonArray();
		} catch (RuntimeException e) {
			error("WB", id, "400", "Bad watchlist batch");
			return;
		}
		for (com.google.gson.JsonElement e : ops) {
			String op = e.isJsonObject() ? string(e.getAsJsonObject(), "op") : null;
			if (!"save".equals(op) && !"delete".equals(op)) {
				error("WB", id, "400", "Unknown watchlist operation " + op);
				return;
			}
		}
		Map<String, String> stored = server.cloudPages.computeIfAbsent(session.user.name, k -> new java.util.LinkedHashMap<>());
		for (com.google.gson.JsonElement e : ops) {
			com.google.gson.JsonObject op = e.getAsJsonObject();
			if ("save".equals(string(op, "op"))) {
				String text = string(op, "pages");
				for (String line : text == null ? new String[0] : text.split("\n")) {
					if (!line.isEmpty() && (line.charAt(0) == '$' || line.charAt(0) == '#')) {
						stored.put(pageKey(line), line);
					}
				}
			} else {
				char marker = "SCANNER".equals(string(op, "type")) ? '#' : '$';
				if (op.has("names") && op.get("names").isJsonArray()) {
					for (com.google.gson.JsonElement name : op.getAsJsonArray("names")) {
						stored.remove(marker + escapeName(name.getAsString()));
					}
				}
			}
		}
		session.send(new Message("WB").add(REQUEST_ID, id).add(6062, "{\"pages\":" + stored.size() + "}"));
	}

	/** 35=WL (ccpcloud.WatchlistStorageMessage): {"op":"get"} -> {"pages": the user's stored pages, a page a line}. */
	private void watchlistStorage(Message m, String id) {
		String op = jsonString(m.get(6062), "op");
		if (!"get".equals(op)) {
			error("WL", id, "400", "Unknown watchlist operation " + op);
			return;
		}
		Map<String, String> stored = server.cloudPages.getOrDefault(session.user.name, java.util.Collections.emptyMap());
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		result.addProperty("pages", String.join("\n", stored.values()));
		session.send(new Message("WL").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	// ---- close all positions (added by helper 10)

	/** A string value of a flat JSON object ("key":"value"), null when absent. */
	/** The underlying of an option chain request: "conid" or "conid@exchange" in JSON_DATA. */
	private Contract chainUnderlying(String json) {
		String conid = jsonString(json, "conid");
		if (conid == null) {
			return null;
		}
		try {
			return server.contracts.get(Integer.parseInt(conid.split("@")[0]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * 35=OC (chain.OptionChainRequest.expirations): the next six Fridays from today (UTC); the
	 * third Friday of a month is a regular (monthly) expiration, the others weeklies. The default is
	 * the first regular one. Only stocks have option chains here.
	 */
	private void optionExpirations(Message m, String id) {
		String json = m.get(6062);
		Contract c = chainUnderlying(json);
		if (c == null || !"STK".equals(c.secType)) {
			error("OC", id, "404", "No option chain for " + jsonString(json, "conid"));
			return;
		}
		String exchange = jsonString(json, "exchange");
		java.time.LocalDate day = java.time.LocalDate.now(java.time.ZoneOffset.UTC)
				.with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.FRIDAY));
		StringBuilder list = new StringBuilder();
		String def = null;
		for (int i = 0; i < 6; i++, day = day.plusWeeks(1)) {
			boolean regular = (day.getDayOfMonth() - 1) / 7 == 2;
			String date = day.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
			if (regular && def == null) {
				def = date;
			}
			list.append(i == 0 ? "" : ",").append("{\"date\":\"").append(date).append("\",\"regular\":").append(regular).append('}');
		}
		session.send(new Message("OC").add(REQUEST_ID, id).add(6062, "{\"exchange\":\"" + (exchange != null ? exchange : "SMART")
				+ "\",\"default\":\"" + def + "\",\"expirations\":[" + list + "]}"));
	}

	/**
	 * 35=OS (chain.OptionChainRequest.strikes): eleven strikes around the underlying's close, spaced
	 * 0.5 below 25, 2.5 below 200, else 5; a call and a put at each (conids derived from the
	 * underlying, expiry and strike), except that the highest strike has no put.
	 */
	private void optionStrikes(Message m, String id) {
		String json = m.get(6062);
		Contract c = chainUnderlying(json);
		String expiry = jsonString(json, "expiry");
		if (c == null || !"STK".equals(c.secType) || expiry == null) {
			error("OS", id, "404", "No strikes for " + jsonString(json, "conid") + " " + expiry);
			return;
		}
		double step = c.close < 25 ? 0.5 : c.close < 200 ? 2.5 : 5;
		double middle = Math.round(c.close / step) * step;
		StringBuilder list = new StringBuilder();
		for (int i = -5; i <= 5; i++) {
			double strike = middle + i * step;
			String call = optionConid(c, expiry, strike, 'C') + "@SMART";
			String put = i == 5 ? "" : optionConid(c, expiry, strike, 'P') + "@SMART";
			list.append(i == -5 ? "" : ",").append("{\"strike\":").append(fmt(strike)).append(",\"call\":\"").append(call)
					.append("\",\"put\":\"").append(put).append("\"}");
		}
		session.send(new Message("OS").add(REQUEST_ID, id).add(6062, "{\"currency\":\"" + c.currency + "\",\"strikes\":[" + list + "]}"));
	}

	private static int optionConid(Contract c, String expiry, double strike, char right) {
		return 500000000 + Math.floorMod((c.conid + "|" + expiry + "|" + strike + "|" + right).hashCode(), 400000000);
	}

	private static String jsonString(String json, String key) {
		if (json == null) {
			return null;
		}
		java.util.regex.Matcher mt = java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return mt.find() ? mt.group(1) : null;
	}

	/**
	 * 35=CAP (orders.OrderMessageFactory): JSON_DATA {"action", "accountId", ...}. "preview" answers
	 * {"costReport":false,"positions":n}; "costReport" answers {"costReportUrl":...}; "submit" places a
	 * market order closing each non-zero position of the account (opposite side, its size, DAY) and
	 * answers {"positions":n,"orders":[ids]}.
	 */
	private void closeAllPositions(Message m, String id) {
		String json = m.get(6062);
		String action = jsonString(json, "action");
		String account = jsonString(json, "accountId");
		if (account == null || !session.owns(account)) {
			error("CAP", id, "403", "Account " + account + " is not yours");
			return;
		}
		Account a = server.accounts.get(account);
		List<Map.Entry<Integer, Position>> open = new ArrayList<>();
		for (Map.Entry<Integer, Position> e : a.positions.entrySet()) {
			if (e.getValue().quantity != 0) {
				open.add(e);
			}
		}
		String reply;
		if ("preview".equals(action)) {
			reply = "{\"costReport\":false,\"positions\":" + open.size() + "}";
		} else if ("costReport".equals(action)) {
			reply = "{\"costReportUrl\":\"http://127.0.0.1/cost-report/" + account + "\"}";
		} else if ("submit".equals(action)) {
			if (open.isEmpty()) {
				error("CAP", id, "404", "No positions to close in " + account);
				return;
			}
			StringBuilder ids = new StringBuilder();
			List<Order> placed = new ArrayList<>();
			for (Map.Entry<Integer, Position> e : open) {
				double q = e.getValue().quantity;
				Order o = new Order(server.nextOrderId++, account, e.getKey(), q > 0 ? "S" : "B", Math.abs(q), "MKT", 0, 0, "DAY");
				server.orders.put(o.id, o);
				placed.add(o);
				ids.append(ids.length() == 0 ? "" : ",").append(o.id);
			}
			reply = "{\"positions\":" + open.size() + ",\"orders\":[" + ids + "]}";
			session.send(new Message("CAP").add(REQUEST_ID, id).add(6062, reply));
			for (Order o : placed) {
				server.tryFill(o);
			}
			return;
		} else {
			error("CAP", id, "400", "Unknown close-all action " + action);
			return;
		}
		session.send(new Message("CAP").add(REQUEST_ID, id).add(6062, reply));
	}

	// ---- web app links and single sign-on (added by helper W)

	/**
	 * 35=LK (control.LinksManager): JSON_DATA {"types":[..]} -> JSON_DATA {"<type>":[{"key","url","text"}]}: each type
	 * asked for is linked to the page /webapp/<type> on this server's loopback address.
	 */
	private void links(Message m, String id) {
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		try {
			com.google.gson.JsonObject request = com.google.gson.JsonParser.parseString(m.get(6062) == null ? "{}" : m.get(6062)).getAsJsonObject();
			if (request.has("types")) {
				for (com.google.gson.JsonElement t : request.getAsJsonArray("types")) {
					String type = t.getAsString();
					com.google.gson.JsonObject link = new com.google.gson.JsonObject();
					link.addProperty("key", type);
					link.addProperty("url", "http://127.0.0.1:" + server.port() + "/webapp/" + type);
					link.addProperty("text", type);
					com.google.gson.JsonArray list = new com.google.gson.JsonArray();
					list.add(link);
					result.add(type, list);
				}
			}
		} catch (RuntimeException e) {
			error("LK", id, "400", "Bad links request");
			return;
		}
		session.send(new Message("LK").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	/** 35=SO (ssoserver.RestWebAppSsoParamsMgr): JSON_DATA {"type"} -> {"token": a new one-time token, "params":{"user"}}. */
	private void ssoParams(Message m, String id) {
		String type = jsonString(m.get(6062), "type");
		if (type == null || type.isEmpty()) {
			error("SO", id, "400", "No SSO type");
			return;
		}
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		result.addProperty("token", type + "-" + UUID.randomUUID());
		com.google.gson.JsonObject params = new com.google.gson.JsonObject();
		params.addProperty("user", session.user.name);
		result.add("params", params);
		session.send(new Message("SO").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	/**
	 * 35=TD (depth.DepthRequest, the trade details screen): EXCHANGE = the execution id. The reply's JSON_DATA is the
	 * trade as dc.TradeDetails reads it. (Added by helper P.)
	 */
	private void tradeDetails(Message m, String id) {
		String execId = m.get(EXCHANGE);
		for (Trade t : server.trades) {
			if (String.valueOf(t.execId).equals(execId) && session.owns(t.account)) {
				Contract c = server.contracts.get(t.conid);
				boolean buy = StubBrokerServer.isBuy(t.side);
				String[][] fields = {
						{"execId", String.valueOf(t.execId)},
						{"orderId", String.valueOf(t.orderId)},
						{"orderRef", String.valueOf(t.execId)},
						{"account", t.account},
						{"conidEx", c.conidex()},
						{"symbol", c.symbol},
						{"secType", c.secType},
						{"exchange", c.exchange},
						{"currency", c.currency},
						{"side", buy ? "B" : "S"},
						{"action", buy ? "BUY" : "SELL"},
						{"size", fmt(t.quantity)},
						{"totalSize", fmt(t.quantity)},
						{"price", fmt(t.price)},
						{"avgPrice", fmt(t.price)},
						{"netAmount", fmt((buy ? -1 : 1) * t.quantity * t.price)},
						{"tradeTime", String.valueOf(t.time)},
						{"description", c.symbol + " " + c.description},
						{"contractDescription", c.description},
				};
				StringBuilder json = new StringBuilder("{");
				for (String[] f : fields) {
					json.append(json.length() > 1 ? "," : "").append('"').append(f[0]).append("\":\"")
							.append(f[1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				}
				json.append('}');
				session.send(new Message("TD").add(REQUEST_ID, id).add(6062, json.toString()));
				return;
			}
		}
		error("TD", id, "404", "No trade " + execId);
	}
}
