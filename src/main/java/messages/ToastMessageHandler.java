package messages;

import toast.AsyncToast;

/** Takes pushed toasts; addToast converts the message and queues it. */
public interface ToastMessageHandler {
	void enqueueToast(AsyncToast toast);

	default void addToast(AsyncToastMessage message) {
		enqueueToast(message.toToast());
	}
}
