package toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A toast the server sends while the app runs: a (html) message, an optional link, an optional
 * text the user can copy, how it is displayed (displayRule, e.g. "ACCOUNT_APPROVED") and the
 * actions offered with it.
 */
public class AsyncToast {

    /** A button of the toast: its caption and the link it opens. */
    public static class Action {
        public final String caption;
        public final String url;

        public Action(String caption, String url) {
            this.caption = caption;
            this.url = url;
        }

        public String caption() {
            return caption;
        }

        public String url() {
            return url;
        }

        @Override
        public String toString() {
            return caption + "->" + url;
        }
    }

    public final String message;
    public final String url;
    public final String copyText;
    public final String displayRule;
    public final List<Action> actions;

    public AsyncToast(String message, String url, String copyText, String displayRule, List<Action> actions) {
        this.message = message == null ? "" : message;
        this.url = url;
        this.copyText = copyText;
        this.displayRule = displayRule;
        this.actions = actions == null ? Collections.<Action>emptyList() : Collections.unmodifiableList(new ArrayList<>(actions));
    }

    public String message() {
        return message;
    }

    public String url() {
        return url;
    }

    public String copyText() {
        return copyText;
    }

    public String displayRule() {
        return displayRule;
    }

    public List<Action> actions() {
        return actions;
    }

    @Override
    public String toString() {
        return "AsyncToast[" + displayRule + ": " + message + " actions=" + actions + "]";
    }
}
