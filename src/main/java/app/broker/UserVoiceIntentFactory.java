package app.broker;

/** Builds the intent of the user's feedback (UserVoice) screen; the platform's startup action. */
public interface UserVoiceIntentFactory extends OrderCancelConfirmation {
}
