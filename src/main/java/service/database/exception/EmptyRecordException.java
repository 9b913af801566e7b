/*
 * Checked exception that holds only a message, with no cause or other state.
 */
package service.database.exception;

public class EmptyRecordException extends Exception {
    public EmptyRecordException(String message) {
        super(message);
    }
}
