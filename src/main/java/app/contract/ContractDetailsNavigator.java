/*
 * Opens the contract details screen for a contract id, or shows a not-supported notice, once a
 * subscribed record carries enough data. Each entry point builds a record through findRecord and
 * takes the streaming or non-streaming path, chosen once by useNewFlow. The non-streaming path
 * acts at once when the record already has a known sec type and a description. Otherwise, and
 * always on the streaming path, waitForRecord subscribes with eventBuilder's fields, stores the
 * subscription in session and arms a 2-second timeout. onRecordReady then handles each update
 * until one completes the flow, which cancels the timeout, unsubscribes and clears the dialog
 * state.
 */
package app.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.broker.AppServices;

import util.StringUtils;

import control.Control;
import control.ControlFlags;
import control.Record;
import control.RecordListener;

import contractdetails.ContractDetailsData;

import cylerel.activity.base.BottomSheetSnackHost;
import cylerel.shared.activity.base.StatefulSubscriptionActivity.RunnableDialogState;
import cylerel.shared.util.BaseUIUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import conid.ConidKey;

import portfolio.PortfolioPosition;

import fields.FieldIds;
import fields.FieldSet;

import res.StringIds;

import strings.ResourceStrings;

import subscription.OrderSubscription;

import utils.LogUtils;

public class ContractDetailsNavigator
{
	/**
	 * The value is fixed at class load, and createTracker reads it too, so the subscribed fields
	 * always match the flow chosen here.
	 */
	public final static boolean useNewFlow = ControlFlags.impactEligibilityEnabled();
	/**
	 * The field set that every subscription made by this instance requests; it is built per
	 * instance from createTracker.
	 */
	public final FieldSet eventBuilder = createTracker();

	/**
	 * Holds the subscription from the latest waitForRecord call, and each call replaces it. The
	 * timeout runnable and onRecordReady unsubscribe whatever it holds at the moment they run.
	 */
	public RecordListener session;
	
	public void open(RunnableDialogState state, FragmentActivity activity, String conid, String secType) {
		openFlagged(state, activity, conid, secType, false);
	}

	public void openWithRunnable(RunnableDialogState state, FragmentActivity activity, String conid, String secType, Runnable successAction) {
		// Keeps the back stack (clearStack false) and hands successAction to the flow, which runs
		// it where it would otherwise start details.
		openInternal(state, activity, conid, secType, successAction, false, true);
	}

	public void openFlagged(RunnableDialogState state, FragmentActivity activity, String conid, String secType, boolean clearStack) {
		openInternal(state, activity, conid, secType, null, clearStack, true);
	}

	public void openWithFlag(RunnableDialogState state, FragmentActivity activity, String conid, String secType, Runnable successAction, boolean clearStack) {
		openInternal(state, activity, conid, secType, successAction, clearStack, true);
	}

	public static boolean isAllowed() {
		return true;
	}

	/**
	 * The last flag reaches startDetails, where it adds the transparent extra; every public
	 * overload above passes true.
	 */
	public void openInternal(RunnableDialogState state, FragmentActivity activity, String conid, String secType, Runnable successAction, boolean clearStack, boolean resolveToUnknownIfEmpty) {
		Record rec = findRecord(conid);
		if (useNewFlow) {
			openStreaming(rec, state, activity, conid, secType, null, successAction, clearStack, resolveToUnknownIfEmpty);
		} else {
			openNonStreaming(rec, state, activity, conid, secType, successAction, clearStack, resolveToUnknownIfEmpty);
		}
	}

	public static RecordListener getSession(ContractDetailsNavigator instance) {
		return instance.session;
	}

	public static Record findRecord(String conid) {
		// isAllowed always returns true, so the second argument is always "0".
		return Control.getInstance().buildRecordForCode(new ConidExchange(conid), isAllowed() ? "0" : null);
	}

	public void openForPortfolio(RunnableDialogState state, FragmentActivity activity, PortfolioPosition position, Runnable successAction) {
		openPortfolioInternal(state, activity, position, successAction, false);
	}

	/**
	 * successFlag is forwarded in the clearStack position, so true adds FLAG_ACTIVITY_CLEAR_TOP
	 * when details start.
	 */
	public void openPortfolioInternal(RunnableDialogState state, FragmentActivity activity, PortfolioPosition position, Runnable successAction, boolean successFlag) {
		String conid = position.getConid();
		String secType = position.getSecType();
		Record rec = findRecord(conid);
		if (useNewFlow) {
			// The position's own eligibility is passed in; when it is null, openStreaming falls
			// back to the record's value.
			openStreaming(rec, state, activity, conid, secType, position.getImpactEligible(), successAction, successFlag, true);
		} else {
			String relevantTickersOpts = position.getRelevantTickers();
			if (StringUtils.isNotEmpty(relevantTickersOpts)) {
				// Only the first list from splitTickers is used, and an empty list leaves the
				// record's tickers untouched.
				List symbolsList = (List) Record.splitTickers(Record.parseTickers(relevantTickersOpts)).first();
				if (symbolsList.size() > 0) {
					rec.setRelevantTickers(symbolsList);
				}
			}
			openNonStreaming(rec, state, activity, conid, secType, successAction, successFlag, true);
		}
	}

	/**
	 * If the record already has a known sec type and a description, details open or successAction
	 * runs right away; otherwise it subscribes and onRecordReady decides.
	 */
	public final void openNonStreaming(Record rec, RunnableDialogState state, FragmentActivity activity, String conid, String secType, Runnable successAction, boolean clearStack, boolean resolveToUnknownIfEmpty) {
		if (rec.isUnsupported()) {
			postNotSupported(activity);
			return;
		}

		String resolvedSecType = resolveType(rec, secType);
		if (needsDialog(rec, resolvedSecType)) {
			if (successAction == null) {
				startDetails(activity, conid, resolvedSecType, clearStack, resolveToUnknownIfEmpty);
			} else {
				successAction.run();
			}
		} else {
			waitForRecord(state, rec, activity, successAction, clearStack, resolveToUnknownIfEmpty);
		}
	}

	/**
	 * Every branch subscribes through waitForRecord and differs only in the follow-up runnable it
	 * passes. When eligibility is true, the data is complete and no successAction was given, the
	 * runnable opens details with the resolved sec type. In all other cases the caller's
	 * successAction, possibly null, is passed.
	 */
	public final void openStreaming(Record rec, RunnableDialogState state, FragmentActivity activity, String conid, String secType, Boolean eligible, Runnable successAction, boolean clearStack, boolean resolveToUnknownIfEmpty) {
		if (rec.isUnsupported()) {
			postNotSupported(activity);
			return;
		}

		if (eligible == null) {
			eligible = rec.getImpactEligible();
		}

		String resolvedSecType = resolveType(rec, secType);
		if (eligible == null || !needsDialog(rec, resolvedSecType)) {
			waitForRecord(state, rec, activity, successAction, clearStack, resolveToUnknownIfEmpty);
		} else {
			if (eligible) {
				if (successAction == null) {
					waitForRecord(state, rec, activity, () -> openDetailsLater(activity, conid, resolvedSecType, clearStack, resolveToUnknownIfEmpty), clearStack, resolveToUnknownIfEmpty);
				} else {
					waitForRecord(state, rec, activity, successAction, clearStack, resolveToUnknownIfEmpty);
				}
			} else {
				waitForRecord(state, rec, activity, successAction, clearStack, resolveToUnknownIfEmpty);
			}
		}
	}

	/**
	 * A missing or "UNK" secType is replaced by the record's own code: ("UNK", record with "OPT")
	 * gives "OPT", while ("STK", any record) gives "STK".
	 */
	public final String resolveType(Record rec, String secType) {
		if (SecType.isUnknownCode(secType)) {
			return rec.getSecTypeCode();
		} else {
			return secType;
		}
	}

	public final void waitForRecord(final RunnableDialogState state, final Record rec, FragmentActivity activity, final Runnable successAction, final boolean clearStack, final boolean resolveToUnknownIfEmpty) {
		// A no-argument Handler binds to the calling thread's looper; this one instance both posts
		// the timeout and is used to cancel it.
		final Handler h = new Handler();
		// Gives up waiting for the record after a timeout
		Runnable r1 = new Runnable() {
			@Override
			public void run() {
				h.removeCallbacks(this);
				// session is read when the timeout fires, and an update is pushed only if the
				// unsubscribe reports it was handled.
				boolean handled = rec.unsubscribe(getSession(ContractDetailsNavigator.this), true);
				if (handled) {
					Control.getInstance().sendRecordUpdate(rec);
				}
				state.clearAndCheck();
			}
		};
		// The timeout runnable is registered with the dialog state before it is posted; each
		// ending path calls state.clearAndCheck.
		state.startWith(r1);
		// After 2000 ms without a completing update, r1 unsubscribes and clears the state.
		h.postDelayed(r1, 2000);
		// onRecordReady checks this reference before showing anything and only logs once the
		// activity has been collected.
		WeakReference<FragmentActivity> weakRef = new WeakReference<>(activity);
		session = new OrderSubscription(record -> onRecordReady(weakRef, rec, state, activity, h, r1, successAction, clearStack, resolveToUnknownIfEmpty, record), eventBuilder);
		rec.setPending(true);
		// When subscribe reports handled, the control is asked to send an update for the record at
		// once.
		boolean handled = rec.subscribe(session, true);
		if (handled) {
			Control.getInstance().sendRecordUpdate(rec);
		}
	}

	/**
	 * Runs for each update on the subscription and completes the flow only when the data suffices.
	 * Otherwise it returns with the subscription and timeout still active, so the next update or
	 * the timeout finishes. The unsupported check reads initialRec, the record given to
	 * waitForRecord, while conid and sec type for details come from the update's rec.
	 */
	public final void onRecordReady(WeakReference<FragmentActivity> weakRef,
			Record initialRec,
			RunnableDialogState state,
			FragmentActivity activity,
			Handler h,
			Runnable r1,
			Runnable successAction,
			boolean clearStack,
			boolean resolveToUnknownIfEmpty,
			Record rec) {
		FragmentActivity weakActivity = weakRef.get();
		if (weakActivity != null) {
			if (initialRec.isUnsupported()) {
				h.removeCallbacks(r1);
				rec.unsubscribe(session, true);
				state.clearAndCheck();
				postNotSupported(activity);
				return;
			}

			if (useNewFlow) {
				Boolean eligible = rec.getImpactEligible();
				// A restriction takes priority over eligibility: the class registry shows its view
				// for the initial record and the flow ends without details.
				if (rec.hasRestriction()) {
					h.removeCallbacks(r1);
					AppServices.getClassRegistry().show(weakActivity, initialRec);
					rec.unsubscribe(session, true);
					state.clearAndCheck();
				} else if (eligible != null && needsDialog(initialRec, initialRec.getSecTypeCode())) {
					// Reached only once eligibility is known and the initial record has a known
					// sec type and a description. True opens details or runs successAction, and
					// false hands the updated record to the watchlist store.
					h.removeCallbacks(r1);
					if (eligible) {
						if (successAction == null) {
							startDetails(weakActivity, rec.getConid(), rec.getSecTypeCode(), clearStack, resolveToUnknownIfEmpty);
						} else {
							successAction.run();
						}
					} else {
						AppServices.getWatchlistStore().show(weakActivity, rec);
					}
					rec.unsubscribe(session, true);
					state.clearAndCheck();
				}
			} else {
				// The old flow completes as soon as the update itself has a known sec type and a
				// description; eligibility is not consulted.
				if (needsDialog(rec, rec.getSecTypeCode())) {
					h.removeCallbacks(r1);
					if (successAction == null) {
						startDetails(weakActivity, rec.getConid(), rec.getSecTypeCode(), clearStack, resolveToUnknownIfEmpty);
					} else {
						successAction.run();
					}
					rec.unsubscribe(session, true);
					state.clearAndCheck();
				}
			}
		} else {
			// Nothing is unsubscribed here, so the posted timeout still tears the subscription
			// down later.
			LogUtils.logError(useNewFlow ? "Activity is null during getting impact trade eligible attribute, cannot open Contract details or not supported dialog." : "Activity is null during getting sectype.");
		}
	}

	/**
	 * True when the sec type is neither empty nor "UNK" and the record has a non-empty
	 * description; callers take it to mean the record has enough data. For example, ("OPT",
	 * description "X") is true, while ("UNK", "X") and ("OPT", "") are false.
	 */
	public static boolean needsDialog(Record rec, String secType) {
		return !SecType.isUnknownCode(secType) && StringUtils.isNotEmpty(rec.getDescription());
	}

	public static FieldSet createTracker() {
		// Conid, symbol and description are always requested; the rest depends on useNewFlow.
		FieldSet ev = new FieldSet(FieldIds.CONID, FieldIds.SYMBOL, FieldIds.DESCRIPTION);
		if (useNewFlow) {
			// The new flow also needs impact eligibility and whatever fields the watchlist store
			// and class registry declare, since onRecordReady hands records to them.
			ev.add(FieldIds.IMPACT_ELIGIBLE).addFields(AppServices.getWatchlistStore().requiredFields()).addFields(AppServices.getClassRegistry().requiredFields());
			if (ControlFlags.extendedInfoEnabled()) {
				ev.add(FieldIds.EXTENDED_INFO);
			}
		} else {
			// The old flow needs the sec type itself to detect a complete record. Extended info
			// here is gated on the control's setting, not on the flag used above.
			ev.add(FieldIds.SEC_TYPE);
			if (Control.getInstance().pinRequired().extendedInfoEnabled()) ev.add(FieldIds.EXTENDED_INFO);
		}
		return ev;
	}

	public static void postNotSupported(final Activity activity) {
		// Posted to the UI thread, so it can be called from any thread.
		BaseUIUtil.runOnUiThread(() -> showNotSupported(activity));
	}

	public static void showNotSupported(Activity activity) {
		// A bottom-sheet snack host gets both title and message; any other activity gets a long
		// toast showing only the title.
		if (activity instanceof BottomSheetSnackHost) {
			((BottomSheetSnackHost) activity).showSnackBar(ResourceStrings.getString(StringIds.NOT_SUPPORTED_TITLE), ResourceStrings.getString(StringIds.NOT_SUPPORTED_MESSAGE), null);
		} else {
			Toast.makeText(activity, ResourceStrings.getString(StringIds.NOT_SUPPORTED_TITLE), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Serves as the deferred runnable in openStreaming, so details open from onRecordReady rather
	 * than right away.
	 */
	public final void openDetailsLater(FragmentActivity activity, String conid, String secType, boolean clearStack, boolean resolveToUnknownIfEmpty) {
		startDetails(activity, conid, secType, clearStack, resolveToUnknownIfEmpty);
	}

	public final void startDetails(Context context, int conid, String secType, boolean clearStack, boolean resolveToUnknownIfEmpty) {
		// Converts the numeric id to its decimal string and delegates.
		startDetails(context, String.valueOf(conid), secType, clearStack, resolveToUnknownIfEmpty);
	}

	/**
	 * clearStack adds FLAG_ACTIVITY_CLEAR_TOP, and the last flag puts the boolean extra
	 * "cylerel.activity.transparent" as true.
	 */
	public final void startDetails(Context context, String conid, String secType, boolean clearStack, boolean resolveToUnknownIfEmpty) {
		Intent intent = buildIntent(context, conid, secType);
		if (clearStack) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (resolveToUnknownIfEmpty) {
			intent.putExtra("cylerel.activity.transparent", true);
		}
		// The start is posted to the UI thread, so callers on any thread can use this.
		BaseUIUtil.runOnUiThread(() -> startIntent(context, intent));
	}

	public static void startIntent(final Context context, Intent intent) {
		context.startActivity(intent);
	}

	public final Intent buildIntent(Context context, String conid, String secType) {
		// The target activity class comes from the router, and the extra carries conid and sec
		// type as a ConidKey inside ContractDetailsData.
		Intent intent = new Intent(context, AppServices.getRouter().getContractDetailsActivity());
		intent.putExtra("cylerel.contractdetails.data", new ContractDetailsData(
				new ConidKey.Builder(new ConidExchange(conid)).secType(secType).build()));
		return intent;
	}
}
