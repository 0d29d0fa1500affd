package cylerel.activity.orders.orderconditions

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

import cylerel.activity.base.BaseSingleFragmentActivity

/**
 * The order conditions editor: OrderConditionsFragment reads the ConditionsEditorRequest from its
 * arguments and sets the activity's result (the conditions JSON) when done.
 */
internal class OrderConditionsActivity : BaseSingleFragmentActivity<OrderConditionsFragment>() {

    override fun createFragment(): OrderConditionsFragment = OrderConditionsFragment.newInstance(intent.extras)

    companion object {
        @JvmStatic
        fun startForResult(context: Context, launcher: ActivityResultLauncher<Intent>, request: ConditionsEditorRequest, flag: Boolean) {
            // What the last argument (the bridge passes true) selects is not known from any caller: unused.
            val intent = Intent(context, OrderConditionsActivity::class.java)
                .putExtra(OrderConditionsFragment.ORDER_CONDITIONS_PARAMS, request)
            launcher.launch(intent)
        }
    }
}
