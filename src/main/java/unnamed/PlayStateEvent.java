package unnamed;

/**
 * Pairs a PlayItem with a duration. Both fields are public and mutable.
 */
public class PlayStateEvent {
	public PlayItem item;
	public long duration;
	
	public PlayStateEvent(PlayItem item, long duration) {
		super();
		this.item = item;
		this.duration = duration;
	}
}
