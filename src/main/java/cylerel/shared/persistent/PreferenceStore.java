/*
 * Wraps an Android SharedPreferences file with typed getters, committing setters and change
 * listeners. Every put commits synchronously and then tells each registered listener the key and
 * the boxed value. removeValue tells listeners first and removes the key afterwards. Listeners
 * that report isOnUi are called through QuotesAdapter.runOnMainThread, and the rest run directly
 * on the calling thread. copyFrom moves raw entries between stores without notifying anyone.
 */
package cylerel.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import control.PreferenceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import util.StringUtils;
import utils.LogUtils;
import utils.QuotesAdapter;

public class PreferenceStore {
   /**
    * CopyOnWriteArrayList iterates over a snapshot, so adding or removing listeners during a
    * notification does not disturb the loop.
    */
   public final List listeners = new CopyOnWriteArrayList();
   public final Context context;
   public final SharedPreferences prefs;

   public PreferenceStore(Context context) {
      this((String)null, context);
   }

   public PreferenceStore(String name, Context context) {
      this.context = context;
      // A null name selects the default shared preferences for the context. Otherwise the named
      // file is opened with the given mode bits.
      this.prefs = name == null ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(name, 32768);
   }

   public boolean containsKey(String key) {
      return this.prefs.contains(key);
   }

   public boolean isEmpty() {
      return this.prefs.getAll().isEmpty();
   }

   public final void notifyListenersRemoved(final String key) {
      Iterator iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         final PreferenceListener listener = (PreferenceListener)iterator.next();
         if (listener.isOnUi()) {
            QuotesAdapter.runOnMainThread(new Runnable() {
               public void run() {
                  PreferenceStore.notifyRemoved(listener, key);
               }
            });
         } else {
            listener.onRemoved(key);
         }
      }

   }

   public final void notifyListenersChanged(final String key, final Object value) {
      Iterator iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         final PreferenceListener listener = (PreferenceListener)iterator.next();
         // UI listeners are handed to runOnMainThread instead of being called here. The rest are
         // called inline, in list order.
         if (listener.isOnUi()) {
            QuotesAdapter.runOnMainThread(new Runnable() {
               public void run() {
                  PreferenceStore.notifyChanged(listener, key, value);
               }
            });
         } else {
            listener.onChanged(key, value);
         }
      }

   }

   /**
    * Gives the posted Runnables a single call to make on the main thread.
    */
   public static void notifyChanged(PreferenceListener listener, String key, Object value) {
      listener.onChanged(key, value);
   }

   public static void notifyRemoved(PreferenceListener listener, String key) {
      listener.onRemoved(key);
   }

   public void putFloat(String key, float value) {
      Editor editor = this.edit();
      editor.putFloat(key, value);
      // commit writes synchronously and its boolean result is not checked, so listeners are
      // notified either way.
      editor.commit();
      this.notifyListenersChanged(key, value);
   }

   public void putInt(String key, int value) {
      Editor editor = this.edit();
      editor.putInt(key, value);
      editor.commit();
      this.notifyListenersChanged(key, value);
   }

   public void putLong(String key, long value) {
      Editor editor = this.edit();
      editor.putLong(key, value);
      editor.commit();
      this.notifyListenersChanged(key, value);
   }

   public void putString(String key, String value) {
      Editor editor = this.edit();
      editor.putString(key, value);
      editor.commit();
      this.notifyListenersChanged(key, value);
   }

   public void putBoolean(String key, boolean value) {
      Editor editor = this.edit();
      editor.putBoolean(key, value);
      editor.commit();
      this.notifyListenersChanged(key, value);
   }

   public void removeValue(String key) {
      // Non-UI listeners run before the key is removed, so they can still read the old value.
      this.notifyListenersRemoved(key);
      Editor editor = this.edit();
      editor.remove(key);
      editor.commit();
   }

   public void removeListener(PreferenceListener listener) {
      this.listeners.remove(listener);
   }

   public void addListener(PreferenceListener listener) {
      // Guards against registering the same listener twice, which would deliver each event twice.
      if (!this.listeners.contains(listener)) {
         this.listeners.add(listener);
      }

   }

   public List getKeys() {
      // Returns a new list, empty when the store has no entries, so callers may modify it.
      return !StringUtils.isEmptyMap(this.prefs.getAll()) ? new ArrayList(this.prefs.getAll().keySet()) : new ArrayList();
   }

   public Map getAll() {
      // A non-empty result is the map that SharedPreferences returns, not a copy made here. An
      // empty store yields a new HashMap.
      return !StringUtils.isEmptyMap(this.prefs.getAll()) ? this.prefs.getAll() : new HashMap();
   }

   public boolean has(String key) {
      return this.prefs.contains(key);
   }

   // Copies the source entries, limited to the given keys when a key set is passed.
   public void copyFrom(PreferenceStore source, Set keys) {
      // Entries are written to this store's file, and listeners of neither store are notified.
      Editor editor = this.prefs.edit();
      Iterator iterator = source.prefs.getAll().entrySet().iterator();

      while(iterator.hasNext()) {
         Entry entry = (Entry)iterator.next();
         String key = (String)entry.getKey();
         if (keys == null || keys.contains(key)) {
            Object value = entry.getValue();
            // Only the five scalar SharedPreferences types are copied. Any other value type, such
            // as a string set, is logged and skipped.
            if (value instanceof Boolean) {
               editor.putBoolean(key, (Boolean)value);
            } else if (value instanceof Float) {
               editor.putFloat(key, (Float)value);
            } else if (value instanceof Integer) {
               editor.putInt(key, (Integer)value);
            } else if (value instanceof Long) {
               editor.putLong(key, (Long)value);
            } else if (value instanceof String) {
               editor.putString(key, (String)value);
            } else {
               LogUtils.logError(String.format("PreferencesWrapper copy: failed to copy key=%s with value=%s", key, value));
            }

            // Commits after every key in scope, including skipped ones, so a failure partway
            // leaves the earlier keys already written.
            editor.commit();
         }
      }

   }

   public boolean getBool(String key) {
      return this.getBoolOrDefault(key, false);
   }

   public boolean getBoolOrDefault(String key, boolean defaultValue) {
      // Android's getters throw ClassCastException when the key holds a different type, so callers
      // must read with the type that was put.
      return this.prefs.getBoolean(key, defaultValue);
   }

   public final Editor edit() {
      return this.prefs.edit();
   }

   public float getFloatOrDefault(String key, float defaultValue) {
      return this.prefs.getFloat(key, defaultValue);
   }

   /**
    * Missing keys read as 0 here, 0L in getLongValue, false in getBool and null in getStringValue.
    */
   public int getIntValue(String key) {
      return this.getIntOrDefault(key, 0);
   }

   public int getIntOrDefault(String key, int defaultValue) {
      return this.prefs.getInt(key, defaultValue);
   }

   public long getLongValue(String key) {
      return this.getLongOrDefault(key, 0L);
   }

   public long getLongOrDefault(String key, long defaultValue) {
      return this.prefs.getLong(key, defaultValue);
   }

   public String getStringValue(String key) {
      return this.prefs.getString(key, (String)null);
   }

   public String getStringOrDefault(String key, String defaultValue) {
      return this.prefs.getString(key, defaultValue);
   }
}
