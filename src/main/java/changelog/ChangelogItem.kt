package changelog

/**
 * One row of a changelog group: a settings change ([SettingsChangelogItem]) or a plain description
 * ([DescriptionChangelogItem]).
 */
interface ChangelogItem
