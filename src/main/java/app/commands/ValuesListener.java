package app.commands;

import java.util.Map;

/** Gets the pending accounts' values once they arrived (PendingAccountsHolder.requestValues). */
public interface ValuesListener {
    void onValues(Map values);
}
