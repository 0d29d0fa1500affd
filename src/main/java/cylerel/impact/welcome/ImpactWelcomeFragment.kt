/*
 * Builds the welcome screen's view. It shows sign-up, log-in and IbKey buttons, brand-specific
 * logos and a swipeable carousel. Clicks are passed to a FragmentListener, which the controller
 * sets through safe calls, so a tap before binding does nothing. The carousel's position goes
 * through CarouselController, which is created with the saved bundle and then saves and restores
 * state in the matching lifecycle callbacks. ibKeyTextView holds the IbKey button only between
 * view creation and onDestroyViewGuarded. This lets updateIbKeyButton restyle the button without
 * keeping a destroyed view alive.
 */
package cylerel.impact.welcome

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager2.widget.ViewPager2
import carousel.CarouselAdapter
import carousel.CarouselController
import control.Control
import control.ControlFlags
import cylerel.activity.ibkey.IbKeyBaseFragment
import cylerel.app.R
import cylerel.shared.activity.login.LoginHelper
import cylerel.shared.app.Analytics
import cylerel.shared.util.BaseUIUtil
import localization.ContractStrings
import resources.resourcesDimension

class ImpactWelcomeFragment : IbKeyBaseFragment() {

    /**
     * This is non-null only while the view exists and IbKey is enabled.
     */
    var ibKeyTextView: TextView? = null
    interface FragmentListener {
        fun onLoginClicked()
        fun onSignUpClicked(text: CharSequence)
        fun onIbKeyClicked()
    }

    var carouselController: CarouselController? = null
    var fragmentListener: FragmentListener? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v: View = inflater.inflate(R.layout.impact_welcome_fragment, container, false)
        val isGlobalTrader = ControlFlags.isGlobalTrader()
        val isDemoMode = Control.isDemoMode()
        val isSignUpAllowed = ControlFlags.isSignUpAllowed()
        val signUpButton = v.findViewById<Button>(R.id.sign_up)

        // Sign-up is shown only when LoginHelper allows it for the sign-up flag and demo mode. The
        // button text is passed on so the controller can log it.
        if (LoginHelper.isSignUpAvailable(isSignUpAllowed, isDemoMode)) {
            signUpButton.visibility = View.VISIBLE
            signUpButton.setOnClickListener {
                fragmentListener?.onSignUpClicked(signUpButton.text)
            }
        } else {
            signUpButton.visibility = View.GONE
        }

        val logInButton = v.findViewById<View>(R.id.log_in_button)
        logInButton.visibility = View.VISIBLE
        logInButton.setOnClickListener {
            fragmentListener?.onLoginClicked()
        }

        val logoView = v.findViewById<ImageView?>(R.id.logo)
        // For the global trader brand, demo mode shows the white-label logo. Otherwise the
        // standard logo is shown at the brand's dimension width. In both cases the two title
        // spacers are removed.
        if (isGlobalTrader) {
            val wlLogoView = v.findViewById<View?>(R.id.wl_logo)
            if (Control.isDemoMode()) {
                logoView?.visibility = View.GONE
                wlLogoView?.visibility = View.VISIBLE
            } else {
                logoView?.apply {
                    visibility = View.VISIBLE
                    setImageResource(R.drawable.ib_logo)
                    layoutParams?.width = R.dimen.globalTrader_welcome_logo_width.resourcesDimension
                }
                wlLogoView?.visibility = View.GONE
            }
            v.findViewById<Space?>(R.id.title_top_weighted)?.visibility = View.GONE
            v.findViewById<Space?>(R.id.title_top_fix)?.visibility = View.GONE
        }

        val ibKeyButton = v.findViewById<TextView>(R.id.ib_key)
        // When IbKey is disabled, the button is hidden and ibKeyTextView stays null, so
        // updateIbKeyButton does nothing.
        if (ControlFlags.isIbKeyEnabled()) {
            ibKeyButton.setOnClickListener {
                fragmentListener?.onIbKeyClicked()
            }
            ibKeyTextView = ibKeyButton
            updateIbKeyButton()
        } else {
            BaseUIUtil.setVisible(ibKeyButton, false)
        }

        Analytics.logEvent(Analytics.Event.WELCOME_SCREEN_OPEN)

        val carouselAdapter = CarouselAdapter(context, v)
        val listener = CarouselPageListener()
        val carouselPager = v.findViewById<ViewPager2>(R.id.indicator)
        carouselPager.apply {
            adapter = carouselAdapter
        }
        carouselPager.registerOnPageChangeCallback(listener)

        // The controller receives savedInstanceState here, and the save and restore callbacks
        // below keep it in step.
        carouselController = CarouselController(v, carouselPager, savedInstanceState)

        return v
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        carouselController?.saveState(outState)
    }

    override fun onViewStateRestoredGuarded(savedInstanceState: Bundle?) {
        super.onViewStateRestoredGuarded(savedInstanceState)
        carouselController?.restoreState(savedInstanceState)
    }

    /**
     * Only the start of a user drag is logged, so settling after a swipe and programmatic page
     * changes produce no event.
     */
    private class CarouselPageListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            if (ViewPager2.SCROLL_STATE_DRAGGING == state) {
                Analytics.logEvent(Analytics.Event.CAROUSER_INTERACTION)
            }
        }
    }

    /**
     * The image span covers index 0 to 1, so the icon replaces the first character of the resolved
     * string. The icon is sized to 1.2 times the text size; for example, 40px text gives 48px
     * square bounds. If the drawable cannot be loaded, the plain text is shown.
     */
    private fun updateIbKeyButton() = ibKeyTextView?.let {ibKeyTextView ->
        val text = SpannableString(ContractStrings.getString("_ \${keyApp}"))
        val imageDrawable = AppCompatResources.getDrawable(
            ibKeyTextView.context,
            if (ControlFlags.isGlobalTrader()) R.drawable.ib_key_icon else R.drawable.ic_impact_ib_key
        )?.apply{
            val size = (ibKeyTextView.textSize * 1.2f).toInt()
            setBounds(0,0,size,size)
        }
        imageDrawable?.let{
            text.setSpan(ImageSpan(it, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        ibKeyTextView.text = text
    }

    /**
     * The reference is dropped here so the fragment does not keep the destroyed view.
     */
    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        ibKeyTextView = null
    }
}
