/*
 * Shows the changelog screen: a fixed layout whose description, entry list and titles are filled
 * in after inflation. The toolbar's navigation button acts as back. The fragment has no live data
 * and returns the null subscription.
 */
package cylerel.activity.changelog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import changelog.ChangelogData
import changelog.SettingsChangelogAdapter

import cylerel.activity.base.BaseFragment
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.ui.TwsToolbar

import strings.ResourceStrings

class ChangelogFragment : BaseFragment<BaseSubscription>() {
    companion object {
        /**
         * Copies the extras into a new Bundle, so later puts on the caller's bundle do not reach
         * the fragment's arguments.
         */
        fun newInstance(extras: Bundle = Bundle()): ChangelogFragment {
            val fragment = ChangelogFragment()
            fragment.arguments = Bundle().apply {
                putAll(extras)
            }

            return fragment
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.changelog_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView?>(R.id.descChangeLog)?.text = ResourceStrings.getString(R.string.CHANGELOG_DESC_V4)
        // The adapter is rebuilt from buildChangelog each time the view is created.
        view.findViewById<RecyclerView>(R.id.rvChangelog)?.adapter = SettingsChangelogAdapter(ChangelogData.buildChangelog())
        // The click is forwarded to the activity's back handling; once the fragment is detached,
        // activity is null and the click does nothing.
        view.findViewById<TwsToolbar>(R.id.twsToolbar0).navigationView?.setOnClickListener {
            activity?.onBackPressed()
        }

        // The \$ escape passes the literal "${mobileTws}" token instead of Kotlin interpolation.
        // The result is set on both the collapsing title and the source view whose geometry
        // ChangelogTitleBehaviour reads.
        val changelogTitle = ResourceStrings.getStringWithPlaceholder(R.string.WHAT_IS_NEW_IN_V2, "\${mobileTws}")
        view.findViewById<TextView>(R.id.tvChangelogTitle)?.text = changelogTitle
        view.findViewById<TextView>(R.id.tvTitleSource)?.text = changelogTitle
    }

    override fun loggerName(): String? {
        return "ChangelogFragment"
    }
}
