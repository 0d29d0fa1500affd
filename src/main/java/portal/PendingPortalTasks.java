package portal;

import java.util.List;

import toast.AsyncToast;

/**
 * The toast telling the user there are tasks waiting in the account portal: its type
 * ("pending_portal_tasks"), the portal link and the caption of that link.
 */
public class PendingPortalTasks extends AsyncToast {
    public final String type;
    public final String linkCaption;

    public PendingPortalTasks(String type, String message, String url, String linkCaption, List<Action> actions) {
        super(message, url, null, null, actions);
        this.type = type;
        this.linkCaption = linkCaption;
    }

    public String type() {
        return type;
    }

    public String linkCaption() {
        return linkCaption;
    }
}
