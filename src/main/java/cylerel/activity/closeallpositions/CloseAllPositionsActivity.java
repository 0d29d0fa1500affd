/*
 * Shows the screen that confirms closing all positions. Creation styles a red toolbar and status
 * bar, wires the cancel, confirm and cost-impact buttons, and builds a CloseAllPositionsLogic from
 * saved time-in-force values. Confirm runs an RoRw upgrade, and the order submit is sent when the
 * upgrade handler does not consume the intent. A cost-report request waits for storage permission,
 * keeping a pending flag on the subscription so a later permission grant can resend it. The logic
 * gets the pause, resume and stop callbacks and saves its order times on state save.
 */
package cylerel.activity.closeallpositions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import account.Account;

import app.login.AccountSubscriptionKeys;

import control.Control;

import cylerel.activity.base.BaseActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.StoragePermissionHelper;

import orders.CostReportResponse;
import orders.CostReportSource;
import orders.OrderMessageFactory;

import dialogs.CapErrorDialog;

import strings.ResourceStrings;

import utils.ActivityTitleHelper;
import utils.LogUtils;

import closepositions.CloseAllPositionsCallbacks;
import closepositions.CloseAllPositionsLogic;
import closepositions.CloseAllPositionsSubscription;

public class CloseAllPositionsActivity extends BaseActivity<CloseAllPositionsSubscription> implements CloseAllPositionsCallbacks, PageConfigProvider {

    /**
     * Built in onCreateGuarded. Pause, resume and stop check it for null first.
     */
    private CloseAllPositionsLogic m_logic;
    /**
     * Shown only when a cost-report response says a report exists.
     */
    private View m_costReportButton;

    private CloseAllPositionsSubscription m_subscription;

    @Override
    public CloseAllPositionsSubscription getSubscription() {
        // A cached subscription is reused first, so its pending flag and cost response carry over.
        // A new one is created only if none is found.
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            // there is no subscription in the activity cache, so just create a new one
            m_subscription = new CloseAllPositionsSubscription(createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override public String getLogTag() {
                return "CloseAllPositionsActivity.RoRwSwitchLogic";
            }

            @Override public boolean handleUpgradeIntent(Activity activity, Intent intent) {
                // When the superclass does not consume the intent, the order submit is sent and
                // the intent still counts as handled, so this always returns true.
                if (super.handleUpgradeIntent(activity, intent)) {
                    return true;
                }
                forwardOrderSubmit(CloseAllPositionsActivity.this);
                return true;
            }
        };
    }

    @Override public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return AccountSubscriptionKeys.CLOSE_ALL_POSITIONS;
    }

    @Override public int customTitleLayoutId() {
        return R.layout.window_title_close_all_positions;
    }

    @Override public Dialog onCreateDialog(int id, Bundle bundle) {
        // The error dialog is built from the bundle. Other ids go to the superclass.
        if (id == CloseAllPositionsSubscription.STATUS_DIALOG) {
            // The status dialog needs no bundle data.
            return getSubscription().createStatusDialog();
        }
        if (id == CloseAllPositionsSubscription.ERROR_DIALOG) {
            return getSubscription().createErrorDialog(this, bundle);
        }
        return super.onCreateDialog(id, bundle);
    }

    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.close_all_positions);

        final View contentView = contentView();
        // Toolbar navigation and the cancel button share this listener, so both act like the back
        // key.
        final View.OnClickListener backClickListener = view -> onBackPressed();

        TwsToolbar toolbar = getTwsToolbar();
        // Without a toolbar, title and colour styling are skipped, but the status bar is still
        // tinted.
        if (toolbar != null) {
            toolbar.setTitleText(ResourceStrings.getString(R.string.CLOSE_POSITIONS));
            toolbar.getNavigationView().setOnClickListener(backClickListener);
            toolbar.setBackgroundColor(BaseUIUtil.getThemeColor(contentView, R.attr.common_red_100));
            toolbar.setLightContent(true);
        }
        tintStatusBar(BaseUIUtil.getThemeColor(contentView, R.attr.common_red_statusbar), false);

        View cancelButton = contentView.findViewById(R.id.cap_cancel);
        cancelButton.setOnClickListener(backClickListener);

        View confirmButton = contentView.findViewById(R.id.cap_confirm);
        // Confirm does not submit directly. The submit is sent from handleUpgradeIntent after the
        // RoRw upgrade.
        confirmButton.setOnClickListener(view -> roRwSwitchLogic().upgradeRoRw(null));

        m_costReportButton = contentView.findViewById(R.id.cap_cost_impact);
        m_costReportButton.setOnClickListener(view -> requestOrderPreviewWithIbkrEuCostReport());

        String tifTypeExtra = null;
        String cancelTifTypeExtra = null;
        // Saved time-in-force choices are restored only on recreation. On first launch both values
        // stay null and the logic gets nulls.
        if (savedInstanceState != null) {
            tifTypeExtra = savedInstanceState.getString("cylerel.cap.order.time.extra");
            cancelTifTypeExtra = savedInstanceState.getString("cylerel.cap.order.cancel.time.extra");
        }

        // create and attach the logic to the window
        m_logic = new CloseAllPositionsLogic(this,
                (ViewGroup) contentView.findViewById(R.id.container),
                tifTypeExtra, cancelTifTypeExtra);

        // show the cost impact button if the response asks for it
        CostReportResponse costResponse = getSubscription().getCostReportResponse();
        // This step only shows the button, and processInitialResponse can hide it later.
        if (costResponse != null && costResponse.hasCostReport()){
            m_costReportButton.setVisibility(View.VISIBLE);
        }

        // The notice dialog (id 163) opens only on first creation, so a recreated screen does not
        // show it again.
        if (savedInstanceState == null && Account.requiresNotice(Control.getInstance().getSelectedAccount())) {
            showDialog(163);
        }

        new ActivityTitleHelper().apply(this, m_costReportButton);
    }

    @Override public void onPause() {
        super.onPause();
        if (m_logic != null) {
            m_logic.onPause();
        }
    }

    @Override public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == CloseAllPositionsSubscription.ERROR_DIALOG && (dialog instanceof CapErrorDialog)) {
            // An empty string stands in when the bundle has no message.
            String errorMessage = args.getString("cap_error_message", "");
            ((CapErrorDialog) dialog).setErrorMessage(errorMessage);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_logic != null) {
            m_logic.onResume();
        }
    }

    @Override public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // These keys must match the ones read in onCreateGuarded, or the choices are lost on
        // recreation.
        outState.putString("cylerel.cap.order.time.extra", m_logic.getOrderTime());
        outState.putString("cylerel.cap.order.cancel.time.extra", m_logic.getCancelOrderTime());
    }

    @Override public void onStop() {
        super.onStop();
        if (m_logic != null) {
            m_logic.onStop();
        }
    }

    @Override public void onStoragePermissionsChanged(boolean hasPermissions) {
        // A report left pending while permission was missing is resent once permission arrives, on
        // the main thread.
        if (hasPermissions && getSubscription().isCostReportPending()) {
            BaseTwsPlatform.runOnMainThread(this::requestOrderPreviewWithIbkrEuCostReport);
        }
    }

    /* CloseAllPositionsCallbacks */
    @Override public void processInitialResponse(CostReportResponse response) {
        // The button's visibility follows whether the response reports a cost report.
        BaseUIUtil.showOrHide(m_costReportButton, response.hasCostReport());
    }

    /* end of CloseAllPositionsCallbacks */

    public static void forwardOrderSubmit(CloseAllPositionsActivity activity) {
        // Static entry point used by the RoRw upgrade handler to send the submit message for the
        // given activity.
        activity.transmitOrderSubmitMessage();
    }

    public static void startActivity(BaseActivity launcher) {
        Intent intent = new Intent(launcher, CloseAllPositionsActivity.class);
        // Starts the screen through RoRwSwitchLogic with no extra argument instead of calling
        // startActivity directly.
        RoRwSwitchLogic.startActivity(launcher, intent, null);
    }

    private void transmitIbkrCostReportMessage() {
        CostReportSource msgSource = m_logic.createMessageSource();
        // If the logic yields no message source, no cost-report message is sent.
        if (msgSource != null) {
            getSubscription().sendMessage(OrderMessageFactory.createCostReportMessage(msgSource));
        }
    }

    private void transmitOrderSubmitMessage() {
        CostReportSource msgSource = m_logic.createMessageSource();
        // If the logic yields no message source, no submit message is sent.
        if (msgSource != null) {
            getSubscription().sendMessage(OrderMessageFactory.createSubmitMessage(msgSource));
        }
    }

    public void requestOrderPreviewWithIbkrEuCostReport() {
        final CloseAllPositionsSubscription subscription = getSubscription();
        // The pending flag is set first. If permission is already held, the flag is cleared and
        // the message is sent at once. If permission has to be requested, the flag stays true and
        // onStoragePermissionsChanged(true) sends it later.
        subscription.setCostReportPending(true);
        if (!StoragePermissionHelper.requestIfMissing(activity())) {
            subscription.setCostReportPending(false);
            transmitIbkrCostReportMessage();
        } else {
            LogUtils.warn("CloseAllPositionsActivity.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
        }
    }
    @Override
    public boolean supportsTheming() {
        return true;
    }
}
