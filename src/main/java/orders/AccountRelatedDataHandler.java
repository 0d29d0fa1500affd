/*
 * Takes the reply to an account-related-data command and turns it into one AccountRelatedData
 * object for the listener. onMessage parses the message's JSON payload into an ordered
 * key-to-value margin table and a flag, reads the contract name, an account key and two
 * related-info fields, and passes the result to onData. onError logs the text and forwards it to
 * the listener, then marks the handler done. isFinished, the Completable check, reports true after
 * an error or when no listener was given.
 */
package orders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import account.AccountInfo;
import command.BaseCommand;
import command.CommandQueue;
import command.NamedCommand;
import fields.AccountFields;
import messages.AccountMessage;
import utils.JsonUtils;
import utils.TaggedLogger;

public final class AccountRelatedDataHandler extends BaseCommand implements CommandQueue.Completable, NamedCommand {
    public final AccountRelatedDataListener callback;
    /**
     * Set only by onError and read by isFinished.
     */
    public boolean done;

    public final TaggedLogger logger;

    public AccountRelatedDataHandler(AccountRelatedDataListener listener) {
        this.callback = listener;
        this.logger = new TaggedLogger("AccountRelatedDataCommand");
    }

    @Override
    public boolean isFinished() {
        // With a null callback there is nobody to deliver to, so the handler counts as finished
        // from the start.
        return done || this.callback == null;
    }

    @Override
    public void onError(String error) {
        // A null error becomes an empty string, both in the log and in what the listener receives,
        // so listeners never get null here.
        logger.err(error != null ? error : "");

        if (callback != null) {
            callback.onError(error != null ? error : "");
        }

        done = true;
    }

    @Override
    public void onMessage(AccountMessage message) {
        // A null message is ignored and nothing reaches the listener.
        if (message == null) {
            return;
        }

        final String contractName = AccountFields.CONTRACT_NAME.find(message.fields());

        final String json = AccountFields.JSON_DATA.find(message.fields());
        // When the JSON_DATA field is absent, body is null, and then both the margin table and the
        // flag passed on are null.
        final AccountRelatedDataResponse body = json != null
                ? JsonUtils.fromJson(json, AccountRelatedDataResponse.class)
                : null;

        List items;
        final Map marginTable;
        if (body != null && (items = body.getItems()) != null) {
            // Initial capacity sized for all items without rehashing
            int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(items, 10)), 16);
            // With 12 items, Kotlin's mapCapacity gives 12 / 0.75 + 1 = 17, which is kept. With 2
            // items it gives 3, which is raised to the floor of 16.
            marginTable = new LinkedHashMap<>(capacity);
            for (AccountRelatedDataResponse.Item item : (Iterable<AccountRelatedDataResponse.Item>) items) {
                // A repeated key keeps its last value, but stays at the position where it was
                // first inserted, because LinkedHashMap keeps its original order.
                marginTable.put(item.getKey(), item.getValue());
            }
        } else {
            marginTable = null;
        }

        final String accountKey = AccountFields.ACCOUNT_KEY.find(message.fields());
        // The account is parsed only when ACCOUNT_KEY is present; otherwise it is null.
        AccountInfo account = accountKey != null ? AccountInfo.parse(accountKey, null) : null;

        if (callback != null) {
            // The flag is boxed from the parsed body, or null when there was no body. That lets
            // the listener tell "no data" apart from false.
            AccountRelatedData accountData = new AccountRelatedData(marginTable,
                    body != null ? Boolean.valueOf(body.getFlag()) : null, account,
                    AccountFields.RELATED_INFO.find(message.fields()),
                    AccountFields.RELATED_DETAILS.find(message.fields()), contractName);
            callback.onData(accountData);
        }
    }

    @Override
    public String commandName() {
        // The fixed name under which this command is reported.
        return "ACCOUNT_RELATED_DATA";
    }
}
