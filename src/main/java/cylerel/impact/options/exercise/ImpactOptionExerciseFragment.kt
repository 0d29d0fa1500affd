/*
 * Adapts the shared option exercise fragment for the Impact screen. It supplies a subscription
 * that unsubscribes on disconnect, and after base creation it tags the toolbar's "FAQ" views with
 * the "options_exercise" tracking tag.
 */
package cylerel.impact.options.exercise

import android.os.Bundle
import android.view.View

import cylerel.activity.exercise.OptionExerciseFragment
import cylerel.activity.exercise.OptionExerciseSubscription
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.util.TrackingUtil
import cylerel.shared.web.WebAppUrlData

class ImpactOptionExerciseFragment : OptionExerciseFragment() {
    override fun loggerName(): String {
        return "ImpactOptionExerciseFragment"
    }

    override fun createSubsctionInstance(
        key: BaseSubscription.SubscriptionKey,
        initData: WebAppUrlData
    ): OptionExerciseSubscription {
        return Subscription(key, initData)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The safe cast turns any non-Iterable lookup result into null, so tagging is skipped
        // instead of throwing.
        val list = twsToolbarAccessor()?.findViewInToolbar("FAQ") as? Iterable<View>
        list?.forEach { view ->
            TrackingUtil.setTrackingTag(view, "options_exercise")
        }
    }

    class Subscription(key: BaseSubscription.SubscriptionKey, initData: WebAppUrlData) : OptionExerciseSubscription(key, initData) {
        override fun survivalLevel(): BaseSubscription.SurvivalLevel {
            // A dropped connection ends this subscription rather than keeping it alive.
            return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT
        }
    }
}
