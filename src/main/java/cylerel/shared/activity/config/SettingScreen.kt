package cylerel.shared.activity.config

import cylerel.app.R
import strings.ResourceStrings

/** The screens of the settings, each with its caption and the summary shown under it. */
enum class SettingScreen(private val captionId: Int, private val summaryId: Int) {
    ACCOUNT(R.string.SETTINGS_SCREEN_ACCOUNT, R.string.SETTINGS_SCREEN_ACCOUNT_SUMMARY),
    TRADING(R.string.SETTINGS_SCREEN_TRADING, R.string.SETTINGS_SCREEN_TRADING_SUMMARY),
    DISPLAY(R.string.SETTINGS_SCREEN_DISPLAY, R.string.SETTINGS_SCREEN_DISPLAY_SUMMARY),
    NOTIFICATION(R.string.SETTINGS_SCREEN_NOTIFICATION, R.string.SETTINGS_SCREEN_NOTIFICATION_SUMMARY),
    SECURITY(R.string.SETTINGS_SCREEN_SECURITY, R.string.SETTINGS_SCREEN_SECURITY_SUMMARY),
    LOCALIZATION(R.string.SETTINGS_SCREEN_LOCALIZATION, R.string.SETTINGS_SCREEN_LOCALIZATION_SUMMARY),
    ADVANCED(R.string.SETTINGS_SCREEN_ADVANCED, R.string.SETTINGS_SCREEN_ADVANCED_SUMMARY);

    fun captionForScreen(): String = ResourceStrings.getString(captionId)

    fun summaryForScreen(): String = ResourceStrings.getString(summaryId)

    companion object {
        /** The screen named (by its enum name) in an intent extra; null for none. */
        @JvmStatic
        fun fromName(name: String?): SettingScreen? = values().firstOrNull { it.name == name }
    }
}
