/*
 * Wraps a platform key store that holds RSA key pairs, one per account alias, and uses them to
 * encrypt and decrypt small byte arrays. Subclasses map an account object to an alias and supply
 * the logger, the validity date, date formatting, error logging and key removal. The constructor
 * opens the store once and records whether the stored keys sit in secure hardware. ensureKey loads
 * an account's pair and generates a new one when loading throws or finds nothing. encrypt uses the
 * certificate's public key and decrypt uses the private key, both with the PKCS#1 padding that
 * generateStoreKey sets on new keys.
 */
package app.keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import cylerel.shared.persistent.PersistentConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import core.Logger;
import app.diagnostics.Stopwatch;

import utils.ClientIdentity;

public abstract class KeyStoreAccessor2 {

    // Test switches that make encryption or decryption fail on purpose
    public static final AtomicBoolean simulateEncryptFailure = new AtomicBoolean(false);
    public static final AtomicBoolean simulateDecryptFailure = new AtomicBoolean(false);

    /**
     * Stays null when the store could not be opened. In that case lookups return null, generation
     * and hardware detection return false, deletion does nothing, and encrypt and decrypt throw
     * KeyStoreException.
     */
    public volatile KeyStore keyStore;
    /**
     * createLogger runs during this class's construction, before any subclass field initializers,
     * so an implementation must not rely on subclass state. The logger is ready before the
     * constructor body, which logs through it.
     */
    public final Logger logger = createLogger();
    // When set, reading the entry with this alias fails on purpose
    public static FailingKey failingKey;

    /**
     * Fixed once at construction from the first stored key. It is false when the store failed to
     * open or held no keys yet, and keys created later do not change it.
     */
    public final boolean hardwareBacked;

    /**
     * Any failure is caught and logged rather than failing construction. In that case keyStore
     * stays null and hardwareBacked stays false.
     */
    public KeyStoreAccessor2() {
        boolean hardwareBacked = false;
        try {
            KeyStore keyStore;
            final String provider;
            // In debug builds with the simulation setting on, a key store type other than the
            // platform one is requested, as the log line notes.
            if (ClientIdentity.getInstance().isDebugBuild() && PersistentConfig.instance.isNoAndroidKeyStoreSimulation()) {
                provider = "MOBILEPLAT-4740";
                getLogger().info("MOBILEPLAT-4740: simulating no KeyStore");
                keyStore = KeyStore.getInstance(provider);
            } else {
                provider = "AndroidKeyStore";
                keyStore = KeyStore.getInstance(provider);
            }
            if( keyStore != null ) {
                // Loading with null parameters opens the store with no password. The field must be
                // set before detectHardwareBacking and logKeyAliases run, because both read the
                // field and not this local.
                keyStore.load(null);
                this.keyStore = keyStore;
                hardwareBacked = detectHardwareBacking();
                logKeyAliases("Key store init done!");
            } else {
                getLogger().error(String.format("%s is missing", "AndroidKeyStore"));
            }
            this.keyStore = keyStore;
        } catch (Throwable e) {
            getLogger().exception("Key store init failed.", e);
        }
        this.hardwareBacked = hardwareBacked;
    }

    public abstract Logger createLogger();
    public abstract long getValidityStart(Object keyAccount);
    public abstract void removeKey(Object keyAccount);

    public Logger getLogger() {
        return logger;
    }

    public byte[] encrypt(Object keyAccount, byte[] data) throws IOException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        return encryptByAlias(aliasOf(keyAccount), data);
    }

    /**
     * Encrypts with the public key taken from the entry's certificate, so only the matching
     * private key in this store can decrypt the result. With the 2048-bit keys generated here, RSA
     * PKCS#1 padding takes at most 245 input bytes in one block and yields 256 bytes of output.
     */
    public byte[] encryptByAlias(String alias, byte[] data) throws IOException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        if (simulateEncryptFailure.get()) {
            throw new KeyStoreException("Simulated Encryption exception (BZ99573/99580)");
        }
        KeyStore.PrivateKeyEntry keyEntry = getKeyEntry(alias);
        if (keyEntry == null) {
            throw new KeyStoreException("No key entry for alias " + alias);
        }
        Certificate certificate = keyEntry.getCertificate();

        PublicKey publicKey = certificate.getPublicKey();
        Cipher inCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        inCipher.init(Cipher.ENCRYPT_MODE, publicKey);

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(bytes, inCipher);
        cipherOutputStream.write(data);
        // Closing the stream finishes the cipher, which is when the padded block is written.
        // Reading the buffer before close would give an empty result.
        cipherOutputStream.close();

        byte[] result = bytes.toByteArray();
        logger.log("data encrypted", true);
        return result;
    }

    public byte[] decrypt(Object keyAccount, byte[] data) throws IOException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        return decryptByAlias(aliasOf(keyAccount), data);
    }

    /**
     * Reverses encryptByAlias using the entry's private key. The input must be a ciphertext made
     * with the matching public key.
     */
    public byte[] decryptByAlias(String alias, byte[] data) throws IOException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        if (simulateDecryptFailure.get()) {
            throw new KeyStoreException("Simulated Decryption Exception (BZ99573/99580)");
        }
        KeyStore.PrivateKeyEntry keyEntry = getKeyEntry(alias);
        if (keyEntry == null) {
            throw new KeyStoreException("No key entry for alias " + alias);
        }
        PrivateKey privateKey = keyEntry.getPrivateKey();

        Cipher outCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        outCipher.init(Cipher.DECRYPT_MODE, privateKey);

        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(data), outCipher);
        // The stream is drained one byte at a time into a list, then copied into an array sized
        // from that list, so an empty plaintext gives an empty array.
        ArrayList<Byte> values = new ArrayList<Byte>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }

        logger.log("data decrypted", true);
        return bytes;
    }

    public abstract String aliasOf(Object keyAccount);

    /**
     * Resolves the alias and throws before touching the store when the alias equals failingKey's
     * alias, so callers take their failure path. TextUtils.equals treats two nulls as equal.
     */
    public KeyStore.PrivateKeyEntry loadKeyEntry(Object keyAccount) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException {
        final String alias = aliasOf(keyAccount);
        if (failingKey != null && TextUtils.equals(alias, failingKey.alias())) {
            throw new KeyStoreException("Simulated KeyEntry Exception (MOBILEPLAT-163, MOBILEPLAT-11612)");
        }
        return getKeyEntry(alias);
    }
    /**
     * Returns null when there is no store or getEntry finds no entry for the alias. The cast
     * throws ClassCastException if the alias holds an entry that is not a private key entry. It
     * locks the same instance monitor as deletion and generation, so lookups never interleave with
     * them.
     */
    public final synchronized KeyStore.PrivateKeyEntry getKeyEntry(String alias) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException {
        if (keyStore == null) {
            return null;
        }
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
    }

    /**
     * Ensures a key pair exists for the account: when loading returns nothing or throws, a pair is
     * generated with forced regeneration. If loading threw, its message (or the exception's text
     * when the message is null) is logged and removeKey runs after generation. For example, with
     * failingKey set to the account's alias, loadKeyEntry throws, a new pair replaces the stored
     * one, and then removeKey is called for that account. Generation errors are only logged.
     */
    public void ensureKey(Object keyAccount, Context context) {
        KeyStore.PrivateKeyEntry privateKeyEntry = null;
        String exceptionMessage = null;
        try {
            privateKeyEntry = loadKeyEntry(keyAccount);
        } catch (Throwable ex) {
            exceptionMessage = ex.getMessage();
            if(exceptionMessage == null) {
                exceptionMessage = ex.toString();
            }
            logError(String.format("Failed read key for %s", keyAccount), ex);
        }

        if (privateKeyEntry == null) {
            try {
                generateKey(keyAccount, 0, true, context);
            } catch (Throwable ex) {
                logError(String.format("Failed generate key for %s", keyAccount), ex);
            }

            if(!TextUtils.isEmpty(exceptionMessage)) {
                logError(String.format("Due error removed \"%s\" token:", keyAccount) + exceptionMessage, null);
                removeKey(keyAccount);
            }
        }
    }

    /**
     * Logs the remaining aliases only after a delete; without a store it does nothing and logs
     * nothing.
     */
    public final synchronized void deleteKey(String alias) throws KeyStoreException {
        if (keyStore != null) {
            keyStore.deleteEntry(alias);
            logKeyAliases("Key deleted!");
        }
    }

    /**
     * Derives the alias from the account. A noEarlierThan of 0 lets the subclass's
     * getValidityStart supply the certificate end date.
     */
    public boolean generateKey(Object keyAccount, long noEarlierThan, boolean forceRegenerate, Context context) {
        return generateStoreKey(keyAccount, aliasOf(keyAccount), noEarlierThan, forceRegenerate, context);
    }

    /**
     * When the alias already exists and forceRegenerate is false, it returns true at once without
     * generating. With forceRegenerate set, the old entry is deleted first; deleteKey takes the
     * same instance lock, which this thread already holds. Any exception is logged and gives
     * false, and context is not read.
     */
    public final synchronized boolean generateStoreKey(Object keyAccount, String alias, long noEarlierThan,
            boolean forceRegenerate, @SuppressWarnings("unused") Context context) {

        if (keyStore == null) {
            return false;
        }

        // A zero argument is replaced by getValidityStart. If that also yields zero or less, the
        // certificate uses the 15-year default below.
        if( noEarlierThan == 0) {
            noEarlierThan = getValidityStart(keyAccount);
        }

        try {
            if (keyStore.containsAlias(alias)) {
                if (!forceRegenerate)
                {
                    return true;
                }
                deleteKey(alias);
            }

            Calendar starDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            endDate.add(Calendar.YEAR, 15);
            // A positive noEarlierThan, in epoch milliseconds as Date expects, becomes the
            // certificate's not-after date; otherwise expiry is now plus 15 years. Validity always
            // starts now.
            Date notAfter = noEarlierThan > 0 ? new Date(noEarlierThan) : endDate.getTime();
            Date notBefore = starDate.getTime();


            logger.log(String.format(
                    "KeyStoreAccessor.generateStoreKey for \"%s\" start date=\"%s\", end date=\"%s\"",
                    keyAccount, formatDate(notBefore), formatDate(notAfter)), true);

            Stopwatch stopwatch = new Stopwatch();
            stopwatch.start();
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

            // The builder setters return the same builder object, so settings made through
            // builder2 are included when builder1.build() runs.
            KeyGenParameterSpec.Builder builder1 = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            KeyGenParameterSpec.Builder builder2 = builder1.setDigests(
                    KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA512);
            // The PKCS#1 encryption padding must stay in line with the RSA/ECB/PKCS1Padding cipher
            // that encrypt and decrypt use. Every key gets the same certificate serial number,
            // ten.
            builder2.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setCertificateSerialNumber(BigInteger.TEN)
                    .setCertificateNotBefore(notBefore)
                    .setCertificateNotAfter(notAfter)
                    .setKeySize(2048);
            KeyGenParameterSpec spec = builder1.build();
            keyPairGenerator.initialize(spec);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            stopwatch.stop();
            logger.log("Generated " + alias + " " + stopwatch.elapsed(), true);

            // Key objects are written to the log only when debug logging is enabled.
            if (isDebugLoggingEnabled()) {
                logger.log(String.format(Locale.US, "\n prk=%s\n puk=%s",
                        keyPair.getPrivate(),
                        keyPair.getPublic()),
                        true);
            }

            return true;
        }
        catch (Exception e)
        {
            logger.exception("Failed to generate key store key!", e);
        }
        return false;
    }

    public boolean isHardwareBacked() {
        return hardwareBacked;
    }

    /**
     * Checks only the first alias the store lists, and an empty store gives false. Any exception
     * while reading that entry, such as a missing entry or one that is not a private key, is
     * logged and gives false.
     */
    public final synchronized boolean detectHardwareBacking() throws KeyStoreException {
        if (keyStore == null) {
            return false;
        }
        Enumeration<String> aliases = keyStore.aliases();
        if (aliases.hasMoreElements()){
            String next = aliases.nextElement();
            try {
                // The first stored key tells whether keys live in secure hardware
                KeyStore.PrivateKeyEntry entry = getKeyEntry(next);
                PrivateKey privateKey = entry.getPrivateKey();
                KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
                return keyInfo.isInsideSecureHardware();
            } catch (Exception e) {
                logError("isHardwareBackedKeyStore error: " + e, e);
            }
        }
        return false;
    }

    public abstract boolean isDebugLoggingEnabled();

    /**
     * Always writes the message, but fills the alias list only when a store exists and debug
     * logging is on; otherwise the line ends with an empty list "[]".
     */
    public final synchronized void logKeyAliases(String logMessage) throws KeyStoreException {
        List<String> list = new ArrayList<>();
        if (keyStore != null && isDebugLoggingEnabled()) {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String element = aliases.nextElement();
                list.add(element);
            }
        }
        logger.log(logMessage + "\n" + list.toString(), true);
    }

    public abstract String formatDate(Date date);
    public abstract void logError(String message, Throwable ex);
}
