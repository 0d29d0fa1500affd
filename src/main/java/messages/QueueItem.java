package messages;

/** An entry of a persisted message queue: written as one text item (UserPersistentStorage.joinQueueItems). */
public interface QueueItem {
	String serialize();
}
