/*
 * Key-token operation for the soft token, bound to the given accessor as its outer instance;
 * logging out goes through Control's pinRequired object.
 */
package secondfactor;

import IBKeyApi.KeyAccessType;

import control.Control;

import tokens.KeyTokenAccessor;

public class SoftTokenLogout extends KeyTokenAccessor.Operation {
    public SoftTokenLogout(SoftTokenAccessor softTokenAccessor, KeyAccessType type, String assetId, String dataFileName) {
        softTokenAccessor.super(type, assetId, dataFileName);
    }

	@Override
    public void onLogout() {
        Control.getInstance().pinRequired().logout();
    }
}
