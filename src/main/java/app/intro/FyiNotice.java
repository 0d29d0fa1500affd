/*
 * Abstract FYI entry whose subclasses supply the notice content to show.
 */
package app.intro;

import feature.fyi.lib.model.FyiEntry;

public abstract class FyiNotice extends FyiEntry {
    public abstract NoticeContent getContent();
}
