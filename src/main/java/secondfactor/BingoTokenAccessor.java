/*
 * Image-token accessor for the Bingo second factor: its operations are BingoLogout instances bound
 * to this accessor, and token strings are turned into bitmaps for display.
 */
package secondfactor;

import IBKeyApi.KeyAccessType;
import IBKeyApi.SecondFactorType;

import android.graphics.Bitmap;

import tokens.AccessorFactory;
import tokens.ImageTokenAccessor;

public class BingoTokenAccessor extends ImageTokenAccessor {
	public BingoTokenAccessor(AccessorFactory factory, String name) {
		super(factory, name);
	}

	@Override
	public ImageTokenAccessor.Operation createOperation(KeyAccessType type,
					 final String assetId,
					 final String dataFileName) {
		return new BingoLogout(this, type, assetId, dataFileName);
	}

	@Override
	public ImageTokenAccessor.TokenImage createTokenImage(SecondFactorType type,
					 final String assetId,
					 final String token) {
		// The type argument is not used, so every image is tagged BINGO; the raw token is kept
		// beside the decoded bitmap.
		final Bitmap bitmap = decodeBitmap(token);
		return new ImageTokenAccessor.TokenImage(SecondFactorType.BINGO, assetId, bitmap, token);
	}
}
