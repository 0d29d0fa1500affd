/*
 * Concrete startup screen: supplies StartupFragment as its content and sets the load-screen
 * background after the base setup.
 */
package cylerel.activity.image;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cylerel.app.R;

public class StartupActivity extends BaseStartupActivity {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        setWindowBackground(R.drawable.loadscreen);
    }

    @Override
    public Fragment createFragment() {
        return new StartupFragment();
    }
}
