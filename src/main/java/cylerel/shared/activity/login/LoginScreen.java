package cylerel.shared.activity.login;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import cylerel.shared.ui.tooltip.Tooltip;

/**
 * The login screen as the login logic (BaseLoginActLogic) sees it: its views, its activity,
 * whether it is the full access login, and where it shows a tooltip.
 */
public interface LoginScreen {
    View findViewById(int id);

    Activity getActivity();

    FragmentActivity getFragmentActivity();

    boolean isFullAccessLogin();

    void showTooltip(Tooltip tooltip, View anchor);
}
