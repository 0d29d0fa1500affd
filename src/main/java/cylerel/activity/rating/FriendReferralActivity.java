/*
 * Drives the refer-a-friend screen: the fragment reports a tapped share button through
 * onShareClicked, which records one pending action in m_shareAction and either reuses a cached
 * referral code or asks for one with an SsoRequest sent through RestWebAppSsoParamsMgr. When a
 * code arrives, executeShare appends it to the base URL and formats the message and subject from
 * string resource IDs that the caller put into the launching Intent with putIntentExtras. It then
 * sends SMS or email, copies to the clipboard, opens the system chooser or only shows the link,
 * and finally clears the pending action and hides progress. The pending action and the cached code
 * are kept in the saved-instance Bundle, onStart resumes a pending request, and onStop cancels the
 * request in flight.
 */
package cylerel.activity.rating;

import account.Account;
import account.AllocationDataHolder;

import allocation.AllocationIntentHolder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import control.Control;

import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;

import sso.SsoRequest;

import org.json.JSONException;

import ssoserver.RestWebAppSsoParamsMgr;

import strings.ResourceStrings;

import cylerel.activity.selectcontract.ResultCallback;

import java.text.MessageFormat;

/**
 * Activity that shows rich UI for Friend Referral logic.
 * It asks server for user's referral link in case share action was triggered.
 * Concrete implementation should provide its own Fragment which describes UI.
 */
abstract public class FriendReferralActivity<U extends FriendReferralFragment> extends BaseSingleFragmentActivity<FriendReferralFragment> implements FriendReferralFragment.ShareListener {
    /**
     * This is base URL for Friend Referral Link. We need to add friend referral code at the end of the URL.
     **/
    private static final String REFERRAL_URL = "https://broker.example/referral/";
    /**
     * Intent extra keys written by putIntentExtras and read back in onCreateGuarded, onStart,
     * onShareClicked, the request callback and executeShare.
     */
    private static final String REQUEST_CODE_ON_START = "cylerel.activity.rating.REQUEST_CODE_ON_START";
    private static final String TELEMETRY = "cylerel.activity.rating.TELEMETRY";
    private static final String SHARE_MESSAGE_SUBJECT_ID = "cylerel.activity.rating.SHARE_MESSAGE_SUBJECT_ID";
    private static final String SHARE_MESSAGE_CONTENT_ID = "cylerel.activity.rating.SHARE_MESSAGE_CONTENT_ID";
    private static final String SHARE_EMAIL_CONTENT_ID = "cylerel.activity.rating.SHARE_EMAIL_CONTENT_ID";
    /**
     * Key that represent field for shareAction for saving to Bundle.
     **/
    private static final String SHARE_ACTION = "FriendReferralActivity.shareAction";
    /**
     * Key that represent field for referralCode for saving to Bundle.
     **/
    private static final String REFERRAL_CODE = "FriendReferralActivity.referralCode";
    /**
     * Passed as the first argument to setUserId, together with the master account id, on the first
     * resume of a fresh start.
     */
    private static final String DISCLAIMER_VERSION = "20220523";
    /**
     * Kept so that onStop can cancel the request in flight; each call to requestReferralCode
     * replaces it.
     */
    private SsoRequest m_ssoCallback;
    /**
     * Cached code; it is stored from a response only when REQUEST_CODE_ON_START is true, so in
     * on-demand mode every share requests a new code.
     */
    private String m_referralCode;
    /**
     * Holds one FriendReferralFragment flag at a time; while it is nonzero, onShareClicked ignores
     * further taps.
     */
    private int m_shareAction = 0; // 0 means no share action is pending
    /**
     * Null when no app resolves a smsto: intent; createFragment then leaves the SMS flag out.
     */
    private Intent m_smsIntent;
    private Intent m_emailIntent;
    /**
     * True only when created without saved state; the first onResumeGuarded consumes it.
     */
    private boolean m_firstStart;

    @Override
    public final U createFragment() {
        // SHARE and CLIPBOARD are always offered; SMS and EMAIL only when their intents resolved.
        // For example, with no SMS app but a mail app the mask is 0x08|0x04|0x02 = 0x0E.
        int shareActions = m_smsIntent != null ? FriendReferralFragment.SMS : 0;
        shareActions |= FriendReferralFragment.SHARE
                | FriendReferralFragment.CLIPBOARD
                | (m_emailIntent != null ? FriendReferralFragment.EMAIL : 0);
        return createFriendReferralFragment(shareActions);
    }

    /**
     * Subclasses build the concrete fragment; shareActions is the bitmask computed above.
     */
    public abstract U createFriendReferralFragment(int shareActions);

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    /**
     * Returns null when the activity is destroyed or the fragment is missing or detached, so late
     * callbacks do not touch a dead UI. All progress updates go through this method.
     */
    public FriendReferralFragment fragmentSafe() {
        final FriendReferralFragment fragment = fragment();
        if (isDestroyed() || fragment == null || fragment.isDetached()) {
            return null;
        }
        return fragment;
    }

    /**
     * Reuses the mailto: intent resolved in onCreateGuarded; that field is non-null only when a
     * mail app exists, and only then is the EMAIL flag offered.
     */
    private void composeEmail(final String emailText, final String subject) {
        m_emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        m_emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(m_emailIntent);
    }

    /**
     * The "sms_body" extra carries the prefilled text for the smsto: intent.
     */
    private void composeSMS(final String content) {
        m_smsIntent.putExtra("sms_body", content);
        startActivity(m_smsIntent);
    }

    private void copyToClipboard(String referralLink) {
        BaseUIUtil.copyToClipboard(this, referralLink, ResourceStrings.getString(R.string.FRIEND_REFERRAL_SHARE_HEADER));
        Toast.makeText(this, R.string.FRIEND_REFERRAL_SHARE_COPIED, Toast.LENGTH_SHORT).show();
    }

    /**
     * The resource IDs come from the launching intent extras. MessageFormat puts the link in as
     * argument {0}. For example, code "ABC" gives the link REFERRAL_URL + "ABC", and a template
     * containing {0} gets that link in its place. The email subject is not formatted.
     */
    private void executeShare(String referralCode) {
        logger().log("Referral Code is shared with shareAction = " + m_shareAction, true);

        Bundle extras = getIntent().getExtras();
        final String referralLink = REFERRAL_URL + referralCode;
        final String message = MessageFormat.format(ResourceStrings.getStringWithToken(extras.getInt(SHARE_MESSAGE_CONTENT_ID), "${mobileTws}"), referralLink);
        final String emailText = MessageFormat.format(ResourceStrings.getStringWithToken(extras.getInt(SHARE_EMAIL_CONTENT_ID), "${mobileTws}"), referralLink);
        final String subject = ResourceStrings.getStringWithToken(extras.getInt(SHARE_MESSAGE_SUBJECT_ID), "${mobileTws}");

        // INITIAL only shows the link in the fragment; every other known action hands off to
        // another app or to the clipboard.
        switch (m_shareAction) {
            case FriendReferralFragment.SMS -> composeSMS(message);
            case FriendReferralFragment.EMAIL -> composeEmail(emailText, subject);
            case FriendReferralFragment.CLIPBOARD -> copyToClipboard(referralLink);
            case FriendReferralFragment.SHARE -> shareContent(message, subject);
            case FriendReferralFragment.INITIAL -> updateReferralLink(referralCode);
            default -> logger().err("Refer a Fiend - Unknown share action (" + m_shareAction + ") arrived to execute sharing Referral Code.");
        }

        // Clearing the action re-enables onShareClicked; handleError does the same on failure.
        m_shareAction = 0;
        final FriendReferralFragment fragment = fragmentSafe();
        if (fragment != null) {
            fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.NONE);
        }
    }

    /**
     * Failure path: it clears the pending action so the user can tap again, and shows the ERROR
     * state.
     */
    private void handleError() {
        m_shareAction = 0;
        final FriendReferralFragment fragment = fragmentSafe();
        if (fragment != null) {
            fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.ERROR);
        }
    }

    /**
     * @param activity                           intent to put the extras into
     * @param telemetry indicates if the telemetry should be turned on for current screen
     * @param shareMessageSubjectId              provide ID for string resource for email subject of sharing screen
     * @param shareMessageId     provide ID for string resource for message text of sharing screen
     * @param shareEmailId       provide ID for string resource for email text of sharing screen
     * @param requestReferralCodeOnActivityStart Indicates if we should request friend's referral code on activity start or on demand.
     */
    static public Intent putIntentExtras(Intent activity, boolean telemetry, int shareMessageSubjectId, int shareMessageId, int shareEmailId, boolean requestReferralCodeOnActivityStart) {
        // Only adds extras; executeShare reads the three resource IDs with getInt, which yields 0
        // for any ID that was never put.
        activity.putExtra(TELEMETRY, telemetry);
        activity.putExtra(SHARE_MESSAGE_SUBJECT_ID, shareMessageSubjectId);
        activity.putExtra(SHARE_MESSAGE_CONTENT_ID, shareMessageId);
        activity.putExtra(SHARE_EMAIL_CONTENT_ID, shareEmailId);
        activity.putExtra(REQUEST_CODE_ON_START, requestReferralCodeOnActivityStart);
        return activity;
    }

    /**
     * Proceeds only when AllocationIntentHolder has an intent; otherwise it goes straight to the
     * error state. It shows LOADING, builds the request with the account id and a callback, and
     * sends it with the REUTERS2 type. Both callback paths switch to the UI thread with
     * runOnUiThread before touching views.
     */
    private void requestReferralCode() {
        final AllocationIntentHolder intentHolder = new AllocationIntentHolder(this);
        if (intentHolder.hasIntent()) {
            final FriendReferralFragment fragment = fragmentSafe();
            if (fragment != null) {fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.LOADING);}
            try {
                m_ssoCallback = new SsoRequest(intentHolder.getAccount().getAccountId(), new ResultCallback<String>() {
                    @Override
                    public void onSuccess(final String referralCode) {
                        onReferralCodeReceived(referralCode);
                    }

                    public void onReferralCodeReceived(final String referralCode) {
                        // The code is cached only in on-start mode; in on-demand mode the next tap
                        // requests it again.
                        if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false)) {
                            setReferralCode(referralCode);
                        }
                        runOnUiThread(() -> {executeShare(referralCode);});
                    }

                    @Override
                    public void onError(String errorMessage) {
                        logger().err("Friend Referral Code request failed. Reason = " + errorMessage);
                        runOnUiThread(this::handleRequestError);
                    }

                    private void handleRequestError() {
                        handleError();
                    }
                });
                logger().log("Referral Code is requested with shareAction = " + m_shareAction, true);
                // m_ssoCallback is assigned before the request is sent, so onStop can cancel it.
                RestWebAppSsoParamsMgr.requestSsoParams(this, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, m_ssoCallback);
            } catch (JSONException e) {
                logger().err("Referral Code is requested with shareAction = " + m_shareAction + ", feature is allowed and master is " + intentHolder.getAccount(), e);
                handleError();
            }
        } else {
            // The feature is not available for this account, so the request is never sent.
            logger().err("Referral Code is requested with shareAction = " + m_shareAction + ", but this feature is not allowed and master is " + intentHolder.getAccount());
            handleError();
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Read here but used only in onResumeGuarded.
        m_telemetry = getIntent().getBooleanExtra(TELEMETRY, false);
        // When resolveActivity returns null, no handler exists; nulling the field drops the SMS
        // button.
        m_smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        if (m_smsIntent.resolveActivity(getPackageManager()) == null) {
            m_smsIntent = null;
        }
        m_emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (m_emailIntent.resolveActivity(getPackageManager()) == null) {
            m_emailIntent = null;
        }

        // The share intents are resolved before the base class runs, so createFragment sees them
        // if it is called there.
        super.onCreateGuarded(savedInstanceState);

        // Restores the state written by onSaveInstanceStateGuarded so that onStart can resume an
        // interrupted request. Setting m_firstStart false keeps setUserId from running again after
        // recreation.
        if (savedInstanceState != null) {
            m_firstStart = false;
            m_shareAction = savedInstanceState.getInt(SHARE_ACTION);
            m_referralCode = savedInstanceState.getString(REFERRAL_CODE);
        } else {
            m_firstStart = true;
        }
    }

    private void setReferralCode(final String referralCode) {
        m_referralCode = referralCode;
    }

    private boolean m_telemetry;

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Runs once per fresh creation, because the flag is cleared straight away.
        if (m_firstStart) {
            m_firstStart = false;
            final Account master = AllocationDataHolder.getMasterAccount();
            // Needs both a master account and telemetry enabled; otherwise it only logs.
            if (master != null && m_telemetry) {
                Control.getInstance().getQuoteService().setUserId(DISCLAIMER_VERSION, master.getAccountId());
            } else {
                logger().err("Friend Referral is opened first time, but master account is null or telemetry is disabled.");
            }
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Paired with the restore in onCreateGuarded.
        outState.putInt(SHARE_ACTION, m_shareAction);
        outState.putString(REFERRAL_CODE, m_referralCode);
    }

    @Override
    public void onShareClicked(int shareAction) {
        // A tap while another action is pending is dropped, so requests never overlap.
        if (m_shareAction == 0) {
            m_shareAction = shareAction;
            // The cached code is used only in on-start mode. For example, with a code already
            // cached, tapping CLIPBOARD (0x04) copies the link at once, without any request.
            if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false) && m_referralCode != null) {
                runOnUiThread(() -> {executeShare(m_referralCode);});
            } else {
                requestReferralCode();
            }
        }
    }

    /**
     * Shares the content via system's share feature.
     */
    private void shareContent(String content, String subject) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(sendIntent, ResourceStrings.getString(R.string.FRIEND_REFERRAL_SHARE_HEADER)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // In on-start mode with nothing pending, it shows the cached link or marks INITIAL so that
        // the block below requests a code. Any pending action, including a restored one, then
        // triggers a request if there is no code; if a code is cached, only the link is refreshed.
        if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false) && m_shareAction == 0) {
            if (m_referralCode != null) { // Referral code is already received
                updateReferralLink(m_referralCode);
            } else {
                m_shareAction = FriendReferralFragment.INITIAL; // Set initial status to executeShare action when referral code will be received
            }
        }
        if (m_shareAction != 0) {
            if (m_referralCode == null) { // Referral code is not received yet
                requestReferralCode();
            } else {
                updateReferralLink(m_referralCode);
            }
        }
    }

    @Override
    public void onStop() {
        // Cancels the request in flight when the screen stops; m_shareAction stays set, so onStart
        // sends a new request on return.
        if (m_ssoCallback != null) {
            m_ssoCallback.cancel();
        }
        super.onStop();
    }

    @Override
    public void registerFragment(Fragment fragment) {
        super.registerFragment(fragment);
        // Registers this activity as the ShareListener, so fragment button taps reach
        // onShareClicked.
        fragment().setOnFriendReferralFragmentListenerListener(this);
    }

    /**
     * Used for INITIAL and on start. It shows the full link and hides the progress indicator.
     */
    private void updateReferralLink(String referralCode) {
        final FriendReferralFragment fragment = fragmentSafe();
        if (fragment != null) {
            fragment.updateReferralLinkInUi(REFERRAL_URL + referralCode);
            fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.NONE);
        }
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
