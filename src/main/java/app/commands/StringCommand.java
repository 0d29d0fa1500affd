/*
 * Builds "S" requests that carry one key field per entry, and parses account messages back into
 * lists of StringEntry. Both factory methods call initialize before any key is added. Only entry
 * keys are sent, never values or text.
 */
package app.commands;

import java.util.List;

import messages.AccountMessage;
import messages.AccountMessageBody;
import messages.BaseRequest;
import messages.FieldContainer;
import messages.MessageParser;

import fields.AccountFields;

import utils.ItemList;

public class StringCommand extends BaseRequest {

    public StringCommand() {
        super("S");
    }

    public static void appendEntry(StringCommand command, StringEntry entry) {
        // Only the entry's key goes into the request. Its value and text are not sent.
        command.add(AccountFields.KEY.withValue(entry.getKey()));
    }

    public static BaseRequest createFromList(List list) {
        StringCommand command = new StringCommand();
        // initialize must run before any field is added, which is why both factories call it
        // first.
        command.initialize();
        for (StringEntry entry : (List<StringEntry>) list) {
            appendEntry(command, entry);
        }
        return command;
    }

    public static BaseRequest createFromEntry(StringEntry entry) {
        StringCommand command = new StringCommand();
        command.initialize();
        appendEntry(command, entry);
        return command;
    }

    public static ItemList extractEntries(AccountMessage msg) {
        ItemList entries = new ItemList();
        // Each part split on the entry-type tag becomes one entry, kept in message order.
        ItemList body = MessageParser.split(AccountFields.ENTRY_TYPE.tag(), msg.getBody());
        for (int i = 0, sz = body.size(); i < sz; i++) {
            FieldContainer b = (AccountMessageBody) body.elementAt(i);
            String key = b.getString(AccountFields.KEY.tag());
            // Type 1 reads the VALUE field into a key/value entry. Any other type reads the TEXT
            // field and sets it as the entry's text.
            if (b.getInt(AccountFields.ENTRY_TYPE.tag()) == 1) {
                // key=value
                String value = b.getString(AccountFields.VALUE.tag());
                entries.add(new StringEntry(key, value));
            } else {
                // key with text
                String value = b.getString(AccountFields.TEXT.tag());
                StringEntry entry = new StringEntry(key);
                entry.setText(value);
                entries.add(entry);
            }
        }
        return entries;
    }
}
