/*
 * Lets the user choose between converting currencies and closing balances, using a bottom sheet
 * opened through the companion's entry points. convertCurrencyOrShowDialog checks account
 * permissions first. It then either opens the converter directly for positions that need no
 * choice, or fetches the base currency and shows the sheet built by newInstance. The sheet reads
 * the symbol and close origin that newInstance stored in its arguments, and each of its two rows
 * starts the matching screen and then dismisses the sheet. Permission failures and base-currency
 * fetch failures are shown as a snackbar on a BaseActivity, or as a long toast on any other
 * activity.
 */
package cylerel.activity.fxconversion

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import currencies.AvailableCurrenciesDataManager
import cylerel.activity.base.BaseActivity
import cylerel.activity.converter.CloseCurrenciesActivity
import cylerel.activity.converter.ConverterActivity
import cylerel.app.R
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import cylerel.shared.util.DarkThemeChecker
import portfolio.PortfolioPosition
import strings.ResourceStrings
import utils.DeviceUtils
import utils.LogUtils
import utils.PermissionChecks
import util.StringUtils

class ConvertOrCloseCurrencyBottomSheetFragment : TwsBottomSheetDialogFragment() {
    /**
     * Chooses the dark dialog style when DarkThemeChecker reports a dark theme for the current
     * context, and the light style otherwise.
     */
    override fun getTheme(): Int {
        return if (DarkThemeChecker.isDarkTheme(requireContext())) {
            R.style.TwsConvertDepositDialogDark
        } else {
            R.style.TwsConvertDepositDialog
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val mainView = inflater.inflate(R.layout.convert_or_close_currency_bottom_sheet, container, false)
        // symbol is null when the sheet was built without a position, and that decides which close
        // screen the second row opens.
        val symbol = arguments?.getString(SYMBOL_PARAM)
        val closeOrigin = arguments?.getString(CLOSE_ORIGIN)
        val container = mainView.findViewById<ViewGroup>(R.id.container)
        // Without a context no rows are added, and the inflated layout is returned with an empty
        // container.
        context?.let { ctx ->
            container.addView(
                DeviceUtils.createActionRow(
                    ctx,
                    R.drawable.ic_convert_currency_alt,
                    ResourceStrings.getString(R.string.CONVERT_CURRENCIES),
                    ResourceStrings.getString(R.string.CONVERT_CURRENCIES_DESCRIPTION),
                    true,
                ) {
                    // dismissAllowingStateLoss does not throw if the fragment's state has already
                    // been saved, which can be the case once the new activity is starting.
                    startConverterActivity(requireActivity(), symbol)
                    dismissAllowingStateLoss()
                },
            )
            // The description of this row embeds the base currency from
            // AvailableCurrenciesDataManager, which convertCurrencyOrShowDialog fetches before it
            // creates this sheet.
            container.addView(
                DeviceUtils.createActionRow(
                    ctx,
                    R.drawable.ic_close_currency,
                    ResourceStrings.getString(R.string.CLOSE_BALANCES),
                    ResourceStrings.getString(R.string.CLOSE_BALANCES_DESCRIPTION, AvailableCurrenciesDataManager.getBaseCurrency()),
                    true,
                ) {
                    showCloseCurrencies(requireActivity(), symbol, closeOrigin!!)
                    dismissAllowingStateLoss()
                },
            )
        }
        return mainView
    }

    companion object {
        const val TAG = "ConvertOrCloseCurrencyBottomSheetFragment"
        private const val CLOSE_ORIGIN = "CLOSE_ORIGIN"
        private const val SYMBOL_PARAM = "cylerel.activity.symbol"

        /**
         * Stores the position's symbol (null when there is no position) and the close origin as
         * arguments, which onCreateViewGuarded reads back.
         */
        @JvmStatic
        fun newInstance(position: PortfolioPosition?, closeOrigin: String): ConvertOrCloseCurrencyBottomSheetFragment {
            val fragment = ConvertOrCloseCurrencyBottomSheetFragment()
            val args = Bundle()
            args.putString(SYMBOL_PARAM, position?.symbol())
            args.putString(CLOSE_ORIGIN, closeOrigin)
            fragment.arguments = args
            return fragment
        }

        @JvmOverloads
        @JvmStatic
        fun convertCurrencyOrShowDialog(
            fragmentManager: FragmentManager,
            activity: Activity,
            closeOrigin: String,
            position: PortfolioPosition? = null,
        ) {
            var warningString: String? = null
            if (PermissionChecks.isUserAllowed()) {
                if (PermissionChecks.isManagedAccount()) {
                    // A position with an empty currency, or one that is convertible, not tradable
                    // or locked, goes straight to the converter; a null position or any other
                    // position goes through the sheet.
                    if (position != null &&
                        (
                            StringUtils.isEmpty(position.currency()) || position.isConvertible() || !position.isTradable() ||
                                position.isLocked()
                            )
                    ) {
                        startConverterActivity(activity, position.symbol())
                    } else {
                        // The dialog is shown only once the base currency is known
                        AvailableCurrenciesDataManager.fetchBaseCurrency(
                            object : AvailableCurrenciesDataManager.AvailableCurrencyCallback<String> {
                                // The list passed in is not used here; only the success of the
                                // fetch matters.
                                override fun showConvertDialog(data: List<*>) {
                                    newInstance(position, closeOrigin)
                                        .show(fragmentManager, TAG)
                                }

                                // The failure is both shown to the user and logged together with
                                // its reason.
                                override fun onFailure(reason: String?) {
                                    val errorMessage = ResourceStrings.getString(R.string.FX_CONV_GET_BASE_CURRENCY_FAILED)
                                    if (activity is BaseActivity<*>) {
                                        activity.showSnackBar(errorMessage, null, null)
                                    } else {
                                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                                    }
                                    LogUtils.logError(TAG + ".convertCurrencyOrShowDialog: failed to get base currency. Reason: $reason")
                                }
                            },
                        )
                    }
                } else {
                    warningString = ResourceStrings.getString(R.string.FX_CONV_PLEASE_SELECT_ACCOUNT_WARNING)
                }
            } else {
                warningString = ResourceStrings.getString(
                    R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                    ResourceStrings.getString(R.string.CONVERT),
                )
            }
            // warningString stays null on the managed-account path, so only the two permission
            // failures reach this display.
            warningString?.let {
                if (activity is BaseActivity<*>) {
                    activity.showSnackBar(it, null, null)
                } else {
                    Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * With a symbol the per-symbol close sheet opens; with null, CloseCurrenciesActivity opens
         * for all balances with the given close origin.
         */
        private fun showCloseCurrencies(activity: Activity, symbol: String?, closeOrigin: String) {
            if (symbol != null) {
                BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, symbol, closeOrigin)
            } else {
                CloseCurrenciesActivity.startActivity(activity as BaseActivity<*>, closeOrigin)
            }
        }

        private fun startConverterActivity(activity: Activity, symbol: String?) {
            ConverterActivity.startActivity(activity as BaseActivity<*>, symbol)
        }
    }
}
