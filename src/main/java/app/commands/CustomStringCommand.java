/*
 * Listens for account messages, turns each message body into string entries with
 * StringCommand.extractEntries, and passes that list to the processor given at construction.
 */
package app.commands;

import messages.AccountMessage;
import handlers.Listener;
import utils.ItemList;

public class CustomStringCommand implements Listener {
    public final EntriesProcessor m_processor;

    public CustomStringCommand(EntriesProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void onMessage(AccountMessage msg) {
        ItemList updates = StringCommand.extractEntries(msg);
        m_processor.process(updates);
    }

    @Override
    public String toString() {
        return "CustomStringCommand[" + hashCode() + ", m_processor=" + m_processor + "]";
    }
}
