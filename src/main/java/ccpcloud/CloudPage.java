package ccpcloud;

import cylerel.shared.activity.quotes.QuotePageType;

/**
 * A quote page that can be kept in the user's cloud storage: its name, kind, whether it came
 * predefined, and whether it changed since it was last sent.
 */
public abstract class CloudPage {

    protected String name;
    protected QuotePageType pageType;
    protected boolean predefined;
    protected boolean modified;
    protected boolean saved;

    protected CloudPage(String name, QuotePageType pageType) {
        this.name = name;
        this.pageType = pageType;
    }

    public String getName() {
        return name;
    }

    public QuotePageType getPageType() {
        return pageType;
    }

    /** Pages the app supplies (not made by the user) are not deleted from the cloud. */
    public boolean isPredefined() {
        return predefined;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified() {
        modified = true;
        saved = false;
    }

    public void clearModified() {
        modified = false;
    }

    /** User pages go to the cloud; predefined ones do not. */
    public boolean needsCloudSave() {
        return !predefined;
    }

    /** Written to the device storage at least once since the last change. */
    public boolean isSaved() {
        return saved;
    }
}
