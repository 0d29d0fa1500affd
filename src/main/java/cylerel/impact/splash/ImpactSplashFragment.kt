/*
 * Inflates the splash screen view. When the global-trader flag is on, it uses a dedicated layout.
 * If the dedicated splash drawable loads, both logos are hidden. Otherwise one of two logos is
 * shown, depending on demo mode. With the flag off, the default splash layout is returned with no
 * changes.
 */
package cylerel.impact.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import control.Control
import control.ControlFlags
import cylerel.app.R
import cylerel.app.TwsApp

class ImpactSplashFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The local helper hides both logo views. The `!!` means the global-trader layout must
        // contain both ids, or the call throws.
        if (ControlFlags.isGlobalTrader()) { fun hideAll(content: View) {
                content.findViewById<View?>(R.id.logo)!!.setVisibility(View.GONE)
                content.findViewById<View?>(R.id.wl_logo)!!.setVisibility(View.GONE)
            }
            val content = inflater.inflate(R.layout.global_trader_splash_fragment, container, false)
            try {
                // a dedicated splash image replaces both logos
                val logo = ContextCompat.getDrawable(TwsApp.getInstance(), R.drawable.gt_splashscreen)
                if (logo != null) {
                    hideAll(content)
                    return content
                }
            } catch (ignored: Exception) {}
            // The two logos are shown in turn: demo mode shows wl_logo and hides logo, and normal
            // mode does the reverse.
            content.findViewById<View?>(R.id.logo)!!.setVisibility(if (Control.isDemoMode()) View.GONE else View.VISIBLE)
            content.findViewById<View?>(R.id.wl_logo)!!.setVisibility(if (Control.isDemoMode()) View.VISIBLE else View.GONE)
            return content
        }
        return inflater.inflate(R.layout.impact_splash_fragment, container, false)
    }
}
