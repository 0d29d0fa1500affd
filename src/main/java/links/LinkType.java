package links;

/**
 * The link types (groups of links the server hands out, see control.LinksManager) the app asks
 * for by name; a type whose links the user access rights (app.uar.UarDataManager) may restrict is
 * UAR-applicable: its links are filtered by the rights LinksDescriptor names for each link key.
 */
public enum LinkType {
    TRADE("trade", false),
    ACCOUNT_NEW("ACCOUNT_NEW", true),
    ACCOUNT_CHINESE("ACCOUNT_CHINESE", true),
    TRANSFERS("TRANSFERS", true),
    RESEARCH("RESEARCH", false),
    ABOUT_NEW("ABOUT_NEW", false),
    PRIVATE_LABEL("private_label", false);

    private final String linkType;
    private final boolean uarApplicable;

    LinkType(String linkType, boolean uarApplicable) {
        this.linkType = linkType;
        this.uarApplicable = uarApplicable;
    }

    /** The type's name as the links request and reply carry it. */
    public String linkType() {
        return linkType;
    }

    public boolean isUarApplicable() {
        return uarApplicable;
    }

    /** The type with this name; null for a name the app does not know. */
    public static LinkType getByLinkType(String linkType) {
        if (linkType == null) {
            return null;
        }
        for (LinkType t : values()) {
            if (t.linkType.equals(linkType)) {
                return t;
            }
        }
        return null;
    }
}
