package cylerel.activity.image;

import android.os.Bundle;

import cylerel.activity.ibkey.IbKeyHostFragment;

import models.WelcomeModel;

/**
 * The welcome screen's content: the welcome flow (ContractDetails, the welcome controller) in its
 * page container.
 */
public class WelcomeHostFragment extends IbKeyHostFragment<ContractDetails, WelcomeModel> {

    /** The arguments WelcomeActivity gives the fragment; the flow needs none yet. */
    public static Bundle createBundle() {
        return new Bundle();
    }

    @Override
    public ContractDetails createController(Bundle savedInstanceState, int containerId) {
        return new ContractDetails(savedInstanceState, this, containerId);
    }
}
