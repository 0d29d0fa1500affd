/*
 * Builds a trades web command that adds a CEX field only for a non-empty cexCode, and a nested
 * PRSTS object holding OPIM true when preserveTrades is set.
 */
package cylerel.activity.trades;

import util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import webdrv.WebCommand;

public class TradesRequest extends WebCommand {
    public final String cexCode;
    public final boolean preserveTrades;

    public TradesRequest(String reqId, String cexCode, boolean preserveTrades) {
        super(reqId, null);
        this.cexCode = cexCode;
        this.preserveTrades = preserveTrades;
    }


    @Override
    public void populate(JSONObject request) throws JSONException {
        if (StringUtils.isNotEmpty(cexCode)) {
            request.put("CEX", cexCode);
        }

        // Without preserveTrades, no PRSTS key is sent at all, rather than one set to false.
        if (preserveTrades) {
            JSONObject prsts = new JSONObject();

            prsts.put("OPIM", true);
            request.put("PRSTS", prsts);
        }
    }
}
