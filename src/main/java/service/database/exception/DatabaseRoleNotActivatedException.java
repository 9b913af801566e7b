/*
 * Checked exception that holds only a message, with no cause or other state.
 */
package service.database.exception;

public class DatabaseRoleNotActivatedException extends Exception {
    public DatabaseRoleNotActivatedException(String message) {
        super(message);
    }
}
