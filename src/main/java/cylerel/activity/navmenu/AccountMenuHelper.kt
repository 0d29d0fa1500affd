package cylerel.activity.navmenu

/** The account section of the navigation menu: the account screen, then the account links. */
class AccountMenuHelper : NavMenuLinksHelper() {
    override fun linkKeys(): List<String> = listOf("ACCOUNT")
}
