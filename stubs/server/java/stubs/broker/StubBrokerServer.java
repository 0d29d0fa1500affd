package stubs.broker;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the broker's server, which can't be had here. It speaks the app's wire format
 * (length-prefixed frames of "tag=value&lt;SOH&gt;" fields, see the README) on loopback and keeps its own state,
 * read first from stubs/server/data.txt: users and passwords, accounts with cash and positions, contracts
 * whose quotes move, orders filled against those quotes (a fill updates positions, cash and trades, and tells the account's sessions a trade occurred: 35=TO),
 * alerts and FYI messages.
 *
 * Start it with {@link #start(int, Path)} (port 0 picks a free one), or from the command line:
 * {@code java stubs.broker.StubBrokerServer [port] [data file]}.
 */
public final class StubBrokerServer implements Closeable {

	static final char SOH = '\u0001';

	// tags (the app's fields.AccountFields)
	static final int ACCOUNT = 1, AVG_PRICE = 6, ORDER_ID = 11, CUM_FILL = 14, CURRENCY = 15, LAST_PRICE = 31,
			TYPE = 35, SIZE = 38, ORDER_STATUS = 39, ORDER_TYPE = 40, LIMIT_PRICE = 44, SIDE = 54, SYMBOL = 55,
			MESSAGE_TEXT = 58, TIF = 59, ORDER_TIME = 60, STOP_PRICE = 99, DESCRIPTION = 107, SEC_TYPE = 167,
			EXCHANGE = 207, REQUEST_ID = 320, ACCOUNT_VALUE = 6004, CANCEL_FLAG = 6020, CONID = 6027,
			CONIDEX = 6028, ENTRY_TYPE = 6048, ERROR_TEXT = 6049, KEY = 6064, POSITION_VALUE = 6104, SCOPE = 6115,
			STATUS = 6121, TEXT = 6126, VALUE = 6138, USER_NAME = 6169, AUTH_RESPONSE = 6170,
			SESSION_CHALLENGE = 6171, FEATURES = 6172, ACCOUNT_LIST = 6173, SESSION_TOKEN = 6174, ERROR_CODE = 6175,
			SERVER_TIME = 6176, LOGIN_RESULT = 6179, MD_FIELDS = 6180, HEARTBEAT_ID = 6182;
	/** Market-data values travel as tag FIELD_BASE + field id (the app's fields.FieldIds). */
	static final int FIELD_BASE = 10000;
	static final int F_ASK = 3, F_ASK_SIZE = 5, F_BID = 11, F_BID_SIZE = 13, F_CHANGE = 15, F_CHANGE_PERCENT = 16,
			F_CLOSE = 17, F_COMPANY_NAME = 23, F_CONID = 25, F_CURRENCY = 32, F_DAILY_PNL = 34, F_DESCRIPTION = 38, F_EXCHANGE = 43,
			F_HIGH = 52, F_LAST_PRICE = 64, F_LOW = 73, F_MARKET_VALUE = 80, F_OPEN = 86, F_POSITION = 105, F_SEC_TYPE = 116,
			F_SYMBOL = 123, F_UNREALIZED_PNL = 134, F_VOLUME = 137, F_AVG_PRICE = 8, F_SNAPSHOT_TIME = 225,
			F_PNL = 104, F_HAS_POSITION = 222, F_ALERTS_ALLOWED = 211;

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<Integer, Contract> contracts = new LinkedHashMap<>();
	final Map<Long, Order> orders = new LinkedHashMap<>();
	final List<Trade> trades = new ArrayList<>();
	final List<Alert> alerts = new ArrayList<>();
	final List<Fyi> fyis = new ArrayList<>();
	final List<Session> sessions = new CopyOnWriteArrayList<>();
	/** industry code -> name, in the data file's order (contracts name their industry's code) */
	final Map<String, String> industries = new LinkedHashMap<>();
	/** conid -> the other exchanges the contract also trades on (data file "listing" lines; the quick search lists each) */
	final Map<Integer, List<String>> listings = new LinkedHashMap<>();
	/** each user's cloud-stored quote pages (35=WB/WL): page key (kind marker + name) -> the page's stored line */
	final Map<String, Map<String, String>> cloudPages = new LinkedHashMap<>();
	final Random random;
	long nextOrderId = 1000, nextExecId = 1, nextAlertId = 1;

	private final ServerSocket socket;
	private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stub-broker-ticker");
		t.setDaemon(true);
		return t;
	});

	// ---- state

	/** the accounts' recurring investment plans (data file "recurring" lines): account, conid, frequency, next date yyyyMMdd */
	final List<String[]> recurring = new ArrayList<>();

	/** user name -> the second factor code its login asks (data file "secondfactor" lines) */
	final Map<String, String> secondFactorCodes = new java.util.concurrent.ConcurrentHashMap<>();

	static final class User {
		final String name, password;
		final List<String> accounts;

		User(String name, String password, List<String> accounts) {
			this.name = name;
			this.password = password;
			this.accounts = accounts;
		}
	}

	static final class Position {
		double quantity, avgCost;
	}

	static final class Account {
		final String id, currency;
		double cash, realizedPnl;
		final Map<Integer, Position> positions = new LinkedHashMap<>();

		Account(String id, String currency, double cash) {
			this.id = id;
			this.currency = currency;
			this.cash = cash;
		}
	}

	static final class Contract {
		final int conid;
		final String symbol, secType, exchange, currency, description;
		/** the industry's code, null when the data gives none */
		String industry;
		/** open: the day's open, the price the data gives (as the close) */
		double last, close, high, low, open;
		long volume;
		/** a combo's legs, "conid/ratio;conid/ratio" (a future spread); null for a single contract */
		String legs;

		Contract(int conid, String symbol, String secType, String exchange, String currency, double price, String description) {
			this.conid = conid;
			this.symbol = symbol;
			this.secType = secType;
			this.exchange = exchange;
			this.currency = currency;
			this.description = description;
			this.last = this.close = this.high = this.low = this.open = price;
		}

		String conidex() {
			return conid + "@" + exchange;
		}

		double tick() {
			return last < 10 ? 0.0001 : 0.01;
		}

		double bid() {
			return round(last - tick(), tick());
		}

		double ask() {
			return round(last + tick(), tick());
		}

		/** What one unit's price is taken by in amounts: an option stands for 100 shares. */
		double multiplier() {
			return "OPT".equals(secType) ? 100 : 1;
		}
	}

	static final class Order {
		final long id;
		final String account, side, type, tif;
		final int conid;
		double quantity, limit, stop, filled, avgFill;
		String status = "Submitted";
		final long time = System.currentTimeMillis();

		Order(long id, String account, int conid, String side, double quantity, String type, double limit, double stop, String tif) {
			this.id = id;
			this.account = account;
			this.conid = conid;
			this.side = side;
			this.quantity = quantity;
			this.type = type;
			this.limit = limit;
			this.stop = stop;
			this.tif = tif;
		}

		boolean working() {
			return "Submitted".equals(status) || "PreSubmitted".equals(status);
		}

		/** The order's conditions as the app sent them ({cancel_order, allow_orth, list}); null for none. */
		com.google.gson.JsonObject conditions;

		/** Placed with conditions that have not held yet: the order waits (PreSubmitted) and does not fill. */
		boolean waiting() {
			return conditions != null && "PreSubmitted".equals(status);
		}
	}

	static final class Trade {
		final long execId, orderId, time;
		final String account, side;
		final int conid;
		final double quantity, price;

		Trade(long execId, long orderId, String account, int conid, String side, double quantity, double price) {
			this.execId = execId;
			this.orderId = orderId;
			this.account = account;
			this.conid = conid;
			this.side = side;
			this.quantity = quantity;
			this.price = price;
			this.time = System.currentTimeMillis();
		}
	}

	static final class Alert {
		final long id;
		final String account, name;
		final int conid;
		final boolean above;
		final double price;
		boolean triggered;

		Alert(long id, String account, String name, int conid, boolean above, double price) {
			this.id = id;
			this.account = account;
			this.name = name;
			this.conid = conid;
			this.above = above;
			this.price = price;
		}
	}

	static final class Fyi {
		final long id, time;
		final String account, title;
		boolean read;

		Fyi(long id, String account, String title) {
			this.id = id;
			this.account = account;
			this.title = title;
			this.time = System.currentTimeMillis();
		}
	}

	// ---- start and stop

	private StubBrokerServer(int port, List<String> data, long seed) throws IOException {
		random = new Random(seed);
		load(data);
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "stub-broker-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		ticker.scheduleAtFixedRate(this::tickSafely, 500, 500, TimeUnit.MILLISECONDS);
	}

	/** Starts the server on loopback; port 0 picks a free port. */
	public static StubBrokerServer start(int port, Path data) throws IOException {
		return new StubBrokerServer(port, Files.readAllLines(data, StandardCharsets.UTF_8), System.nanoTime());
	}

	/** The data file beside this server in the source tree. */
	public static Path defaultData() {
		return Paths.get(System.getProperty("stub.broker.data", "stubs/server/data.txt"));
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** "host:port", the form of the app's server-address setting. */
	public String address() {
		return socket.getInetAddress().getHostAddress() + ":" + port();
	}

	@Override
	public void close() throws IOException {
		ticker.shutdownNow();
		socket.close();
		for (Session s : sessions) {
			s.close();
		}
	}

	/**
	 * The broker broadcasts a bulletin (35=BL, no request id): KEY = its id, MESSAGE_TEXT = html, TEXT = plain;
	 * every logged-in session gets it.
	 */
	public synchronized void sendBulletin(int id, String text) {
		for (Session s : sessions) {
			if (s.user != null) {
				s.send(new Message("BL").add(KEY, id).add(MESSAGE_TEXT, "<p>" + text + "</p>").add(TEXT, text));
			}
		}
	}

	/** The option contracts the server listed in option chains (35=OS), by conid: quotable like its own contracts. */
	final Map<Integer, Contract> options = new java.util.concurrent.ConcurrentHashMap<>();

	/** A contract by conid: the server's own, else a listed option. */
	Contract contract(int conid) {
		return contracts.containsKey(conid) ? contracts.get(conid) : options.get(conid);
	}
	/** the users' mid-price presets (35=CM pricecap.save): "user:conid:side" -> {"priceCap","offset","offsetType"} */
	final Map<String, String> priceCaps = new java.util.concurrent.ConcurrentHashMap<>();

	/** the users' trading presets as changed on their presets page (35=WJ kind presets): user -> {"D": {..}, "DV": {..}} */
	final Map<String, com.google.gson.JsonObject> presets = new java.util.concurrent.ConcurrentHashMap<>();

	/** Session features (ControlFlags names, e.g. postOrderScreen) the server turns on for every login from now. */
	final java.util.Set<String> featuresOn = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/** user name -> the session features its logins get besides the others (data lines "features <user> <name>..."). */
	final Map<String, List<String>> userFeatures = new java.util.concurrent.ConcurrentHashMap<>();

	/** user name -> its feature config, JSON (data line "config <user> <JSON>"; 35=FQ feature_config answers it). */
	final Map<String, String> featureConfigs = new java.util.concurrent.ConcurrentHashMap<>();

	/** Users whose logins get no isFyiAllowed feature (data line "nofyi <user>"). */
	final java.util.Set<String> noFyiUsers = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/** The PAPER_TRADING flag of each password login so far, in turn ("1" a paper login, "0" a live one). */
	public final List<String> loginPaperFlags = new CopyOnWriteArrayList<>();

	/** Moves a contract's price to that last price now, as the market may (a test waits on what follows it). */
	public synchronized void setLast(int conid, double last) {
		contracts.get(conid).last = last;
	}

	public void switchOn(String feature) {
		featuresOn.add(feature);
	}

	/** The switched-on features and the user's own as they follow the login's own in FEATURES: ",a,b" (empty when none). */
	String switchedOn(String user) {
		StringBuilder s = new StringBuilder();
		for (String f : featuresOn) {
			s.append(',').append(f);
		}
		for (String f : userFeatures.getOrDefault(user, List.of())) {
			s.append(',').append(f);
		}
		return s.toString();
	}

	/** The user's watchlist pages as the cloud storage keeps them now, a page a line ($Name,conidEx,...). */
	public java.util.List<String> storedPages(String user) {
		return new java.util.ArrayList<>(cloudPages.getOrDefault(user, java.util.Collections.emptyMap()).values());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		Path data = args.length > 1 ? Paths.get(args[1]) : defaultData();
		StubBrokerServer server = start(port, data);
		System.out.println("stub broker server on " + server.address());
		Thread.currentThread().join();
	}

	private void load(List<String> lines) {
		for (String raw : lines) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] w = line.split("\\s+");
			switch (w[0]) {
				case "user":
					users.put(w[1], new User(w[1], w[2], List.of(w[3].split(","))));
					break;
				case "nofyi":
					// a user whose logins get no FYIs (no isFyiAllowed feature)
					noFyiUsers.add(w[1]);
					break;
				case "features":
					// session features the user's logins get: user name...
					userFeatures.computeIfAbsent(w[1], k -> new ArrayList<>()).addAll(List.of(w).subList(2, w.length));
					break;
				case "config":
					// the user's feature config: user JSON
					featureConfigs.put(w[1], line.substring(line.indexOf('{')));
					break;
				case "secondfactor":
					// a user whose login asks a second factor: the code the user must type
					secondFactorCodes.put(w[1], w[2]);
					break;
				case "account":
					accounts.put(w[1], new Account(w[1], w[2], Double.parseDouble(w[3])));
					break;
				case "contract":
					contracts.put(Integer.parseInt(w[1]), new Contract(Integer.parseInt(w[1]), w[2], w[3], w[4], w[5],
							Double.parseDouble(w[6]), String.join(" ", List.of(w).subList(7, w.length))));
					break;
				case "position": {
					Position p = new Position();
					p.quantity = Double.parseDouble(w[3]);
					p.avgCost = Double.parseDouble(w[4]);
					accounts.get(w[1]).positions.put(Integer.parseInt(w[2]), p);
					break;
				}
				case "industry": {
					Contract c = contracts.get(Integer.parseInt(w[1]));
					if (c == null) {
						throw new IllegalArgumentException("stub broker data: industry of an unknown contract " + line);
					}
					c.industry = w[2];
					industries.putIfAbsent(w[2], String.join(" ", List.of(w).subList(3, w.length)));
					break;
				}
				case "order": {
					// a working order the server holds from its start: account conid side quantity type limit tif
					Order o = new Order(nextOrderId++, w[1], Integer.parseInt(w[2]), w[3], Double.parseDouble(w[4]), w[5],
							Double.parseDouble(w[6]), 0, w[7]);
					if (w.length > 8) {
						// an order of the day that is no longer working (e.g. Cancelled)
						o.status = w[8];
					}
					orders.put(o.id, o);
					break;
				}
				case "watchlist": {
					// a user's cloud-stored quote page, as 35=WL answers it: "$Name,conidEx,.."
					String page = line.substring(line.indexOf(w[2], line.indexOf(w[1]) + w[1].length()));
					cloudPages.computeIfAbsent(w[1], k -> new LinkedHashMap<>()).put(Handler.pageKey(page), page);
					break;
				}
				case "listing":
					// the other exchanges a contract trades on: conid exchange...
					listings.put(Integer.parseInt(w[1]), List.of(w).subList(2, w.length));
					break;
				case "recurring":
					// an account's recurring investment plan: account conid frequency nextDate (yyyyMMdd)
					recurring.add(new String[] {w[1], w[2], w[3], w[4]});
					break;
				case "fyi":
					fyis.add(new Fyi(fyis.size() + 1, w[1], String.join(" ", List.of(w).subList(2, w.length))));
					break;
				default:
					throw new IllegalArgumentException("stub broker data: unknown line " + line);
			}
		}
	}

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				Session session = new Session(this, s);
				sessions.add(session);
				Thread t = new Thread(session, "stub-broker-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	// ---- the market: quotes move, working orders fill against them, alerts trigger

	private void tickSafely() {
		try {
			tick();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	synchronized void tick() {
		for (Contract c : contracts.values()) {
			double step = c.last * 0.002 * random.nextGaussian();
			c.last = Math.max(c.tick(), round(c.last + step, c.tick()));
			c.high = Math.max(c.high, c.last);
			c.low = Math.min(c.low, c.last);
			c.volume += 100L * (1 + random.nextInt(20));
		}
		for (Order o : new ArrayList<>(orders.values())) {
			if (o.waiting() && conditionsHold(o.conditions)) {
				// its conditions hold: the order works from now on, as any other order
				o.status = "Submitted";
				for (Session s : sessions) {
					s.pushOrder(o);
				}
			}
			if (o.working()) {
				tryFill(o);
			}
		}
		for (Alert a : alerts) {
			Contract c = contracts.get(a.conid);
			if (!a.triggered && c != null && (a.above ? c.last >= a.price : c.last <= a.price)) {
				a.triggered = true;
				Fyi fyi = new Fyi(fyis.size() + 1, a.account, "Alert " + a.name + ": " + c.symbol + " " + (a.above ? "above " : "below ") + fmt(a.price));
				fyis.add(fyi);
				for (Session s : sessions) {
					s.pushAlert(a, fyi);
				}
			}
		}
		for (Session s : sessions) {
			s.pushMarketData();
		}
	}

	/**
	 * An order type as the stand-in matches it: the app's order type codes (orders.OrderTypeToken: LIMIT, MARKET,
	 * STOP, STOP_LIMIT, as the order ticket sends them) become the short forms (LMT, MKT, STP, STP LMT); short
	 * forms stay as they are.
	 */
	static String typeKind(String type) {
		if (type == null) {
			return "LMT";
		}
		switch (type) {
			case "LIMIT":
				return "LMT";
			case "MARKET":
				return "MKT";
			case "STOP":
				return "STP";
			case "STOP_LIMIT":
				return "STP LMT";
			default:
				return type;
		}
	}

	/**
	 * Whether an order's conditions hold (the app's conditions JSON: "list" of {"c", "logic_op", "param"}): groups
	 * joined by "or", each holding when all its "and"-joined conditions do. A price condition ("LAST": param conId,
	 * valueOp "<=" or ">=", price, triggerMethodId) compares its contract's price by its trigger method: the bid for
	 * "<=" and the ask for ">=" by "Bid/Ask", their middle by "Mid-point", else the last price.
	 */
	boolean conditionsHold(com.google.gson.JsonObject details) {
		boolean any = false, group = true;
		for (com.google.gson.JsonElement e : details.getAsJsonArray("list")) {
			com.google.gson.JsonObject condition = e.getAsJsonObject();
			if (condition.has("logic_op") && "or".equalsIgnoreCase(condition.get("logic_op").getAsString())) {
				any |= group;
				group = true;
			}
			com.google.gson.JsonObject param = condition.getAsJsonObject("param");
			String conId = param.get("conId").getAsString();
			Contract c = contracts.get(Integer.parseInt(conId.indexOf('@') < 0 ? conId : conId.substring(0, conId.indexOf('@'))));
			boolean above = ">=".equals(param.get("valueOp").getAsString());
			String method = param.has("triggerMethodId") ? param.get("triggerMethodId").getAsString() : "Last";
			double price = "Bid/Ask".equals(method) ? (above ? c.ask() : c.bid()) : "Mid-point".equals(method) ? (c.bid() + c.ask()) / 2 : c.last;
			double value = param.get("price").getAsDouble();
			group &= above ? price >= value : price <= value;
		}
		return any | group;
	}

	/** Fills a working order when its price allows: market at once, limit when the quote crosses it, stop when touched. */
	synchronized boolean tryFill(Order o) {
		if (o.waiting()) {
			return false;
		}
		Contract c = contract(o.conid);
		boolean buy = isBuy(o.side);
		double price = buy ? c.ask() : c.bid();
		boolean fills;
		switch (typeKind(o.type)) {
			case "MKT":
				fills = true;
				break;
			case "LMT":
				fills = buy ? price <= o.limit : price >= o.limit;
				break;
			case "STP":
				fills = buy ? c.last >= o.stop : c.last <= o.stop;
				break;
			case "STP LMT":
				fills = (buy ? c.last >= o.stop : c.last <= o.stop) && (buy ? price <= o.limit : price >= o.limit);
				break;
			default:
				fills = false;
		}
		if (!fills) {
			return false;
		}
		double qty = o.quantity - o.filled;
		Account a = accounts.get(o.account);
		Position p = a.positions.computeIfAbsent(o.conid, k -> new Position());
		double signed = buy ? qty : -qty;
		double newQty = p.quantity + signed;
		if (p.quantity != 0 && Math.signum(signed) != Math.signum(p.quantity)) {
			double closed = Math.min(Math.abs(signed), Math.abs(p.quantity));
			a.realizedPnl += closed * (price - p.avgCost) * Math.signum(p.quantity) * c.multiplier();
			if (Math.signum(newQty) != Math.signum(p.quantity) && newQty != 0) {
				p.avgCost = price;
			}
		} else {
			p.avgCost = newQty == 0 ? 0 : (p.avgCost * p.quantity + price * signed) / newQty;
		}
		p.quantity = newQty;
		if (newQty == 0) {
			a.positions.remove(o.conid);
		}
		a.cash -= signed * price * c.multiplier();
		o.avgFill = (o.avgFill * o.filled + price * qty) / (o.filled + qty);
		o.filled = o.quantity;
		o.status = "Filled";
		Trade t = new Trade(nextExecId++, o.id, o.account, o.conid, o.side, qty, price);
		trades.add(t);
		for (Session s : sessions) {
			s.pushOrder(o);
			s.pushTrade(t);
			s.pushAccount(o.account);
		}
		return true;
	}

	static boolean isBuy(String side) {
		return side.startsWith("B");
	}

	static double round(double v, double tick) {
		return Math.round(v / tick) * tick;
	}

	static String fmt(double v) {
		if (v == Math.rint(v) && Math.abs(v) < 1e15) {
			return Long.toString((long) v);
		}
		String s = String.format(Locale.US, "%.6f", v);
		s = s.replaceAll("0+$", "");
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	static String hmac(String password, String challenge) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- one message: ordered fields, a tag may repeat

	static final class Message {
		final List<int[]> tags = new ArrayList<>();
		final List<String> values = new ArrayList<>();

		Message(String type) {
			add(TYPE, type);
		}

		private Message() {
		}

		Message add(int tag, Object value) {
			if (value != null) {
				tags.add(new int[]{tag});
				values.add(value instanceof Double ? fmt((Double) value) : String.valueOf(value));
			}
			return this;
		}

		String get(int tag) {
			for (int i = 0; i < tags.size(); i++) {
				if (tags.get(i)[0] == tag) {
					return values.get(i);
				}
			}
			return null;
		}

		List<String> all(int tag) {
			List<String> out = new ArrayList<>();
			for (int i = 0; i < tags.size(); i++) {
				if (tags.get(i)[0] == tag) {
					out.add(values.get(i));
				}
			}
			return out;
		}

		String type() {
			return get(TYPE);
		}

		String encode() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < tags.size(); i++) {
				sb.append(tags.get(i)[0]).append('=').append(values.get(i)).append(SOH);
			}
			return sb.toString();
		}

		static Message parse(String text) {
			Message m = new Message();
			for (String field : text.split(String.valueOf(SOH))) {
				int eq = field.indexOf('=');
				if (eq > 0) {
					m.add(Integer.parseInt(field.substring(0, eq)), field.substring(eq + 1));
				}
			}
			return m;
		}
	}

	// ---- one client connection

	static final class Session implements Runnable {
		final StubBrokerServer server;
		final Socket socket;
		final DataOutputStream out;
		String challenge;
		User user;
		/** the user whose password was right and whose second factor is asked (Handler.askSecondFactor) */
		User secondFactorOf;
		/** the connection's quote subscription: each contract with its field mask and the request that asked */
		final Map<String, Quote> quotes = new LinkedHashMap<>();
		/** portfolioAccount: the account whose working orders the 35=pf subscription counts */
		String tradesRequestId, alertsRequestId, portfolioRequestId, portfolioAccount;
		/** The account the trades request named (null: every account of the user). */
		String tradesAccount;
		/** The order lists' request ids, each with the account it named ("": every account of the user). */
		final Map<String, String> ordersRequests = new java.util.concurrent.ConcurrentHashMap<>();
		/** The order lists that asked for every order of the day (ORDER_STATUS ALL); the others list working orders only. */
		final java.util.Set<String> allOrdersRequests = java.util.concurrent.ConcurrentHashMap.newKeySet();
		/** account -> the request of its 35=pt totals subscription; request -> the account of a 35=ar subscription */
		final Map<String, String> totalsRequests = new java.util.HashMap<>(), accountDataRequests = new LinkedHashMap<>();
		/** the trading presets pages open (35=WJ kind presets): the page's KEY -> {the request that opened it, its CEX} */
		final Map<String, String[]> presetsCommands = new java.util.HashMap<>();
		/** The library requests ({"TAB","SC"}) of the library pages' commands, by their key. */
		final Map<String, com.google.gson.JsonObject> libraryRequests = new java.util.HashMap<>();

		static final class Quote {
			final Contract contract;
			final java.math.BigInteger mask;
			/** the conid@exchange its updates name: the contract's own, or a listing on another exchange as asked */
			String conidex;
			/** the account whose position and P&L its values carry, as asked (null: all the user's accounts) */
			String account;
			final String requestId;
			final Map<Integer, String> sent = new LinkedHashMap<>();

			Quote(Contract contract, java.math.BigInteger mask, String requestId) {
				this.contract = contract;
				this.mask = mask;
				this.requestId = requestId;
			}
		}

		Session(StubBrokerServer server, Socket socket) throws IOException {
			this.server = server;
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
			newChallenge();
		}

		/** A fresh random nonce that the next login's HMAC answers. */
		String newChallenge() {
			byte[] nonce = new byte[16];
			new SecureRandom().nextBytes(nonce);
			StringBuilder hex = new StringBuilder();
			for (byte b : nonce) {
				hex.append(String.format("%02x", b));
			}
			return challenge = hex.toString();
		}

		@Override
		public void run() {
			try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
				send(new Message("H").add(SESSION_CHALLENGE, challenge).add(SERVER_TIME, System.currentTimeMillis()));
				DataInputStream data = new DataInputStream(in);
				while (!socket.isClosed()) {
					int n = data.readInt();
					byte[] body = new byte[n];
					data.readFully(body);
					Message m = Message.parse(new String(body, StandardCharsets.UTF_8));
					synchronized (server) {
						new Handler(server, this).handle(m);
					}
				}
			} catch (EOFException e) {
				// client went away
			} catch (IOException e) {
				// closed
			} finally {
				close();
			}
		}

		synchronized void send(Message m) {
			try {
				byte[] body = m.encode().getBytes(StandardCharsets.UTF_8);
				out.writeInt(body.length);
				out.write(body);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			server.sessions.remove(this);
			try {
				socket.close();
			} catch (IOException ignored) {
				// already closed
			}
		}

		boolean owns(String account) {
			return user != null && user.accounts.contains(account);
		}

		void pushMarketData() {
			Map<String, List<Quote>> byRequest = new LinkedHashMap<>();
			for (Quote q : quotes.values()) {
				byRequest.computeIfAbsent(q.requestId, k -> new ArrayList<>()).add(q);
			}
			for (Map.Entry<String, List<Quote>> e : byRequest.entrySet()) {
				Message m = new Handler(server, this).marketData(e.getKey(), e.getValue(), true, false);
				if (m != null) {
					send(m);
				}
			}
		}

		/** order id -> the request id of the latest 35=m status request for it */
		final Map<Long, String> statusRequests = new java.util.concurrent.ConcurrentHashMap<>();

		void pushOrder(Order o) {
			// each order list (the Orders page, the Portfolio's) hears the orders of the account it asked for ("": all);
			// a list of working orders only hears an order that stopped working as no longer live (LIVE 6070 = 0): it leaves
			ordersRequests.forEach((id, account) -> {
				if (owns(o.account) && (account.isEmpty() || account.equals(o.account))) {
					send(Handler.orderFields(new Message("l").add(REQUEST_ID, id), o, server)
							.add(6070, o.working() || allOrdersRequests.contains(id) ? null : 0));
				}
			});
			if (portfolioRequestId != null && owns(o.account)) {
				send(Handler.portfolioSummary(new Message("pf").add(REQUEST_ID, portfolioRequestId), portfolioAccount, server));
			}
			// the order's status subscription (35=m) hears its changes too
			String statusRequestId = statusRequests.get(o.id);
			if (statusRequestId != null && owns(o.account)) {
				send(Handler.orderFields(new Message("m").add(REQUEST_ID, statusRequestId), o, server));
			}
		}

		void pushTrade(Trade t) {
			if (tradesRequestId != null && owns(t.account) && (tradesAccount == null || tradesAccount.equals(t.account))) {
				send(Handler.tradeFields(new Message("t").add(REQUEST_ID, tradesRequestId), t, server));
			}
			if (owns(t.account)) {
				send(new Message("TO"));
			}
		}

		void pushAccount(String account) {
			if (owns(account)) {
				new Handler(server, this).pushAccount(account);
			}
		}

		void pushAlert(Alert a, Fyi fyi) {
			if (owns(a.account)) {
				send(new Message("u").add(REQUEST_ID, alertsRequestId).add(KEY, fyi.id).add(TEXT, fyi.title)
						.add(ORDER_TIME, fyi.time).add(ACCOUNT, fyi.account));
			}
		}
	}
}
