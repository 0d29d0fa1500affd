package cylerel.impact.lens

import cylerel.activity.webdrv.WebDrivenFragment
import cylerel.activity.webdrv.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector

/**
 * The account-selector web app container of the impact screens (lens dashboard, lists, carbon
 * offsets): the base container with the impact screens' child web app.
 */
abstract class ImpactContainerForWebAppWithAccountSelector<F : WebDrivenFragment<*>> : BaseContainerForWebAppWithAccountSelector<F>()
