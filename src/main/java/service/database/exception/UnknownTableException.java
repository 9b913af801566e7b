/*
 * Checked exception that holds only a message, with no cause or other state.
 */
package service.database.exception;

public class UnknownTableException extends Exception {
    public UnknownTableException(String message) {
        super(message);
    }
}
