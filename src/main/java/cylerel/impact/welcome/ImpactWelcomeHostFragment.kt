package cylerel.impact.welcome

import android.os.Bundle
import cylerel.activity.ibkey.IbKeyHostFragment
import models.WelcomeModel

/**
 * The impact welcome screen's content: the welcome flow (ImpactWelcomeController) in its page
 * container.
 */
class ImpactWelcomeHostFragment : IbKeyHostFragment<ImpactWelcomeController, WelcomeModel>() {
    override fun createController(savedInstanceState: Bundle?, containerId: Int): ImpactWelcomeController =
        ImpactWelcomeController(savedInstanceState, this, containerId)
}
