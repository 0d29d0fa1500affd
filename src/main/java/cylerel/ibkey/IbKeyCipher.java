/*
 * Encrypts and decrypts strings through the key-store accessor it extends, storing the result as
 * Base64 text over UTF-8 bytes. Both static helpers go through one lazily created instance, and on
 * any failure they log it and return null instead of throwing.
 */
package cylerel.ibkey;

import android.util.Base64;

import com.connection.auth2.AuthEnvironment;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.auth2.EncryptedToken;

import cylerel.shared.app.AppEnvironment;
import cylerel.shared.auth.token.KeyStoreAccessor;

import utils.TaggedLogger;

public class IbKeyCipher extends KeyStoreAccessor {
    public static IbKeyCipher instance;
    public static TaggedLogger LOG = new TaggedLogger("KSA");

    /**
     * Null input, a null decrypt result or any exception, including bad Base64, returns null.
     */
    public static String decryptString(String s) {
        try {
            if (s != null) {
                EncryptedToken et = EncryptedToken.fromBytes(Base64.decode(s, Base64.DEFAULT));
                EncryptedToken decrypted = IbKeyCipher.getInstance().decrypt(et, XYZSessionTokenType.NONE);
                if (decrypted != null) {
                    byte[] sb = decrypted.getData();
                    return new String(sb, 0, sb.length, "UTF-8");
                }
            }
        } catch (Exception e) {
            LOG.err("decryptString error:  " + e, e);
        }
        return null;
    }

    public static String encryptString(String s) {
        try {
            byte[] sb = s.getBytes("UTF-8");
            EncryptedToken et = IbKeyCipher.getInstance().encrypt(sb, XYZSessionTokenType.NONE);
            // Base64.DEFAULT can wrap long output with line breaks; decryptString decodes it with
            // the same flag.
            return Base64.encodeToString(et.getData(), Base64.DEFAULT);
        } catch (Exception e) {
            LOG.err("encryptString error:  " + e, e);
        }
        return null;
    }

    /**
     * Created on the first call and then reused.
     */
    public static IbKeyCipher getInstance() {
        if (instance == null) {
            instance = new IbKeyCipher();
        }
        return instance;
    }

    @Override
    public boolean isKeyStoreDisabled() {
        // Either environment can disable the key store.
        return AppEnvironment.isKeyStoreDisabled() || AuthEnvironment.isKeyStoreDisabled();
    }
}
