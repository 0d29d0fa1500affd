/*
 * Stores the message ids listed in suppression messages in the user settings; unsolicited messages
 * with any other key are ignored.
 */
package notification;

import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;

import messages.UnsolicitedMessage;
import messages.UnsolicitedMessageHandler;

import utils.LogUtils;

public class SuppressedMessageHandler implements UnsolicitedMessageHandler {

	@Override
	public void onUnsolicitedMessage(UnsolicitedMessage message) {
		// "SPRDIDS" carries a comma-separated list of message ids to suppress
		if (message.getKey().equals("SPRDIDS")) {
			// Each id is stored with an empty value and the settings refreshed; a value of "a, b"
			// stores "a" and " b", since nothing is trimmed, and with no settings the ids are
			// dropped without a log line.
			final String[] messageIds = message.getValue().split(",");
			for (final String messageId : messageIds) {
				AppSettings appSettings = UserPersistentStorage.getSettings();
				if (appSettings != null) {
					appSettings.getTheme().put(messageId, "");
					appSettings.refresh();
					LogUtils.logWithFlag("suppressed message for id=" + messageId, true);
				}
			}
		}
	}
}
