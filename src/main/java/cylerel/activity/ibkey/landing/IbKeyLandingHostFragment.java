/*
 * Creates the landing controller from the arguments and request code, passing itself as its host
 * fragment.
 */
package cylerel.activity.ibkey.landing;

import android.os.Bundle;

import api.ApiHolder;

import cylerel.activity.ibkey.IbKeyHostFragment;

public class IbKeyLandingHostFragment extends IbKeyHostFragment<IbKeyLandingController, ApiHolder> {
    @Override
    public IbKeyLandingController createController(Bundle args, int requestCode) {
        return new IbKeyLandingController(args, this, requestCode);
    }
}
