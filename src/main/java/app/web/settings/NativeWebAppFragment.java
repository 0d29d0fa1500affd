/*
 * Web app fragment that lets the web page drive a native header. A "native_header" message that is
 * not handled as a URL is passed on the UI thread to the title callbacks. The callbacks store the
 * title, store the subtitle and schedule a title update, or run a header action as a message back
 * to the web app. A stored title also becomes the back-press message, which is sent without
 * waiting for a reply.
 */
package app.web.settings;

import util.StringUtils;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.webdrv.BackPressMessage;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.lens.settings.BaseLensSettingsWebAppFragment;
import cylerel.shared.activity.base.BaseSubscription.SubscriptionKey;
import cylerel.shared.web.WebAppUrlData;

import org.json.JSONObject;

import webapp.TitleCallbacks;

import utils.LogUtils;

public abstract class NativeWebAppFragment extends RestWebAppBaseSubscription {

  public String title;
  public String subtitle;

  public NativeWebAppFragment(SubscriptionKey key, WebAppUrlData urlData) {
    super(key, urlData);
  }

  public static void setTitle(NativeWebAppFragment fragment, String title) {
    fragment.title = title;
  }

  public static void setSubtitle(NativeWebAppFragment fragment, String subtitle) {
    fragment.subtitle = subtitle;
  }

  public final void onNativeHeader(JSONObject data) {
    callbacks.handleHeader(data);
  }

  public final void updateTitle(String title) {
    ActivityFeatures f = getHostActivity();
    if (f instanceof BaseLensSettingsWebAppFragment) {
      BaseLensSettingsWebAppFragment fragment = (BaseLensSettingsWebAppFragment) f;
      // The title is applied only when the host is a lens settings fragment, and null is shown as
      // empty text.
      fragment.setupTitle(StringUtils.nullToEmpty(title));
    }
  }

  public void scheduleTitleUpdate(final String title) {
    // The update runs on the UI thread.
    runOnUi(() -> updateTitle(title));
  }

  /**
   * A header action of the native header runs as a message of the web app: the action name
   * (after its name prefix, when one is given) with the params as its data.
   */
  public void performAction(String paramsMap, String action, String namePrefix) {
    if (StringUtils.isEmpty(action)) {
      return;
    }
    // The prefix is prepended as is, with no separator.
    String name = StringUtils.isNotEmpty(namePrefix) ? namePrefix + action : action;
    try {
      JSONObject message = createMessage(name);
      if (StringUtils.isNotEmpty(paramsMap)) {
        // The params must be a JSON object string; a malformed one throws JSONException, which is
        // logged and drops the action.
        message.put("data", new JSONObject(paramsMap));
      }
      // Goes to the base handler directly, skipping this class's override, which reacts only to
      // native_header.
      super.handleMessage(message, name);
    } catch (org.json.JSONException e) {
      LogUtils.logErrorWithCause("NativeWebAppFragment.performAction " + name, e);
    }
  }

  public String getSubtitle() {
    return subtitle;
  }

  @Override
  public String handleMessage(JSONObject jEvent, String action) {
    // Only actions that the base does not handle as URLs are checked; every path returns null.
    if (!isUrlHandled(action)) {
      if (LogUtils.equalsIgnoreCaseNullable("native_header", action)) {
        runOnUi(() -> this.onNativeHeader(jEvent));
      }
    }
    return null;
  }

  @Override
  public BackPressMessage getBackPressMessage() {
    if (StringUtils.isNotEmpty(title)) {
      // When a title is set, the back press sends a message named by the title and does not wait
      // for a response; otherwise the base behavior applies.
      return new BackPressMessage(createMessage(title).toString(), BackPressMessage.Type.DONT_WAIT_RESPONSE);
    }
    return super.getBackPressMessage();
  }

  public TitleCallbacks callbacks = new TitleCallbacks() {
    @Override
    public void onTitle(final String value, final String keyType, final String rtkey) {
      // The title is only stored, and keyType and rtkey are not used.
      setTitle(NativeWebAppFragment.this, value);
    }

    @Override
    public void onAction(final String action, final String paramsMap, final String namePrefix) {
      performAction(paramsMap, action, namePrefix);
    }

    @Override
    public void onSubtitle(final String value) {
      setSubtitle(NativeWebAppFragment.this, value);
      // Also schedules a header title update on the UI thread with this value.
      scheduleTitleUpdate(value);
    }
  };
}
