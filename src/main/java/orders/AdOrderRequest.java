/*
 * Builds a no-wait "ad" request that carries the contract's conid, an optional tag list and the
 * primary and secondary flags.
 */
package orders;

import java.util.List;

import app.contract.ConidExchange;

import utils.LogUtils;

import messages.BaseRequest;

import fields.AccountFields;

public class AdOrderRequest extends BaseRequest {
    public AdOrderRequest(ConidExchange cx, List tagCodes, boolean primaryFlag, boolean secondaryFlag) {
        super("ad");
        markNoWait();
        addField(AccountFields.CONIDEX.of(cx.getConid()));
        // When LogUtils.isEmpty reports the list empty, no TAG_LIST field is added; otherwise tags
        // are joined by semicolons, so [a, b] gives "a;b".
        if (!LogUtils.isEmpty(tagCodes))
            addField(AccountFields.TAG_LIST.of(LogUtils.join(tagCodes, ";")));
        addField(AccountFields.PRIMARY_FLAG.of(primaryFlag));
        addField(AccountFields.SECONDARY_FLAG.of(secondaryFlag));
    }
}
