package unnamed;

/**
 * Stand-in for the Cast Companion Library's own CastException (the library is not served): thrown
 * by CastPlayer when a playback command has no media loaded on the cast device.
 */
public class PlaybackException extends Exception {

    public PlaybackException(String message) {
        super(message);
    }
}
