package core;

/** A message received on the broker connection (written by 02-connection for Control; 01 may extend). */
public interface ConnectionMessage {

    /** The message type (tag 35). */
    String getType();

    /** The id of the request it answers, null when unsolicited. */
    String getRequestId();

    /** The raw text of the message. */
    String payload();
}
