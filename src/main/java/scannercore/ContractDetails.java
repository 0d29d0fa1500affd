package scannercore;

import common.LinkInfo;

/**
 * A link shown with a failed login whose text points at the reset-password address
 * (StatefulSubscriptionActivity.TooltipDialogState.wrapLinkText builds it in place of the server's link).
 */
public class ContractDetails extends LinkInfo {

    /** The kind of link sent with a wrong user name or password. */
    public static final LinkInfo linkType = new LinkInfo(1, null, null, null, null);

    public ContractDetails(int type, String text, String title, String subtitle, String url) {
        super(type, title, subtitle, text, url);
    }
}
