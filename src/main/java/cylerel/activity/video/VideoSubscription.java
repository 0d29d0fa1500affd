/*
 * Serves the video web app: the page is video.html, outgoing commands carry no CEX field, and
 * every request gets the protocol version under "V". Incoming "BT" messages are unwrapped to their
 * "P" payload and "HS" messages are dropped. After the base open request, an open_video message is
 * sent when url has been set, so setUrl must be called first. The toggle_webapp_size action and
 * toggleWebappSize both go through applyWebappSize, which updates sizeMode and passes the new size
 * to the fragment.
 */
package cylerel.activity.video;

import util.StringUtils;

import cylerel.activity.webdrv.WebAppHost;
import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.PictureInPictureUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import utils.LogUtils;

import webdrv.WebCommand;
import webdrv.WebDrivenCommand;

public class VideoSubscription extends WebDrivenSubscription {

  public String url;
  public boolean active;
  public String title;
  /**
   * Starts as "regular"; toggleWebappSize flips it between "regular" and "extended", while a
   * toggle_webapp_size message can store any non-empty string.
   */
  public String sizeMode = "regular";

  public VideoSubscription(BaseSubscription.SubscriptionKey key) {
    super(key);
  }

  @Override
  public String getHtmlFileName() {
    return "video.html";
  }

  @Override
  public WebCommand createCommand() {
    // The anonymous command's putCexField writes nothing, so video commands never carry a CEX
    // entry.
    return new WebCommand(protocolVersion(), null) {
      @Override
      public void putCexField(JSONObject extra) {
      }
    };
  }

  @Override
  public WebDrivenCommand.Type getCommandType() {
    return WebDrivenCommand.Type.VIDEO;
  }

  @Override
  public void populateRequest(JSONObject ret, JSONObject extra) throws JSONException {
    super.populateRequest(ret, extra);
    // Put after the base call, so this version replaces any "V" value the base class wrote.
    ret.put("V", protocolVersion());
  }

  @Override
  public BaseSubscription.SurvivalLevel getSurvivalLevel() {
    return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
  }

  @Override
  public List getPipFeatures() {
    // Gives null, not an empty list, when picture-in-picture is unsupported.
    return PictureInPictureUtils.isPictureInPictureSupported() ? Arrays.asList(new String[] { "PIC_IN_PIC" }) : null;
  }

  public void setUrl(String videoUrl) {
    url = videoUrl;
  }

  public void setActive(boolean activeParam, String titleParam) {
    active = activeParam;
    title = titleParam;
  }

  public String getTitle() {
    return title;
  }

  public boolean isActive() {
    return active;
  }

  @Override
  public boolean shouldHandleUrl(WebAppHost webAppHost, String url) {
    return false;
  }

  @Override
  public String preProcessReceivedData(JSONObject jsonData) {
    try {
      // Both reads throw JSONException when "P" or "T" is missing; the catch below logs it and the
      // method returns null.
      JSONObject p = jsonData.getJSONObject("P");
      String type = jsonData.getString("T");
      if (LogUtils.isExtLogEnabled()) {
        LogUtils.logInfo("VideoSubscription.preProcessReceivedData: " + jsonData);
      }
      // "BT" is matched ignoring case and "HS" is matched exactly, so "bt" passes through while
      // "hs" falls into the error branch; that branch still returns the payload.
      if (LogUtils.equalsIgnoreCaseNullable(type, "BT")) {
        // do nothing
      } else if (StringUtils.equals(type, "HS")) {
        // Clearing the payload makes the method return null for handshake messages.
        p = null;
      } else {
        LogUtils.logError("VideoSubscription.preProcessReceivedData: unexpected message type=\"" + type + "\", " + jsonData);
      }

      if (p != null)
        return p.toString();
    } catch (JSONException e) {
      LogUtils.logWithFlag(e.getMessage(), true);
    }
    return null;
  }

  @Override
  public void sendOpenVideoRequest(JSONObject openWebApp, JSONObject c) throws JSONException {
    super.sendOpenVideoRequest(openWebApp, c);
    // Sends {"action":"open_video","data":{"url":url}}; with no url, only the base open request
    // goes out.
    if (url != null) {
      JSONObject data = new JSONObject().put("url", url);
      JSONObject obj = new JSONObject().put("action", "open_video").put("data", data);
      webAppHost().sendToWebApp(obj.toString());
    }
  }

  @Override
  public String preProcessSentData(JSONObject in, String action) throws JSONException {
    // Returns null for this action, even when size is empty, so the base class never processes it.
    if ("toggle_webapp_size".equals(action)) {
      JSONObject data = in.getJSONObject("data");
      LogUtils.logInfo("preProcessCustomSentData FIELD_TOGGLE_WEBAPP_SIZE data=" + data);
      String size = data.optString("size");
      String title = data.optString("title");
      LogUtils.logInfo(" size=" + size + "; title=" + title);
      if (StringUtils.isNotEmpty(size)) {
        try {
          // Failures are logged and swallowed, including a ClassCastException when the fragment is
          // not a VideoFragment.
          applyWebappSize(size, title);
        } catch (Exception e) {
          LogUtils.logErrorWithCause("onToggleWebappSize error: " + e, e);
        }
      }
      return null;
    }

    return super.preProcessSentData(in, action);
  }

  private void applyWebappSize(String newSizeMode, String title) {
    // Stored before the fragment check, so the mode is kept even when no fragment is attached.
    sizeMode = newSizeMode;
    VideoFragment fragment = (VideoFragment) getFragment();
    if (fragment != null) {
      fragment.onToggleWebappSize(newSizeMode, title);
    }
  }

  @Override
  public void onResumeIfSupported() {
    // Only resume the subscription if not in PiP
    if (!PictureInPictureUtils.isPipActive()) {
      super.onResumeIfSupported();
    }
  }

  public void toggleWebappSize() {
    // switches between the "regular" and "extended" size modes
    applyWebappSize(StringUtils.equals(sizeMode, "regular") ? "extended" : "regular",
        StringUtils.equals(sizeMode, "regular") ? "Real Vision" : null);
  }

}
