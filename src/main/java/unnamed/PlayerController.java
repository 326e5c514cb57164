/*
 * Declares player control: transport commands, seeking, playback state, the current song and queue
 * name, shuffle and repeat settings, and queuing. Registered PlayerListener instances are told of
 * state, song, error and playing changes.
 */
package unnamed;

import com.draravel.play.model.Song;

/**
 * Controls the player and notifies listeners of its changes.
 */
public interface PlayerController {

    void addListener(PlayerListener listener);

    void play();

    void previous();

    void next();

    void seekTo(int position);

    int getPosition();

    PlaybackState getState();

    void setState(PlaybackState state);

    void setSong(Song song);

    void setQueueName(String queue);

    String getQueueName();

    boolean hasNext();

    boolean isShuffle();

    void setShuffle(boolean shuffle);

    void setRepeatPosition(int repeatPosition);

    void queueSong(Song song);

    boolean isPlaying();

    interface PlayerListener {

        void onStateChanged(PlaybackState state);

        void onSongChanged(String queueName);

        void onError(String error);

        void onPlayingChanged(boolean playing);
    }
}
