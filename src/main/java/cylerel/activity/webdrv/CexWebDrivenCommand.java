/*
 * WebCommand that carries an optional CEX value, which putCexField writes under the "CEX" key only
 * when it is non-null.
 */
package cylerel.activity.webdrv;

import org.json.JSONException;
import org.json.JSONObject;

import webdrv.WebCommand;

public class CexWebDrivenCommand extends WebCommand {
  public final String cex;

  public CexWebDrivenCommand(String commandName, String json, String cex) {
    super(commandName, json);
    this.cex = cex;
  }

  @Override
  public void putCexField(JSONObject json) throws JSONException {
    if (cex != null) {
      json.put("CEX", cex);
    }
  }
}
