package unnamed;

/**
 * Pairs a PlaybackState with a position. Both fields are public and mutable.
 */
public class PlayStateEvent {
	public PlaybackState state;
	public long position;
	
	public PlayStateEvent(PlaybackState state, long position) {
		super();
		this.state = state;
		this.position = position;
	}
}
