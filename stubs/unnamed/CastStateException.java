package unnamed;

/**
 * Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException (the library is
 * not served): declared by CastPlayer's calls for a connection that is briefly lost.
 */
public class CastStateException extends Exception {

    public CastStateException(String message) {
        super(message);
    }
}
