/*
 * Builds the Context-backed persistent storage and registers it once as the shared instance.
 */
package cylerel.shared.persistent;

import android.content.Context;

import utils.LogUtils;

public class ContextPersistentStorage extends SharedPersistentStorage {
   public ContextPersistentStorage(Context context) {
      super(context);
      this.initFeatureIntro();
   }

   public static void initialize(Context context) {
      // Repeat calls log an error and keep the existing instance unchanged.
      if (getInstance() != null) {
         LogUtils.logError("Persistent storage is already initialized!");
      } else {
         setInstance(new ContextPersistentStorage(context));
      }
   }
}
