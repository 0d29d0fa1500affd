/*
 * Key-token operation for the Zenith token, bound to the given accessor as its outer instance;
 * onLogout logs out through Control's pinRequired object.
 */
package secondfactor;

import IBKeyApi.KeyAccessType;

import control.Control;

import tokens.KeyTokenAccessor;

public class ZenithTokenLogout extends KeyTokenAccessor.Operation {
    public ZenithTokenLogout(ZenithTokenAccessor zenithTokenAccessor, KeyAccessType type, String assetId, String dataFileName) {
        zenithTokenAccessor.super(type, assetId, dataFileName);
    }

	@Override
    public void onLogout() {
        Control.getInstance().pinRequired().logout();
    }
}
