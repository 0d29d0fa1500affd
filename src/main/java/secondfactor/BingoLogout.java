/*
 * A Bingo image-token operation bound to the given accessor as its outer instance; onLogout asks
 * Control's pinRequired object to log out.
 */
package secondfactor;

import IBKeyApi.KeyAccessType;

import control.Control;

import tokens.ImageTokenAccessor;

public class BingoLogout extends ImageTokenAccessor.Operation {
    public BingoLogout(BingoTokenAccessor bingoTokenAccessor, KeyAccessType type, String assetId, String dataFileName) {
        bingoTokenAccessor.super(type, assetId, dataFileName);
    }

	@Override
    public void onLogout() {
        Control.getInstance().pinRequired().logout();
    }
}
