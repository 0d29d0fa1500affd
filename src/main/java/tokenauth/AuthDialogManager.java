/*
 * Shows the PIN and fingerprint authentication dialogs as DialogFragments found again by tag, so a
 * dialog that is already shown or was restored by Android is reused rather than duplicated. Each
 * fragment gets the callback's uid in its arguments. Static helpers register lifecycle logging and
 * build an HTML info dialog whose text reports the session timeout, the token lifetime and the
 * attempt limit taken from the token accessors.
 */
package tokenauth;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import logging.TimedLogger;

import authdialog.AuthCallback;
import authdialog.BaseAuthDialogManager;

import cylerel.shared.auth.token.FingerprintAuthDialogFragment;
import cylerel.shared.auth.token.PinAuthDialogFragment;
import cylerel.shared.util.BaseUIUtil;

import res.StringIds;

import strings.ResourceStrings;

public class AuthDialogManager extends BaseAuthDialogManager {
	public final static TimedLogger log = new TimedLogger("FAM TST: ", 2000L);

	public static void init(Application application) {
		BaseAuthDialogManager.registerLifecycle(log, application);
	}

	/**
	 * On dismiss the activity drops its managed dialog with that id, so the next request builds a
	 * new dialog with a freshly built message.
	 */
	public static Dialog createDialog(final Activity activity) {
		final String message = buildMessage();
		final Dialog dialog = BaseUIUtil.createMessageDialog(activity, message, null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog1) {
				activity.removeDialog(129);
			}
		});
		return dialog;
	}

	public static String buildMessage() {
		final String msgFmt;

		// Picks one of four formats by fingerprint mode and extended info, and the extended
		// formats take an extra line-break argument. The filled values are the timeout in minutes,
		// the lifetime in whole days and the attempt limit, so by integer division a lifetime of
		// 1209600000 ms shows as 14 and one of 100000000 ms shows as 1.
		if (!BaseAuthDialogManager.isFingerprintMode()) {
			if (BaseAuthDialogManager.hasExtendedInfo()) {
				msgFmt = ResourceStrings.getFormatted(StringIds.authInfoExtended, "<html><body><h3>", "</h3><p>", "<br/><br/>", "</p></body></html>");
			} else {
				msgFmt = ResourceStrings.getFormatted(StringIds.authInfo, "<html><body><h3>", "</h3><p>", "</p></body></html>");
			}
		} else {
			if (BaseAuthDialogManager.hasExtendedFingerprintInfo()) {
				msgFmt = ResourceStrings.getFormatted(StringIds.fingerprintAuthInfoExtended, "<html><body><h3>", "</h3><p>", "<br/><br/>", "</p></body></html>");
			} else {
				msgFmt = ResourceStrings.getFormatted(StringIds.fingerprintAuthInfo, "<html><body><h3>", "</h3><p>", "</p></body></html>");
			}
		}
		// lifetime is given in milliseconds, shown in days
		return String.format(msgFmt, SessionTokenAccessor.timeoutMinutes, PersistentTokenAccessor.lifetimeMillis / 86400000L, PersistentTokenAccessor.attemptLimit);
	}

	public AuthDialogManager(final FragmentManager fragmentManager, AuthCallback callback) {
		super(fragmentManager, callback);
		// Check if any fragments were restored by Android
		final FingerprintAuthDialogFragment fingerprintFragment = (FingerprintAuthDialogFragment) fragmentManager.findFragmentByTag("fingerprint_auth_fragment");
		if (fingerprintFragment != null) {
			// The restored fragment gets this manager's callback and a fresh uid argument, just as
			// a new one does in showFingerprintDialog.
			fingerprintFragment.setFingerprintAuthCallback(callback);
			putUidArgument(fingerprintFragment);
		}
	}

	@Override
	public String title() {
		return ResourceStrings.getString(StringIds.authDialogTitle);
	}

	public FingerprintAuthDialogFragment createFingerprintFragment() {
		return new FingerprintAuthDialogFragment();
	}

	@Override
	public void showPinDialog() {
		final FragmentManager fragmentManager = fragmentManager();
		// Showing a fragment after the state is saved commits a transaction that Android rejects,
		// so the request is dropped; an existing pin fragment is left as it is.
		if (fragmentManager.isStateSaved())
			return;

		final PinAuthDialogFragment oldFragment = (PinAuthDialogFragment) fragmentManager.findFragmentByTag("pin_auth_fragment");
		if (oldFragment == null) {
			final DialogFragment f = new PinAuthDialogFragment();
			putUidArgument(f);
			f.show(fragmentManager, "pin_auth_fragment");
		}
	}

	@Override
	public void showFingerprintDialog() {
		final FragmentManager fragmentManager = fragmentManager();
		FingerprintAuthDialogFragment fingerprintFragment = (FingerprintAuthDialogFragment) fragmentManager.findFragmentByTag("fingerprint_auth_fragment");
		// A new fragment is shown only when none is found by tag and the state is not yet saved;
		// otherwise the request is dropped.
		if (fingerprintFragment == null && !fragmentManager.isStateSaved()) {
			fingerprintFragment = createFingerprintFragment();
			fingerprintFragment.setFingerprintAuthCallback(callback());
			putUidArgument(fingerprintFragment);
			fingerprintFragment.show(fragmentManager, "fingerprint_auth_fragment");
		}
	}

	public final void putUidArgument(DialogFragment fragment) {
		// setArguments replaces any earlier arguments, so the uid is the only entry the fragment
		// gets from here.
		final Bundle args = new Bundle();
		args.putLong("cylerel.uid", callback().callUid());
		fragment.setArguments(args);
	}
}
