/*
 * Checked exception that holds only a message, with no cause or other state.
 */
package service.database.exception;

public class DatabaseNotInitiatedException extends Exception {
    public DatabaseNotInitiatedException(String message) {
        super(message);
    }
}
