package cylerel.activity.navmenu

import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import api.ApiHolder
import app.broker.AppServices
import cylerel.shared.util.BaseUIUtil

/**
 * The IB Key services button of the navigation menu header: shown while IB Key is activated on
 * this device; a tap opens the IB Key screen.
 */
object IbKeyServicesFragment {

    @JvmStatic
    fun bindTo(button: TextView, manager: FragmentManager) {
        button.setOnClickListener {
            val context = it.context
            context.startActivity(Intent(context, AppServices.getRouter().ibKeyLandingActivity()))
        }
        refresh(button)
    }

    @JvmStatic
    fun refresh(button: TextView) {
        BaseUIUtil.setVisible(button, ApiHolder.isActivated())
    }
}
