package cylerel.activity.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * A screen that shows one fragment (createFragment) in its fragment holder. The fragment is made
 * once; a recreated screen finds the one the fragment manager restored.
 */
public abstract class BaseSingleFragmentActivity<U extends ActivityFeatures> extends BaseActivity<BaseSubscription> {

    public U m_fragment;

    /** The fragment the screen shows. */
    public abstract U createFragment();

    /** The screen's layout; it has the fragment holder (R.id.fragment_holder). */
    public int layout() {
        return R.layout.single_fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setContentView(layout());
        Fragment existing = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (existing instanceof ActivityFeatures) {
            m_fragment = (U) existing;
        } else {
            m_fragment = createFragment();
            if (m_fragment != null) {
                registerFragment(m_fragment.getFragment());
            }
        }
    }

    /** The title bar is read once the fragment has its view (the page's menu items come from its views). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        guarded("refreshToolbar", this::refreshToolbar);
    }

    /**
     * A result of a screen started through this activity (pages start their searches and editors
     * with their activity) goes on to the page; results of the page's own requests reach it through
     * the fragment manager (their request codes use the upper 16 bits).
     */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        super.onActivityResultGuarded(requestCode, resultCode, data);
        U page = fragment();
        if ((requestCode & 0xffff0000) == 0 && page != null && page.getFragment() != null) {
            page.getFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Puts the fragment into the fragment holder. */
    public void registerFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).commitNow();
    }

    public U fragment() {
        return m_fragment;
    }

    /**
     * The screen is asked to show what extras ask for: the fragment reconfigures itself. False
     * when it cannot (the caller then opens a new screen).
     */
    public boolean reconfigureCurrentFragmentIfNeeded(Bundle extras) {
        U fragment = fragment();
        return fragment != null && fragment.reconfigureIfNeeded(this, extras);
    }
}
