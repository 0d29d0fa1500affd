/*
 * Checks KeyStoreAccessor's encrypt and decrypt of tokens against a key pair held in a JVM
 * Security provider registered under the name AndroidKeyStore. The provider maps
 * KeyStore.AndroidKeyStore to MemoryKeyStore and KeyPairGenerator.RSA to MemoryKeyGenerator.
 * Generating a pair stores it in the static ENTRIES map under the alias from the
 * KeyGenParameterSpec, and the key store answers from that same map, so a key made for one
 * KeyStoreAccessor can be read by a new one. installKeyStore adds the provider before the tests;
 * removeKeyStore removes it and empties the map afterwards.
 */
package app.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.security.keystore.KeyGenParameterSpec;

import com.connection.auth2.EncryptedToken;
import com.connection.auth2.XYZSessionTokenType;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cylerel.shared.auth.token.KeyStoreAccessor;
import cylerel.shared.persistent.PersistentConfig;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/**
 * A secret encrypted with the key store's key is read back by a new accessor (as after a
 * restart); a changed secret is refused. The device key store is replaced by an in-memory
 * "AndroidKeyStore" provider (the JVM has none): RSA keys generated under the spec's alias.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreSecretTest {

    /**
     * The map is static because the JCA creates the SPI classes by name through their no-argument
     * constructors, so they cannot be handed a shared store. Entries persist across this class's
     * tests until removeKeyStore clears them.
     */
    static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new HashMap<>();

    /** A certificate that only carries the key pair's public key. */
    public static class KeyCertificate extends Certificate {
        /**
         * The only state: getEncoded and getPublicKey both read this key, and the certificate
         * carries no subject, signature or validity.
         */
        final PublicKey key;

        KeyCertificate(PublicKey key) {
            // X.509 is only the type name reported by getType; no X.509 data is built or parsed.
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { }
        @Override public void verify(PublicKey k, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    /**
     * Every lookup is answered from ENTRIES. Entries can be deleted but not added through the
     * KeyStore API, because the set methods throw, so keys only enter through MemoryKeyGenerator.
     * load and store do nothing, so loading with a null stream succeeds and nothing is written
     * anywhere.
     */
    public static class MemoryKeyStore extends KeyStoreSpi {
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) { return ENTRIES.get(alias); }
        /**
         * An unknown alias gives null rather than an exception, as KeyStore.getKey does for a
         * missing alias; the password is ignored.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getPrivateKey() : null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getCertificateChain() : null; }
        @Override public Certificate engineGetCertificate(String alias) { return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getCertificate() : null; }
        /**
         * No creation time is kept, so any alias, known or not, reports the current time.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) { }
        @Override public void engineLoad(java.io.InputStream stream, char[] password) { }
    }

    /**
     * The alias and key size come from the KeyGenParameterSpec given to initialize. If only the
     * int form is called, alias stays null and the pair goes into the HashMap under the null key.
     */
    public static class MemoryKeyGenerator extends KeyPairGeneratorSpi {
        String alias;
        int size = 2048;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // The cast expects a KeyGenParameterSpec; any other parameter type throws
            // ClassCastException.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            size = ((KeyGenParameterSpec) params).getKeySize();
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            size = keysize;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Naming SunRsaSign sends the real RSA generation to the JDK, so the lookup cannot
                // land back on this class's own KeyPairGenerator.RSA registration.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(size);
                KeyPair pair = rsa.generateKeyPair();
                // Storing the pair before returning it is what makes the key visible to
                // MemoryKeyStore. A second generation under the same alias replaces the first
                // pair.
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (Exception e) {
                // generateKeyPair cannot declare checked exceptions such as
                // NoSuchProviderException, so any failure is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The name is what Security.removeProvider looks the provider up by. Each put maps a service
     * type to an SPI class name that the JCA instantiates by reflection, which is why both classes
     * are public static with default constructors.
     */
    static final Provider PROVIDER = new Provider("AndroidKeyStore", "1.0", "in-memory key store of the tests") {
        {
            put("KeyStore.AndroidKeyStore", MemoryKeyStore.class.getName());
            put("KeyPairGenerator.RSA", MemoryKeyGenerator.class.getName());
        }
    };

    @BeforeClass
    public static void installKeyStore() {
        // addProvider places the provider last in preference order, so getInstance calls that do
        // not name a provider are served by an earlier provider whenever one offers the same
        // service.
        Security.addProvider(PROVIDER);
    }

    @AfterClass
    public static void removeKeyStore() {
        Security.removeProvider(PROVIDER.getName());
        // Clearing ENTRIES keeps the generated keys from carrying over to later test classes in
        // the same JVM.
        ENTRIES.clear();
    }

    private static KeyStoreAccessor startAccessor() {
        // Client identity and persistent config are set again on each call before a new
        // KeyStoreAccessor is made. The tests treat each new accessor as a restart, while ENTRIES
        // keeps the key.
        ClientIdentity.setInstance(new AndroidClientIdentity(RuntimeEnvironment.getApplication()));
        PersistentConfig.initialize(RuntimeEnvironment.getApplication());
        return new KeyStoreAccessor();
    }

    @Test
    public void storedSecretIsReadBackAfterRestart() {
        byte[] secret = "session-token-42".getBytes(StandardCharsets.UTF_8);
        EncryptedToken stored = startAccessor().encrypt(secret, XYZSessionTokenType.PERM_TOKEN);
        assertNotNull(stored);
        assertFalse(Arrays.equals(secret, stored.getData()));

        // The token passes through getBytes and fromBytes, as if written out and read back, and a
        // separate accessor decrypts it, so the only state the two accessors share is the key in
        // ENTRIES.
        EncryptedToken read = startAccessor().decrypt(EncryptedToken.fromBytes(stored.getBytes()), XYZSessionTokenType.PERM_TOKEN);
        assertArrayEquals(secret, read.getData());
    }

    @Test
    public void secretWithAnotherHashIsRefused() {
        KeyStoreAccessor accessor = startAccessor();
        EncryptedToken stored = accessor.encrypt("pin-1234".getBytes(StandardCharsets.UTF_8), XYZSessionTokenType.TST_PIN_TOKEN);
        // The forged token keeps the genuine encrypted data but carries the SHA-256 of a different
        // value. The test expects decrypt to return null for it.
        EncryptedToken forged = new EncryptedToken(stored.getData(), KeyStoreAccessor.sha256("pin-0000".getBytes(StandardCharsets.UTF_8)));
        assertNull(accessor.decrypt(forged, XYZSessionTokenType.TST_PIN_TOKEN));
    }
}
