package tokens;

import IBKeyApi.KeyAccessType;
import IBKeyApi.SecondFactorType;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Accessor of an image second factor token (a token shown to the user as a picture), registered
 * with its factory under its name. Each access to the token's data file is an Operation; the
 * token itself is shown as a TokenImage made from its Base64 image data.
 */
public abstract class ImageTokenAccessor {
    public final AccessorFactory factory;
    public final String name;

    public ImageTokenAccessor(AccessorFactory factory, String name) {
        this.factory = factory;
        this.name = name;
        if (factory != null) {
            factory.register(name, this);
        }
    }

    /** An access of the given kind to the token data of an asset, kept in the data file. */
    public abstract Operation createOperation(KeyAccessType type, String assetId, String dataFileName);

    /** The picture of a token of the asset. */
    public abstract TokenImage createTokenImage(SecondFactorType type, String assetId, String token);

    /** The image a token carries (Base64 image bytes); null when it holds no decodable image. */
    public Bitmap decodeBitmap(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(token, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** One access to the token data of this accessor. */
    public abstract class Operation {
        public final KeyAccessType type;
        public final String assetId;
        public final String dataFileName;

        public Operation(KeyAccessType type, String assetId, String dataFileName) {
            this.type = type;
            this.assetId = assetId;
            this.dataFileName = dataFileName;
        }

        /** The token can no longer be used: the session that relies on it ends. */
        public abstract void onLogout();
    }

    /** A token as shown: its kind, asset, picture and the token text. */
    public static class TokenImage {
        public final SecondFactorType type;
        public final String assetId;
        public final Bitmap bitmap;
        public final String token;

        public TokenImage(SecondFactorType type, String assetId, Bitmap bitmap, String token) {
            this.type = type;
            this.assetId = assetId;
            this.bitmap = bitmap;
            this.token = token;
        }
    }
}
