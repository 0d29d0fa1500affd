/*
 * Reads the clarification text from the message data once, at construction, and getText returns it
 * as stored.
 */
package clarification;

import fields.AccountFields;

import messages.AccountMessage;

public class ClarificationResponse {

    public final String text;

    public ClarificationResponse(AccountMessage message) {
        text = AccountFields.CLARIFICATION_TEXT.extract(message.getData());
    }

    public String getText() {
        return text;
    }
}
