package app.secure;

import android.text.TextUtils;

import crypto.CipherUtils;

/**
 * Holds a string only in its encrypted, encoded form, using the key from SecureStorage (the host environment).
 */
public class EncryptedValue {

  public String value;

  public EncryptedValue(final String val) {
    setValue(val);
  }

  public EncryptedValue() { }

  public boolean isEmpty() {
    return value == null;
  }

  public String decrypt() {
    return value != null ? CipherUtils.decrypt(CipherUtils.decode(value), SecureStorage.instance().getKey()) : null;
  }

  public String getEncryptedValue() {
    return value;
  }

  /**
   * Null or empty input stores null rather than encrypting, so isEmpty() is then true.
   */
  public void setValue(String val) {
    if (!TextUtils.isEmpty(val)) {
      value = CipherUtils.encode(CipherUtils.encrypt(val, SecureStorage.instance().getKey()));
    } else {
      value = null;
    }
  }

  /**
   * Stores an already encrypted, encoded string as given, without encrypting it again.
   */
  public EncryptedValue withEncryptedValue(String val) {
    value = val;
    return this;
  }
}
