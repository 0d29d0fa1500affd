package control;

import common.LinkInfo;

/** The link kind of a login made on the other of the production and paper servers; shown as a tooltip. */
public final class PricePanel {

    public static final LinkInfo linkType = new LinkInfo(2, null, null, null, null);

    private PricePanel() {}

    public static boolean shouldShowTooltip(LinkInfo info) {
        return info != null && info.getType() == linkType.getType();
    }
}
