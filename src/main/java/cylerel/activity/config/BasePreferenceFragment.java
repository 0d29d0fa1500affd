/*
 * Shared base for preference screens. It offers helpers that retitle, hide or remove preferences
 * by key, and it turns disabled text preferences into read-only rows that show their value. On
 * wide screens it wraps the preference list in a max-width layout. Between onResume and onPause it
 * listens for shared-preference changes and forwards them to onPreferencesChanged. On resume it
 * also refreshes the page-configuration and feedback icons and notifies a RootContainerActivity
 * host. Its ActivityFeatures hooks return the empty subscription and handle no dialogs.
 */
package cylerel.activity.config;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import control.ControlFlags;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.AsyncActivityHost;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.log.Uploader;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.component.VerticalEllipsisForConfig;
import cylerel.shared.util.BaseUIUtil;

import util.StringUtils;

import utils.LogManager;
import utils.LogUtils;
import utils.MobileToApiMap;

import localization.ContractStrings;

public abstract class BasePreferenceFragment extends SharedPreferenceFragmentCompat implements ActivityFeatures {
  /**
   * Set only between onResume and onPause and null otherwise. The field also keeps the listener
   * strongly referenced, because SharedPreferences holds registered listeners only weakly.
   */
  private SharedPreferences m_prefs;
  private SharedPreferences.OnSharedPreferenceChangeListener m_prefChangeListener;
  /**
   * Either the list view from the superclass or the wide-screen wrapper around it; findViewById
   * searches this view, so it may only be used after onCreateView has run.
   */
  private View m_rootView;

  public void applyWhiteLabeledPreference(Preference preference, String... additionalAppNames) {
    // The preference must already have a title, because its text is read before the app names are
    // substituted.
    preference.setTitle(ContractStrings.replaceAppNames(preference.getTitle().toString(), additionalAppNames));
  }

  /**
   * Remove preference with given key
   */
  public boolean removePreference(final String key) {
    if (StringUtils.isNotEmpty(key)) {
      return removePreference(key, getPreferenceScreen());
    }
    return false;
  }

  /**
   * Depth-first search that removes only the first match and stops. A preference without a key
   * counts as an empty string, which never matches, because the public overload rejects empty
   * keys.
   */
  private static boolean removePreference( final String key, final PreferenceGroup parent ) {
    for (int i = 0; i < parent.getPreferenceCount(); i++) {
      final Preference preference = parent.getPreference(i);
      final String prefKey = StringUtils.notNull(preference.getKey());
      if (prefKey.equals(key)) {
        return parent.removePreference(preference);
      } else if (preference instanceof PreferenceGroup && removePreference(key, (PreferenceGroup)preference)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Apply white-labeled title with additional app names into the preference
   *
   * @param key - key of Preference (if Preference not found this method will return)
   * @param additionalAppNames - additional app names to substitute in the title
   */
  public void applyWhiteLabeledPreference (CharSequence key, String... additionalAppNames) {
    final Preference preference = findPreference(key);
    if(preference != null) {
      applyWhiteLabeledPreference(preference, additionalAppNames);
    }
  }

  /**
   * A disabled EditTextPreference gets its text as its summary. Its views are not drawn as
   * disabled, and it is made unselectable so its edit dialog cannot open. Enabled preferences are
   * left unchanged.
   */
  public static void processReadOnlyTextPrefs(PreferenceGroup group) {
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference preference = group.getPreference(i);
      if (preference instanceof EditTextPreference) {
        if (!preference.isEnabled()) {
          preference.setSummary(((EditTextPreference)preference).getText());
          preference.setShouldDisableView(false);
          preference.setSelectable(false);
        }
      }
      if (preference instanceof PreferenceGroup) {
        processReadOnlyTextPrefs((PreferenceGroup)preference); // process group members recursively
      }
    }
  }

  /** use this method to find the views in the fragment root */
  @Override
  public View findViewById(int viewId) {
    return m_rootView.findViewById(viewId);
  }

  @Override
  public Fragment getFragment() {
    return this;
  }

  @Override
  public BaseSubscription getSubscription() {
    return BaseSubscription.EMPTY;
  }

  public BaseSubscription locateSubscription() {
    return BaseSubscription.EMPTY;
  }

  @Override
  public boolean onPrepareDialog( int dialogId, Dialog dialog, Bundle args ) {
    return false;
  }

  /**
   * Adapter that allows dividers for every item and, in AQA mode or on the login options screen,
   * tags the items by their titles.
   */
  @Override
  public RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
    return new PreferenceGroupAdapter(preferenceScreen){
      @Override
      public void onBindViewHolder( PreferenceViewHolder holder, int position ) {
        super.onBindViewHolder( holder, position );
        Preference preference = getItem( position );
        if (!(preference instanceof PreferenceGroup)) {
          holder.setDividerAllowedAbove( true ); // these values affect visibility of default divider drawn by PreferenceGroupAdapter (per item)
          holder.setDividerAllowedBelow( true );
          // Test IDs are looked up by the title text; a title without an entry in the mapping
          // passes whatever the map returns for a missing key.
          if ((PersistentConfig.instance.isAqaMode() || getActivity() instanceof LoginOptionsActivity) && StringUtils.isNotEmpty(preference.getTitle())) {
            BaseUIUtil.setTestId(holder.itemView, (CharSequence) MobileToApiMap.MAPPING.get(preference.getTitle().toString()));
          }
        }
      }
    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = super.onCreateView(inflater, container, savedInstanceState);

    FragmentActivity activity = getActivity();
    // The wrapper is used on wide screens unless the host is a BaseActivity that declines
    // wide-screen support; non-BaseActivity hosts always get it.
    if (BaseUIUtil.isWideScreen(getContext()) && (
            !(activity instanceof BaseActivity) ||  ((BaseActivity)activity).supportsWideScreen())) {
      // adds wide-screen support
      View v = inflater.inflate(R.layout.tws_root_max_width_content, container, false);
      ViewGroup nestedContainer = (ViewGroup) v.findViewById(R.id.content);
      View fragmentContainerStub = v.findViewById(R.id.contentViewStub);
      // The stub's layout params are reused so that the preference list takes the stub's place and
      // size inside the max-width container.
      ViewGroup.LayoutParams layoutParams = fragmentContainerStub.getLayoutParams();
      nestedContainer.removeView(fragmentContainerStub);
      nestedContainer.addView(rootView, layoutParams);
      m_rootView = v;
    } else {
      m_rootView = rootView;
    }
    return m_rootView;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (m_prefs != null && m_prefChangeListener != null) {
      m_prefs.unregisterOnSharedPreferenceChangeListener(m_prefChangeListener);
    }
    // Both fields are cleared so that the next onResume registers a fresh listener.
    m_prefChangeListener = null;
    m_prefs = null;
  }

  public void onPreferencesChanged(String key) {
    // override to catch the changes in the preferences
  }

  @Override
  public void onResume() {
    super.onResume();

    // The listener is recreated on every resume; subclasses receive each changed key through
    // onPreferencesChanged.
    m_prefs = getPreferenceManager().getSharedPreferences();

    m_prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                            String key) {
        // when the extended log setting changes, start logging immediately
        if ("EXTENDED_LOG".equals(key)) {
          LogManager.getInstance().startAll();
        }
        onPreferencesChanged(key);
      }
    };
    m_prefs.registerOnSharedPreferenceChangeListener(m_prefChangeListener);
    // Runs on every resume, so read-only summaries show the current stored text.
    processReadOnlyTextPrefs(getPreferenceScreen());
    Uploader.setupUploadPreference(findPreference("UPLOAD_LOG"), getActivity(), false);

    // correctly shows and hides configuration icon
    if (this instanceof PageConfigProvider) {
      // The configuration icon is shown only when the provider returns at least one item.
      VerticalEllipsisForConfig.showHidePageConfigurationIcon(
              getActivity().getWindow().getDecorView(),
              !LogUtils.isEmpty(((PageConfigProvider)this).configItemsList()));
    }
    showHideFeedbackIcon();

    if (getActivity() instanceof RootContainerActivity) {
      ((RootContainerActivity)getActivity()).onFragmentResumed(this);
    }
  }

  public void preferenceTitle(String key, String title) {
    Preference pref = getPreferenceManager().findPreference(key);
    if (pref != null) {
      pref.setTitle(title);
    }
  }

  /** Sets preference visibility
   *
   * @param key preference key
   * @param visible desired preference visibility state
   */
  public void setPreferenceVisible(CharSequence key, boolean visible) {
    // The key must exist in the hierarchy, because the lookup result is used without a null check.
    findPreference(key).setVisible(visible);
  }

  /**
   * Shows (or hides) the feedback icon.
   * */
  public void showHideFeedbackIcon() {
    // When feedback is globally disabled, the icon is left as it is. Otherwise it is shown only if
    // this fragment allows feedback and the host is an AsyncActivityHost that offers the button.
    // Listeners are set up only when it is shown.
    if (!ControlFlags.isFeedbackDisabled()) {
      FragmentActivity activity = getActivity();
      boolean show = allowFeedback() && activity instanceof AsyncActivityHost &&
              ((AsyncActivityHost) activity).showFeedbackButton();
      BaseUIUtil.setVisible( getActivity().getWindow().getDecorView().findViewById(R.id.impact_feedback_icon), show);
      if (show) {
        ((AsyncActivityHost)activity).setupFeedbackListeners();
      }
    }
  }
}
