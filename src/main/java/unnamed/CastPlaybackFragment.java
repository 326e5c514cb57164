/*
 * Shows what a cast device is playing, with a play/pause button, a progress spinner and an
 * empty-state message. The constructor registers a status listener on the CastPlayer singleton.
 * Metadata updates refill title, subtitle and artwork, and status updates swap the button icon or
 * spinner. onCreateView binds the views and runs both updates once, so the UI starts in step with
 * the player. onStop removes the listener and drops the controller reference.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.draravel.play.model.Album;
import com.draravel.play.model.Song;

import org.json.JSONObject;


public class CastPlaybackFragment extends BaseFragment {

    /**
     * View fields stay null until onCreateView runs; both update paths depend on that.
     */
    private ImageView albumArt, playButton;
    private ProgressBar progressBar;
    private View contentView;
    private TextView titleView, subtitleView, emptyView;
    private CastPlayer playbackController;
    private CastStatusListener playbackListener;
    private Drawable pauseIcon, playIcon, albumPlaceholder;
    private Context appContext;
    private ArtworkLoader artworkLoader;

    /**
     * Last known player state, written by the status listener and onCreateView and read again
     * inside updateState.
     */
    protected int playbackState;

    public CastPlaybackFragment(Context context) {
        super(context);
        appContext = context;

        artworkLoader = new ArtworkLoader(context);
        playbackController = CastPlayer.getInstance();
        // Read early so the field is valid before any view exists.
        playbackState = playbackController.getPlaybackState();

        // listener setup
        playbackListener = new CastStatusListener() {
            @Override
            public void onMetadataUpdated() {
                // media changed, display new data
                if (contentView != null) {
                    // contentView is only set in onCreateView, so this skips updates that arrive
                    // before the views exist.
                    updateMediaInfo();
                }
            }

            @Override
            public void onStatusUpdated() {
                // playback state changed
                playbackState = playbackController.getPlaybackState();
                // The state is stored first because updateState reads the field again when the
                // player is idle.
                updateState(playbackState);
            }
        };

        // The listener is added here and removed in onStop. The listener touches views, so it
        // skips metadata updates until onCreateView has run.
        playbackController.addCastListener(playbackListener);

        pauseIcon = AppUtils.tintDrawable(context, R.drawable.ve_pause, AppUtils.getThemeAttrData(context, R.attr.colorAccent));
        playIcon = AppUtils.tintDrawable(context, R.drawable.ve_play, AppUtils.getThemeAttrData(context, android.R.attr.textColorSecondary));

        // mutate gives this drawable its own state, so the colour filter does not tint other users
        // of the same resource.
        albumPlaceholder = AppUtils.getDrawableSafe(context, R.drawable.img_album).mutate();
        albumPlaceholder.setColorFilter(AppUtils.getThemeAttrData(context, android.R.attr.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Toggles between the track details and the message. resId 0 falls back to the generic
     * no-media text. The button is only hidden here when empty; when content is shown its
     * visibility is left to updateState.
     */
    private void showEmptyState(boolean empty, int resId) {
        int state = empty ? View.GONE : View.VISIBLE;
        // hide UI item
        if (empty) {
            albumArt.setImageDrawable(albumPlaceholder);
        }

        contentView.setVisibility(state);

        // show/hide empty state view
        emptyView.setText(resId == 0 ? R.string.no_media_info : resId);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            playButton.setVisibility(state);
        }
    }

    /**
     * Updates the state of play/pause button
     */
    private void updateState(int state) {
        // update UI button
        // also refer to updateMediaInfo() for cases when UI media info is
        // cleared out
        if (playButton != null) {
            // Each player state picks one of button, spinner or nothing. State 2 shows the pause
            // icon, 3 the play icon and 4 the spinner; 1 and any other value hide both.
            switch (state) {
                case 2:
                    playButton.setImageDrawable(pauseIcon);
                    setPlayButtonVisible(true);
                    break;

                case 3:
                    playButton.setImageDrawable(playIcon);
                    setPlayButtonVisible(true);
                    break;

                case 4:
                    playButton.setVisibility(View.INVISIBLE);
                    setProgressVisible(true);
                    break;
                case 1:
                    playButton.setVisibility(View.INVISIBLE);
                    setProgressVisible(false);

                    // Compares the field, not the parameter; both callers set the field to the
                    // same value just before calling.
                    if (playbackState == 1) {
                        // An idle reason of 1 swaps the UI to the no-media message instead of
                        // leaving stale track details.
                        int casStatus = playbackController.getIdleReason();
                        if (casStatus == 1) {
                            showEmptyState(true, R.string.no_media_info);
                        }
                    }
                    break;
                default:
                    playButton.setVisibility(View.INVISIBLE);
                    setProgressVisible(false);
                    break;
            }
        }
    }

    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the UI elements in the control fragment
     */
    private void updateMediaInfo() {

        // Data is resolved in order: connection errors and missing media show the empty state,
        // then a local song matching the custom data's itemId, then the cast metadata.
        MediaInfo mediaInfo;
        String subtitle;
        Uri imgUrl = null;

        try {
            mediaInfo = playbackController.getRemoteMediaInfo();
        } catch (CastStateException e) {
            showEmptyState(true, R.string.no_connection);
            return;
        } catch (CastException e) {
            showEmptyState(true, R.string.no_connection);
            return;
        }

        if (mediaInfo == null) {
            showEmptyState(true, R.string.no_media_info);
            return;
        }

        // The content is made visible before the fields are filled, so every later return leaves
        // it showing.
        showEmptyState(false, 0);

        JSONObject customData = mediaInfo.getCustomData();

        if (appContext != null && customData != null && customData.has("itemId")) {
            try {
                String idString = customData.getString("itemId");
                if (idString != null) {
                    // A malformed id throws here, is logged by the catch below, and the method
                    // falls through to the metadata path.
                    long id = Long.parseLong(idString);
                    Song song = MediaLibrary.querySongById(appContext.getContentResolver(), id);
                    if (song != null) {
                        titleView.setText(song.title);
                        subtitleView.setText(song.artist);

                        // A local match wins: its artwork is loaded and the metadata path is
                        // skipped.
                        artworkLoader.loadSong(song, null, null, albumArt, albumPlaceholder, true);
                        return;
                    }
                }
            } catch (Exception e) {
                AppLog.logError("Error getting item id from media info.", e);
            }
        }

        MediaMetadata mm = mediaInfo.getMetadata();
        if (mm == null) {
            showEmptyState(true, R.string.no_media_info);
            return;
        }
        titleView.setText(mm.getString("com.google.android.gms.cast.metadata.TITLE"));
        subtitle = mm.getString("com.google.android.gms.cast.metadata.SUBTITLE");
        subtitleView.setText(subtitle);

        // Extract the icon image
        if (mm.hasImages()) {
            // Only the first image is used.
            imgUrl = ((WebImage) mm.getImages().get(0)).getUrl();
        }

        if (imgUrl != null) {
            // A temporary Album carries the remote image URL and subtitle into the artwork loader,
            // which takes albums rather than URLs.
            Album album = new Album();
            album.subtitle = subtitle;
            album.artworkUrl = imgUrl.toString();
            artworkLoader.loadAlbum(album, null, albumArt, albumPlaceholder, true, false);
        } else {
            albumArt.setImageDrawable(albumPlaceholder);
        }

    }

    /**
     * The button and spinner are always opposite. INVISIBLE keeps the button's layout space so the
     * row does not jump.
     */
    private void setPlayButtonVisible(boolean visible) {
        playButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        setProgressVisible(!visible);
    }

    @Override
    public View onCreateView(Bundle savedInstanceState) {
        final View rootView = getLayoutInflater().inflate(R.layout.route, null);
        albumArt = (ImageView) rootView.findViewById(R.id.icon);
        playButton = (ImageView) rootView.findViewById(R.id.play);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        contentView = rootView.findViewById(R.id.content);
        titleView = (TextView) rootView.findViewById(R.id.text1);
        subtitleView = (TextView) rootView.findViewById(R.id.text2);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);

        // Read again because the state may have moved between construction and view creation.
        playbackState = playbackController.getPlaybackState();
        updateMediaInfo();
        updateState(playbackState);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller becomes null after onStop, which turns later clicks into no-ops.
                if (playbackController != null) {
                    try {
                        // The spinner shows at once as feedback. Each failure path puts the button
                        // back because no status update will follow.
                        setPlayButtonVisible(false);
                        playbackController.togglePlayback();
                    } catch (PlaybackException e) {
                        setPlayButtonVisible(true);
                        AppLog.logError("Failed to toggle playback", e);
                    } catch (CastStateException e) {
                        setPlayButtonVisible(true);
                        AppLog.logError("Failed to toggle playback due to network issues", e);
                    } catch (CastException e) {
                        setPlayButtonVisible(true);
                        AppLog.logError("Failed to toggle playback due to network issues", e);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    protected void onStop() {
        if (playbackController != null) {
            // Removing the listener stops callbacks into views that are going away; the
            // constructor is the only place that adds it.
            playbackController.removeCastListener(playbackListener);
            playbackController = null;
        }

        super.onStop();
    }

}
