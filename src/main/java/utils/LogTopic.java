package utils;

/** A subject of log lines that the log manager can switch on or off (LogManager.shouldLog). */
public enum LogTopic {
    GENERAL
}
