/*
 * Shows a bottom-sheet dialog that hosts the promotion web app as a child fragment. The companion
 * show() copies the app-open parameters into the dialog's arguments as strings. When the view is
 * created, onViewCreated reads push_type and campaign_params back from those arguments and builds
 * a WebAppUrlData for the promo URL in embedded mode. It then hands that data to a
 * PromotionWebAppFragment placed in fragment_holder. The arguments must be set before the view is
 * created, which show() guarantees.
 */
package cylerel.activity.promotion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import cylerel.app.R
import cylerel.shared.app.AppStartupParamsMgr
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import cylerel.shared.util.LinksUtils
import cylerel.shared.web.WebAppUrlData

class PromotionBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.single_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val web = WebAppUrlData()
        web.setUrl(LinksUtils.getPromoUrl())
        // getString yields null when the app-open parameters had no push_type entry; the same
        // applies to campaign_params below.
        web.setPushType(requireArguments().getString("push_type"))
        web.setParams(mapOf("campaign_params" to requireArguments().getString("campaign_params")))
        web.setEmbedded(true)
        val promotionFragment = PromotionWebAppFragment()
        val fragmentArguments = Bundle()
        // The child receives the URL data only through its arguments bundle, under this key.
        fragmentArguments.putParcelable("cylerel.activity.webapp.url.data", web)
        promotionFragment.arguments = fragmentArguments

        // After recreation the child fragment manager restores the earlier child, so a new one is
        // added only when the holder is empty; otherwise two web views would stack.
        if (childFragmentManager.findFragmentById(R.id.fragment_holder) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_holder, promotionFragment)
                .commit()
        }
    }

    companion object {

        private const val PROMOTION_TAG = "promotion"

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            val importantExtras = Bundle()
            // Every app-open parameter is stored as a string under its own key, which is where
            // onViewCreated later looks for push_type and campaign_params.
            AppStartupParamsMgr.instance().appOpenParams().forEach { entry ->
                importantExtras.putString(entry.key, entry.value)
            }
            val bottomSheetDialogFragment = PromotionBottomSheetDialogFragment()
            bottomSheetDialogFragment.arguments = importantExtras
            bottomSheetDialogFragment.show(fragmentManager, PROMOTION_TAG)
        }
    }
}
