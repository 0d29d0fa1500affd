package messages;

/** Thrown when what the user entered cannot make a valid request. */
public class InvalidDataException extends Exception {

    public InvalidDataException(String message) {
        super(message);
    }
}
