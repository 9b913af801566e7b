// Stand-in for the maker's host framework: a request whose data can't be used.
package service.exception;

public class InvalidRequestDataException extends Exception {
    public InvalidRequestDataException(String message) {
        super(message);
    }
}
