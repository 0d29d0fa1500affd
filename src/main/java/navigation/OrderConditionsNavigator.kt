package navigation

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import cylerel.activity.orders.orderconditions.ConditionsEditorRequest
import cylerel.activity.orders.orderconditions.OrderConditionsActivity

/** Opens the order conditions editor for a result (the edited conditions JSON). */
object OrderConditionsNavigator {

    @JvmStatic
    fun open(context: Context, launcher: ActivityResultLauncher<Intent>, request: ConditionsEditorRequest) {
        OrderConditionsActivity.startForResult(context, launcher, request, false)
    }
}
