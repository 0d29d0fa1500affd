/*
 * Encrypted value that can pass through a Parcel. Only the encrypted, encoded string is written,
 * and the Parcel constructor restores that string, so parceling never encrypts or decrypts.
 */
package app.secure;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableEncryptedValue extends EncryptedValue implements Parcelable {

  public ParcelableEncryptedValue(final String val) {
    super(val);
  }

  public ParcelableEncryptedValue() { }

  public ParcelableEncryptedValue(Parcel in) {
    // Uses withEncryptedValue rather than setValue, because setValue would encrypt the already
    // encrypted text again.
    withEncryptedValue(in.readString());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(getEncryptedValue());
  }

  public static final Parcelable.Creator<ParcelableEncryptedValue> CREATOR =
      new Creator<ParcelableEncryptedValue>() {
        @Override
        public ParcelableEncryptedValue createFromParcel(Parcel source) {
          return new ParcelableEncryptedValue(source);
        }

        @Override
        public ParcelableEncryptedValue[] newArray(int size) {
          return new ParcelableEncryptedValue[size];
        }
      };
}
