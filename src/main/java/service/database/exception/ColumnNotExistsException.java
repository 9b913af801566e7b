/*
 * Checked exception that holds only a message, with no cause or other state.
 */
package service.database.exception;

public class ColumnNotExistsException extends Exception {
    public ColumnNotExistsException(String message) {
        super(message);
    }
}
