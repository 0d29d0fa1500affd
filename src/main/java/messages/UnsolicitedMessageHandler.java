/*
 * Callback that receives each pushed key/value message as an UnsolicitedMessage.
 */
package messages;

public interface UnsolicitedMessageHandler {
	void onUnsolicitedMessage(UnsolicitedMessage message);
}
