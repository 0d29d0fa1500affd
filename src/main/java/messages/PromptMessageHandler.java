/*
 * addPrompt only forwards to onAsyncPromptReceived, so an implementer overrides just that method.
 */
package messages;

import app.contract.AsyncPrompt;

/** Takes pushed prompts. */
public interface PromptMessageHandler {
	void onAsyncPromptReceived(AsyncPrompt prompt);

	default void addPrompt(AsyncPrompt prompt) {
		onAsyncPromptReceived(prompt);
	}
}
