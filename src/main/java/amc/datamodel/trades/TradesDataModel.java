/*
 * Holds the trade list for the selected account and keeps it in step with a subscription made
 * through the shared Control singleton. loadTrades clears the list, fires LOADING and sends a
 * request whose responses reach tradesCallback. That callback merges or replaces the list on the
 * UI thread, then sets loaded and fires UPDATE. unsubscribeTrades sends a cancel-kind request and
 * clears the request state once the cancel answers. Subclasses supply UI-thread posting, error
 * display and the contract, and the subscribed flag blocks a second load until an unsubscribe.
 */
package amc.datamodel.trades;

import fields.FieldKind;
import fields.FieldSet;

import account.Account;

import control.Control;
import control.SettingsStore;

import messages.ControlCommand;
import dc.TradeDetails;
import messages.TradesRequestCallback;
import messages.TradesResponse;

import cylerel.shared.util.ValueConsumer;

import java.util.ArrayList;
import java.util.List;

import cylerel.shared.activity.orders.NamedRunnable;

import trading.format.FilterUtil;

import utils.LogUtils;
import utils.TaggedLogger;

public abstract class TradesDataModel {
	/**
	 * Receives a TradesUpdateEvents value on the UI thread; while it is null, events are dropped.
	 */
	public ValueConsumer listener;
	/**
	 * Raw list that should hold only TradeDetails, because hasShortTrade and the merge code cast
	 * each element; it is changed by clearTrades and by the success callback.
	 */
	public List trades = new ArrayList();
	public FilterUtil filter;
	/**
	 * Set once a request has been sent and cleared by unsubscribeTrades; while it is true,
	 * loadTrades sends nothing.
	 */
	public boolean subscribed;
	public boolean loaded;
	/**
	 * Id returned by requestScannerParams for the active request; it is handed to sendSymbol
	 * before each new request replaces it.
	 */
	public String requestId;
	public final TaggedLogger logger = new TaggedLogger("TradesDataModel.");

	public static enum TradesUpdateEvents {
		CLEANUP,
		UPDATE,
		LOADING
	}

	public void setListener(ValueConsumer listener) {
		this.listener = listener;
	}

	public void clearTrades() {
		// The list empties at once, but CLEANUP reaches the listener only later, through
		// postToUiThread.
		trades.clear();
		fireUpdate(TradesUpdateEvents.CLEANUP);
	}

	/**
	 * Posts the given update event to the listener on the UI thread.
	 */

	public void fireUpdate(final TradesUpdateEvents event) {
		postToUiThread(new NamedRunnable("TradesTableModel.fireTableChanged()") {
			public void run() {
				// The listener is read when the runnable runs, not when fireUpdate was called.
				if ( listener != null )  {
					listener.accept( event );
				}
			}
		});
	}

	public abstract void postToUiThread(Runnable doRunnable);

	public abstract void showError(String msg);

	public abstract FieldSet getContract();

	public List getTradeList() {
		return trades;
	}

	public void loadTrades(FilterUtil filter) {
		// The filter is stored even while subscribed, but then no request goes out; it takes
		// effect only after unsubscribeTrades and a new load.
		this.filter = filter;

		if (!subscribed) {
			loaded = false;
			clearTrades();
			Account account = getController().getSelectedAccount();
			// With no selected account nothing is requested and subscribed stays false, so the
			// list stays empty and loaded stays false.
			if (account != null) {
				// A null filter uses FilterUtil.defaultFilter() for the request only; this.filter
				// itself stays null.
				FilterUtil paramsFilter = this.filter != null ? this.filter : FilterUtil.defaultFilter();
				fireUpdate(TradesUpdateEvents.LOADING);
				requestTrades(account.getId(),
				              FieldKind.fromFieldSet( getContract()),
				              paramsFilter.getMaxResults(),
				              paramsFilter.getSecType(),
				              paramsFilter.getExchange(),
				              paramsFilter.getTimeWindow(),
				              tradesCallback);
				subscribed = true;
			}
		}
	}

	// Cancels the previous request before sending the new one.
	public final void requestTrades(String accountId,
                               FieldKind kind,
                               int maxResults,
                               String secType,
                               String exchange,
                               long timeWindow,
                               TradesRequestCallback callback) {
		// On the first request requestId is still null, and that null is what reaches sendSymbol.
		getController().sendSymbol(requestId);
		requestId = getController().requestScannerParams(accountId, kind, maxResults, secType, exchange, timeWindow, callback);
	}

	public void unsubscribeTrades() {
		if (subscribed) {
			// The cancel uses FieldKind.CANCEL with a null account, zero results and
			// Long.MAX_VALUE as the window, and has its own callback instead of tradesCallback.
			requestTrades(null, FieldKind.CANCEL, 0, null, null, Long.MAX_VALUE, new TradesRequestCallback() {
				@Override public void onSuccess(TradesResponse response) {
					if (logger.extLogEnabled()) {
						logger.debug("requestTrades.unsubscribe.OK: " + response);
					}
					release();
				}

				@Override
				public void onError(String msg) {
					release();
					msg = "unsubscribeTrades.fail: " + msg;
					logger.err(msg);
					showError(msg);
				}

				private void release() {
					// A load started after this cancel owns requestId and loaded, so leave them.
					if (subscribed) {
						return;
					}
					loaded = false;
					getController().sendSymbol(requestId);
					requestId = null;
					getController().unsetCommand(new ControlCommand(null));
				}
			});
			// Cleared right after the cancel is sent and before its callback runs, so a loadTrades
			// in between sets it true again and release then returns early.
			subscribed = false;
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Only valid entries count, and an empty list gives false.
	 */
	public boolean hasShortTrade() {
		for (Object trade : trades) {
			TradeDetails trd = (TradeDetails) trade;
			if (trd.isValid() && trd.getSide() == 'S') {
				return true;
			}
		}
		return false;
	}

	/**
	 * One callback instance is shared by every request made through loadTrades.
	 */
	public final TradesRequestCallback tradesCallback = new TradesRequestCallback() {
		@Override public void onSuccess(final TradesResponse response) {
			if (logger.extLogEnabled()) {
				logger.debug("requestTrades.OK: " + response);
			}

			postToUiThread(new NamedRunnable("TradesTableModel.onTrades") {
				public void run() {
					final boolean isSnapshot = response.isFullSnapshot();
					final List<TradeDetails> newTrades = response.getTrades();
					// A full snapshot replaces the list and marks "trades" dirty in SettingsStore.
					// Otherwise each incoming trade is matched with indexOf (equals) and updated
					// in place, or else appended. For example, [A,B] plus an update [B',C] where
					// B' equals B gives [A,B,C], with B updated from B'.
					if (isSnapshot) {
						trades.clear();
						trades.addAll(newTrades);
						SettingsStore.getInstance().markDirty( "trades" );
					} else {
						List<TradeDetails> addTrades = new ArrayList<TradeDetails>();
						for (final TradeDetails newTrade : newTrades) {
							final int idx = trades.indexOf(newTrade);
							if (idx >= 0) {
								final TradeDetails current = (TradeDetails) trades.get(idx);
								if (current != null) {
									current.update(newTrade);
								}
								// A matching slot that holds null is skipped; it is neither
								// updated nor replaced.
								continue;
							}

							addTrades.add(newTrade);
						}

						// New trades are gathered apart from the list, so indexOf in the loop sees
						// only the earlier list, and two equal new trades in one response are both
						// appended.
						if (!LogUtils.isEmpty(addTrades)) {
							trades.addAll(addTrades);
						}
					}

					// Set even when the response held no trades.
					loaded = true;
					fireUpdate(TradesUpdateEvents.UPDATE);
				}
			});
		}

		@Override public void onError(String msg) {
			// Runs on the caller's thread without posting. It marks the load finished so isLoaded
			// stops reporting loading, and the list is left as it was.
			loaded = true;
			msg = "requestTrades.fail: " + msg;
			logger.warning(msg);
			showError(msg);
		}
	};

	public static Control getController() {
		return Control.getInstance();
	}
}
