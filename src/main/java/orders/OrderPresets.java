/*
 * Parses the order-rules JSON for one account into preset values and flags, and offers static
 * helpers that build the matching request and combine parsed results. The constructor reads the
 * "DV" block into at most one OrderPreset, the "D" block into size, TIF, allocation and algo
 * defaults, and top-level keys into error, preset name, display message and "FG" flags. Along the
 * way it gathers the ids of fields marked invalid in invalidFields. buildOrderRulesRequest writes
 * the same "D"/"DV" shape back out. attachPreset and mergeFrom copy values from another instance
 * into a parsed one, and toDefaultLimit rewrites one as a limit order.
 */
package orders;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.Account;
import account.AllocationDataHolder;
import control.Control;
import control.ControlFlags;
import control.OrderPriceUtils;
import control.PriceRules;
import util.StringUtils;
import utils.LogUtils;

/**
 * Order rule preset instance for a single account
 */
public class OrderPresets {
	public OrderPreset preset;
	/**
	 * Ids of fields reported invalid; a LinkedHashSet keeps insertion order and drops repeats when
	 * several sources add the same id.
	 */
	public Set invalidFields = new LinkedHashSet();

	/**
	 * Set when the DV order type is an invalid token; mergeFrom can turn it on but never off.
	 */
	public boolean flagged;

	public TimeInForce timeInForce;
	public String pax;
	public String mktTif;

	public String defaultAcct;
	public boolean hasDifferentDefaultAcct;

	public Double size;
	public Double cashSize;
	public Double dsz;
	public Boolean pmAlgo;

	public String strategy;
	public String err;
	public String pn;
	public boolean costReport;
	public String displayUrl;
	/** The rules' display message text (the overnight trading ad of the ticket); null when none. */
	public String displayText;

	/**
	 * Null when the response has no FG array, FALSE when it has one without BLK, TRUE when BLK is
	 * among the flags.
	 */
	public Boolean blocked;

	public boolean clsOnly;
	public boolean scnOnly;

	public boolean pnsOnly;

	public boolean noChild;

	/**
	 * The numbers are field ids; parseTimeInForce marks the same three ids, 8, 14 and 15, when the
	 * TIF value is an invalid token.
	 */
	public static final OrderPreset.PresetKey TIF_KEY = new OrderPreset.PresetKey("TIF", 8, 14, 15);

	/**
	 * SIZE and CASH_SIZE share field id 2, so an invalid token in either marks the same field.
	 */
	public static final OrderPreset.PresetKey SIZE_KEY = new OrderPreset.PresetKey("SIZE", 2);
	public static final OrderPreset.PresetKey CASH_SIZE_KEY = new OrderPreset.PresetKey("CASH_SIZE", 2);
	public static final OrderPreset.PresetKey DSZ_KEY = new OrderPreset.PresetKey("DSZ", 3);

	/**
	 * Parsed presets for a single account
	 *
	 * @param js    json part of a record containing presets in OrderRulesResponse
	 * @param rules The base rules for converting price strings into price value.
	 */
	public OrderPresets(String js, PriceRules rules) {
		// An empty payload skips all parsing and only logs, leaving every field at its default: no
		// preset, an empty invalidFields and null sizes.
		if (StringUtils.isNotEmpty(js)) {
			try {
				JSONObject json = new JSONObject(js);

				if (Control.isDebugMode())
					LogUtils.logInfo("OrderPresets<> json=" + json);

				JSONObject dv = json.optJSONObject("DV");
				if (dv == null) dv = new JSONObject();
				// Only the first key of DV is read; any further keys are ignored.
				Iterator<String> iterator = dv.keys();
				if (iterator.hasNext()) {
					String tokenName = iterator.next();
					OrderTypeToken token = OrderTypeToken.findByDisplayName(tokenName);
					// An unknown display name yields EMPTY; that becomes an EMPTY preset with
					// field 16 invalid only when the name is an invalid token, otherwise no preset
					// is set at all.
					if (OrderTypeToken.EMPTY.equals(token)) {
						if (OrderPreset.isInvalidToken(tokenName)) {
							OrderPreset p = new OrderPreset();
							p.setOrderTypeToken(OrderTypeToken.EMPTY);
							setPreset(p);

							invalidFields.add(16);
							flagged = true;
						}
					} else {
						JSONObject presetJson = dv.getJSONObject(tokenName);

						// A null parse result leaves preset null and adds no invalid fields.
						OrderPreset orderPreset = OrderPreset.parse(token, presetJson, rules);
						if (orderPreset != null) {
							setPreset(orderPreset);
							invalidFields.addAll(orderPreset.getInvalidFields());
						}
					}
					if (Control.isDebugMode())
						LogUtils.logInfo(" invalidFields=" + invalidFields);
				}

				JSONObject djs = json.optJSONObject("D");
				// A missing D block is treated as empty, so the optional reads below fall back to
				// their defaults.
				if (djs == null) djs = new JSONObject();
				timeInForce = parseTimeInForce(djs);
				// PAX defaults to "5" when absent, while MKT_TIF defaults to an empty string
				// through optString.
				pax = djs.optString("PAX", "5");

				mktTif = djs.optString("MKT_TIF");

				//Default allocation account
				final boolean avalEnabled = ControlFlags.isDefaultAcctEnabled();
				// With the default-account feature off, defaultAcct stays null and
				// hasDifferentDefaultAcct false whatever the JSON says, so getAllocation returns
				// null.
				defaultAcct = avalEnabled ? djs.optString("DEFAULT_ACCT") : null;
				hasDifferentDefaultAcct = avalEnabled && djs.optBoolean("HAS_DIFFERENT_DEFAULT_ACCT");

				size = parseAmount(djs, SIZE_KEY);
				cashSize = parseAmount(djs, CASH_SIZE_KEY);
				dsz = parseAmount(djs, DSZ_KEY);

				// isNull is true for a missing key as well as for JSON null, so pmAlgo stays null
				// unless PMALGO is present; a value getBoolean cannot read throws JSONException
				// and ends the parse here.
				pmAlgo = !djs.isNull("PMALGO") ? djs.getBoolean("PMALGO") : null;

				strategy = djs.optString("STRATEGY");
				// ERR and PN are read from the top level, not from D.
				err = json.optString("ERR");
				pn = json.optString("PN");
				// The global flag forces costReport true regardless of the payload.
				costReport = ControlFlags.COST_REPORT_FLAG.isSet() || json.optBoolean("COST_REPORT");

				JSONObject displayMessage = json.optJSONObject("displayMessage");
				if (displayMessage != null) {
					displayUrl = displayMessage.optString("url");
					displayText = displayMessage.optString("text", null);
				}

				//Flags: blocked, cls, scn, pns, no child
				JSONArray fgList = json.optJSONArray("FG");
				if (Control.isDebugMode())
					LogUtils.logInfo(" FLAGS=" + fgList);

				if (fgList != null) {
					blocked = Boolean.FALSE;
					// Flags match case-insensitively and unknown ones are skipped; each flag only
					// ever sets a field true, so the reverse order does not change the result.
					for (int i = fgList.length() - 1; i >= 0; i--) {
						String fg = fgList.getString(i);
						if (StringUtils.equalsIgnoreCase(fg, "BLK")) {
							blocked = Boolean.TRUE;
						} else if (StringUtils.equalsIgnoreCase(fg, "CLS")) {
							clsOnly = true;
						} else if (StringUtils.equalsIgnoreCase(fg, "SCN")) {
							scnOnly = true;
						} else if (StringUtils.equalsIgnoreCase(fg, "PNS")) {
							pnsOnly = true;
						} else if (StringUtils.equalsIgnoreCase(fg, "NOCHILD")) {
							noChild = true;
						}
					}
				}
			} catch (JSONException e) {
				// Any JSONException stops parsing at that point: fields already assigned keep
				// their values and the rest stay at their defaults.
				LogUtils.logError("Could not parse json payload (8082) from OrderRulesResponse message.");
			}
		} else {
			LogUtils.logError("JSON payload (8082) in OrderRulesResponse message is null. Cannot create Order Presets.");
		}
	}

	public static void putIfNotNull(JSONObject o, String key, Object value) throws JSONException {
		if (value != null) {
			o.put(key, value);
		}
	}

	/**
	 * Convert order presets to a DAY limit order with the given price
	 *
	 * @param priceValue         Initial price value
	 * @param orderRulesResponse Response holding the supported order types
	 */
	public static void toDefaultLimit(OrderPresets p, Double priceValue, OrderRulesResponse orderRulesResponse) {
		// A null p is ignored.
		if (p == null) return;

		//Find supported order token for fallback LMT(LIMIT) order type
		OrderTypeToken token = OrderTypeToken.LIMIT;
		String s = token.getCode();
		AbstractCollection types = orderRulesResponse.getSupportedTypes(true);
		OrderTypeWithFlags limitOtwf = new OrderTypeWithFlags(s);
		// Support is checked by equality with an OrderTypeWithFlags built from LIMIT's code; when
		// it is absent, p is left untouched, err and TIF included.
		if (!types.contains(limitOtwf)) {//Check if the order type is supported
			LogUtils.logWarning(String.format("OrderPresets.convertToDefaultLimitOrderWithInitialPrice->%s failed, %s is NOT supported(%s)",
					priceValue, s, types));
			return;  //Quit if not supported
		}

		OrderPreset orderPreset = p.getPreset();
		// Without a preset, only err and TIF are adjusted.
		if (orderPreset != null) {
			orderPreset.setOrderTypeToken(token);
			orderPreset.setPrice(priceValue);
		}

		// err becomes an empty string; then a TIF of NONE becomes DAY, while a null TIF stays null
		// because only NONE is compared.
		p.setErr("");
		//Empty TIF falls back to DAY
		if (TimeInForce.NONE.equals(p.getTimeInForce())) {
			p.setTimeInForce(TimeInForce.DAY);
		}
	}

	public static OrderPresets create(String s, PriceRules rules) {
		// Null or empty input returns null instead of an instance that would only log an error.
		if (StringUtils.isEmpty(s)) return null;
		return new OrderPresets(s, rules);
	}

	public static JSONObject buildOrderRulesRequest(final PriceRules rules, final OrderRulesType type,
			final boolean hasErrorMessage, final Object sizeValue, final Object cashSizeValue,
			final Object dszValue, final String tokenName, final Object priceValue, //primary order
			final Object auxPrice, final Object stopPrice,
			final Object trailingAmt, final Object percentValue, final Object tifValue, Object orthValue, final Object cashValue,
			//secondary orders
			final String slCode,
			final Object slAux, final Object slLimit) {
		//start building the order rules request
		try {
			JSONObject request = new JSONObject();

			JSONObject djs = new JSONObject();
			// Null values are skipped, so D holds only the keys that were given, under the same
			// key names the constructor reads back.
			putIfNotNull(djs, SIZE_KEY.getKeyName(), sizeValue);
			putIfNotNull(djs, CASH_SIZE_KEY.getKeyName(), cashSizeValue);
			putIfNotNull(djs, DSZ_KEY.getKeyName(), dszValue);
			putIfNotNull(djs, TIF_KEY.getKeyName(), tifValue);

			request.put("D", djs);

			JSONObject dvjs = new JSONObject();

			JSONObject typejs = new JSONObject();

			if (!hasErrorMessage) {  //Don't include live prices if there is error state displayed
				// Price, aux and stop prices pass through convertPrice, so a Double becomes the
				// rules' price value; trail, percent and cash go in unchanged.
				putIfNotNull(typejs, OrderPreset.PRICE_KEY.getKeyName(), convertPrice(rules, priceValue));
				putIfNotNull(typejs, OrderPreset.AUX_PRICE_KEY.getKeyName(), convertPrice(rules, auxPrice));
				putIfNotNull(typejs, OrderPreset.TRAIL_KEY.getKeyName(), trailingAmt);
				putIfNotNull(typejs, OrderPreset.PERCENT_KEY.getKeyName(), percentValue);
				putIfNotNull(typejs, OrderPreset.CASH_KEY.getKeyName(), cashValue);
				putIfNotNull(typejs, OrderPreset.STOP_PRICE_KEY.getKeyName(), convertPrice(rules, stopPrice));
			}
			// ORTH is written even in the error state, unlike the price fields.
			putIfNotNull(typejs, "ORTH", orthValue);

			//Include BracketProfit taker
			if (type == OrderRulesType.ATTACH_PROFIT_TAKER
					|| type == OrderRulesType.ATTACH_BRACKET) {
				// Bracket requests get both PTOD and SLOD, profit-taker requests only PTOD and
				// stop-loss requests only SLOD.
				JSONObject profitOrderRules = new JSONObject();//NO need for filling in price values
				profitOrderRules.put(OrderTypeToken.LIMIT.getDisplayName(), new JSONObject());

				typejs.put("PTOD", profitOrderRules);
			}


			//Include secondary StopLoss params
			if (type == OrderRulesType.ATTACH_STOP_LOSS
					|| type == OrderRulesType.ATTACH_BRACKET) {

				// Without an slCode, the stop-loss entry is keyed "invalid" and holds an empty
				// parameter object.
				String code = "invalid";
				JSONObject slParamsJs = new JSONObject();
				if (slCode != null) {
					code = slCode;
					putIfNotNull(slParamsJs, OrderPreset.PRICE_KEY.getKeyName(), convertPrice(rules, slLimit));
					putIfNotNull(slParamsJs, OrderPreset.AUX_PRICE_KEY.getKeyName(), convertPrice(rules, slAux));
				}

				JSONObject slRequest = new JSONObject();
				slRequest.put(code, slParamsJs);

				typejs.put("SLOD", slRequest);
			}

			//Main order params
			dvjs.put(tokenName, typejs);
			// The whole type object sits under tokenName in DV, matching the single DV key the
			// constructor reads.
			request.put("DV", dvjs);
			return request;
		} catch (JSONException e) {
			// On any JSONException the partly built request is discarded and null is returned.
			LogUtils.logError("Could not create secondary order rules request");
		}

		return null;
	}


	public static Object convertPrice(PriceRules rules, Object price) {
		// Only a Double with non-null rules is converted; anything else, such as an Integer or
		// String price, and any null toPrice result, returns the input unchanged.
		if (rules != null && price != null && price instanceof Double) {
			OrderPriceUtils orderPriceUtils = rules.toPrice((Double) price);
			if (orderPriceUtils != null) {
				return orderPriceUtils.getValue();
			}
		}
		return price;
	}

	public static OrderPreset defaultLimitPreset() {
		OrderPreset p = new OrderPreset();
		// A plain LIMIT preset with no price; attachPreset uses it when the child carries no
		// profit taker.
		p.setOrderTypeToken(OrderTypeToken.LIMIT);

		return p;
	}

	public static OrderPreset defaultStopLossPreset() {
		OrderPreset p = new OrderPreset();
		// An EMPTY type with field 11 marked invalid; attachPreset uses it when the child carries
		// no stop loss.
		p.setOrderTypeToken(OrderTypeToken.EMPTY);
		p.getInvalidFields().add(11);
		return p;
	}

	/**
	 * Add presets to a parent
	 *
	 * @param type        Attach type (profitTaker, or StopLoss)
	 * @param parent      Parent presets to attach child orders(profitTaker, or StopLoss) to
	 * @param childPreset Attached child order preset (profitTaker, or StopLoss), if not available, then default orders(LMT, or SL) will be used.
	 */
	public static void attachPreset(OrderRulesType type, OrderPresets parent, OrderPresets childPreset) {
		// Nothing happens unless both instances are given; a parent without a preset still gets
		// the child's err.
		if (parent != null && childPreset != null) {
			OrderPreset parentPreset = parent.getPreset();
			if (parentPreset != null) {
				OrderPreset c = childPreset.getPreset();
				if (OrderRulesType.ATTACH_PROFIT_TAKER == type) {
					// The profit taker or stop loss comes from the child's own preset, falling
					// back to a default when the child preset or its attachment is missing.
					OrderPreset proton = c != null ? c.getProfitTaker() : null;
					if (proton == null) {//Use default limit order if not received
						proton = defaultLimitPreset();
					}
					parentPreset.setProfitTaker(proton);
				} else if (OrderRulesType.ATTACH_STOP_LOSS == type) {
					OrderPreset slod = c != null ? c.getStopLoss() : null;
					if (slod == null) {//Use default SL if not attached
						slod = defaultStopLossPreset();
					}
					parentPreset.setStopLoss(slod);
				}

				// Runs for every type, including ones that attach nothing, adding the parent
				// preset's invalid fields to the parent's set.
				parent.getInvalidFields().addAll(parentPreset.getInvalidFields());
			}

			// Overwrites the parent's err even when the child's is null.
			parent.setErr(childPreset.getErr());
		}
	}

	/**
	 * Merge global values in result presets
	 *
	 * @param resultPresets Presets to merge into
	 * @param defaultPre    Presets to take the values from
	 */
	public static void mergeFrom(OrderPresets resultPresets, OrderPresets defaultPre) {
		// Each global value is copied only when non-null in defaultPre, so it overrides but never
		// clears; a null size in defaultPre keeps the result's size.
		if (resultPresets == null || defaultPre == null) return;

		if (defaultPre.getSize() != null) {
			resultPresets.setSize(defaultPre.getSize());
		}

		if (defaultPre.getCashSize() != null) {
			resultPresets.setCashSize(defaultPre.getCashSize());
		}

		if (defaultPre.getTimeInForce() != null) {
			resultPresets.setTimeInForce(defaultPre.getTimeInForce());
		}

		if (defaultPre.getDsz() != null) {
			resultPresets.setDsz(defaultPre.getDsz());
		}

		if (defaultPre.getPmAlgo() != null) {
			resultPresets.setPmAlgo(defaultPre.getPmAlgo());
		}

		if (defaultPre.isFlagged()) {
			resultPresets.setFlagged(true);
		}

		OrderPreset resultPreset = resultPresets.getPreset();
		OrderPreset defaultPreset = defaultPre.getPreset();
		// Three cases: with both presets present, each non-null field is copied; a result preset
		// without a default becomes EMPTY; with no result preset, the default's preset object
		// itself is adopted, so both instances then share it.
		if (resultPreset != null) {
			if (defaultPreset != null) {
				if (defaultPreset.getOrderTypeToken() != null) {
					resultPreset.setOrderTypeToken(defaultPreset.getOrderTypeToken());
				}

				if (defaultPreset.getPrice() != null) {
					resultPreset.setPrice(defaultPreset.getPrice());
				}

				if (defaultPreset.getTimeInForce() != null) {
					resultPreset.setTimeInForce(defaultPreset.getTimeInForce());
				}

				if (defaultPreset.getQuantity() != null) {
					resultPreset.setQuantity(defaultPreset.getQuantity());
				}

				if (defaultPreset.getCashQuantity() != null) {
					resultPreset.setCashQuantity(defaultPreset.getCashQuantity());
				}

				if (defaultPreset.getDsz() != null) {
					resultPreset.setDsz(defaultPreset.getDsz());
				}

				if (defaultPreset.getAlgo() != null) {
					resultPreset.setAlgo(defaultPreset.getAlgo());
				}

				if (defaultPreset.getAllocation() != null) {
					resultPreset.setAllocation(defaultPreset.getAllocation());
				}
			} else {
				resultPreset.setOrderTypeToken(OrderTypeToken.EMPTY);
			}
		} else {
			resultPresets.setPreset(defaultPreset);
		}

		if (defaultPreset != null) {
			// Only the invalid fields of defaultPre's preset are added, not defaultPre's own
			// invalidFields such as the TIF ids.
			resultPresets.getInvalidFields().addAll(defaultPreset.getInvalidFields());
		}

		// err is always replaced, even with null.
		resultPresets.setErr(defaultPre.getErr());
	}

	/**
	 * An invalid token marks all three TIF field ids and gives NONE, a default token gives NONE
	 * without marking anything, and any other text goes to TimeInForce.lookup; because it adds to
	 * invalidFields it is an instance method.
	 */
	public TimeInForce parseTimeInForce(JSONObject djs) {
		String s = djs.optString(TIF_KEY.getKeyName());
		if (OrderPreset.isInvalidToken(s)) {
			invalidFields.add(8);
			invalidFields.add(14);
			invalidFields.add(15);
			return TimeInForce.NONE;
		} else if (OrderPreset.isDefaultToken(s)) {
			return TimeInForce.NONE;
		} else {
			return TimeInForce.lookup(s, false);
		}
	}

	public String getPax() {
		// Null becomes an empty string, as in getPn.
		return StringUtils.nullToEmpty(pax);
	}

	public String getPn() {
		return StringUtils.nullToEmpty(pn);
	}

	/** The trading preset group the presets came from ("" when the contract's own presets apply). */
	public String presetGroup() {
		return getPn();
	}

	/** The user's trading presets were applied to the order (a preset was given). */
	public boolean isPresetsApplied() {
		// True whenever any preset object is set, including an EMPTY one made for an invalid
		// token.
		return preset != null;
	}

	public String overnightAdText() {
		return displayText;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public Double getSize() {
		return size;
	}

	public void setSize(Double size) {
		this.size = size;
	}

	public boolean isClsOnly() {
		return clsOnly;
	}

	public boolean isPnsOnly() {
		return pnsOnly;
	}

	public boolean isScnOnly() {
		return scnOnly;
	}

	public TimeInForce getTimeInForce() {
		return timeInForce;
	}

	public void setTimeInForce(TimeInForce timeInForce) {
		this.timeInForce = timeInForce;
	}

	public Boolean getPmAlgo() {
		return pmAlgo;
	}

	public void setPmAlgo(Boolean pmAlgo) {
		this.pmAlgo = pmAlgo;
	}

	public boolean isNoChild() {
		return noChild;
	}

	public Double getCashSize() {
		return cashSize;
	}

	public void setCashSize(Double cashSize) {
		this.cashSize = cashSize;
	}

	/**
	 * Get the actual allocation account instance
	 *
	 * @return The allocation account
	 */
	public Account getAllocation() {
		String defaultAccountId = defaultAcct;
		// Covers both an empty DEFAULT_ACCT and the null left when the feature flag is off.
		if (StringUtils.isEmpty(defaultAccountId)) {
			return null;
		} //Find with name
		return AllocationDataHolder.findByName(defaultAccountId);
	}

	public OrderPreset getPreset() {
		return preset;
	}

	public void setPreset(OrderPreset preset) {
		this.preset = preset;
	}

	public boolean isDifferentDefaultAcct() {
		return hasDifferentDefaultAcct;
	}

	public String getDisplayUrl() {
		return displayUrl;
	}

	public Double getDsz() {
		return dsz;
	}

	public void setDsz(Double dsz) {
		this.dsz = dsz;
	}

	public String getErr() {
		return err;
	}

	public void setErr(String err) {
		this.err = err;
	}

	public String getStrategy() {
		return strategy;
	}

	public Set getInvalidFields() {
		return invalidFields;
	}

	public Boolean getBlocked() {
		return blocked;
	}

	public boolean isCostReport() {
		return costReport;
	}

	public String getMktTif() {
		return mktTif;
	}

	/**
	 * A missing or empty value gives null; an invalid token marks the key's field id and gives
	 * Double.MAX_VALUE; a default token gives Double.MAX_VALUE without marking; otherwise the text
	 * is parsed, so "100" gives 100.0 and "abc" gives null.
	 */
	public final Double parseAmount(JSONObject obj, OrderPreset.PresetKey presetKey) {
		String s = obj.optString(presetKey.getKeyName());
		if (StringUtils.isEmpty(s)) return null;
		else {
			if (OrderPreset.isInvalidToken(s)) {
				invalidFields.add(presetKey.getFieldId());
				return Double.MAX_VALUE;
			} else if (OrderPreset.isDefaultToken(s))
				return Double.MAX_VALUE;

			try {
				return Double.parseDouble(s);
			} catch (NumberFormatException ignored) {
			}
		}
		return null;
	}

}
