package dalrebex.dailyfish.connectivity;

/**
 * The server rejected the session (HTTP 444): the caller logs the user out.
 */
public class UnauthorisedAccessException extends Exception {

    public UnauthorisedAccessException(String message) {
        super(message);
    }
}
