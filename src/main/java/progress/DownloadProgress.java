package progress;

import cylerel.app.R;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import strings.ResourceStrings;

/**
 * The progress of a file download a screen waits for: its hourglass state ends when the download
 * succeeds or fails; a failure is also told to the user.
 */
public class DownloadProgress {
    private final StatefulSubscriptionActivity host;
    private final StatefulSubscriptionActivity.State state;

    public DownloadProgress(StatefulSubscriptionActivity host, StatefulSubscriptionActivity.State state) {
        this.host = host;
        this.state = state;
    }

    public void onSuccess() {
        host.clearState(state);
    }

    public void onFailure() {
        host.clearState(state);
        host.showToastOnUi(ResourceStrings.getString(R.string.LOADING_FAILED));
    }
}
