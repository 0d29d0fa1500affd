/*
 * Adds one flag to the web app start data that tells the opener to use the outside browser. The
 * flag survives a Parcel trip because it is appended after the parent's fields.
 */
package cylerel.shared.web;

import android.os.Parcel;

/**
 * Web app start data that may open in the outside browser instead of in the app (the SSO
 * redirect after login).
 */
public class WebAppOptions extends WebAppUrlData {
    private boolean m_external;

    public WebAppOptions() {
    }

    /**
     * The covariant return lets a chain started on WebAppOptions still call setExternal after
     * setUrl.
     */
    @Override
    public WebAppOptions setUrl(String url) {
        super.setUrl(url);
        return this;
    }

    public WebAppOptions setExternal(boolean external) {
        m_external = external;
        return this;
    }

    public boolean isExternal() {
        return m_external;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after every parent field, so the parcel constructor can read it only once
        // super(in) has consumed them.
        dest.writeInt(m_external ? 1 : 0);
    }

    protected WebAppOptions(Parcel in) {
        super(in);
        m_external = in.readInt() != 0;
    }

    public static final Creator<WebAppOptions> CREATOR = new Creator<WebAppOptions>() {
        @Override
        public WebAppOptions createFromParcel(Parcel in) {
            return new WebAppOptions(in);
        }

        @Override
        public WebAppOptions[] newArray(int size) {
            return new WebAppOptions[size];
        }
    };
}
