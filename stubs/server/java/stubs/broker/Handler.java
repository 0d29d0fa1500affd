package stubs.broker;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
				placeOrModify(m, id, "c");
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
				.add(SESSION_TOKEN, UUID.randomUUID().toString()).add(USER_NAME, user.name).add(FEATURES, "")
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
		if ((orderType.contains("LMT") && m.get(LIMIT_PRICE) == null) || (orderType.startsWith("STP") && m.get(STOP_PRICE) == null)) {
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
		String account = m.get(6002);
		Message reply = new Message(type).add(REQUEST_ID, id);
		for (Order o : server.orders.values()) {
			if (session.owns(o.account) && (account == null || account.equals(o.account))) {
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
					.add(FIELD_BASE + F_DAILY_PNL, fmt((c.last - c.close) * p.quantity));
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
}
