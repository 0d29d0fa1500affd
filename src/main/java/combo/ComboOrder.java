/*
 * Builds the combo request for the web side: fillJson nests the contract id, both security types,
 * the symbol, an optional exchange, an optional rollover parent and the legs as one JSON object
 * under the key CMB of the command's JSON.
 */
package combo;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

import utils.LogUtils;

import app.contract.ConidExchange;

import webdrv.WebCommand;

public class ComboOrder extends WebCommand {
	public final ConidExchange contract;
	public final String symbol;
	public final String secType;
	public final String underlyingSecType;
	public final ConidExchange rolloverParent;
	public final List legs;

	/**
	 * The third argument is stored as underlyingSecType and the fourth as secType;
	 * ComboSubscription passes them in exactly that order.
	 */
	public ComboOrder(ConidExchange orderComboCon, String orderComboSymbol, String secType, String optComboCon, ConidExchange rolloverParent, List legs) {
		super("1", null);
		this.contract = orderComboCon;
		this.symbol = orderComboSymbol;
		this.underlyingSecType = secType;
		this.secType = optComboCon;
		this.legs = legs;
		this.rolloverParent = rolloverParent;
	}


	@Override
	public void fillJson(JSONObject json) throws JSONException {
		JSONObject j = new JSONObject();
		json.put("CMB", j);
		j.put("UCO", contract.getConid());
		j.put("UST", underlyingSecType);
		j.put("SMB", symbol);
		final String exchange = contract.getExchange();
		// The exchange is written only when it is non-empty, so UEX is absent rather than blank
		// otherwise.
		if (StringUtils.isNotEmpty(exchange))
			j.put("UEX", exchange);
		j.put("STY", secType);
		if (rolloverParent != null)
			j.put("ROC", rolloverParent.getConidEx());

		// Legs are written only when the list has entries, and each element is cast to ComboLeg,
		// so any other type in the list throws ClassCastException.
		if (LogUtils.isNotEmpty(legs)) {
			JSONArray jsonArray = new JSONArray();
			for (Iterator iterator = legs.iterator(); iterator.hasNext(); ) {
				ComboLeg leg = (ComboLeg) iterator.next();
				jsonArray.put(leg.toJson());
			}
			j.put("ROP", jsonArray);
		}
	}
}
