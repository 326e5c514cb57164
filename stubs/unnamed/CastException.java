package unnamed;

/**
 * Stand-in for the Cast Companion Library's NoConnectionException (the library is not served):
 * thrown by CastPlayer when no cast device is connected.
 */
public class CastException extends Exception {

    public CastException(String message) {
        super(message);
    }
}
