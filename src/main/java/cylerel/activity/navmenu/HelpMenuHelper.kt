package cylerel.activity.navmenu

/** The help section of the navigation menu: feedback, then the help/about links. */
class HelpMenuHelper : NavMenuLinksHelper() {
    override fun linkKeys(): List<String> = listOf("FEEDBACK")
}
