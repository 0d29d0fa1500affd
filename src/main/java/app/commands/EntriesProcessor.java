package app.commands;

import java.util.List;

/** Gets the entries (StringEntry) a string command's reply carried. */
public interface EntriesProcessor {
    void process(List updates);
}
