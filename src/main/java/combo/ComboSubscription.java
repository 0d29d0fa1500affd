/*
 * Drives the option chains web app for one combo. configure reads the contract, symbol, security
 * types, rollover parent and rolled legs from the launch extras, and createWebCommand turns them
 * into a ComboOrder. onSubscribe starts a fresh OptionChainsUrl and registers a new
 * WebDrivenCommand with Control, while onUnsubscribe stops that url and unsets that same command,
 * so the two must run in pairs. Incoming messages pass through preProcessReceivedData, which keeps
 * only the payload of BT and PR messages, and onWebAppData forwards data only while a web app host
 * is attached.
 */
package combo;

import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.webdrv.WebAppHost;
import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppInitDataLogic;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.AppUtils;
import utils.LogUtils;

import util.StringUtils;

import app.contract.ConidExchange;
import app.contract.SecType;

import control.Control;

import conid.ConidKey;

import contractdetails.ContractDetailsData;

import webdrv.RestWebAppType;
import webdrv.WebCommand;
import webdrv.WebDrivenCommand;

public class ComboSubscription extends WebDrivenSubscription {
	/**
	 * Init-data logic for the option chains web app: the base url gets nextGen and optionWizard
	 * set to true, and it reports itself as not persistent, not embedded and not external.
	 */
	public static class OptionChainsUrl extends RestWebAppInitDataLogic {
		public OptionChainsUrl(RestWebAppUrlLogic.UrlLogicParams args) {
			super(args, RestWebAppType.OPTION_CHAINS,
					null
			);
		}

		@Override
		public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams pm) throws RestWebAppUrlLogic.URLComposeException {
			StringBuilder sb = super.composeUrl(pm);
			AppUtils.appendParam(sb, "nextGen", Boolean.TRUE);

			AppUtils.appendParam(sb, "optionWizard", Boolean.TRUE);
			return sb;
		}

		@Override
		public boolean isPersistent() {
			return false;
		}

		@Override
		public boolean isEmbedded() {
			return false;
		}

		@Override
		public boolean isExternal() {
			return false;
		}
	}

	public String symbol;
	public String secType;
	public String underlyingSecType;
	public ConidExchange rolloverParent;
	public ArrayList rolledContracts;
	public ConidExchange contract;
	public OptionChainsUrl chainsUrl;
	public WebDrivenCommand command;
	public boolean paused = false;

	public final MutableLiveData loading = new MutableLiveData<>(Boolean.FALSE);

	public ComboSubscription(BaseSubscription.SubscriptionKey key, Bundle extras) {
		super(key);
		configure(extras);
	}

	/**
	 * The conidex extra is required, and a missing or empty one throws IllegalArgumentException
	 * out of the constructor; every other extra is optional and may leave its field null.
	 */
	public void configure(Bundle bundle) {
		String conidEx = bundle.getString("cylerel.activity.conidExchange");
		if (StringUtils.isEmpty(conidEx))
			throw new IllegalArgumentException("Conidex was not found in Intent");

		contract = new ConidExchange(conidEx);
		symbol = bundle.getString("cylerel.activity.symbol");
		underlyingSecType = bundle.getString("cylerel.activity.underlying.secType");
		secType = bundle.getString("cylerel.activity.secType");
		// The rollover parent is set only when its extra is non-empty and is null otherwise, which
		// keeps ROC out of the order JSON.
		String rolloverParentStr = bundle.getString("cylerel.activity.WebAppComboActivity.option_rollover_parent_combo");
		rolloverParent = StringUtils.isNotEmpty(rolloverParentStr)
				? new ConidExchange(rolloverParentStr)
				: null;

		// getParcelableArrayList returns null when the key is absent; ComboOrder later casts each
		// element of this list to ComboLeg.
		rolledContracts = bundle.getParcelableArrayList("cylerel.activity.WebAppComboActivity.rolled_contracts");
		logger().log(String.format(".configure: conidEx=%s, symbol=%s, undSecType=%s, secType=%s, rollover=%s)",
				conidEx,
				symbol,
				underlyingSecType,
				secType,
				rolledContracts), true);
	}

	/** The option chains web app's settings kept on the device (null when none). */
	public String getLocalSettings() {
		return loadLocalSettings();
	}

	/** Starts the web app again (after configure took new arguments): a new data version and chains url. */
	public void restart() {
		unsubscribe();
		subscribe();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setLoading(boolean loading) {
		this.loading.setValue(loading);
	}

	public final void observeLoading(LifecycleOwner owner, Observer<Boolean> observer) {
		loading.observe(owner, observer);
	}

	@Override
	public void fillReply(JSONObject j, JSONObject parsedJSON) throws JSONException {
		super.fillReply(j, parsedJSON);
		// The reply carries the current data version under V, on top of whatever the base class
		// writes.
		j.put("V", getDataVersion());
	}

	@Override
	public String getUrlPath() {
		return null;
	}

	/**
	 * A key with no security type gets BAG when its conidex is a combo and the subscription's
	 * secType otherwise; a type that is already set is kept.
	 */
	@Override
	public ConidKey createConidKey(String subKey) {
		ConidKey ck = super.createConidKey(subKey);
		String sectype = ck.getSecType();
		if (StringUtils.isEmpty(sectype))
			ck.setSecType(ck.getConidExchange().isCombo() ? SecType.BAG.getCode() : secType);
		return ck;
	}

	@Override
	public ContractDetailsData createContractDetails(String extSub, String sectype) {
		ConidExchange c = new ConidExchange(extSub);
		// The sectype argument is ignored: the type is chosen the same way as in createConidKey,
		// and the combo's symbol is set on the contract info.
		ContractDetailsData contractDetailsData = super.createContractDetails(extSub, c.isCombo() ? SecType.BAG.getCode() : secType);
		contractDetailsData.getContractInfo().setSymbol(symbol);
		return contractDetailsData;
	}

	@Override
	public WebCommand createWebCommand() {
		return new ComboOrder(contract, symbol, underlyingSecType, secType, rolloverParent, rolledContracts);
	}

	@Override
	public WebDrivenCommand.Type getCommandType() {
		return WebDrivenCommand.Type.COMBO;
	}

	@Override
	public void applyFeatures(ActivityFeatures caps) {
	}

	@Override
	public void onSubscribe() {
		// Marks the subscription as not initialized, then stops any url from an earlier subscribe
		// before starting the new one, so an old url does not keep running.
		initialized.set(false);
		if (chainsUrl != null)
			chainsUrl.stop();
		OptionChainsUrl url = new OptionChainsUrl(this);
		url.start();
		chainsUrl = url;

		// Data is reset before the new command is created and handed to Control, and the command
		// is kept so that onUnsubscribe unsets that same instance.
		resetData();
		WebDrivenCommand command = new WebDrivenCommand(getCommandKey(), getSessionStrategy(), getCommandType().type());
		Control.getInstance().setCommand(command);
		this.command = command;
	}

	@Override
	public void onUnsubscribe() {
		if (chainsUrl != null) {
			chainsUrl.stop();
			chainsUrl = null;
		}

		// Unsets the command from the last onSubscribe; the field itself is not cleared.
		Control.getInstance().unsetCommand(command);
		super.onUnsubscribe();
	}


	@Override
	public String preProcessReceivedData(JSONObject json) {
		try {
			// P is read before the type is checked, so a message without a P object throws
			// JSONException, which is logged and yields null, even for HS.
			JSONObject j = json.getJSONObject("P");
			final String T = json.getString("T");
			if (logger().extLogEnabled())
				logger().log(String.format(".preProcessReceivedData: type=%s (data=%s)", T, json));

			// only "BT" and "PR" messages carry a payload for the web app
			if (StringUtils.equals(T, "HS")) {
				j = null;
			} else if (!LogUtils.equalsIgnoreCaseNullable(T, "BT") && !LogUtils.equalsIgnoreCaseNullable(T, "PR")) {
				// HS is matched case-sensitively and dropped without a log entry, and BT and PR
				// are matched ignoring case; an IN message with an empty P is dropped quietly too,
				// while any other type, or IN with a payload, is logged as unexpected before being
				// dropped.
				if (!LogUtils.equalsIgnoreCaseNullable(T, "IN")
						|| j.length() != 0) {
					logger().err(String.format(".preProcessReceivedData: unexpected message type=\"%s\", %s", T, json));
				}
				j = null;
			}
			// For example a BT message whose P is {"a":1} returns the string {"a":1}, and a
			// dropped message returns null.
			return j == null ? null : j.toString();
		} catch (JSONException ex) {
			logger().err(".preProcessReceivedData. JSON exception: " + ex.getMessage(), ex);
			return null;
		}
	}

	@Override
	public void onWebAppData(JSONObject json) {
		WebAppHost appHost = getWebAppHost();
		// Data that arrives while no web app host is attached is discarded.
		if (appHost != null) {
			sendToWebApp(json, appHost);
		}
	}

	@Override
	public boolean isRollover() {
		return LogUtils.isNotEmpty(rolledContracts);
	}

	@Override
	public String loggerName() {
		return "WebAppComboSubscription";
	}
}
