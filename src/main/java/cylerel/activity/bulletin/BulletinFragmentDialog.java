/*
 * Dialog that hosts a single BulletinDetailsFragment. Once the base view is created, it marks that
 * fragment as on screen and registers itself as the fragment's Dismissible, so the fragment's Done
 * button closes the dialog.
 */
package cylerel.activity.bulletin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cylerel.shared.ui.Dismissible;
import cylerel.shared.ui.SingleFragmentDialog;

public class BulletinFragmentDialog extends SingleFragmentDialog implements Dismissible {
    @Override
    public Fragment createFragment(FragmentManager fm) {
        return new BulletinDetailsFragment();
    }

    @Override
    public String logPrefix() {
        return "Bulletins Fragment";
    }

    @Override
    public View onCreateViewGuarded(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        final View v = super.onCreateViewGuarded(
            inflater,
            container,
            savedInstanceState);
        ((BulletinDetailsFragment)fragment()).onScreen(true);
        ((BulletinDetailsFragment)fragment()).dismissListener(this);

        return v;
    }
}
