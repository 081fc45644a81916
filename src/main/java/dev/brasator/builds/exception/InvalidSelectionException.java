package dev.brasator.builds.exception;

/**
 * Thrown when a selection is invalid.
 */
public class InvalidSelectionException extends Exception {

    /**
     * The message is passed through unchanged; this exception carries no other fields.
     */
    public InvalidSelectionException(String message) {
        super(message);
    }
}
