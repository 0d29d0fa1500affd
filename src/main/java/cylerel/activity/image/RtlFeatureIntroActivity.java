/*
 * Shows a two-step RTL language intro during startup. The first step offers "try it" or "use
 * English"; choosing one switches the same views to a confirmation step with a single button. The
 * screen state is the pair of m_rtlOptionSelected and m_rtlOption; it is saved to and restored
 * from the instance bundle, and updateUi derives every view from those two fields. Confirming "try
 * it" continues the app launch, while "use English" resets the language and restarts the app after
 * two seconds. Back returns from the confirmation to the choice, and exits the app from the
 * choice.
 */
package cylerel.activity.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import control.Control;

import cylerel.activity.base.BaseActivity;
import cylerel.app.R;
import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.ViewHelper;
import cylerel.shared.util.BaseUIUtil;

public class RtlFeatureIntroActivity extends BaseActivity {

    /**
     * Bundle keys under which the two state fields survive activity recreation.
     */
    private static final String BUNDLE_RTL_OPTION_SELECTED = "BUNDLE_RTL_OPTION_SELECTED";
    private static final String BUNDLE_RTL_OPTION = "BUNDLE_RTL_OPTION";
    /**
     * Option codes kept in m_rtlOption. Zero is the int default, so with nothing restored the
     * option reads as TRY_IT until the user picks one.
     */
    private static final int RTL_OPTION_TRY_IT = 0;
    private static final int RTL_OPTION_USE_ENGLISH = 1;

    private View m_tryRtlLanguage;
    private View m_useEnglish;
    private TextView m_gotIt;
    private TextView m_introMessage;
    private View m_languageChangeInstruction;
    private ImageView m_rtlIntroImage;
    /**
     * False shows the choice step and true shows the confirmation step; updateUi must be called
     * after every change to it.
     */
    private boolean m_rtlOptionSelected;
    private int m_rtlOption;

    public static void startNewFeatureActivity(Context context) {
        final Intent intent = new Intent(context, RtlFeatureIntroActivity.class);
        context.startActivity(intent);
    }

    /**
     * Rebuilds all visibility, text, image and the button listener from the two state fields. The
     * listener is replaced only in the confirmation step, where the button is visible.
     */
    private void updateUi() {
        BaseUIUtil.setViewVisible(m_tryRtlLanguage, !m_rtlOptionSelected);
        BaseUIUtil.setViewVisible(m_useEnglish, !m_rtlOptionSelected);
        BaseUIUtil.setViewVisible(m_gotIt, m_rtlOptionSelected);
        // INVISIBLE rather than GONE keeps the view's layout space, so swapping the message and
        // the instruction does not shift the layout.
        m_introMessage.setVisibility(m_rtlOptionSelected ? View.INVISIBLE: View.VISIBLE);
        m_languageChangeInstruction.setVisibility(m_rtlOptionSelected ? View.VISIBLE : View.INVISIBLE);
        // Demo mode uses its own settings image for the confirmation step.
        final int rtlOptionSelectedImageId = Control.isDemoMode() ? R.drawable.rtl_intro_settings_white_labeled : R.drawable.rtl_intro_settings;
        m_rtlIntroImage.setImageResource(m_rtlOptionSelected ? rtlOptionSelectedImageId : R.drawable.rtl_intro_new_design);
        if (m_rtlOptionSelected) {
            m_gotIt.setText(m_rtlOption == RTL_OPTION_TRY_IT ? R.string.DONE : R.string.OK);
            // For example, with USE_ENGLISH the button reads OK, and a tap resets to English,
            // shows a toast, and requests a restart 2000 ms later. With TRY_IT it reads DONE and
            // continues the launch.
            final View.OnClickListener onGotIt = m_rtlOption == RTL_OPTION_TRY_IT ? view -> BaseStartupActivity.continueAppLaunch(RtlFeatureIntroActivity.this) : view -> {
                //The restart instruction is informational only, the restart itself is requested by app automatically on a timeout
                LanguageManager.resetToEnglish(RtlFeatureIntroActivity.this);
                Toast.makeText(RtlFeatureIntroActivity.this, R.string.APP_RESTART_WARNING, Toast.LENGTH_LONG).show();
                BaseTwsPlatform.runDelayed(() -> ViewHelper.restartApp(true), 2000);
            };
            m_gotIt.setOnClickListener(onGotIt);
        }
    }

    @Override
    public void onBackPressed() {
        // From the confirmation step, back only returns to the choice and leaves the chosen option
        // in m_rtlOption until the next pick.
        if (m_rtlOptionSelected) {
            m_rtlOptionSelected = false;
            updateUi();
        } else {
            service().exitApp(true);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        setWindowBackground(R.drawable.login_welcome_screen);
        tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.colorPrimaryDark), false);

        setContentView(R.layout.rtl_feature_intro_activity);
        // Restored before the views are wired, so the updateUi at the end shows the step the user
        // was on.
        if (savedInstanceState!=null) {
            m_rtlOptionSelected = savedInstanceState.getBoolean(BUNDLE_RTL_OPTION_SELECTED);
            m_rtlOption = savedInstanceState.getInt(BUNDLE_RTL_OPTION);
        }

        m_tryRtlLanguage = findViewById(R.id.try_rtl_language);
        m_tryRtlLanguage.setOnClickListener(view -> {
            m_rtlOption = RTL_OPTION_TRY_IT;
            m_rtlOptionSelected = true;
            updateUi();
        });

        m_useEnglish= findViewById(R.id.use_english);
        m_useEnglish.setOnClickListener(view -> {
            m_rtlOption = RTL_OPTION_USE_ENGLISH;
            m_rtlOptionSelected = true;
            updateUi();
        });

        m_gotIt = (TextView) findViewById(R.id.got_it);
        m_introMessage = (TextView) findViewById(R.id.intro_message);
        m_languageChangeInstruction = findViewById(R.id.change_language_instruction);
        m_rtlIntroImage = (ImageView) findViewById(R.id.rtl_intro_image);
        // Must run after every findViewById, because updateUi dereferences all the view fields.
        updateUi();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Saves both fields, so a rotation keeps the step and the chosen option.
        outState.putBoolean(BUNDLE_RTL_OPTION_SELECTED, m_rtlOptionSelected);
        outState.putInt(BUNDLE_RTL_OPTION, m_rtlOption);
    }

    @Override
    public int getThemeId() {
        return R.style.Theme_IBKR_Login;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
    }
}
