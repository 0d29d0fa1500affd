package o3;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cylerel.activity.ibkey.IbKeyFragmentController;
import cylerel.activity.ibkey.IbKeyHostFragment;

/**
 * An IB Key flow with one page: the page created by createFragment gets the page arguments the
 * controller was made with.
 */
public abstract class IbKeyBaseController extends IbKeyFragmentController {
    public final Bundle pageArgs;

    public IbKeyBaseController(Bundle savedState, IbKeyHostFragment hostFragment, int containerId, Bundle pageArgs) {
        super(savedState, hostFragment, containerId, hostFragment.getArguments());
        this.pageArgs = pageArgs;
    }

    public IbKeyBaseController(Bundle savedState, IbKeyHostFragment hostFragment, int containerId) {
        this(savedState, hostFragment, containerId, null);
    }

    @Override
    public void start(Bundle savedInstanceState) {
        super.start(savedInstanceState);
    }

    /** Hands the page arguments to a newly created page. */
    @Override
    public void initFragment(Fragment fragment, Bundle savedInstanceState) {
        if (pageArgs != null && fragment.getArguments() == null && !fragment.isAdded()) {
            fragment.setArguments(pageArgs);
        }
        super.initFragment(fragment, savedInstanceState);
    }
}
