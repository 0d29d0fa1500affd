package alerts;

import messages.AccountMessage;

/** Told of each alert the server pushes (a triggered price or order alert). */
public interface AlertListener {
    void onAlert(AccountMessage alert);
}
