/*
 * Resolves named service URLs and demo-mode switches from a key-to-URL map held by the shared
 * persistent storage. The static getters read through SharedPersistentStorage.getInstance(). They
 * choose keys from the REST-sync setting and the impact, gt and demo flags, and fall back to fixed
 * URLs where given. An instance also keeps its own map in store, which setUrls replaces whole and
 * which getUrlOrEmpty, copyUrls and logUrls read.
 */
package cylerel.shared.persistent;

import java.util.HashMap;
import java.util.Map;

import control.Control;
import control.ControlFlags;
import tb.MessageQueue;
import tb.UrlSink;
import tb.ValueSource;
import util.StringUtils;
import utils.LogUtils;

public class MiscUrlStorage implements ValueSource, UrlSink {
   /**
    * Used as a map, and setUrls and copyUrls lock on this object.
    */
   public final MessageQueue store = new MessageQueue() {
      @Override
      public MessageQueueType getType() {
         return DEFAULT_TYPE;
      }
   };

   public static String getContinueApplicationUrl() {
      return getMiscUrl("continue_application");
   }

   public static String getFaqUrl() {
      return getMiscUrl("faq_tag");
   }

   public static String getGstatBulletinsUrl() {
      String url = getMiscUrl("gstat_maintenance");
      // Empty and null both fall back to the built-in default.
      if (!StringUtils.isNotEmpty(url)) {
         url = "https://api.broker.example/v1/gstat/bulletins";
      }

      return url;
   }

   public static String getMiscUrl(String key) {
      // Every static getter here goes through this, so none of them can find a URL before the
      // shared storage is set.
      SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
      if (storage != null) {
         return storage.getMiscUrl(key);
      } else {
         LogUtils.logError("MiscUrlStorage#getMiscUrlFromStorage(String key): SharedPersistentStorage is not initialized");
         return null;
      }
   }

   public static String getIbrokerAuthUrl() {
      return getMiscUrl("ibroker_auth");
   }

   public static boolean isEmailDemo() {
      // Direct demo mode excludes both email and password demo. Otherwise a pwd demo with
      // createConfig set also counts as email demo.
      if (isDirectDemo()) {
         return false;
      } else {
         String demo = getMiscUrl("demo");
         return LogUtils.equalsIgnoreCaseNullable(demo, "email") || isPwdDemo();
      }
   }

   public static boolean isPwdDemo() {
      if (isDirectDemo()) {
         return false;
      } else {
         String demo = getMiscUrl("demo");
         return Control.createConfig && LogUtils.equalsIgnoreCaseNullable(demo, "pwd");
      }
   }

   public static boolean isMaxUserLimited() {
      String maxUser = "63";
      return LogUtils.equalsIgnoreCaseNullable(getMiscUrl("maxuser"), maxUser);
   }

   public static boolean isDirectDemo() {
      return isDirectMode() && Control.isDemoMode();
   }

   public static boolean isDirectMode() {
      // With REST-synced URLs the mode lives under the demo key, otherwise under wbdemo.
      String key = PersistentConfig.instance.isMiscUrlsRestSync() ? "demo" : "wbdemo";
      return LogUtils.equalsIgnoreCaseNullable(getMiscUrl(key), "direct");
   }

   public static String getLogUploadUrl() {
      return PersistentConfig.instance.getLogUploadUrl();
   }

   public static String getPassResetUrl() {
      if (PersistentConfig.instance.isMiscUrlsRestSync()) {
         return getMiscUrl("pass_reset");
      } else {
         String key = "pass_reset";
         // Flags are checked in the order impact, gt, demo, so with impact and demo both set the
         // key is pass_reset_impact.
         if (ControlFlags.isImpact()) {
            key = key + "_impact";
         } else if (ControlFlags.isGt()) {
            key = key + "_gt";
         } else if (Control.isDemoMode()) {
            key = key + "_wb";
         }

         return getMiscUrl(key);
      }
   }

   public static String getPromoUrl() {
      if (PersistentConfig.instance.isMiscUrlsRestSync()) {
         return getMiscUrl("promo");
      } else {
         String key;
         if (ControlFlags.isImpact()) {
            key = "promotion-imp";
         } else if (ControlFlags.isGt()) {
            key = "promotion-gt";
         } else {
            key = "promotion_atws";
         }

         return getMiscUrl(key);
      }
   }

   public static String getSignUpUrl() {
      if (PersistentConfig.instance.isMiscUrlsRestSync()) {
         return getMiscUrl("sign_up");
      } else {
         String key = "sign_up";
         if (ControlFlags.isImpact()) {
            key = key + "_impact";
         } else if (ControlFlags.isGt()) {
            key = key + "_gt";
         }

         return getMiscUrl(key);
      }
   }

   public static String getWhyIbUrl() {
      return getMiscUrl("whyib");
   }

   @Override
   public String getValue() {
      return this.store.getValue();
   }

   @Override
   public void putUrl(String value) {
      this.store.put(value);
   }

   public void setUrls(Map urls) {
      // Null or empty maps are ignored, which keeps the previous URLs.
      if (urls != null && urls.size() != 0) {
         synchronized(this.store) {
            // The log upload URL is copied into PersistentConfig before the map is replaced, and
            // getLogUploadUrl reads it from there.
            if (urls.containsKey("log_upload")) {
               PersistentConfig.instance.setLogUploadUrl((String)urls.get("log_upload"));
            }

            // Calling clear and then putAll replaces the whole set, so keys missing from the new
            // map are dropped.
            this.store.clear();
            this.store.putAll(urls);
         }

         this.logUrls();
      }
   }

   public String getUrlOrEmpty(String key) {
      // Reads without the lock. Non-string values come back through toString, and a missing key
      // comes back as an empty string.
      Object value = this.store.get(key);
      String url = value == null ? null : value.toString();
      return StringUtils.nullToEmpty(url);
   }

   public void logUrls() {
      LogUtils.logWithFlag("MiscUrlStorage urls:\n" + this.getValue(), true);
   }

   public Map copyUrls() {
      synchronized(this.store) {
         return new HashMap(this.store);
      }
   }

   /**
    * Fallback chain: pass_reset_dir, then getPassResetUrl, then a fixed URL chosen by the gt and
    * impact-only flags. All three read the shared storage, not this.store.
    */
   public String getPassResetDirUrl() {
      String url = getMiscUrl("pass_reset_dir");
      if (StringUtils.isEmpty(url)) {
         url = this.getPassResetFallbackUrl();
      }

      return url;
   }

   public String getPassResetFallbackUrl() {
      String url = getPassResetUrl();
      if (StringUtils.isEmpty(url)) {
         if (ControlFlags.isGt()) {
            url = "https://portal.broker.example/credential.recovery/login-help?globalt=T";
         } else if (ControlFlags.isImpactOnly()) {
            url = "https://portal.broker.example/credential.recovery/login-help?impact=T";
         } else {
            url = "https://portal.broker.example/Universal/servlet/AccountAccess.PasswordReset";
         }
      }

      return url;
   }
}
