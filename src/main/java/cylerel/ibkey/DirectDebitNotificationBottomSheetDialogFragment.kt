/*
 * Shows a bottom sheet about direct debits, with two labels, a dismiss button and an action
 * button. Callers go through show(), which packs the notification type id and the action URI into
 * the arguments. onViewCreated reads them back, binds the views and wires the buttons. The sheet
 * picks a narrow or wide layout from orientation and device size, and when that choice changes it
 * detaches and re-attaches itself so onCreateViewGuarded inflates the matching layout.
 */
package cylerel.ibkey

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import cylerel.shared.app.AppStartupParamsMgr
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import resources.LayoutIds
import res.StringIds
import resources.ViewIds
import strings.ResourceStrings
import utils.DeviceUtils

class DirectDebitNotificationBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * Whether the layout last inflated was the narrow one; onConfigurationChanged compares it with
     * the current device state to decide whether to re-inflate.
     */
    private var lastIsPortraitAndNotTablet = true

    /**
     * Both are set from the arguments in onViewCreated; because they are lateinit, reading them
     * earlier throws.
     */
    private lateinit var notificationType: DirectDebitNotificationType
    private lateinit var actionUri: Uri

    private lateinit var tvLabel1: TextView
    private lateinit var tvLabel2: TextView
    private lateinit var btnDismiss: Button
    private lateinit var btnAction: Button
    private lateinit var tvLabel3: TextView

    override fun loggerName() = "DirectDebitNotificationBottomSheetDialogFragment"

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val context = context ?: return
        val currentIsPortraitAndNotTablets = DeviceUtils.isPortraitAndNotTablet(context)
        if (lastIsPortraitAndNotTablet != DeviceUtils.isPortraitAndNotTablet(context)) {
            lastIsPortraitAndNotTablet = currentIsPortraitAndNotTablets
            // Re-attach so the layout for the new orientation is inflated
            parentFragmentManager.let {
                it.beginTransaction()
                    .detach(this)
                    .commit()
                // Flushing the detach first means the old view is destroyed before attach builds
                // it again.
                it.executePendingTransactions()
                it.beginTransaction()
                    .attach(this)
                    .commit()
            }
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Recorded here so the stored flag matches the layout actually inflated, including after a
        // re-attach from onConfigurationChanged.
        lastIsPortraitAndNotTablet = DeviceUtils.isPortraitAndNotTablet(inflater.context)

        return inflater.inflate(
            if (lastIsPortraitAndNotTablet) LayoutIds.directDebitNotificationSheet else LayoutIds.directDebitNotificationSheetWide,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments, an unknown type id or a missing URI all throw, so the sheet must be
        // created through show().
        val arguments = arguments ?: throw RuntimeException("Arguments must be provided")
        notificationType = DirectDebitNotificationType.findById(arguments.getString(NOTIFICATION_TYPE_ID))
            ?: throw RuntimeException("DirectDebitNotificationType id must be provided")

        actionUri = Uri.parse(
            arguments.getString(ACTION_URI)
                ?: throw RuntimeException("DirectDebitNotificationType id must be provided")
        )

        // Must run before the lines below touch the lateinit view fields.
        assignViewReferences(view)

        tvLabel1.text = ResourceStrings.getString(notificationType.label1Text())
        tvLabel2.text = ResourceStrings.getString(notificationType.label2Text())
        btnDismiss.setOnClickListener {
            dismiss()
        }
        btnAction.text = ResourceStrings.getString(notificationType.actionButtonText())
        btnAction.setOnClickListener {
            // Only REVIEW_DIRECT_DEBITS starts another flow, passing the URI and marking the start
            // as coming from an in-app notification; other types just close the sheet.
            when (notificationType) {
                DirectDebitNotificationType.REVIEW_DIRECT_DEBITS -> AppStartupParamsMgr.StartupMode.DIRECT_DEBIT.proceedInMode(
                    requireActivity(),
                    Bundle().apply {
                        putParcelable("uri", actionUri)
                        putBoolean("fromInAppNotification", true)
                    }
                );
                else -> Unit
            }
            dismiss()
        }
        tvLabel3.text = ResourceStrings.getString(StringIds.directDebitNotificationLabel3)
    }

    private fun assignViewReferences(view: View) {
        tvLabel1 = view.requireViewById(ViewIds.directDebitLabel1)
        tvLabel2 = view.requireViewById(ViewIds.directDebitLabel2)
        btnDismiss = view.requireViewById(ViewIds.directDebitDismissButton)
        btnAction = view.requireViewById(ViewIds.directDebitActionButton)
        tvLabel3 = view.requireViewById(ViewIds.directDebitLabel3)
    }

    companion object {
        const val TAG = "DirectDebitNotificationBottomSheetDialogFragment"

        private const val NOTIFICATION_TYPE_ID = "NOTIFICATION_TYPE_ID"
        private const val ACTION_URI = "ACTION_URI"

        @JvmStatic
        fun show(
            manager: FragmentManager,
            notificationType: DirectDebitNotificationType,
            uri: Uri
        ) {
            // A sheet already registered under TAG blocks a second one, so repeated calls show at
            // most one.
            if (manager.findFragmentByTag(TAG) == null) {
                val sheetFragment = DirectDebitNotificationBottomSheetDialogFragment()
                sheetFragment.arguments = Bundle().apply {
                    putString(NOTIFICATION_TYPE_ID, notificationType.id)
                    // The URI travels as a string and is parsed back with Uri.parse in
                    // onViewCreated.
                    putString(ACTION_URI, uri.toString())
                }
                sheetFragment.show(manager, TAG)
            }
        }
    }

}
