/*
 * Inflates the chain settings layout and passes it, together with the conidex and default section
 * from its arguments, to a ChainSettingsLogic that does the real work. Its lifecycle callbacks
 * forward pause, resume, state saving and save-and-exit to that logic object. It uses the shared
 * empty subscription rather than one of its own.
 */
package cylerel.activity.combo.chainsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;

import chain.ChainSettingsLogic;

public class ChainSettingsFragment extends BaseFragment
{
    /**
     * Argument keys that whoever launches this screen must fill; both are read in
     * onCreateViewGuarded.
     */
    public static final String CONIDEX = "conidex";
    public static final String DEFAULT_SECTION = "default_section";

    private ChainSettingsLogic m_logic;

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... parameters)
    {
        // Returns the shared EMPTY subscription, because data handling belongs to
        // ChainSettingsLogic.
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.chain_settings, container, false);

        String conIdEx = getArguments().getString(CONIDEX);
        String defaultSection = getArguments().getString(DEFAULT_SECTION);

        // The saved state goes both to the constructor and to init, so the logic can restore its
        // state on recreation.
        m_logic = new ChainSettingsLogic(getActivity(), root, conIdEx, defaultSection, savedInstanceState);

        m_logic.init(savedInstanceState);

        return root;
    }

    @Override
    public void onPauseGuarded()
    {
        super.onPauseGuarded();
        // m_logic is null until the view has been created, so pause, resume and saveAndExit do
        // nothing before then.
        if (m_logic != null)
        {
            m_logic.onPause();
        }
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();
        if (m_logic != null)
        {
            m_logic.onResume();
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState)
    {
        m_logic.saveState(outState);
    }

    public void saveAndExit()
    {
        if (m_logic != null)
        {
            m_logic.saveAndExit();
        }
    }

}
