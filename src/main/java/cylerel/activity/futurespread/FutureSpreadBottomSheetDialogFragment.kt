/*
 * Shows a bottom sheet for a futures spread contract with two actions: open the contract details
 * screen, or add the contract to watchlists. create checks the ConidKey and wraps it in a
 * ContractDetailsData. It also builds a title string from the FutureContract, and it stores both
 * in the arguments bundle. onViewCreated reads them back, sets the title and wires the two
 * containers, each of which dismisses the sheet after its action. onCreateViewGuarded must run
 * before onViewCreated, because the later lookups go through m_content.
 */
package cylerel.activity.futurespread

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import contractdetails.ContractDetailsData
import futures.FutureContract
import cylerel.app.R
import cylerel.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import cylerel.shared.activity.login.LanguageManager
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.DarkThemeChecker
import java.text.DateFormat
import java.text.SimpleDateFormat
import conid.ConidKey
import app.broker.AppServices
import util.StringUtils

class FutureSpreadBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        const val TAG = "FutureSpreadBottomSheetDialogFragment"

        /**
         * Delegates to create, so a null details argument throws IllegalArgumentException here
         * too.
         */
        @JvmStatic
        fun newInstance(
                contract: FutureContract,
                details: ConidKey?
        ): FutureSpreadBottomSheetDialogFragment {
            return create(contract,details)
        }

        /**
         * Returns the contract description when it is non-empty. Otherwise it returns
         * "<lExpiration> <first three chars of lDesc> - <rExpiration> <first three chars of
         * rDesc>", with dates in "MMM dd yyyy" form for the current locale, and an empty
         * description leaves its part blank.
         */
        private fun formatContractDate(contract: FutureContract): String {
            return if (StringUtils.isEmpty(contract.description())) {
                val formatter: DateFormat =
                    SimpleDateFormat("MMM dd yyyy", LanguageManager.getCurrentLocale())
                val firstContractMonth = if (StringUtils.isEmpty(contract.lDesc())) "" else contract.lDesc().substring(0, 3)
                val secondContractMonth = if (StringUtils.isEmpty(contract.rDesc())) "" else contract.rDesc().substring(0, 3)
                val firstExpirationDate = formatter.format(contract.lExpiration())
                val secondExpirationDate = formatter.format(contract.rExpiration())
                "$firstExpirationDate $firstContractMonth - $secondExpirationDate $secondContractMonth"
            } else {
                contract.description()!!
            }
        }

        /**
         * Also used as the intent extra key in openQuoteDetails, so the details activity reads the
         * data under this same key.
         */
        private const val BUNDLE_CONTRACT_DETAILS_KEY = "cylerel.contractdetails.data"
        private const val BUNDLE_CONTRACT_DATE = "cylerel.activity.futures.contract_date"
        fun create(contract: FutureContract, data: ConidKey?): FutureSpreadBottomSheetDialogFragment {
            require(data != null) { "Missed required contractDetails argument for FutureSpreadBottomSheetDialogFragment" }
            return FutureSpreadBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(BUNDLE_CONTRACT_DETAILS_KEY, ContractDetailsData(data))
                    // The title is computed once at creation, so the FutureContract itself is not
                    // kept in the arguments.
                    putString(BUNDLE_CONTRACT_DATE, formatContractDate(contract))
                }
            }
        }

    }

    private lateinit var m_contractDate: String
    private lateinit var m_contract: ContractDetailsData
    private lateinit var m_content: View

    /**
     * Starts the router's contract details activity with the data and the transparent flag; when
     * the fragment has no activity, it only logs an error.
     */
    private fun openQuoteDetails(data: ContractDetailsData) {
        activity?.let {
            startActivity(Intent(it, AppServices.getRouter().contractDetailsActivity()).apply {
                putExtra(BUNDLE_CONTRACT_DETAILS_KEY, data)
                putExtra("cylerel.activity.transparent", true)
            })
        } ?: run {
            logger().err("Activity is null for FutureSpreadFragment")
        }
    }

    /**
     * Chosen on each call from the current dark-theme state of the context.
     */
    override fun getTheme(): Int {
        return if (DarkThemeChecker.isDarkTheme(requireContext())) R.style.TwsBottomSheetDialogTheme_Dark else R.style.TwsBottomSheetDialogTheme_Light
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        m_content = inflater.inflate(R.layout.futures_spread_submit_dlg, container, false)
        return m_content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment not built through create has no parcelable here, and the !! throws.
        m_contract = requireArguments().getParcelable(BUNDLE_CONTRACT_DETAILS_KEY)!!
        m_contractDate = requireArguments().getString(BUNDLE_CONTRACT_DATE, "")

        m_content.findViewById<TextView>(R.id.title).apply {
            text = BaseUIUtil.toTitleText(m_contractDate)
        }

        m_content.findViewById<View>(R.id.left_side_container).setOnClickListener {
            openQuoteDetails(m_contract)
            dismiss()
        }

        m_content.findViewById<View>(R.id.right_side_container).setOnClickListener {
            // With no fragment manager the watchlist sheet is skipped, but the dialog is still
            // dismissed.
            fragmentManager?.let {
                AddToWatchlistsBottomSheetDialogFragment.show(m_contract.quoteItem(), it)
            }
            dismiss()
        }

        // Full width, content height, pinned to the bottom. FLAG_NOT_TOUCH_MODAL lets touches
        // outside the window reach the windows behind, and clearing FLAG_DIM_BEHIND leaves them
        // undimmed.
        dialog?.window?.run {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            )
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes.gravity = Gravity.BOTTOM
        }
    }
}
