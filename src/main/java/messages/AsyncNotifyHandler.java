/*
 * Callback that receives each pushed notify dialog as an AsyncNotifyMessage.
 */
package messages;

public interface AsyncNotifyHandler {
	void addNotify(AsyncNotifyMessage message);
}
