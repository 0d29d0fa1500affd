/*
 * Zenith key-token accessor whose operations are ZenithTokenLogout instances bound to it; the key
 * handle is passed as the operation's data file name.
 */
package secondfactor;

import IBKeyApi.KeyAccessType;

import tokens.AccessorFactory;
import tokens.KeyTokenAccessor;
import tokens.ZenithKeyTokenAccessor;

public class ZenithTokenAccessor extends ZenithKeyTokenAccessor {
    public ZenithTokenAccessor(AccessorFactory factory, String name) {
        super(factory, name);
    }

	@Override
	public KeyTokenAccessor.Operation createOperation(KeyAccessType type, final String assetId, final String keyHandle) {
		return new ZenithTokenLogout(this, type, assetId, keyHandle);
	}
}
