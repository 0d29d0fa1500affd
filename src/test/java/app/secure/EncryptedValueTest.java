/*
 * Encrypts through EncryptedValue under a host whose key each test chooses, and reads back through
 * a second instance built only from the stored string. @After takes the host away again.
 */
package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A secret kept encrypted with the host key is read back; another key cannot read it. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedValueTest {

    private static HostEnvironment hostWithKey(String key) {
        // The proxy answers getKey with the key's UTF-8 bytes and every other method with null.
        return (HostEnvironment) Proxy.newProxyInstance(HostEnvironment.class.getClassLoader(),
                new Class<?>[]{HostEnvironment.class}, (proxy, method, args) ->
                        "getKey".equals(method.getName()) ? key.getBytes(StandardCharsets.UTF_8) : null);
    }

    @After
    public void uninstall() {
        // setServices is static, so the host installed by one test would otherwise stay for later
        // ones.
        SecureStorage.setServices(null);
    }

    @Test
    public void storedSecretIsReadBack() {
        SecureStorage.setServices(hostWithKey("device-key-1"));
        EncryptedValue value = new EncryptedValue("s3cret-password");
        String stored = value.getEncryptedValue();
        assertNotEquals("s3cret-password", stored);
        // The stored form must not hold even part of the plain text.
        assertTrue(!stored.contains("s3cret"));

        // A fresh instance, so reading back depends only on the stored string.
        EncryptedValue restored = new EncryptedValue().withEncryptedValue(stored);
        assertEquals("s3cret-password", restored.decrypt());
    }

    @Test
    public void emptyValueStoresNothing() {
        SecureStorage.setServices(hostWithKey("device-key-1"));
        EncryptedValue value = new EncryptedValue("");
        assertTrue(value.isEmpty());
        // An empty secret decrypts to null, not to an empty string.
        assertNull(value.decrypt());
    }

    @Test
    public void anotherKeyCannotReadTheSecret() {
        SecureStorage.setServices(hostWithKey("device-key-1"));
        String stored = new EncryptedValue("s3cret-password").getEncryptedValue();
        // The key changes between encrypting and decrypting.
        SecureStorage.setServices(hostWithKey("device-key-2"));
        try {
            new EncryptedValue().withEncryptedValue(stored).decrypt();
            fail("decrypted with the wrong key");
        } catch (IllegalStateException expected) {
            // the tag check fails
        }
    }
}
