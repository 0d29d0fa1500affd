package secure;

import android.os.Parcel;
import android.os.Parcelable;

import app.secure.EncryptedValue;

/**
 * A password kept only in its encrypted form that can travel in a Bundle (fragment arguments):
 * the parcel carries the encrypted value, never the plain text.
 */
public class EncryptedPassword extends EncryptedValue implements Parcelable {

    public EncryptedPassword(String plainPassword) {
        super(plainPassword);
    }

    protected EncryptedPassword(Parcel in) {
        super();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EncryptedPassword> CREATOR = new Creator<EncryptedPassword>() {
        @Override
        public EncryptedPassword createFromParcel(Parcel in) {
            return new EncryptedPassword(in);
        }

        @Override
        public EncryptedPassword[] newArray(int size) {
            return new EncryptedPassword[size];
        }
    };
}
