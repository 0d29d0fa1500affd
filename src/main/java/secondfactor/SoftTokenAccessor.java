/*
 * Soft key-token accessor whose operations are SoftTokenLogout instances bound to it; the key
 * handle is passed where the operation takes a data file name.
 */
package secondfactor;

import IBKeyApi.KeyAccessType;

import tokens.AccessorFactory;
import tokens.KeyTokenAccessor;
import tokens.SoftKeyTokenAccessor;

public class SoftTokenAccessor extends SoftKeyTokenAccessor {
    public SoftTokenAccessor(AccessorFactory factory, String name) {
        super(factory, name);
    }

	@Override
	public KeyTokenAccessor.Operation createOperation(KeyAccessType type, final String assetId, final String keyHandle) {
		return new SoftTokenLogout(this, type, assetId, keyHandle);
	}

}
