/*
 * Callbacks for a second-factor challenge and its cancellation, each given an
 * ApiHolder.UploadResult.
 */
package trading.secondfactor;

import api.ApiHolder;

public interface SecondFactorListener {
    void onSecondFactorChallenge(ApiHolder.UploadResult challenge);

    void onSecondFactorCancel(ApiHolder.UploadResult challenge);
}
