/*
 * Playback states, with helpers that treat playing and buffering as one active state.
 */
package unnamed;

public enum PlaybackState {
    STATE_NONE, STATE_STOPPED, STATE_PAUSED, STATE_PLAYING, STATE_BUFFERING;

    public static boolean isPlayingOrBuffering(PlaybackState state) {
        return state == STATE_PLAYING || state == STATE_BUFFERING;
    }

    /**
     * Playing and buffering match each other either way; every other state matches only itself.
     */
    public static boolean matchesState(PlaybackState expected, PlaybackState actual) {
        return expected == actual || (expected == STATE_PLAYING && actual == STATE_BUFFERING) || (expected == STATE_BUFFERING && actual == STATE_PLAYING);
    }
}
