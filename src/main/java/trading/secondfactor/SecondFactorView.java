/*
 * Screen for second-factor handling that extends the listener callbacks. It can show a challenge,
 * a list of device types, or a code and image for one device type.
 */
package trading.secondfactor;

import IBKeyApi.SecondFactorType;

import android.graphics.Bitmap;

import api.SecondFactorApi;

import java.util.ArrayList;

public interface SecondFactorView extends SecondFactorListener {
    void showChallenge(SecondFactorApi.Challenge challenge);

    void showDevices(ArrayList deviceTypes);

    void showSecondFactorCode(SecondFactorType deviceType, String number, Bitmap image, String details);
}
