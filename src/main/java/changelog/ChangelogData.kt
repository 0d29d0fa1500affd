/*
 * Builds the ordered list of headed sections that the settings changelog screen shows, with one
 * ChangelogGroup per section and its items in display order. Current-release sections come first.
 * Then, unless the app is in demo mode, a previous-releases marker group is added, followed by the
 * older sections. Several entries are added only when a ControlFlags check passes, so the result
 * depends on account and feature state at the moment of the call. SettingsChangelogAdapter turns
 * the returned list into rows: one header per non-empty group, followed by that group's items.
 */
package changelog

import accounts.AccountId
import api.ApiHolder
import app.broker.AppServices
import control.Control
import control.ControlFlags
import cylerel.app.R
import cylerel.shared.app.BaseClient
import ssoserver.AuthHeader
import strings.ResourceStrings

object ChangelogData {
    /**
     * Creates new lists on every call, so a caller that keeps the result keeps whatever flag state
     * held when it was built; call again to pick up changes. Groups stay in insertion order, and
     * the adapter counts row positions from that order.
     */
    fun buildChangelog(): List<ChangelogGroup> {
        val changelog = mutableListOf<ChangelogGroup>()
        // General
        val generalChangelog = mutableListOf<ChangelogItem>()
        // An item with isRemoved and only oldStr renders the old title with the removed badge, and
        // no new title or arrow.
        generalChangelog.add(SettingsChangelogItem(
            isRemoved = true,
            oldStr = ResourceText(R.string.NAV_MENU),
            description = R.string.REMOVE_NAV_MENU_DESC
        ))
        changelog.add(ChangelogGroup(R.string.GENERAL, generalChangelog))

        // Homepage
        val homepageChangelog = mutableListOf<ChangelogItem>()
        // isNew with only newStr shows the added badge beside the new title.
        homepageChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.CUSTOMIZABLE_SHORTCUTS),
            description = R.string.CUSTOMIZABLE_SHORTCUTS_DESC
        ))
        changelog.add(ChangelogGroup(R.string.HOMEPAGE, homepageChangelog))

        // Account menu
        val accountMenuChangelog = mutableListOf<ChangelogItem>()
        // GENERAL serves here as an item title, while elsewhere the same string titles a whole
        // group.
        accountMenuChangelog.add(
            SettingsChangelogItem(
                isNew = true,
                newStr = ResourceText(R.string.GENERAL),
                description = R.string.ACCOUNT_MENU_GENERAL_DESC
            )
        )
        // isMoved without oldStr makes the adapter show the single moved badge rather than the one
        // used when an old title is present.
        accountMenuChangelog.add(
            SettingsChangelogItem(
                isMoved = true,
                newStr = ResourceText(R.string.SETTINGS),
                description = R.string.ACCOUNT_MENU_SETTINGS_DESC
            )
        )
        accountMenuChangelog.add(
            SettingsChangelogItem(
                isMoved = true,
                newStr = ResourceText(R.string.TRANSACTIONS),
                description = R.string.ACCOUNT_MENU_TRANSACTIONS_DESC
            )
        )
        accountMenuChangelog.add(
            SettingsChangelogItem(
                isMoved = true,
                newStr = ResourceText(R.string.ALERTS),
                description = R.string.ACCOUNT_MENU_ALERTS_DESC
            )
        )
        // A conditional entry keeps its slot in the sequence when present; when the flag is off,
        // the following items each move up one row.
        if (ControlFlags.isMessageCenterEnabled()) {
            accountMenuChangelog.add(
                SettingsChangelogItem(
                    isMoved = true,
                    newStr = ResourceText(R.string.MESSAGE_CENTER),
                    description = R.string.ACCOUNT_MENU_MESSAGE_CENTER_DESC
                )
            )
        }
        accountMenuChangelog.add(
            SettingsChangelogItem(
                isMoved = true,
                newStr = ResourceText(R.string.TWO_FACTOR_AUTHENTICATION),
                description = R.string.ACCOUNT_MENU_TWO_FACTOR_DESC
            )
        )
        // Reads the current account from the platform store and the current API holder on every
        // build, so this entry follows whichever account is active at call time.
        if (ControlFlags.isDebitCardEnabled(ApiHolder.current(), AccountId(AppServices.getPlatformStore().currentAccount()))) {
            accountMenuChangelog.add(
                SettingsChangelogItem(
                    isMoved = true,
                    newStr = ResourceText(R.string.IBKEY_DEBITCARD_BANKING_TITLE),
                    description = R.string.ACCOUNT_MENU_DEBIT_CARDS_DESC
                )
            )
        }
        // The same restriction check also guards the virtual FX entry in the portfolio section, so
        // a restricted user misses both.
        if (!ControlFlags.isRestricted()) {
            accountMenuChangelog.add(
                SettingsChangelogItem(
                    isMoved = true,
                    newStr = ResourceText(R.string.STATEMENTS_AND_TAX),
                    description = R.string.ACCOUNT_MENU_STATEMENTS_AND_TAX_DESC
                )
            )
        }
        accountMenuChangelog.add(
            SettingsChangelogItem(
                isMoved = true,
                newStr = ResourceText(R.string.TRANSFER_POSITIONS),
                description = R.string.ACCOUNT_MENU_TRANSFER_POSITIONS_DESC
            )
        )
        accountMenuChangelog.add(
            SettingsChangelogItem(
                isMoved = true,
                newStr = ResourceText(R.string.HELP_AND_FEEDBACK),
                description = R.string.ACCOUNT_MENU_HELP_AND_FEEDBACK_DESC
            )
        )
        // This group has seven unconditional items, so it always produces a header and at least
        // eight rows; with all three flags passing it holds ten items, eleven rows.
        changelog.add(ChangelogGroup(R.string.ACCOUNT_MENU, accountMenuChangelog))

        // Transactions
        val transactionsChangelog = mutableListOf<ChangelogItem>()
        transactionsChangelog.add(SettingsChangelogItem(
            isMoved = true,
            newStr = ResourceText(R.string.DEPOSIT_HISTORY_AND_DIRECT_DEBIT),
            description = R.string.DEPOSIT_HISTORY_AND_DIRECT_DEBIT_DESC
        ))
        changelog.add(ChangelogGroup(R.string.TRANSACTIONS, transactionsChangelog))

        // Demo mode
        if (Control.isDemoMode()) {
            // Demo mode stops after the current-release sections, so the previous-releases marker
            // and every older section are left out.
            return changelog
        }

        // Previous releases
        val previousReleasesChangelog = mutableListOf<ChangelogItem>()
        // This is a DescriptionChangelogItem rather than a SettingsChangelogItem, so the adapter
        // gives this row the description layout instead of the badge layout.
        previousReleasesChangelog.add(DescriptionChangelogItem(R.string.PREVIOUS_RELEASES_DESC))
        changelog.add(ChangelogGroup(R.string.PREVIOUS_RELEASES, previousReleasesChangelog))

        // Homepage
        val shortcutsChangelog = mutableListOf<ChangelogItem>()
        // No description is given, so the adapter hides the description view for this row.
        shortcutsChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.SHORTCUTS)
        ))
        shortcutsChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.OPTIONS_EXPIRATION_AND_HEADLINES_),
            description = R.string.OPTIONS_EXPIRATION_AND_HEADLINES_DESC_
        ))
        shortcutsChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.YOUR_POSITIONS),
            description = R.string.YOUR_POSITIONS_DESC_NEW
        ))
        shortcutsChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.UPCOMING_PORTFOLIO_EVENTS),
            description = R.string.UPCOMING_PORTFOLIO_EVENTS_DESC_
        ))
        // Shares its description resource with the next item; only the title differs between the
        // two rows.
        shortcutsChangelog.add(SettingsChangelogItem(
            newStr = ResourceText(R.string.WATCHLIST),
            description = R.string.WATCHLIST_OR_FINLENS_DESC_V2
        ))
        shortcutsChangelog.add(SettingsChangelogItem(
            newStr = ResourceText(R.string.FIN_LENS_SHORT),
            description = R.string.WATCHLIST_OR_FINLENS_DESC_V2
        ))
        shortcutsChangelog.add(SettingsChangelogItem(
            newStr = ResourceText(R.string.BRIEFING_COM_MARKET_UPDATE),
            description = R.string.BRIEFING_COM_MARKET_UPDATE_DESC_
        ))
        shortcutsChangelog.add(SettingsChangelogItem(
            newStr = ResourceText(R.string.COMPANIES_IN_THE_NEWS),
            description = R.string.COMPANIES_IN_THE_NEWS_DESC_1
        ))
        shortcutsChangelog.add(SettingsChangelogItem(
            newStr = ResourceText(R.string.NEWS),
            description = R.string.NEWS_DESC
        ))
        shortcutsChangelog.add(SettingsChangelogItem(
            oldStr = ResourceText(R.string.MANAGE_ACCOUNTS),
            isRemoved = true,
            description = R.string.MANAGE_ACCOUNTS_DESC
        ))
        // Without a description, this removed row shows only the old title and the removed badge.
        shortcutsChangelog.add(SettingsChangelogItem(
            oldStr = ResourceText(R.string.DAILY_QUOTE),
            isRemoved = true
        ))
        // This is a second group titled HOMEPAGE. The adapter shows a header for each group
        // regardless of title, so the same heading appears twice in the list.
        changelog.add(ChangelogGroup(R.string.HOMEPAGE, shortcutsChangelog))

        // Trade
        val tradeChangelog = mutableListOf<ChangelogItem>()
        tradeChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.TOOLBOX),
            description = R.string.TOOLBOX_DESC
        ))
        changelog.add(ChangelogGroup(R.string.TRADE_VERB, tradeChangelog))

        // Portfolio
        val portfolioChangelog = mutableListOf<ChangelogItem>()
        portfolioChangelog.add(SettingsChangelogItem(
            newStr = ResourceText(R.string.GENERAL),
            description = R.string.PORTFOLIO_GENERAL_DESC
        ))
        if (!ControlFlags.isRestricted()) {
            // This is the only entry with an action: the adapter makes links in its description
            // navigate with the action's header instead of opening the link URL. The header is
            // built from the default AuthHeader and the localized account-settings string.
            portfolioChangelog.add(SettingsChangelogItem(
                newStr = ResourceText(R.string.VIRTUAL_FX),
                description = R.string.VIRTUAL_FX_DESC,
                action = ActionLink(AuthHeader.DEFAULT.copy().header(ResourceStrings.getString(R.string.ACCOUNT_SETTINGS)))
            ))
        }
        // With both oldStr and newStr set, the adapter shows the old title, an arrow and the new
        // title, plus the moved badge that goes with an old title.
        portfolioChangelog.add(SettingsChangelogItem(
            oldStr = ResourceText(R.string.OPTIONS_ITM_BRACKET),
            newStr = ResourceText(R.string.OPTIONS_TAB),
            isMoved = true,
            description = R.string.OPTIONS_TAB_NEW_DESC
        ))
        portfolioChangelog.add(SettingsChangelogItem(
            oldStr = ResourceText(R.string.CHANGELOG_ACCOUNTS),
            newStr = ResourceText(R.string.BALANCES_TAB),
            isMoved = true,
            description = R.string.BALANCES_TAB_NEW_DESC
        ))
        portfolioChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.ORDERS_TAB),
            description = R.string.ORDERS_TAB_NEW_DESC
        ))
        changelog.add(ChangelogGroup(R.string.PORTFOLIO, portfolioChangelog))

        // Markets
        val marketsChangelog = mutableListOf<ChangelogItem>()
        marketsChangelog.add(SettingsChangelogItem(
            newStr = ResourceText(R.string.GENERAL),
            description = R.string.MARKETS_GENERAL_DESC_
        ))
        // Every markets entry after the general one carries isNew, so each shows the added badge,
        // while the general entry shows none of the flags passed here.
        marketsChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.MARKET_INDEXES),
            description = R.string.MARKET_INDEXES_DESC
        ))
        marketsChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.UPCOMING_EVENTS),
            description = R.string.UPCOMING_EVENTS_DESC
        ))
        marketsChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.POPULAR_LISTS),
            description = R.string.POPULAR_LISTS_DESC
        ))
        marketsChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.PERFORMANCE_BY_SECTOR),
            description = R.string.PERFORMANCE_BY_SECTOR_DESC
        ))
        marketsChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.CRYPTO),
            description = R.string.CRYPTO_DESC
        ))
        marketsChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.DISCOVER),
            description = R.string.DISCOVER_DESC
        ))
        marketsChangelog.add(SettingsChangelogItem(
            isNew = true,
            newStr = ResourceText(R.string.CURRENCIES),
            description = R.string.CURRENCIES_DESC
        ))
        changelog.add(ChangelogGroup(R.string.MARKETS, marketsChangelog))
        // For a non-demo build this returns nine groups: four current-release sections, the
        // previous-releases marker, then the homepage, trade, portfolio and markets sections.
        return changelog
    }
}
