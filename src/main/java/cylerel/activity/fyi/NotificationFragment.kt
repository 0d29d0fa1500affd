/*
 * Hosts the notification center: a tab layout over a pager whose bulletin, FYI and push pages come
 * from the factory methods here, plus a settings shortcut in the toolbar. FyiPagerAdapter receives
 * this fragment, and the fragment keeps references to the bulletin and push pages it builds or
 * receives through initFragments. Bulletin, FYI and update callbacks all end in updateTabs, which
 * refreshes tab titles and the bulletin count badge on the UI thread. The bulletin page is told
 * whether it is on screen both when it is built and whenever the selected page changes.
 */
package cylerel.activity.fyi

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import cylerel.activity.base.ActivityFeatures
import cylerel.activity.base.BaseActivity
import cylerel.activity.base.ToolbarAccessor
import cylerel.activity.bulletin.BulletinDetailsFragment
import cylerel.activity.config.SettingsActivity
import cylerel.activity.ibpush.TwsPushFragment
import cylerel.app.R
import cylerel.shared.activity.config.SettingScreen
import cylerel.shared.app.BaseTwsPlatform
import cylerel.shared.bulletin.BulletinsMessageHandler
import cylerel.shared.fyi.FyiFragments
import cylerel.shared.fyi.FyiPagerAdapter
import cylerel.shared.fyi.NotificationMode
import cylerel.shared.ui.CounterBadgeTextView
import app.broker.AppServices
import observer.BulletinObserver

class NotificationFragment : BaseNotificationFragment(), FyiFragments {
    /**
     * Set either when bulletinFragment builds the page or when initFragments receives one, and
     * used to report the page's visibility.
     */
    private var m_bulletinViewer: BulletinObserver? = null
    /**
     * Null until onViewCreatedGuarded runs; the methods that touch tabs do nothing while it is
     * null.
     */
    private var m_tabs: TabLayout? = null
    /**
     * Kept so that twsPushFragment returns the same instance on every call.
     */
    private var m_twsPushFragment: TwsPushFragment? = null
    @SuppressLint("MissingSuperCall")
    override fun allowFeedback(): Boolean {
        return false
    }

    override fun allowGlobalSearch(): Boolean {
        return false
    }

    override fun createPagerAdapter(): FyiPagerAdapter =
        FyiPagerAdapter(this, this)

    /**
     * The checks run in order, so a fragment that is a BulletinObserver is stored as the bulletin
     * viewer even if it is also a TwsPushFragment; every other type goes to the base class.
     */
    override fun initFragments(fragment: Fragment?) {
        when (fragment) {
            is BulletinObserver -> m_bulletinViewer = fragment
            is TwsPushFragment -> m_twsPushFragment = fragment
            else -> super.initFragments(fragment)
        }
    }

    /**
     * Each call builds a new bulletin page with this fragment's arguments. The page is marked on
     * screen when the selected tab position equals the adapter's bulletin index, for example when
     * both are 0.
     */
    override fun bulletinFragment(): ActivityFeatures {
        val fr = BulletinDetailsFragment()
        fr.arguments = arguments
        fr.onScreen(m_tabs?.selectedTabPosition == getAdapter()?.indexOf(NotificationMode.BULLETIN))
        m_bulletinViewer = fr
        return fr
    }

    /**
     * Created lazily once with this fragment's arguments and reused afterwards, unlike the
     * bulletin and FYI pages, which are new on every call.
     */
    override fun twsPushFragment(): ActivityFeatures? {
        if (m_twsPushFragment == null) {
            m_twsPushFragment = TwsPushFragment()
            m_twsPushFragment?.arguments = arguments
        }
        return m_twsPushFragment
    }

    /**
     * Each call creates a new FYI page and records it in the inherited m_fyiProvider.
     */
    override fun fyiFragment(): ActivityFeatures {
        val fr = FyiFragment()
        fr.arguments = arguments
        m_fyiProvider = fr
        return fr
    }

    override fun fyiUpdateArrived(bundle: Bundle?) {
        super.fyiUpdateArrived(bundle)
        updateTabs()
    }

    override fun onConfigureClicked() {
        SettingsActivity.openScreen(requireActivity(), SettingScreen.NOTIFICATION)
    }

    override fun addConfigurationIcon(accessor: ToolbarAccessor): List<View> {
        return accessor.addToolbarToolView(R.drawable.ic_settings, R.id.configure, "config")
    }

    override fun loggerName() = "NotificationFragment"

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.notification_center, container, false)
    }

    override fun onBulletinsUpdated(handler: BulletinsMessageHandler?): Boolean {
        updateTabs()
        return true
    }

    override fun onFyisUpdated(): Boolean {
        updateTabs()
        return true
    }

    /**
     * After the base handling, tells the bulletin page whether the newly selected position is its
     * own index.
     */
    override fun onPageSelectedInt(position: Int) {
        super.onPageSelectedInt(position)
        m_bulletinViewer?.let {
            it.onScreen(getAdapter()?.indexOf(NotificationMode.BULLETIN) == position)
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        m_tabs = view.findViewById(R.id.tabs)
        // The tabs are looked up before the base setup runs, so m_tabs is already set if that
        // setup reaches setupTabLayoutMediator or updateTabs, which skip their work while it is
        // null.
        super.onViewCreatedGuarded(view, savedInstanceState)
    }

    private fun updateBulletinsBadge() {
        if (m_tabs == null) {
            return
        }

        // -1 means the adapter has no bulletin page
        val bulletinTabPosition = getAdapter()?.indexOf(NotificationMode.BULLETIN)
        // For example, with three bulletins the badge reads 3. If the session, notification center
        // or bulletins are unavailable, the badge is cleared to an empty string.
        if (bulletinTabPosition != null && bulletinTabPosition != -1) {
            val tab = m_tabs?.getTabAt(bulletinTabPosition)
            tab?.customView?.run {
                val counter = findViewById<CounterBadgeTextView>(R.id.counter)
                counter?.run {
                    text = AppServices.getSessionFacade().asyncHost
                        ?.notificationCenter?.bulletins?.count()?.toString() ?: ""
                }
            }
        }
    }

    /**
     * Refreshes the toolbar navigation view immediately. Then, inside runOnUi, it re-reads every
     * tab's title from the adapter by index and updates the bulletin badge.
     */
    fun updateTabs() {
        BaseActivity.updateToolbarNavigationView(activity)
        m_tabs?.run {
            BaseTwsPlatform.runOnUi {
                val count = tabCount
                for (i in 0 until count) {
                    getTabAt(i)?.run {
                        text = getAdapter()?.getPageTitle(i)
                    }
                }
                updateBulletinsBadge()
            }
        }
    }

    override fun setupTabLayoutMediator(pager: ViewPager2) {
        m_tabs?.run {
            // TabLayoutMediator creates one tab per pager page, and this callback gives each tab
            // the tws_tab_item view, its title and the bg_red badge color; updateBulletinsBadge
            // fills in the badge text later.
            TabLayoutMediator(this, pager) { tab, position ->
                tab.setCustomView(R.layout.tws_tab_item)
                tab.text = getAdapter()?.getPageTitle(position)
                tab.customView?.run {
                    val counter = findViewById<CounterBadgeTextView>(R.id.counter)
                    counter?.run {
                        setBadgeColorAttr(R.attr.bg_red)
                    }
                }
            }.attach()
        }
    }
}
