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
			case "WS":
				stompFrame(m, id);
				break;
			case "FC":
				fyiConfig(m, id);
				break;
			case "cur":
				currencies(m, id);
				break;
			case "pt":
				portfolioTotals(m, id);
				break;
			case "ar":
				accountData(m, id);
				break;
			case "CS":
				contractSearch(m, id);
				break;
			case "PNC":
				pnlComputation(m, id);
				break;
			case "WJ":
				webDriven(m, id);
				break;
			case "FQ":
				featureQuestion(m, id);
				break;
			case "CBP": case "CBC":
				optionPerformance(m, id, type);
				break;
			case "oq":
				orderAnswer(m, id);
				break;
			case "pv":
				previewOrder(m, id);
				break;
			case "s":
				cancelOrders(m, id);
				break;
			case "pf":
				// the account the request names (portfolio.PortfolioRequest: the selected one), else the user's first
				session.portfolioRequestId = id;
				session.portfolioAccount = session.owns(accountOf(m)) ? accountOf(m) : session.user.accounts.get(0);
				session.send(portfolioSummary(new Message("pf").add(REQUEST_ID, id), session.portfolioAccount, server));
				break;
			case "X":
				// the app's cancel of a request (Control.sendSymbol, KEY: its id): an order list's updates stop
				if (m.get(KEY) != null) {
					session.ordersRequests.remove(m.get(KEY));
				}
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
		if (session.secondFactorOf != null && m.get(PAPER_TRADING) == null) {
			secondFactorAnswer(m, id);
			return;
		}
		server.loginPaperFlags.add(m.get(PAPER_TRADING));
		User user = server.users.get(m.get(USER_NAME));
		String response = m.get(AUTH_RESPONSE);
		if (user == null || response == null || !response.equalsIgnoreCase(hmac(user.password, session.challenge))) {
			session.send(new Message("A").add(REQUEST_ID, id).add(LOGIN_RESULT, 0).add(ERROR_CODE, "1001")
					.add(ERROR_TEXT, "Invalid user name or password"));
			return;
		}
		if (server.secondFactorCodes.containsKey(user.name)) {
			askSecondFactor(user, id);
			return;
		}
		loggedIn(user, id);
	}

	// ---- second factor (data file "secondfactor <user> <code>")

	/** PAPER_TRADING goes with every password login (login.LoginMessage.create), never with a second factor answer. */
	private static final int PAPER_TRADING = 6178, AUTH_PROTOCOL = 6190;
	/**
	 * The password was right: the login's answer is a 35=A without LOGIN_RESULT that names the second factor in
	 * AUTH_PROTOCOL (control.ControlLoginHandler hands it to the login screens as a code second factor).
	 */
	private void askSecondFactor(User user, String id) {
		session.secondFactorOf = user;
		session.send(new Message("A").add(REQUEST_ID, id).add(AUTH_PROTOCOL, "Security code"));
	}

	/** The answer (35=A, AUTH_RESPONSE = hex of the UTF-8 code): the right code logs the user in, another refuses the login. */
	private void secondFactorAnswer(Message m, String id) {
		User user = session.secondFactorOf;
		session.secondFactorOf = null;
		String response = m.get(AUTH_RESPONSE);
		String typed = null;
		try {
			typed = response == null ? null : new String(java.util.HexFormat.of().parseHex(response), java.nio.charset.StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// not hex: a wrong answer
		}
		if (!server.secondFactorCodes.get(user.name).equals(typed)) {
			session.send(new Message("A").add(REQUEST_ID, id).add(LOGIN_RESULT, 0).add(ERROR_CODE, "1001")
					.add(ERROR_TEXT, "Invalid security code"));
			return;
		}
		loggedIn(user, id);
	}

	private void loggedIn(User user, String id) {
		session.user = user;
		session.send(new Message("A").add(REQUEST_ID, id).add(LOGIN_RESULT, 1)
				.add(SESSION_TOKEN, UUID.randomUUID().toString()).add(USER_NAME, user.name).add(FEATURES, fyiFeature(user) + "isAccountPermitted,isUserAllowed,ORDER_CONDITIONS" + (user.accounts.size() > 1 ? ",isMultiAccountEnabled" : "") + server.switchedOn(user.name))
				.add(ACCOUNT_LIST, accountList(user)).add(SERVER_TIME, System.currentTimeMillis()));
	}

	/** "isFyiAllowed," unless the data file turns the user's FYIs off ("nofyi <user>"). */
	private String fyiFeature(User user) {
		return server.noFyiUsers.contains(user.name) ? "" : "isFyiAllowed,";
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
			int conid = Integer.parseInt(at < 0 ? conidex : conidex.substring(0, at));
			return server.contracts.containsKey(conid) ? server.contracts.get(conid) : server.options.get(conid);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** SCOPE R replaces the connection's quotes with these contracts, A adds them, S answers once. */
	private void marketDataRequest(Message m, String id) {
		String scope = m.get(SCOPE) == null ? "A" : m.get(SCOPE);
		List<Session.Quote> asked = new ArrayList<>();
		Contract contract = null;
		String conidex = null;
		for (int i = 0; i < m.tags.size(); i++) {
			int tag = m.tags.get(i)[0];
			String value = m.values.get(i);
			if (tag == CONIDEX) {
				conidex = value;
				contract = value.indexOf(';') < 0 ? contractOf(value) : comboOf(value);
				if (contract == null) {
					error("M", id, "200", "No such contract " + value);
					return;
				}
			} else if (tag == MD_FIELDS && contract != null) {
				asked.add(new Session.Quote(contract, value.isEmpty() ? BigInteger.ZERO.not() : new BigInteger(value, 16), id));
				asked.get(asked.size() - 1).account = m.get(ACCOUNT);
				// a bare conid, SMART (routed to the best of its listings) and a listing on another exchange are quoted as
				// asked, the rest under the contract's conid@exchange
				asked.get(asked.size() - 1).conidex = conidex.indexOf('@') < 0 || conidex.endsWith("@SMART") || contract.legs != null || server.listings.getOrDefault(contract.conid, List.of())
						.contains(conidex.substring(conidex.indexOf('@') + 1)) ? conidex : contract.conidex();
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
			session.quotes.put(q.conidex, q);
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
			for (Map.Entry<Integer, String> v : values(q.contract, q.account).entrySet()) {
				// a position's exit strategy availability comes with the position; the option chain flags ask the
				// chain's header: the underlying's symbol, currency and lowest strike
				boolean asked = q.mask.testBit(v.getKey()) || v.getKey() == F_EXIT_STRATEGY_AVAILABLE && q.mask.testBit(F_POSITION)
						|| (q.mask.testBit(F_OPTION_CHAIN_PRIMARY) || q.mask.testBit(F_OPTION_CHAIN_SECONDARY))
						&& (v.getKey() == F_SYMBOL || v.getKey() == F_CURRENCY || v.getKey() == F_MINIMUM_STRIKE);
				if (!asked || (onlyChanged && v.getValue().equals(q.sent.get(v.getKey())))) {
					continue;
				}
				q.sent.put(v.getKey(), v.getValue());
				values.add(FIELD_BASE + v.getKey(), v.getValue());
			}
			if (values.tags.size() > 1 || !onlyChanged) {
				m.add(CONIDEX, q.conidex != null ? q.conidex : q.contract.conidex());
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

	/** A combo asked as "conid/ratio;conid/ratio@exchange" (a future spread): named by its first leg, priced by its legs. */
	private Contract comboOf(String conidex) {
		int at = conidex.indexOf('@');
		Contract first = contractOf(conidex.substring(0, conidex.indexOf('/')));
		if (at < 0 || first == null) {
			return null;
		}
		Contract combo = new Contract(0, underlyingSymbol(first), "BAG", conidex.substring(at + 1), first.currency, 0, first.symbol + " spread");
		combo.legs = conidex.substring(0, at);
		return priceCombo(combo) ? combo : null;
	}

	/** The combo's prices: each leg's times its ratio, summed; false when a leg is not a contract the server has. */
	private boolean priceCombo(Contract combo) {
		combo.last = combo.close = combo.high = combo.low = combo.open = 0;
		for (String leg : combo.legs.split(";")) {
			Contract c = contractOf(leg.substring(0, leg.indexOf('/')));
			if (c == null) {
				return false;
			}
			int ratio = Integer.parseInt(leg.substring(leg.indexOf('/') + 1));
			combo.last += ratio * c.last;
			combo.close += ratio * c.close;
			combo.open += ratio * c.open;
		}
		combo.last = round(combo.last, combo.tick());
		combo.high = Math.max(combo.last, combo.close);
		combo.low = Math.min(combo.last, combo.close);
		return true;
	}

	/** The contract's values; its position and P&L are the account's (null: all the user's accounts). */
	private Map<Integer, String> values(Contract c, String asked) {
		if (c.legs != null) {
			priceCombo(c);
		}
		Map<Integer, String> v = new java.util.LinkedHashMap<>();
		v.put(F_CONID, String.valueOf(c.conid));
		v.put(F_SYMBOL, c.symbol);
		v.put(F_SEC_TYPE, c.secType);
		v.put(F_EXCHANGE, c.exchange);
		v.put(F_CURRENCY, c.currency);
		v.put(F_COMPANY_NAME, c.description);
		v.put(F_DESCRIPTION, c.description);
		v.put(F_LAST_PRICE, fmt(c.last));
		v.put(F_BID, fmt(c.bid()));
		v.put(F_ASK, fmt(c.ask()));
		v.put(F_BID_SIZE, "100");
		v.put(F_ASK_SIZE, "100");
		v.put(F_CLOSE, fmt(c.close));
		v.put(F_OPEN, fmt(c.open));
		v.put(F_HIGH, fmt(c.high));
		v.put(F_LOW, fmt(c.low));
		v.put(F_VOLUME, String.valueOf(c.volume));
		v.put(F_CHANGE, fmt(round(c.last - c.close, c.tick())));
		v.put(F_CHANGE_PERCENT, String.format(Locale.US, "%.2f%%", 100 * (c.last - c.close) / c.close));
		v.put(F_UNDERLYING, underlyingSymbol(c));
		// the trigger methods of a price condition on the contract (control.Record.availableTriggerMethodIds)
		v.put(F_CONDITIONS, "Last,Bid/Ask,Mid-point");
		// alerts can be set on every contract (control.Record.canCreateAlert)
		v.put(F_ALERTS_ALLOWED, "1");
		// a stock's option chain starts at its lowest listed strike (35=OS)
		if ("STK".equals(c.secType)) {
			v.put(F_MINIMUM_STRIKE, fmt(middleStrike(c) - 5 * strikeStep(c)));
		}
		// a contract the asked account (or one of the user's accounts) holds has a position and so a P&L
		boolean held = false;
		double unrealized = 0, daily = 0, quantity = 0, cost = 0;
		for (String account : session.user != null ? session.user.accounts : new ArrayList<String>()) {
			Position p = asked == null || asked.equals(account) ? server.accounts.get(account).positions.get(c.conid) : null;
			if (p != null) {
				held = true;
				unrealized += (c.last - p.avgCost) * p.quantity * c.multiplier();
				daily += (c.last - c.close) * p.quantity * c.multiplier();
				quantity += p.quantity;
				cost += p.avgCost * p.quantity;
			}
		}
		// the position: size, average cost, market value
		if (held) {
			v.put(F_POSITION, fmt(quantity));
			v.put(F_AVG_PRICE, fmt(quantity != 0 ? cost / quantity : 0));
			v.put(F_MARKET_VALUE, fmt(quantity * c.last * c.multiplier()));
		}
		v.put(F_HAS_POSITION, held ? "1" : "0");
		// a held position offers the exit strategy tool (its profit taker and stop loss)
		v.put(F_EXIT_STRATEGY_AVAILABLE, held ? "1" : "0");
		v.put(F_MARGIN_DATA, marginData(c));
		v.put(F_PNL, held ? "1" : "0");
		// the P&L of the user's position moves with the quote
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
	 * (CANCEL_FLAG with ORDER_ID). Answered as 35=d with the order's fields.
	 */
	private void submitOrder(Message m, String id) {
		if (exitOrders(m, id)) {
			return;
		}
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

	/**
	 * A 35=d carrying attached exit orders (the exit strategy's profit taker / stop loss, orders.OrderDetails child
	 * orders): each order's fields start at its CONIDEX. Fields before the first CONIDEX with
	 * CANCEL_FLAG mean no parent is sent (a position, or a parent order that is done): every group is an exit order;
	 * else the first group is the parent (its ORDER_ID: a working order, modified as a plain 35=d would) and the rest
	 * are its exit orders. Each exit order is placed as a working order (one-cancels-all among them is not modelled);
	 * the reply is the first exit order. False: not such a message.
	 */
	private boolean exitOrders(Message m, String id) {
		List<Message> groups = new ArrayList<>();
		boolean parentCancelled = false;
		Message current = null;
		for (int i = 0; i < m.tags.size(); i++) {
			int tag = m.tags.get(i)[0];
			if (tag == CONIDEX) {
				current = new Message("d");
				groups.add(current);
			}
			if (current != null) {
				current.add(tag, m.values.get(i));
			} else if (tag == CANCEL_FLAG) {
				parentCancelled = "1".equals(m.values.get(i)) || "true".equalsIgnoreCase(m.values.get(i));
			}
		}
		if (!(parentCancelled && !groups.isEmpty()) && groups.size() < 2) {
			return false;
		}
		List<Message> exits = parentCancelled ? groups : groups.subList(1, groups.size());
		List<Order> placed = new ArrayList<>();
		for (Message g : exits) {
			copyIfMissing(g, SUBMIT_SIZE, SIZE);
			copyIfMissing(g, SUBMIT_TIF, TIF);
			copyIfMissing(g, SUBMIT_TYPE, ORDER_TYPE);
			String account = g.get(ACCOUNT) != null ? g.get(ACCOUNT) : session.user.accounts.get(0);
			Contract c = contractOf(g.get(CONIDEX));
			String orderType = g.get(ORDER_TYPE) == null ? "LMT" : g.get(ORDER_TYPE);
			String kind = typeKind(orderType);
			if (!session.owns(account) || c == null || g.get(SIDE) == null || g.get(SIZE) == null
					|| (kind.contains("LMT") && g.get(LIMIT_PRICE) == null) || (kind.startsWith("STP") && g.get(STOP_PRICE) == null)) {
				error("d", id, "400", "An exit order needs an account of yours, a contract, a side, a quantity and its price");
				return true;
			}
			placed.add(new Order(server.nextOrderId++, account, c.conid, g.get(SIDE), Double.parseDouble(g.get(SIZE)), orderType,
					g.get(LIMIT_PRICE) == null ? 0 : Double.parseDouble(g.get(LIMIT_PRICE)),
					g.get(STOP_PRICE) == null ? 0 : Double.parseDouble(g.get(STOP_PRICE)), g.get(TIF) == null ? "GTC" : g.get(TIF)));
		}
		if (!parentCancelled) {
			Message parent = groups.get(0);
			String parentId = parent.get(ORDER_ID);
			Order o = parentId == null ? null : server.orders.get(Long.parseLong(parentId));
			if (o == null || !session.owns(o.account) || !o.working()) {
				error("d", id, "404", "No working parent order " + parentId);
				return true;
			}
		}
		for (Order o : placed) {
			server.orders.put(o.id, o);
		}
		reply("d", id, placed.get(0));
		for (int i = 1; i < placed.size(); i++) {
			for (Session s : server.sessions) {
				s.pushOrder(placed.get(i));
			}
		}
		return true;
	}

	/**
	 * The user's trading presets for the contract (orders.OrderPresets; none named: a stock's): the limit order's (DV)
	 * and the order defaults (D): time in force and display size (DSZ), the stand-in's defaults with what the user
	 * changed on the presets page (35=WJ kind presets), such as a default size (SIZE).
	 */
	private com.google.gson.JsonObject presets(Contract c) {
		com.google.gson.JsonObject presets = com.google.gson.JsonParser.parseString("{\"DV\":{\"LMT\":{}},\"D\":{\"TIF\":\"DAY\",\"DSZ\":"
				+ defaultSize(c) + "}}").getAsJsonObject();
		com.google.gson.JsonObject changed = server.presets.get(session.user.name);
		if (changed != null) {
			putParts(changed, presets);
		}
		return presets;
	}

	/** The stand-in's default order size: 10,000 of a currency, else 100. */
	private static int defaultSize(Contract c) {
		return c != null && "CASH".equals(c.secType) ? 10000 : 100;
	}

	/** Puts the fields of the presets' parts (D, DV) over those of the same parts in into. */
	private static void putParts(com.google.gson.JsonObject presets, com.google.gson.JsonObject into) {
		for (String part : new String[] {"D", "DV"}) {
			if (presets.has(part) && presets.get(part).isJsonObject()) {
				for (Map.Entry<String, com.google.gson.JsonElement> e : presets.getAsJsonObject(part).entrySet()) {
					into.getAsJsonObject(part).add(e.getKey(), e.getValue());
				}
			}
		}
	}

	private static void copyIfMissing(Message m, int from, int to) {
		if (m.get(to) == null && m.get(from) != null) {
			m.add(to, m.get(from));
		}
	}

	/**
	 * 35=c, the order ticket's order-rules request (orders.PlaceOrderRequest): the contract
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
		// the app's order type codes (orders.OrderTypeToken), limit first; each may be submitted on conditions ("conds")
		for (String type : new String[] {"LIMIT", "MARKET", "STOP", "STOP_LIMIT"}) {
			types.add(type + "/conds");
		}
		rules.add("orderTypes", types);
		// the times in force an order may take (orders.OrderRulesResponse.getParamValueHolders)
		com.google.gson.JsonArray tifs = new com.google.gson.JsonArray();
		tifs.add("DAY");
		tifs.add("GTC");
		rules.add("tifs", tifs);
		rules.addProperty("orderType", "LIMIT/conds");
		// the order conditions the stand-in takes (cylerel.activity.orders.orderconditions.AvailableConditionList): price
		com.google.gson.JsonObject price = new com.google.gson.JsonObject();
		price.addProperty("c", "LAST");
		com.google.gson.JsonArray conditions = new com.google.gson.JsonArray();
		conditions.add(price);
		rules.add("conditions", conditions);
		rules.addProperty("priceRules", "0:" + fmt(c.tick()));
		rules.addProperty("priceDecimals", c.tick() < 0.01 ? 4 : 2);
		// the default quantity: the size the user set on the presets page (SIZE), else the stand-in's
		com.google.gson.JsonObject presets = presets(c);
		com.google.gson.JsonObject defaults = presets.getAsJsonObject("D");
		rules.addProperty("defaultQuantity", defaults.has("SIZE") ? defaults.get("SIZE").getAsDouble() : defaultSize(c));
		rules.addProperty("sizeIncrement", 1);
		rules.addProperty("currency", c.currency);
		rules.addProperty("tradingAllowed", true);
		String asked = m.get(6062);
		if (asked != null && asked.contains("\"PTOD\"") && !asked.contains("PRICE\"")) {
			// the exit orders of an order without a price (a market order) are priced 1% either side of the contract's
			// price, the profit taker above it for a buy, below for a sell (orders.OrderPreset: PTOD, SLOD)
			double away = (isBuy(m.get(SEC_TYPE)) ? 1 : -1) * round(c.last / 100, c.tick());
			com.google.gson.JsonObject dv = presets.getAsJsonObject("DV");
			String type = dv.keySet().iterator().next();
			com.google.gson.JsonObject main = dv.getAsJsonObject(type).deepCopy();
			main.add("PTOD", com.google.gson.JsonParser.parseString("{\"LMT\":{\"PRICE\":\"" + fmt(round(c.last + away, c.tick())) + "\"}}"));
			main.add("SLOD", com.google.gson.JsonParser.parseString("{\"STP\":{\"STOP_PRICE\":\"" + fmt(round(c.last - away, c.tick())) + "\"}}"));
			dv.add(type, main);
		}
		rules.addProperty("presets", presets.toString());
		com.google.gson.JsonArray accounts = new com.google.gson.JsonArray();
		for (String account : session.user.accounts) {
			accounts.add(account);
		}
		rules.add("accounts", accounts);
		Message reply = new Message("c").add(REQUEST_ID, id).add(JSON_PAYLOAD, rules.toString());
		if (asked != null && (asked.contains("\"PTOD\"") || asked.contains("\"SLOD\""))) {
			// rules for attached orders (profit taker / stop loss) come after a real server's delay: the app drops
			// such a reply when it comes before its progress shows (BaseOrderSubscriptionLogic.RulesApplyTask)
			new Thread(() -> {
				try {
					Thread.sleep(700);
				} catch (InterruptedException e) {
					return;
				}
				session.send(reply);
			}, "attached-rules-reply").start();
			return;
		}
		session.send(reply);
	}

	static final int ACCOUNT_ID = 6002, JSON_PAYLOAD = 6063;

	/** The submit's own tags for quantity, time in force and order type (fields.AccountFields Period, TIF, TYPE). */
	static final int SUBMIT_SIZE = 6108, SUBMIT_TIF = 6127, SUBMIT_TYPE = 6136, ORDER_KEY = 6092, ORDER_SIZE = 6102;

	private void placeOrModify(Message m, String id, String type) {
		com.google.gson.JsonObject conditions;
		try {
			conditions = conditionsOf(m);
		} catch (RuntimeException e) {
			error(type, id, "400", e.getMessage());
			return;
		}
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
			if (o.waiting() && conditions != null) {
				o.conditions = conditions;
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
		double cost = qty * (limit > 0 ? limit : c.ask()) * c.multiplier();
		if (isBuy(side) && cost > a.cash) {
			error(type, id, "201", "Insufficient funds: the order costs " + fmt(cost) + " " + c.currency);
			return;
		}
		if ("d".equals(type) && cost > a.cash / 2) {
			askLargeOrder(m, id, cost, c, a);
			return;
		}
		Order o = new Order(server.nextOrderId++, account, c.conid, side, qty, orderType, limit, stop, m.get(TIF) == null ? "DAY" : m.get(TIF));
		o.conditions = conditions;
		if (conditions != null && !server.conditionsHold(conditions)) {
			// submitted on its conditions: it waits until they hold (StubBrokerServer.tick)
			o.status = "PreSubmitted";
		}
		server.orders.put(o.id, o);
		reply(type, id, o);
		server.tryFill(o);
	}

	/**
	 * The order's conditions in its JSON_PAYLOAD as the ticket sends them (OrderEntryDataHolder.buildOrderRequest:
	 * {"cancel_order", "allow_orth", "list"}), null when it has none. Throws, saying why, for what the stand-in does
	 * not take: conditional cancellation, a condition other than a price on a known contract.
	 */
	private com.google.gson.JsonObject conditionsOf(Message m) {
		com.google.gson.JsonObject payload = m.get(JSON_PAYLOAD) == null ? null : com.google.gson.JsonParser.parseString(m.get(JSON_PAYLOAD)).getAsJsonObject();
		if (payload == null || !payload.has("list") || payload.getAsJsonArray("list").size() == 0) {
			return null;
		}
		if (payload.has("cancel_order") && payload.get("cancel_order").getAsBoolean()) {
			throw new IllegalArgumentException("Conditional cancellation is not offered");
		}
		for (com.google.gson.JsonElement e : payload.getAsJsonArray("list")) {
			com.google.gson.JsonObject condition = e.getAsJsonObject();
			com.google.gson.JsonObject param = condition.getAsJsonObject("param");
			if (!"LAST".equals(condition.get("c").getAsString()) || param == null || !param.has("price") || !param.has("valueOp")
					|| !param.has("conId") || contractOf(param.get("conId").getAsString()) == null) {
				throw new IllegalArgumentException("Condition " + condition + " is not taken: only a price on a known contract");
			}
		}
		return payload;
	}

	/**
	 * 35=s, the order list's cancel (orders.OrderQueryRequest, OrdersFragment): CONID without OMS names the order to
	 * cancel (the list puts the order id there); OMS with CONID -1, or with no CONID (then CONID_EXCHANGE, if any, names
	 * the contract), cancels that account's working orders. Answered with an empty 35=s; the order lists hear each change.
	 */
	private void cancelOrders(Message m, String id) {
		String conid = m.get(CONID), oms = m.get(6083), conidex = m.get(6029);
		boolean one = conid != null && oms == null;
		if (!one && (oms == null || (conid != null && !"-1".equals(conid)))) {
			error("s", id, "400", "Unsupported order query");
			return;
		}
		for (Order o : server.orders.values()) {
			if (o.working() && session.owns(o.account) && (one ? conid.equals(String.valueOf(o.id))
					: oms.equals(o.account) && (conidex == null || conidex.startsWith(o.conid + "@")))) {
				o.status = "Cancelled";
				server.sessions.forEach(s -> s.pushOrder(o));
			}
		}
		session.send(new Message("s").add(REQUEST_ID, id));
	}

	/**
	 * 35=pf, the portfolio summary (portfolio.PortfolioRequest, portfolio.PortfolioUpdates.Update): JSON_DATA
	 * {"account", "ordersCount"}, the account's working orders; sent again to the request as orders change.
	 */
	static Message portfolioSummary(Message m, String account, StubBrokerServer server) {
		long count = server.orders.values().stream().filter(o -> o.working() && o.account.equals(account)).count();
		return m.add(6062, "{\"account\":\"" + account + "\",\"ordersCount\":" + count + "}");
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
		// 6162 (orderStatusFlagTag) is the app's "single" flag of the status request (orders.OrderSubscription.subscribe
		// and unsubscribe both send S), not a cancel: a cancel comes as 35=d with CANCEL_FLAG (submitOrder)
		session.send(orderFields(new Message("m").add(REQUEST_ID, id), o, server));
		// later changes of the order go to this request too (Session.pushOrder)
		session.statusRequests.put(o.id, id);
	}

	static Message orderFields(Message m, Order o, StubBrokerServer server) {
		Contract c = server.contract(o.conid);
		// ORDER_KEY_FIELD (6092): the key the app's live orders store keeps each order under (LiveOrdersStorage.getOrderId);
		// ORDER_SIZE (6102, AccountFields.PERIOD): the quantity as the app's order list reads it (OrderColumns.size)
		// 6151 (AccountFields.conidexValueTag): the order status's conidex, without which the app's order status
		// subscription (orders.OrderSubscription) ignores a first status
		// ORDER_SUBTYPE (6095): the order type under the app's code (orders.OrderTypeToken, as the rules list them), which
		// the ticket of a live order reads (OrderView.OrderViewAdapter.buildTypeToken)
		// LAST_PRICE (31): the contract's last price, the orders' Last column (OrderRecord2.getLastPrice); fills: AVG_PRICE
		return m.add(ORDER_ID, o.id).add(ORDER_KEY, o.id).add(ACCOUNT, o.account).add(CONID, o.conid).add(CONIDEX, c.conidex()).add(6151, c.conidex())
				.add(SYMBOL, c.symbol).add(LAST_PRICE, fmt(c.last)).add(SIDE, o.side).add(SIZE, o.quantity).add(ORDER_SIZE, o.quantity).add(ORDER_TYPE, o.type)
				.add(ORDER_SUBTYPE, typeCode(o.type)).add(TOTAL_SIZE, o.quantity)
				.add(LIMIT_PRICE, o.limit == 0 ? null : o.limit).add(STOP_PRICE, o.stop == 0 ? null : o.stop)
				.add(TIF, o.tif).add(ORDER_STATUS, o.status).add(CUM_FILL, o.filled)
				.add(AVG_PRICE, o.filled == 0 ? null : o.avgFill).add(ORDER_TIME, o.time)
				// 6158 (AccountFields.orderActiveTag): whether the order still works, which the post-trade screen's Edit and
				// Cancel order read (orders.OrderView.isOrderActive counts a missing flag as active)
				.add(6158, o.working() ? "1" : "0")
				// the order's conditions as the app reads them (orders.OrderView.getConditions: {"details": ...})
				.add(JSON_PAYLOAD, o.conditions == null ? null : "{\"details\":" + o.conditions + "}")
				// 6160 / 6161 (orderDescriptionTag / ...WithContractTag): the order as the post-trade screen names it;
				// DESCRIPTION (107): the same with its contract, the order's description its rows read (OrderRecord2.getDescription)
				.add(6160, description(o, "")).add(6161, description(o, c.symbol + " ")).add(DESCRIPTION, description(o, c.symbol + " "));
	}

	/** "BUY 7 AAPL LMT 150.25 DAY": side, quantity, the contract (if given), type, limit (if any), time in force. */
	static String description(Order o, String contract) {
		return ("S".equals(o.side) ? "SELL " : "BUY ") + StubBrokerServer.fmt(o.quantity) + " " + contract + o.type
				+ (o.limit == 0 ? "" : " " + StubBrokerServer.fmt(o.limit)) + " " + o.tif;
	}

	/**
	 * An order of a multi-order reply: the app gives each tag's n-th value to the n-th order (orders.OrderColumns.parseOrders),
	 * so a tag this order has no value for goes as an empty value, else a later order's value would land on it (an unfilled order
	 * would show another order's average fill price).
	 */
	static Message orderListFields(Message m, Order o, StubBrokerServer server) {
		orderFields(m, o, server);
		return m.add(LIMIT_PRICE, o.limit == 0 ? "" : null).add(STOP_PRICE, o.stop == 0 ? "" : null).add(AVG_PRICE, o.filled == 0 ? "" : null)
				.add(JSON_PAYLOAD, o.conditions == null ? "" : null);
	}

	static final int ORDER_SUBTYPE = 6095;
	/** 6167 (AccountFields.totalSizeTag): the order's quantity as its status (orders.OrderSubscription.getTotalSize, the post-trade details) reads it. */
	static final int TOTAL_SIZE = 6167;

	/** The app's code of an order type (LMT or LIMIT -> LIMIT, ...). */
	static String typeCode(String type) {
		switch (StubBrokerServer.typeKind(type)) {
			case "MKT":
				return "MARKET";
			case "STP":
				return "STOP";
			case "STP LMT":
				return "STOP_LIMIT";
			default:
				return "LIMIT";
		}
	}

	private void liveOrders(Message m, String id, String type) {
		// 6040 (orders.OrderMessage's DESCRIPTION0) names the selected account; 6002 (on "ll") the app's order table key
		String account = m.get(6040) != null && session.owns(m.get(6040)) ? m.get(6040) : null;
		String conidex = m.get(CONIDEX) == null || m.get(CONIDEX).isEmpty() ? null : m.get(CONIDEX);
		Message reply = new Message(type).add(REQUEST_ID, id);
		for (Order o : server.orders.values()) {
			// ORDER_STATUS (39) "ALL": every order of the day; absent (the list's "only show pending") or "LIVE": working
			// orders only (orders.OrderMessage sends OrdersStatusFilter ALL/LIVE, not NONE)
			if (!"ALL".equals(m.get(ORDER_STATUS)) && !o.working()) {
				continue;
			}
			if (session.owns(o.account) && (account == null || account.equals(o.account))
					&& (conidex == null || conidex.startsWith(o.conid + "@") || conidex.equals(String.valueOf(o.conid)))) {
				orderListFields(reply, o, server);
			}
		}
		session.send(reply);
		end(type, id);
		session.ordersRequests.put(id, account == null ? "" : account);
		if ("ALL".equals(m.get(ORDER_STATUS))) {
			session.allOrdersRequests.add(id);
		}
	}

	static Message tradeFields(Message m, Trade t, StubBrokerServer server) {
		Contract c = server.contract(t.conid);
		return m.add(KEY, t.execId).add(ORDER_ID, t.orderId).add(ACCOUNT, t.account).add(CONID, t.conid)
				.add(SYMBOL, c.symbol).add(SIDE, t.side).add(SIZE, t.quantity).add(LAST_PRICE, t.price)
				.add(ORDER_TIME, tradeTime(t)).add(EXCHANGE, c.exchange);
	}

	/** A trade's time as the app reads it (utils.DateFormats.SERVER_PATTERN, in this machine's time zone). */
	static String tradeTime(Trade t) {
		return new java.text.SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US).format(new java.util.Date(t.time));
	}

	private void trades(Message m, String id) {
		if ("1".equals(m.get(CANCEL_FLAG))) {
			// the trades stream stops: the cancel is answered with no trades, and later fills go nowhere
			session.tradesRequestId = null;
			end("t", id);
			return;
		}
		String account = m.get(ACCOUNT) != null && session.owns(m.get(ACCOUNT)) ? m.get(ACCOUNT) : null;
		Message reply = new Message("t").add(REQUEST_ID, id);
		for (Trade t : server.trades) {
			if (session.owns(t.account) && (account == null || account.equals(t.account))) {
				tradeFields(reply, t, server);
			}
		}
		session.send(reply);
		end("t", id);
		session.tradesRequestId = id;
		session.tradesAccount = account;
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
			Contract c = server.contract(e.getKey());
			Position p = e.getValue();
			reply.add(CONID, c.conid).add(CONIDEX, c.conidex()).add(SYMBOL, c.symbol).add(SEC_TYPE, c.secType)
					.add(CURRENCY, c.currency).add(FIELD_BASE + F_POSITION, fmt(p.quantity))
					.add(FIELD_BASE + F_AVG_PRICE, fmt(p.avgCost)).add(FIELD_BASE + F_LAST_PRICE, fmt(c.last))
					.add(FIELD_BASE + F_MARKET_VALUE, fmt(p.quantity * c.last * c.multiplier()))
					.add(FIELD_BASE + F_UNREALIZED_PNL, fmt((c.last - p.avgCost) * p.quantity * c.multiplier()))
					.add(FIELD_BASE + F_DAILY_PNL, fmt((c.last - c.close) * p.quantity * c.multiplier())).add(FIELD_BASE + F_PNL, "1");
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
			Contract c = server.contract(e.getKey());
			positions += e.getValue().quantity * c.last * c.multiplier();
			unrealized += (c.last - e.getValue().avgCost) * e.getValue().quantity * c.multiplier();
			daily += (c.last - c.close) * e.getValue().quantity * c.multiplier();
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
			case "recurring.investments":
				recurringInvestments(id);
				break;
			case "pricecap.get": case "pricecap.save":
				priceCap(id, code, params);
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

	/** How much the users trade and hold a contract: its orders (but cancelled ones) and open positions in all accounts. */
	private int activity(Contract c) {
		int n = 0;
		for (Order o : server.orders.values()) {
			n += o.conid == c.conid && !"Cancelled".equals(o.status) ? 1 : 0;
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

	// ---- market scanner (35=SC)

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

	// ---- close all positions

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
		double step = strikeStep(c);
		double middle = middleStrike(c);
		StringBuilder list = new StringBuilder();
		for (int i = -5; i <= 5; i++) {
			double strike = middle + i * step;
			String call = listedOption(c, expiry, strike, 'C').conidex();
			String put = i == 5 ? "" : listedOption(c, expiry, strike, 'P').conidex();
			list.append(i == -5 ? "" : ",").append("{\"strike\":").append(fmt(strike)).append(",\"call\":\"").append(call)
					.append("\",\"put\":\"").append(put).append("\"}");
		}
		session.send(new Message("OS").add(REQUEST_ID, id).add(6062, "{\"currency\":\"" + c.currency + "\",\"strikes\":[" + list + "]}"));
	}

	/** The spacing of a stock's listed strikes: 0.5 below 25, 2.5 below 200, else 5. */
	private static double strikeStep(Contract c) {
		return c.close < 25 ? 0.5 : c.close < 200 ? 2.5 : 5;
	}

	/** The listed strike nearest the stock's close: the middle of its eleven. */
	private static double middleStrike(Contract c) {
		return Math.round(c.close / strikeStep(c)) * strikeStep(c);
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

	// ---- web app links and single sign-on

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
					String words = type.replace('_', ' ').toLowerCase(java.util.Locale.ROOT);
					link.addProperty("text", Character.toUpperCase(words.charAt(0)) + words.substring(1));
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

	/**
	 * 35=FQ (features.FeatureFlags): JSON_DATA {"feature","params","cqe"}. The feature feature_config is answered with
	 * the user's feature config (data line "config <user> <JSON>", {} for a user without one), its /webapp/ links on this
	 * server's loopback address; another feature is not known here.
	 */
	private void featureQuestion(Message m, String id) {
		if (!"feature_config".equals(jsonString(m.get(6062), "feature"))) {
			error("FQ", id, "400", "Unsupported feature " + jsonString(m.get(6062), "feature"));
			return;
		}
		String config = server.featureConfigs.getOrDefault(session.user.name, "{}");
		session.send(new Message("FQ").add(REQUEST_ID, id).add(6062, config.replace("\"/webapp/", "\"http://127.0.0.1:" + server.port() + "/webapp/")));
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
	 * trade as dc.TradeDetails reads it.
	 */
	private void tradeDetails(Message m, String id) {
		String execId = m.get(EXCHANGE);
		for (Trade t : server.trades) {
			if (String.valueOf(t.execId).equals(execId) && session.owns(t.account)) {
				Contract c = server.contract(t.conid);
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
						{"netAmount", fmt((buy ? -1 : 1) * t.quantity * t.price * c.multiplier())},
						// a flat transaction fee (the impact trade details show it in its own row)
						{"transactionFee", "0.5"},
						{"tradeTime", tradeTime(t)},
						{"description", c.symbol + " " + c.description},
						{"contractDescription", c.description},
						// the order the trade filled, as its order panel names it (the order status's 6160)
						{"orderDescription", description(server.orders.get(t.orderId), "")},
						{"allowsExitStrategy", "true"},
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

	// ---- web-socket (STOMP) channel: each frame rides in one 35=WS message, its text in STOMP_FRAME (6191)

	private void stompFrame(Message m, String id) {
		String text = m.get(6191) == null ? "" : m.get(6191);
		int nul = text.indexOf('\0');
		text = nul >= 0 ? text.substring(0, nul) : text;
		int headEnd = text.indexOf("\n\n");
		String body = headEnd < 0 ? "" : text.substring(headEnd + 2);
		String[] lines = (headEnd < 0 ? text : text.substring(0, headEnd)).split("\n");
		Map<String, String> headers = new java.util.LinkedHashMap<>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				headers.putIfAbsent(lines[i].substring(0, colon), lines[i].substring(colon + 1));
			}
		}
		switch (lines[0].trim()) {
			case "CONNECT":
				if ("broken".equals(headers.get("sso"))) {
					sendFrame(id, "ERROR", "", "message", "single sign-on failed");
				} else if (headers.get("service") != null) {
					sendFrame(id, "CONNECTED", "", "version", "1.2", "service", headers.get("service"));
				} else {
					sendFrame(id, "CONNECTED", "", "version", "1.2");
				}
				break;
			case "SUBSCRIBE":
				if ("/trades/snapshot".equals(headers.get("destination"))) {
					tradesSnapshot(id, headers.get("id"), body);
				} else {
					sendFrame(id, "ERROR", "", "subscription", headers.get("id"), "message", "Unknown destination " + headers.get("destination"));
				}
				break;
			case "UNSUBSCRIBE":
			case "DISCONNECT":
				break;
			default:
				sendFrame(id, "ERROR", "", "message", "Unknown frame " + lines[0]);
		}
	}

	private void sendFrame(String id, String command, String body, String... headers) {
		StringBuilder frame = new StringBuilder(command).append('\n');
		for (int i = 0; i + 1 < headers.length; i += 2) {
			frame.append(headers[i]).append(':').append(headers[i + 1]).append('\n');
		}
		frame.append('\n').append(body).append('\0');
		session.send(new Message("WS").add(REQUEST_ID, id).add(6191, frame.toString()));
	}

	/** The trades of the asked accounts (the session's own) made from day "from" to day "to" (yyyyMMdd in time_zone). */
	private void tradesSnapshot(String id, String subscription, String request) {
		java.util.TimeZone zone = java.util.TimeZone.getTimeZone(jsonString(request, "time_zone"));
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd", Locale.US);
		day.setTimeZone(zone);
		String from = jsonString(request, "from");
		String to = jsonString(request, "to");
		int limit = Integer.parseInt(request.replaceAll("(?s).*\"limit\"\\s*:\\s*(\\d+).*", "$1"));
		String accounts = request.replaceAll("(?s).*\"accounts\"\\s*:\\s*\\[([^\\]]*)\\].*", "$1");
		StringBuilder trades = new StringBuilder();
		int count = 0;
		boolean more = false;
		for (Trade t : server.trades) {
			String tradeDay = day.format(new java.util.Date(t.time));
			if (!session.owns(t.account) || !accounts.contains("\"" + t.account + "\"")
					|| from == null || to == null || tradeDay.compareTo(from) < 0 || tradeDay.compareTo(to) > 0) {
				continue;
			}
			if (count == limit) {
				more = true;
				break;
			}
			Contract c = server.contract(t.conid);
			boolean buy = StubBrokerServer.isBuy(t.side);
			trades.append(count++ > 0 ? "," : "").append(String.format(Locale.US,
					"{\"trade_id\":\"%d\",\"account_id\":\"%s\",\"conid_ex\":\"%s\",\"side\":\"%s\",\"symbol\":\"%s\","
							+ "\"currency\":\"%s\",\"sec_type\":\"%s\",\"trade_time\":%d,\"exchange\":\"%s\",\"size\":%s,"
							+ "\"price\":%s,\"net_amount\":%s,\"order_id\":%d,\"description\":\"%s\"}",
					t.execId, t.account, c.conidex(), buy ? "B" : "S", c.symbol, c.currency, c.secType, t.time, c.exchange,
					fmt(t.quantity), fmt(t.price), fmt((buy ? -1 : 1) * t.quantity * t.price * c.multiplier()), t.orderId, c.description.replace("\"", "'")));
		}
		sendFrame(id, "MESSAGE", "{\"trades\":[" + trades + "],\"has_more\":" + more + "}", "subscription", subscription,
				"destination", "/trades/snapshot");
	}

	/** The FYI types the server offers (feature.fyi.lib.model.FyiType codes) and their names. */
	private static final String[][] FYI_TYPES = {{"GN", "General"}, {"TR", "Trading"}, {"AC", "Account"}, {"MK", "Market"}, {"DS", "Disclaimer"}};

	/** Per server: each user's FYI type switches (type code -> on; a type not set is on) and each account's notify-push flag. */
	private static final Map<StubBrokerServer, Map<String, Map<String, Boolean>>> FYI_SETTINGS =
			java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

	/**
	 * 35=FC (app.login.AccountSession, the FYI settings screen): JSON_DATA {"action", ...}. "all" and "active" answer
	 * {"configurations":[{"type","enabled","name","on"}]} (every type the server offers; "on" = the user's switch),
	 * "save" {"configurations":[{"type","on",..}]} keeps each type's switch, "notifyPush" {"account","notifyPush"}
	 * keeps the account's flag; both answer {"status":"ok"}.
	 */
	private void fyiConfig(Message m, String id) {
		com.google.gson.JsonObject request;
		try {
			request = com.google.gson.JsonParser.parseString(m.get(6062) == null ? "{}" : m.get(6062)).getAsJsonObject();
		} catch (RuntimeException e) {
			error("FC", id, "400", "Bad FYI configuration request");
			return;
		}
		String action = request.has("action") ? request.get("action").getAsString() : "";
		Map<String, Map<String, Boolean>> byUser = FYI_SETTINGS.computeIfAbsent(server, k -> new java.util.concurrent.ConcurrentHashMap<>());
		Map<String, Boolean> switches = byUser.computeIfAbsent(session.user.name, k -> new java.util.concurrent.ConcurrentHashMap<>());
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		switch (action) {
			case "all":
			case "active":
				com.google.gson.JsonArray list = new com.google.gson.JsonArray();
				for (String[] t : FYI_TYPES) {
					com.google.gson.JsonObject c = new com.google.gson.JsonObject();
					c.addProperty("type", t[0]);
					c.addProperty("enabled", true);
					c.addProperty("name", t[1]);
					c.addProperty("on", switches.getOrDefault(t[0], true));
					list.add(c);
				}
				result.add("configurations", list);
				break;
			case "save":
				if (request.has("configurations")) {
					for (com.google.gson.JsonElement e : request.getAsJsonArray("configurations")) {
						com.google.gson.JsonObject c = e.getAsJsonObject();
						if (c.has("type") && c.has("on")) {
							switches.put(c.get("type").getAsString(), c.get("on").getAsBoolean());
						}
					}
				}
				result.addProperty("status", "ok");
				break;
			case "notifyPush":
				String account = request.has("account") && !request.get("account").isJsonNull() ? request.get("account").getAsString() : "";
				byUser.computeIfAbsent("push:" + account, k -> new java.util.concurrent.ConcurrentHashMap<>())
						.put("notifyPush", request.has("notifyPush") && request.get("notifyPush").getAsBoolean());
				result.addProperty("status", "ok");
				break;
			default:
				error("FC", id, "400", "Unknown FYI configuration action " + action);
				return;
		}
		session.send(new Message("FC").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	// ---- currencies

	/**
	 * 35=cur (currencies.AvailableCurrenciesDataManager): the account's base currency and the currencies it can
	 * hold and convert between (its base currency and both sides of every CASH pair the server quotes):
	 * JSON_DATA {"baseCurrency", "currencies": [...]}.
	 */
	private void currencies(Message m, String id) {
		String account = accountOf(m);
		if (!session.owns(account)) {
			error("cur", id, "403", "Account " + account + " is not yours");
			return;
		}
		String base = server.accounts.get(account).currency;
		java.util.Set<String> currencies = new java.util.LinkedHashSet<>();
		currencies.add(base);
		for (Contract c : server.contracts.values()) {
			if ("CASH".equals(c.secType) && c.symbol.contains(".")) {
				currencies.add(c.symbol.substring(0, c.symbol.indexOf('.')));
				currencies.add(c.symbol.substring(c.symbol.indexOf('.') + 1));
			}
		}
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		result.addProperty("baseCurrency", base);
		com.google.gson.JsonArray list = new com.google.gson.JsonArray();
		for (String c : currencies) {
			list.add(c);
		}
		result.add("currencies", list);
		session.send(new Message("cur").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	// ---- order preview

	/**
	 * 35=pv (pb.OrderPreviewMessages: the order's fields as an order submit writes them). Answered as 35=pv with
	 * the preview as JSON in JSON_PAYLOAD: "amount" (size x the limit price, else the ask / bid the order would
	 * take, x the contract's multiplier), "commission" (0.005 a share, at least 1.00, at most 1% of the amount), "total" (amount plus commission
	 * for a buy, minus for a sell); "equityWithLoan", "initialMargin", "maintenance": [now, change, after the trade]
	 * of the account (cash plus its positions at their last price; the margin rates of marginData: stocks 50% / 25%
	 * long, 30% short maintenance, futures 10% / 8%, currency pairs 3% / 2%); "orderDetails" {"price", "quantity",
	 * "side"}. Nothing is placed.
	 */
	private void previewOrder(Message m, String id) {
		copyIfMissing(m, SUBMIT_SIZE, SIZE);
		copyIfMissing(m, SUBMIT_TYPE, ORDER_TYPE);
		String account = m.get(ACCOUNT) != null ? m.get(ACCOUNT) : session.user.accounts.get(0);
		Contract c = m.get(CONID) != null ? contractOf(m.get(CONID)) : contractOf(m.get(CONIDEX));
		String side = m.get(SIDE);
		if (!session.owns(account)) {
			error("pv", id, "403", "Account " + account + " is not yours");
			return;
		}
		if (c == null || side == null || m.get(SIZE) == null) {
			error("pv", id, "400", "An order needs a contract, a side and a quantity");
			return;
		}
		double qty = Double.parseDouble(m.get(SIZE));
		boolean buy = isBuy(side);
		double limit = m.get(LIMIT_PRICE) == null ? 0 : Double.parseDouble(m.get(LIMIT_PRICE));
		double price = limit > 0 && limit < Double.MAX_VALUE / 2 ? limit : buy ? c.ask() : c.bid();
		double amount = qty * price * c.multiplier();
		double commission = round(Math.min(Math.max(1.0, 0.005 * qty), Math.max(1.0, amount * 0.01)), 0.01);
		Account a = server.accounts.get(account);
		double equity = a.cash, init = 0, maint = 0;
		for (Map.Entry<Integer, Position> e : a.positions.entrySet()) {
			Contract pc = server.contract(e.getKey());
			if (pc != null) {
				equity += e.getValue().quantity * pc.last * pc.multiplier();
				init += marginOf(pc, e.getValue().quantity, true);
				maint += marginOf(pc, e.getValue().quantity, false);
			}
		}
		Position held = a.positions.get(c.conid);
		double before = held != null ? held.quantity : 0;
		double after = before + (buy ? qty : -qty);
		double initChange = marginOf(c, after, true) - marginOf(c, before, true);
		double maintChange = marginOf(c, after, false) - marginOf(c, before, false);
		// the trade swaps cash for the position at its price; the commission leaves the account
		double equityChange = -commission + (buy ? 1 : -1) * qty * (c.last - price) * c.multiplier();
		com.google.gson.JsonObject preview = new com.google.gson.JsonObject();
		preview.addProperty("success", true);
		preview.addProperty("amount", fmt(round(amount, 0.01)));
		preview.addProperty("commission", fmt(commission));
		preview.addProperty("total", fmt(round(buy ? amount + commission : amount - commission, 0.01)));
		preview.add("equityWithLoan", triple(equity, equityChange));
		preview.add("initialMargin", triple(init, initChange));
		preview.add("maintenance", triple(maint, maintChange));
		com.google.gson.JsonObject details = new com.google.gson.JsonObject();
		details.addProperty("price", price);
		details.addProperty("quantity", qty);
		details.addProperty("side", buy ? "B" : "S");
		preview.add("orderDetails", details);
		session.send(new Message("pv").add(REQUEST_ID, id).add(JSON_PAYLOAD, preview.toString()));
	}

	/** [now, change, after] as the preview's texts (two decimals). */
	private static com.google.gson.JsonArray triple(double now, double change) {
		com.google.gson.JsonArray list = new com.google.gson.JsonArray();
		list.add(fmt(round(now, 0.01)));
		list.add(fmt(round(change, 0.01)));
		list.add(fmt(round(now + change, 0.01)));
		return list;
	}

	/** The initial (or maintenance) margin of a position of that size at the contract's last price (rates as marginData). */
	private static double marginOf(Contract c, double quantity, boolean initial) {
		double value = Math.abs(quantity) * c.last;
		if ("STK".equals(c.secType) || "ETF".equals(c.secType)) {
			return value * (initial ? 0.50 : quantity < 0 ? 0.30 : 0.25);
		}
		boolean cash = "CASH".equals(c.secType);
		return value * (initial ? (cash ? 0.03 : 0.10) : (cash ? 0.02 : 0.08));
	}

	// ---- margin requirements

	/** MARGIN_DATA, the market-data field (id 223) the contract details margin section reads. */
	static final int F_MARGIN_DATA = 223;

	/**
	 * The margin of one unit of the contract at its last price, as the JSON object of MARGIN_DATA: stocks (Reg T)
	 * initial 50% both sides ("initLong", "initShort"), maintenance 25% long / 30% short ("maintLong", "maintShort");
	 * futures and other kinds one value for both sides ("init" 10%, "maint" 8%); currency pairs 3% / 2%.
	 */
	private String marginData(Contract c) {
		com.google.gson.JsonObject m = new com.google.gson.JsonObject();
		if ("STK".equals(c.secType) || "ETF".equals(c.secType)) {
			m.addProperty("initLong", fmt(round(c.last * 0.50, 0.01)));
			m.addProperty("initShort", fmt(round(c.last * 0.50, 0.01)));
			m.addProperty("maintLong", fmt(round(c.last * 0.25, 0.01)));
			m.addProperty("maintShort", fmt(round(c.last * 0.30, 0.01)));
		} else {
			boolean cash = "CASH".equals(c.secType);
			m.addProperty("init", fmt(round(c.last * (cash ? 0.03 : 0.10), c.tick())));
			m.addProperty("maint", fmt(round(c.last * (cash ? 0.02 : 0.08), c.tick())));
		}
		return m.toString();
	}

	/**
	 * recurring.investments (cylerel.shared.recurringinvestment.RecurringInvestmentManager.refresh): the plans of the
	 * session user's accounts, {"investments": [{"conid", "exchange", "nextDate" (yyyyMMdd), "frequency", "account"}]}.
	 */
	private void recurringInvestments(String id) {
		com.google.gson.JsonArray list = new com.google.gson.JsonArray();
		for (String[] r : server.recurring) {
			Contract c = server.contracts.get(Integer.parseInt(r[1]));
			if (session.owns(r[0]) && c != null) {
				com.google.gson.JsonObject plan = new com.google.gson.JsonObject();
				plan.addProperty("conid", c.conid);
				plan.addProperty("exchange", c.exchange);
				plan.addProperty("nextDate", r[3]);
				plan.addProperty("frequency", r[2]);
				plan.addProperty("account", r[0]);
				list.add(plan);
			}
		}
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		result.add("investments", list);
		session.send(new Message("CM").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	// ---- P&L computation

	/**
	 * 35=PNC (contract.PnlComputationRequest): JSON_DATA {"conidEx", "fieldId" (134 unrealized P&L, 34 daily P&L),
	 * "account" (optional: else all the user's accounts)} -> JSON_DATA {"items":[{"label","value"}]}: the position,
	 * the price it is measured from (average cost / prior close), the last price, and the P&L = (last - from) x size;
	 * {"error"} when the user holds no position in the contract (or the account is not the user's).
	 */
	private void pnlComputation(Message m, String id) {
		com.google.gson.JsonObject request;
		try {
			request = com.google.gson.JsonParser.parseString(m.get(6062) == null ? "{}" : m.get(6062)).getAsJsonObject();
		} catch (RuntimeException e) {
			error("PNC", id, "400", "Bad P&L computation request");
			return;
		}
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		Contract c = contractOf(request.has("conidEx") ? request.get("conidEx").getAsString() : null);
		String account = request.has("account") && !request.get("account").isJsonNull() ? request.get("account").getAsString() : null;
		boolean daily = request.has("fieldId") && String.valueOf(F_DAILY_PNL).equals(request.get("fieldId").getAsString());
		double quantity = 0, cost = 0;
		if (c != null && session.user != null) {
			for (String a : session.user.accounts) {
				Position p = account == null || account.equals(a) ? server.accounts.get(a).positions.get(c.conid) : null;
				if (p != null) {
					quantity += p.quantity;
					cost += p.avgCost * p.quantity;
				}
			}
		}
		if (c == null || quantity == 0) {
			result.addProperty("error", "No position in " + (c != null ? c.symbol : "this contract"));
		} else {
			double from = daily ? c.close : cost / quantity;
			com.google.gson.JsonArray items = new com.google.gson.JsonArray();
			String[][] rows = {{"Position", fmt(quantity)}, {daily ? "Prior close" : "Average cost", fmt(from)},
					{"Last price", fmt(c.last)},
					{daily ? "Daily P&L" : "Unrealized P&L", "(" + fmt(c.last) + " - " + fmt(from) + ") x " + fmt(quantity) + " = "
							+ fmt((c.last - from) * quantity) + " " + c.currency}};
			for (String[] row : rows) {
				com.google.gson.JsonObject item = new com.google.gson.JsonObject();
				item.addProperty("label", row[0]);
				item.addProperty("value", row[1]);
				items.add(item);
			}
			result.add("items", items);
		}
		session.send(new Message("PNC").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	// ---- contract search

	/**
	 * 35=CS (contract.ContractMessage): JSON_DATA {"pattern","exact","searchBy","searchType",...}; the reply's JSON_DATA
	 * is {"contracts":[{"conidEx","symbol","secType","description","exchange","currency","companyName"}]}: the
	 * contracts whose symbol starts with the pattern (the symbol itself when exact), or whose name holds it when the
	 * search is also by company; "SYMBOL:conid" answers that contract.
	 */
	private void contractSearch(Message m, String id) {
		String pattern = jsonString(m.get(6062), "pattern");
		if (pattern == null || pattern.trim().isEmpty()) {
			error("CS", id, "400", "No search pattern");
			return;
		}
		String p = pattern.trim().toUpperCase(Locale.US);
		// "SYMBOL:conid": the quick search of one underlying (its contract)
		String conid = p.matches(".+:\\d+") ? p.substring(p.lastIndexOf(':') + 1) : null;
		boolean exact = m.get(6062).contains("\"exact\":true");
		boolean byName = !"SYMBOL".equals(jsonString(m.get(6062), "searchBy"));
		// the option search (secType OPT): only underlyings with an option chain (stocks here)
		boolean optionsOnly = "OPT".equals(jsonString(m.get(6062), "secType"));
		com.google.gson.JsonArray list = new com.google.gson.JsonArray();
		for (Contract c : server.contracts.values()) {
			String symbol = c.symbol.toUpperCase(Locale.US);
			boolean match = conid != null ? conid.equals(String.valueOf(c.conid)) : exact ? symbol.equals(p)
					: symbol.startsWith(p) || byName && c.description.toUpperCase(Locale.US).contains(p);
			if (match) {
				com.google.gson.JsonObject o = new com.google.gson.JsonObject();
				o.addProperty("conidEx", c.conidex());
				o.addProperty("symbol", c.symbol);
				o.addProperty("secType", c.secType);
				o.addProperty("description", c.description);
				o.addProperty("companyName", c.description);
				o.addProperty("exchange", c.exchange);
				o.addProperty("currency", c.currency);
				if (optionsOnly && !"STK".equals(c.secType)) {
					continue;
				}
				list.add(o);
				if (conid != null) {
					otherListings(c, o).forEach(list::add);
				}
				derivativeEntries(c, o).forEach(list::add);
			}
		}
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		result.add("contracts", list);
		session.send(new Message("CS").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	/**
	 * The quick search of an underlying ("SYMBOL:conid") answers the contract on each exchange it trades on: its own entry,
	 * then one per other listing (data file "listing" lines) with that conid@exchange; the app asks the user which one
	 * (the clarification list).
	 */
	private List<com.google.gson.JsonObject> otherListings(Contract c, com.google.gson.JsonObject own) {
		List<com.google.gson.JsonObject> entries = new ArrayList<>();
		for (String exchange : server.listings.getOrDefault(c.conid, List.of())) {
			com.google.gson.JsonObject listing = own.deepCopy();
			listing.addProperty("conidEx", c.conid + "@" + exchange);
			listing.addProperty("exchange", exchange);
			entries.add(listing);
		}
		return entries;
	}

	// ---- contract search: what an underlying offers besides itself

	/**
	 * The entries a contract search lists after an underlying's own (same conidEx, so the app groups them under it; each
	 * is one pick, its chip shows its secType): a stock's options (BAG without legs: the options wizard picks the
	 * option), a stock's option combo (BAG with legs: a call spread, long the call at the strike next to the last
	 * price, short the next strike up, front regular expiration; the option chain / combo screen), a future's calendar
	 * spread with the next future of its symbol (BAG with legs "front/-1;next/1": the future spread screen).
	 */
	private List<com.google.gson.JsonObject> derivativeEntries(Contract c, com.google.gson.JsonObject own) {
		List<com.google.gson.JsonObject> entries = new ArrayList<>();
		String legs = null;
		if ("STK".equals(c.secType)) {
			entries.add(bagEntry(own, null));
			double step = c.close < 25 ? 0.5 : c.close < 200 ? 2.5 : 5;
			double strike = Math.round(c.close / step) * step;
			String expiry = firstRegularExpiry();
			legs = optionConid(c, expiry, strike, 'C') + "/1;" + optionConid(c, expiry, strike + step, 'C') + "/-1";
		} else if ("FUT".equals(c.secType)) {
			for (Contract next : server.contracts.values()) {
				if (next != c && "FUT".equals(next.secType) && next.symbol.equals(c.symbol) && next.conid > c.conid
						&& (legs == null || next.conid < Integer.parseInt(legs.substring(legs.indexOf(';') + 1, legs.lastIndexOf('/'))))) {
					legs = c.conid + "/-1;" + next.conid + "/1";
				}
			}
		}
		if (legs != null) {
			entries.add(bagEntry(own, legs));
		}
		return entries;
	}

	private static com.google.gson.JsonObject bagEntry(com.google.gson.JsonObject own, String legs) {
		com.google.gson.JsonObject bag = own.deepCopy();
		bag.addProperty("secType", "BAG");
		if (legs != null) {
			bag.addProperty("comboLegs", legs);
		}
		return bag;
	}

	/** The default expiration of a 35=OC reply: the first third Friday among the next six Fridays (UTC). */
	private static String firstRegularExpiry() {
		java.time.LocalDate day = java.time.LocalDate.now(java.time.ZoneOffset.UTC)
				.with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.FRIDAY));
		for (int i = 0; i < 6; i++, day = day.plusWeeks(1)) {
			if ((day.getDayOfMonth() - 1) / 7 == 2) {
				return day.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
			}
		}
		return null;
	}

	/**
	 * 35=pt (cylerel.activity.portfolio.PortfolioTotalsManager): JSON_DATA {"subscribe", "fields"}; on subscribe the
	 * account's (ACCOUNT, else the user's first) totals as they stand, and again after each fill of the account
	 * (Session.pushAccount) until "subscribe": false.
	 */
	private void portfolioTotals(Message m, String id) {
		com.google.gson.JsonObject params;
		try {
			params = com.google.gson.JsonParser.parseString(m.get(6062) == null ? "{}" : m.get(6062)).getAsJsonObject();
		} catch (RuntimeException e) {
			error("pt", id, "400", "Bad totals request");
			return;
		}
		String account = accountOf(m);
		if (!params.has("subscribe") || !params.get("subscribe").getAsBoolean()) {
			session.totalsRequests.remove(account);
			return;
		}
		session.totalsRequests.put(account, id);
		session.send(new Message("pt").add(REQUEST_ID, id).add(6062, totals(server.accounts.get(account)).toString()));
	}

	/**
	 * The account's totals, JSON {"account", "dailyPnl", "dailyPnlRaw", "dailyPnlPct", "netLiquidation", "totalCash",
	 * "buyingPower", "visible": true} (daily P&L = (last - close) x quantity over its positions).
	 */
	private com.google.gson.JsonObject totals(Account a) {
		double positions = 0, daily = 0;
		for (Map.Entry<Integer, Position> e : a.positions.entrySet()) {
			Contract c = server.contract(e.getKey());
			positions += e.getValue().quantity * c.last * c.multiplier();
			daily += (c.last - c.close) * e.getValue().quantity * c.multiplier();
		}
		double netLiq = a.cash + positions;
		com.google.gson.JsonObject totals = new com.google.gson.JsonObject();
		totals.addProperty("account", a.id);
		totals.addProperty("dailyPnl", fmt(daily));
		totals.addProperty("dailyPnlRaw", String.valueOf(daily));
		totals.addProperty("dailyPnlPct", String.format(Locale.US, "%.2f%%", netLiq - daily == 0 ? 0 : 100 * daily / (netLiq - daily)));
		totals.addProperty("netLiquidation", fmt(netLiq));
		totals.addProperty("totalCash", fmt(a.cash));
		totals.addProperty("buyingPower", fmt(Math.max(0, a.cash)));
		totals.addProperty("visible", true);
		return totals;
	}

	/**
	 * 35=ar (orders.AccountRelatedDataManager): ACCOUNT_KEY (6003) the account, CONIDEX; answered, and again after each
	 * fill of the account (Session.pushAccount), with ACCOUNT_KEY "account:currency" and JSON_DATA {"items": [{"key",
	 * "value"}], "flag": false}: BuyingPower and AvailableFunds as the totals' buying power, Cushion the share of the
	 * net liquidation held in cash.
	 */
	private void accountData(Message m, String id) {
		String account = m.get(6003) != null ? m.get(6003) : accountOf(m);
		if (!session.owns(account)) {
			error("ar", id, "403", "Account " + account + " is not yours");
			return;
		}
		session.accountDataRequests.put(id, account);
		pushAccountData(id, server.accounts.get(account));
	}

	private void pushAccountData(String id, Account a) {
		com.google.gson.JsonObject totals = totals(a);
		double netLiq = Double.parseDouble(totals.get("netLiquidation").getAsString());
		com.google.gson.JsonArray items = new com.google.gson.JsonArray();
		String[][] values = {{"BuyingPower", totals.get("buyingPower").getAsString()},
				{"AvailableFunds", totals.get("buyingPower").getAsString()},
				{"Cushion", String.format(Locale.US, "%.2f%%", netLiq == 0 ? 0 : 100 * a.cash / netLiq)}};
		for (String[] v : values) {
			com.google.gson.JsonObject item = new com.google.gson.JsonObject();
			item.addProperty("key", v[0]);
			item.addProperty("value", v[1]);
			items.add(item);
		}
		com.google.gson.JsonObject data = new com.google.gson.JsonObject();
		data.add("items", items);
		data.addProperty("flag", false);
		session.send(new Message("ar").add(REQUEST_ID, id).add(6003, a.id + ":" + a.currency).add(6062, data.toString()));
	}

	/** A fill changed the account's cash and positions: its subscribed totals and account data go out again. */
	void pushAccount(String account) {
		String totalsId = session.totalsRequests.get(account);
		if (totalsId != null) {
			session.send(new Message("pt").add(REQUEST_ID, totalsId).add(6062, totals(server.accounts.get(account)).toString()));
		}
		for (Map.Entry<String, String> e : session.accountDataRequests.entrySet()) {
			if (e.getValue().equals(account)) {
				pushAccountData(e.getKey(), server.accounts.get(account));
			}
		}
	}

	/**
	 * An option of the chain (35=OS), kept by the server so that it can be quoted (35=M): on SMART in the underlying's
	 * currency, "SYM yyyyMMdd strike C|P", priced at its intrinsic value plus a time value of 0.4 x 20% volatility x
	 * the square root of the years to expiry x the underlying's close (rounded to 0.05, at least 0.05).
	 */
	private Contract listedOption(Contract c, String expiry, double strike, char right) {
		int conid = optionConid(c, expiry, strike, right);
		return server.options.computeIfAbsent(conid, k -> {
			long days = Math.max(1, java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(java.time.ZoneOffset.UTC),
					java.time.LocalDate.parse(expiry, java.time.format.DateTimeFormatter.BASIC_ISO_DATE)));
			double intrinsic = Math.max(0, right == 'C' ? c.close - strike : strike - c.close);
			double price = Math.max(0.05, Math.round((intrinsic + 0.4 * 0.2 * Math.sqrt(days / 365.0) * c.close) * 20) / 20.0);
			return new Contract(conid, c.symbol + " " + expiry + " " + fmt(strike) + " " + right, "OPT", "SMART", c.currency, price,
					c.description + " option");
		});
	}

	// ---- web-driven requests, compliance annotations, price cap presets

	/**
	 * 35=WJ (webdrv.WebDrivenRequest): TYPE (6136) the web-driven kind, JSON_PAYLOAD its request. Kind "column" (the
	 * columns descriptor, asked at login) -> JSON_DATA {"version", "fields": {id: name} (the market-data fields this
	 * server streams), "bits": {}, "secTypes": the security types of the server's contracts}; the version is a hash of
	 * the rest. Kinds presets and library are their pages' (tradingPresets, library); other kinds belong to web app
	 * screens this server does not serve.
	 */
	private void webDriven(Message m, String id) {
		if ("presets".equals(m.get(6136))) {
			tradingPresets(m, id);
			return;
		}
		if ("library".equals(m.get(6136))) {
			library(m, id);
			return;
		}
		if (!"column".equals(m.get(6136))) {
			error("WJ", id, "400", "Unsupported web-driven kind " + m.get(6136));
			return;
		}
		com.google.gson.JsonObject fields = new com.google.gson.JsonObject();
		for (java.lang.reflect.Field f : StubBrokerServer.class.getDeclaredFields()) {
			if (f.getName().startsWith("F_") && f.getType() == int.class) {
				try {
					fields.addProperty(String.valueOf(f.getInt(null)), f.getName().substring(2));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		com.google.gson.JsonArray secTypes = new com.google.gson.JsonArray();
		for (Contract c : server.contracts.values()) {
			if (!secTypes.contains(new com.google.gson.JsonPrimitive(c.secType))) {
				secTypes.add(c.secType);
			}
		}
		com.google.gson.JsonObject descriptor = new com.google.gson.JsonObject();
		descriptor.add("fields", fields);
		descriptor.add("bits", new com.google.gson.JsonObject());
		descriptor.add("secTypes", secTypes);
		descriptor.addProperty("version", Integer.toHexString(descriptor.toString().hashCode()));
		session.send(new Message("WJ").add(REQUEST_ID, id).add(6062, descriptor.toString()));
	}

	/**
	 * 35=WJ kind presets (cylerel.activity.trades.TradingSettingsSubscription): JSON_PAYLOAD {"id","V","CEX": the
	 * contract, absent for the general presets} opens the page's command (KEY) -> 35=presets (the kind, as
	 * webdrv.WebDrivenCommand takes it) JSON_DATA {"T":"BT","P": the user's presets for the contract, as the order
	 * rules carry them}. A JSON_PAYLOAD with "P" is a change the page sent ({"D": {..}, "DV": {..}}): kept for the
	 * user's next presets and order rules and answered on the command with the presets now; a size (SIZE, DSZ) that
	 * is not a positive number is refused on the command.
	 */
	private void tradingPresets(Message m, String id) {
		com.google.gson.JsonObject request = com.google.gson.JsonParser.parseString(m.get(JSON_PAYLOAD) == null ? "{}" : m.get(JSON_PAYLOAD)).getAsJsonObject();
		com.google.gson.JsonObject change = request.has("P") && request.get("P").isJsonObject() ? request.getAsJsonObject("P") : null;
		String[] command = session.presetsCommands.get(m.get(6064));
		if (change == null || command == null) {
			command = new String[] {id, string(request, "CEX")};
			session.presetsCommands.put(m.get(6064), command);
		}
		if (change != null) {
			com.google.gson.JsonObject d = change.has("D") && change.get("D").isJsonObject() ? change.getAsJsonObject("D") : new com.google.gson.JsonObject();
			for (String size : new String[] {"SIZE", "DSZ"}) {
				if (d.has(size) && !positive(d.get(size))) {
					error("WJ", command[0], "400", "The size must be a positive number");
					return;
				}
			}
			putParts(change, server.presets.computeIfAbsent(session.user.name,
					u -> com.google.gson.JsonParser.parseString("{\"D\":{},\"DV\":{}}").getAsJsonObject()));
		}
		com.google.gson.JsonObject reply = new com.google.gson.JsonObject();
		reply.addProperty("T", "BT");
		reply.add("P", presets(contractOf(command[1])));
		session.send(new Message("presets").add(REQUEST_ID, command[0]).add(6062, reply.toString()));
	}

	/**
	 * 35=WJ kind library (cylerel.activity.ccpcloud.WatchlistLibraryWebAppSubscription, its page /webapp/library.html):
	 * JSON_PAYLOAD {"id","V","WL":{"TAB","SC": "SC" scanners, "WL" watchlists, none both}} opens the page's command ->
	 * 35=library (the kind) JSON_DATA {"T":"WL","P":{"TAB","pages": the user's stored pages of what it lists, a page a
	 * line (35=WL get's)}}. The page's later messages on the command are answered with the library again.
	 */
	private void library(Message m, String id) {
		com.google.gson.JsonObject request = com.google.gson.JsonParser.parseString(m.get(JSON_PAYLOAD) == null ? "{}" : m.get(JSON_PAYLOAD)).getAsJsonObject();
		com.google.gson.JsonObject wl = request.has("WL") && request.get("WL").isJsonObject() ? request.getAsJsonObject("WL") : null;
		if (wl != null) {
			session.libraryRequests.put(m.get(6064), wl);
		}
		wl = session.libraryRequests.getOrDefault(m.get(6064), new com.google.gson.JsonObject());
		String kind = string(wl, "SC");
		StringBuilder pages = new StringBuilder();
		for (String line : server.cloudPages.getOrDefault(session.user.name, java.util.Collections.emptyMap()).values()) {
			if (kind == null || line.charAt(0) == ("SC".equals(kind) ? '#' : '$')) {
				pages.append(pages.length() > 0 ? "\n" : "").append(line);
			}
		}
		com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
		payload.addProperty("TAB", string(wl, "TAB"));
		payload.addProperty("pages", pages.toString());
		com.google.gson.JsonObject reply = new com.google.gson.JsonObject();
		reply.addProperty("T", "WL");
		reply.add("P", payload);
		session.send(new Message("library").add(REQUEST_ID, id).add(6062, reply.toString()));
	}

	/** Whether the value is a positive number (or the text of one). */
	private static boolean positive(com.google.gson.JsonElement value) {
		try {
			return value.getAsDouble() > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * 35=CM pricecap.get {conid, side} -> {"priceCaps": [{label, value}]: NONE and the contract's bid, ask and last
	 * (labelled with their price now), "offsetTypes": AMT (in the contract's currency) and PCT, and the user's preset
	 * "priceCap","offset","offsetType" (as saved, else NONE / 0 / AMT)}. pricecap.save {conid, side, values} keeps
	 * the values as the user's preset for that contract and side and answers them.
	 */
	private void priceCap(String id, String code, com.google.gson.JsonObject params) {
		Contract c = contractOf(string(params, "conid"));
		if (c == null) {
			error("CM", id, "200", "No such contract " + string(params, "conid"));
			return;
		}
		String key = session.user.name + ":" + c.conid + ":" + string(params, "side");
		if ("pricecap.save".equals(code) && params.has("values") && params.get("values").isJsonObject()) {
			server.priceCaps.put(key, params.getAsJsonObject("values").toString());
		}
		com.google.gson.JsonObject result = server.priceCaps.containsKey(key)
				? com.google.gson.JsonParser.parseString(server.priceCaps.get(key)).getAsJsonObject() : new com.google.gson.JsonObject();
		if (!"pricecap.get".equals(code)) {
			session.send(new Message("CM").add(REQUEST_ID, id).add(6062, result.toString()));
			return;
		}
		com.google.gson.JsonArray caps = new com.google.gson.JsonArray();
		caps.add(labelValue("None", "NONE"));
		caps.add(labelValue("Bid " + fmt(c.bid()), "BID"));
		caps.add(labelValue("Ask " + fmt(c.ask()), "ASK"));
		caps.add(labelValue("Last " + fmt(c.last), "LAST"));
		com.google.gson.JsonArray offsetTypes = new com.google.gson.JsonArray();
		offsetTypes.add(labelValue(c.currency, "AMT"));
		offsetTypes.add(labelValue("%", "PCT"));
		result.add("priceCaps", caps);
		result.add("offsetTypes", offsetTypes);
		if (!result.has("priceCap")) {
			result.addProperty("priceCap", "NONE");
			result.addProperty("offset", "0");
			result.addProperty("offsetType", "AMT");
		}
		session.send(new Message("CM").add(REQUEST_ID, id).add(6062, result.toString()));
	}

	private static com.google.gson.JsonObject labelValue(String label, String value) {
		com.google.gson.JsonObject o = new com.google.gson.JsonObject();
		o.addProperty("label", label);
		o.addProperty("value", value);
		return o;
	}

	/**
	 * 35=CBP / 35=CBC (combo.ComboLegs performance requests): CONIDEX an option the server lists (35=OS), Period (6108)
	 * the number of contracts bought. At expiry, with the option's price paid (x 100 a contract): CBP -> JSON_DATA
	 * {"maxLoss" (the premium), "breakEven", "maxReturn" (a call's is unlimited), "probability" (of ending beyond the
	 * break-even, the underlying lognormal with the 20% volatility the option is priced with), "probabilityDescription"};
	 * CBC -> {"points": [{"price","pnl"}]: the P&L at 21 underlying prices from 80% to 120% of its close}.
	 */
	private void optionPerformance(Message m, String id, String type) {
		Contract o = contractOf(m.get(CONIDEX));
		String[] parts = o != null && "OPT".equals(o.secType) ? o.symbol.split(" ") : new String[0];
		Contract u = null;
		for (Contract c : parts.length == 4 ? server.contracts.values() : new ArrayList<Contract>()) {
			u = u == null && c.symbol.equals(parts[0]) ? c : u;
		}
		if (u == null) {
			error(type, id, "200", "No option strategy " + m.get(CONIDEX));
			return;
		}
		int size;
		try {
			size = Math.max(1, Integer.parseInt(m.get(6108)));
		} catch (NumberFormatException e) {
			size = 1;
		}
		double strike = Double.parseDouble(parts[2]);
		boolean call = "C".equals(parts[3]);
		double premium = o.last * 100 * size;
		com.google.gson.JsonObject result = new com.google.gson.JsonObject();
		if ("CBC".equals(type)) {
			com.google.gson.JsonArray points = new com.google.gson.JsonArray();
			for (int i = 0; i <= 20; i++) {
				double price = round(u.close * (0.8 + 0.02 * i), u.tick());
				com.google.gson.JsonObject p = new com.google.gson.JsonObject();
				p.addProperty("price", fmt(price));
				p.addProperty("pnl", fmt(round(Math.max(0, call ? price - strike : strike - price) * 100 * size - premium, 0.01)));
				points.add(p);
			}
			result.add("points", points);
		} else {
			double breakEven = call ? strike + o.last : strike - o.last;
			double years = Math.max(1, java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(java.time.ZoneOffset.UTC),
					java.time.LocalDate.parse(parts[1], java.time.format.DateTimeFormatter.BASIC_ISO_DATE))) / 365.0;
			double z = Math.log(breakEven / u.close) / (0.2 * Math.sqrt(years));
			double above = breakEven <= 0 ? 1 : 1 - normal(z);
			result.addProperty("maxLoss", fmt(round(premium, 0.01)));
			result.addProperty("breakEven", fmt(round(breakEven, 0.01)));
			result.addProperty("maxReturn", call ? "Unlimited" : fmt(round(breakEven * 100 * size, 0.01)));
			result.addProperty("probability", String.format(Locale.US, "%.1f%%", 100 * (call ? above : 1 - above)));
			result.addProperty("probabilityDescription", "Chance that " + u.symbol + " ends " + (call ? "above " : "below ")
					+ fmt(round(breakEven, 0.01)) + " on " + parts[1]);
		}
		session.send(new Message(type).add(REQUEST_ID, id).add(6062, result.toString()));
	}

	/** The standard normal distribution function (Abramowitz-Stegun 26.2.17). */
	private static double normal(double x) {
		double t = 1 / (1 + 0.2316419 * Math.abs(x));
		double d = Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI);
		double p = d * t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
		return x >= 0 ? 1 - p : p;
	}

	// ---- order questions (35=oq)

	/** The questions asked and not answered yet, by reply id: the session asked and the order's 35=d. */
	private static final Map<Long, Object[]> QUESTIONS = new java.util.concurrent.ConcurrentHashMap<>();
	private static final java.util.concurrent.atomic.AtomicLong NEXT_REPLY_ID = new java.util.concurrent.atomic.AtomicLong(1);

	/**
	 * A new order worth more than half of the account's cash is not placed at once: the 35=d reply asks whether to
	 * transmit it (JSON_PAYLOAD {"question": {messageIds, messageTexts, title, replyId, options}}, orders.OrderQuestion);
	 * the answer comes as 35=oq (orderAnswer).
	 */
	private void askLargeOrder(Message m, String id, double cost, Contract c, Account a) {
		long replyId = NEXT_REPLY_ID.getAndIncrement();
		QUESTIONS.put(replyId, new Object[] {session, m});
		com.google.gson.JsonObject question = new com.google.gson.JsonObject();
		com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
		ids.add("large_order");
		question.add("messageIds", ids);
		com.google.gson.JsonArray texts = new com.google.gson.JsonArray();
		texts.add("This order is worth " + fmt(cost) + " " + c.currency + ", more than half of the cash of account " + a.id
				+ " (" + fmt(a.cash) + " " + a.currency + ").");
		texts.add("Do you want to transmit it?");
		question.add("messageTexts", texts);
		question.addProperty("title", "Large order");
		question.addProperty("replyId", replyId);
		com.google.gson.JsonArray options = new com.google.gson.JsonArray();
		options.add("Yes");
		options.add("No");
		question.add("options", options);
		com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
		payload.add("question", question);
		session.send(new Message("d").add(REQUEST_ID, id).add(JSON_PAYLOAD, payload.toString()));
	}

	/**
	 * 35=oq, the answer to an order question: JSON_DATA {"replyId","messageIds","answer","option"}. "Yes" places the
	 * order asked about (answered as 35=oq with the order's fields, as a 35=d is); any other answer drops it (an error
	 * reply saying so).
	 */
	private void orderAnswer(Message m, String id) {
		com.google.gson.JsonObject answer;
		try {
			answer = com.google.gson.JsonParser.parseString(m.get(6062) == null ? "{}" : m.get(6062)).getAsJsonObject();
		} catch (RuntimeException e) {
			error("oq", id, "400", "Bad answer");
			return;
		}
		Object[] asked = answer.has("replyId") ? QUESTIONS.remove(answer.get("replyId").getAsLong()) : null;
		if (asked == null || asked[0] != session) {
			error("oq", id, "404", "No such question");
			return;
		}
		if (!"Yes".equalsIgnoreCase(string(answer, "answer"))) {
			error("oq", id, "202", "The order was not transmitted");
			return;
		}
		placeOrModify((Message) asked[1], id, "oq");
	}

	// ---- the contract's underlying symbol

	/** Field UNDERLYING: the symbol a contract trades under (a stock's own; an option's or future's root). */
	static final int F_UNDERLYING = 133;
	static final int F_CONDITIONS = 24;
	static final int F_EXIT_STRATEGY_AVAILABLE = 219;
	/** The option chain flags (a market-data request's fields) and the lowest strike of a stock's chain. */
	static final int F_OPTION_CHAIN_PRIMARY = 89, F_OPTION_CHAIN_SECONDARY = 90, F_MINIMUM_STRIKE = 194;

	/** A stock's underlying symbol is its symbol; a derivative's is the first word of its (root-first) symbol. */
	private static String underlyingSymbol(Contract c) {
		int space = c.symbol.indexOf(' ');
		return space > 0 ? c.symbol.substring(0, space) : c.symbol;
	}
}
