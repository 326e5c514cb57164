/*
 * Runs the full-screen now-playing screen: an artwork pager over the play queue, title and tag
 * text, a seek slider, transport buttons, a lyrics panel and a per-song options menu. The song to
 * show comes from the launching intent, either a library song in extras or a VIEW URI that is
 * resolved or read from its metadata. Controls act only through the queue controller from
 * getPlayer(), which exists once the music service is bound. Song-change and playback-state events
 * from the base activity drive the texts, slider and play button. The pager reacts to swipes only
 * after onServiceConnected has filled the adapter and set serviceConnected.
 */
package com.draravel.play;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.TransitionSet;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;
import com.draravel.play.view.SliderView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AddToPlaylistDialog;
import unnamed.AnimatedMenuDrawable;
import unnamed.AppLog;
import unnamed.AppRater;
import unnamed.R;
import unnamed.DeleteConfirmDialog;
import unnamed.DeleteSongsTask;
import unnamed.AppUtils;
import unnamed.FavoritesDao;
import unnamed.IntList;
import unnamed.MediaComparators;
import unnamed.MediaLibrary;
import unnamed.MediaLoaders;
import unnamed.PlayQueueUtils;
import unnamed.PlayStateEvent;
import unnamed.PlaybackState;
import unnamed.PriorityTask;
import unnamed.QueueController;
import unnamed.RepeatMode;
import unnamed.RepeatingTouchListener;
import unnamed.SelectionListener;
import unnamed.SetAsDialog;
import unnamed.SongChangedEvent;
import unnamed.ThemeHelper;
import unnamed.ThreadPools;
import unnamed.TintedStateDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.ShareActionProvider;

public class PlayerActivity extends MusicActivity implements View.OnTouchListener
{

    /**
     * Pager adapter whose pages are artwork image views, one per queue song. When the queue holds
     * more than one song it adds a copy of the last song before the first page and a copy of the
     * first song after the last page, so a swipe past either end lands on a page that
     * onPageSelected then swaps for its real twin.
     */
    class SongPagerAdapter extends PagerAdapter
    {

        /**
         * Queue snapshot the pages are built from; replaced wholesale by setSongs, so callers must
         * call notifyDataSetChanged afterwards.
         */
        private List<Song> songs;

        public SongPagerAdapter(List<Song> songs)
        {
            this.songs = songs;
        }

        /**
         * Maps a song to its queue index by list equality; the result does not include the looping
         * offset, which scrollToPage adds.
         */
        public int positionOf(final Song song)
        {
            return songs.indexOf(song);
        }

        @Override
        public int getCount()
        {
            // When looping, one extra page wraps around at each end
            return isLooping() ? songs.size() + 2 : songs.size();
        }

        /**
         * Builds one page and maps the pager position to a queue song. With 3 songs and looping,
         * position 0 shows song 2, position 4 shows song 0, and positions 1 to 3 show songs 0 to
         * 2.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            final ImageView imageView = new ImageView(PlayerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Song song;
            // index is the last pager position; index - 2 is the last queue index.
            if (isLooping()) {
                int index = songs.size() + 1;
                if (position == 0) {
                    song = songs.get(index - 2);
                } else if (position == index) {
                    song = songs.get(0);
                } else {
                    song = songs.get(position - 1);
                }
            } else {
                song = songs.get(position);
            }

            container.addView(imageView);

            // Only the page of the song on screen gets its cover synchronously from the loader
            // cache, which avoids a placeholder flash for the visible page; other pages start from
            // the placeholder and wait for loadSong.
            Drawable drawable = PlayerActivity.this.placeholderDrawable;
            // Song ids are compared rather than objects because the adapter holds a copy of the
            // queue, not the activity's song instance.
            if (PlayerActivity.this.song != null && PlayerActivity.this.song.id == song.id) {
                Bitmap cover = PlayerActivity.this.imageLoader.getSongBitmap(song);

                // Falls back to the album cover only when the held album is the song's own album.
                if (cover == null && PlayerActivity.this.album != null && PlayerActivity.this.album.id == song.albumId)
                    cover = PlayerActivity.this.imageLoader.getAlbumBitmap(PlayerActivity.this.album, false);

                if (cover != null) {
                    drawable = new BitmapDrawable(PlayerActivity.this.getResources(), cover);
                    imageView.setImageBitmap(cover);
                } else
                    imageView.setImageDrawable(drawable);
            }

            // Passes the held album only when it matches this song's album id, and hands the
            // drawable chosen above to the loader as the starting image.
            PlayerActivity.this.imageLoader.loadSong(song,
                    PlayerActivity.this.album != null && PlayerActivity.this.album.id == song.albumId ? PlayerActivity.this.album : null,
                    null, imageView, drawable, false);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        public void setSongs(List<Song> songs)
        {
            this.songs = songs;
        }

        /**
         * Looping needs at least two songs; with one song the extra wrap pages would only repeat
         * it.
         */
        public boolean isLooping()
        {
            return songs.size() > 1;
        }

    }

    /**
     * Shows the artwork pages; hidden while the shared-element image is shown during an enter or
     * exit transition.
     */
    private ViewPager pager;

    private SongPagerAdapter adapter;

    /**
     * Queue index the pager should be on, without the looping offset. It stays -1 until the
     * service connects, and while it is -1 page selections do not switch songs.
     */
    private int pendingPosition = -1;

    private TextView titleText;

    private TextView artistText;

    private TextView albumText;

    private TextView trackCounterText;

    private TextView elapsedText;

    private TextView durationText;

    private ImageView shuffleButton;

    private ImageView playButton;

    private ImageView repeatButton;

    private ImageView artImage;

    private FloatingActionButton fab;

    private SliderView slider;

    /**
     * Shuffle and repeat icons built once in setupContent and swapped onto the buttons as the
     * modes change.
     */
    private Drawable shuffleOnDrawable, shuffleOffDrawable, repeatOffDrawable, repeatOneDrawable, repeatAllDrawable;

    private AnimatedMenuDrawable playPauseDrawable;

    /**
     * Set by initArtwork when the enter animation uses the shared artwork image; exitPlayer reads
     * it to play the reverse animation.
     */
    private boolean useSharedTransition = false;

    private Drawable placeholderDrawable;

    /**
     * Last known play state, used to animate the play button only when the state actually flips.
     */
    private boolean isPlaying = false;

    /**
     * True between a successful onServiceConnected and onServiceDisconnected; guards the pager
     * listener so programmatic page changes before setup don't touch the queue.
     */
    private boolean serviceConnected;

    /**
     * Song currently shown; replaced by updateDrawerHeader and read by the menu actions, the seek
     * repeat listeners and the lyrics task.
     */
    private Song song;

    /**
     * Album from the launching intent or the latest song-change event; used to pick a cover when
     * the song itself has none.
     */
    private Album album;

    private ShareActionProvider shareProvider;

    /**
     * Song from a VIEW intent that still has to be queued; onServiceConnected plays it and clears
     * it.
     */
    private Song pendingSong = null;

    /**
     * Main-thread handler that debounces swipes: every new selection clears its pending callbacks
     * before posting the delayed switch.
     */
    private Handler handler = new Handler();

    private View lyricsPanel;

    private TextView lyricsView;

    private String lyrics; // the raw lyrics text

    private GestureDetector gestureDetector;

    /**
     * Compiled lazily by isHtml and then reused.
     */
    private Pattern lyricsTagPattern;

    // The unfinished Set ringtone task due to the WRITE_SETTINGS permission
    private Pair<IntList, Uri> pendingRingtone;

    /**
     * Last playback position in milliseconds from state events, or -1 when unknown. The seek
     * repeat listeners move it and send it to the player, and the next state event overwrites it.
     */
    private long position = -1l;

    /**
     * Applies one URI to every ringtone type in the list; this needs the WRITE_SETTINGS grant on
     * Android M and later.
     */
    private void setRingtone(IntList types, Uri uri)
    {
        for (int i = 0, size = types.size(); i < size; i++)
            RingtoneManager.setActualDefaultRingtoneUri(this, types.get(i), uri);
    }

    /**
     * In landscape the theme follows ThemeHelper's light setting; in portrait the dark AppTheme is
     * always used.
     */
    @Override
    protected int getThemeRes()
    {
        return updateNetworkState() ? (ThemeHelper.isLightTheme(this) ? R.style.AppTheme_Light :
                R.style.AppTheme) : R.style.AppTheme;
    }

    /**
     * Wires every view and listener, then loads the song from the intent. If there is none the
     * activity finishes here, before any artwork setup.
     */
    @Override
    protected void setupContent(Bundle savedInstanceState)
    {
        setContentView(R.layout.player);

        setTitle("");

        // Sizing the frame before any artwork is bound keeps the first layout at its final size.
        adjustArtSize(findViewById(R.id.frame));

        // Placeholder for pages without a cover, tinted with the theme's secondary light text
        // colour.
        placeholderDrawable = AppUtils.tintDrawable(this, R.drawable.ve_album,
                AppUtils.getThemeAttrData(this, R.attr.lightTextSecondary));

        artImage = (ImageView)findViewById(R.id.image);

        pager = (ViewPager)findViewById(R.id.pager);
        // Keeps two pages on each side alive so short swipes don't rebuild images.
        pager.setOffscreenPageLimit(2);

        // Turns a settled swipe into a queue change, after wrap pages are swapped for their twins
        // and the page is mapped back to a queue index.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position)
            {
                if (serviceConnected) {
                    // Landing on a wrap page jumps without animation to its twin; that jump fires
                    // this listener again with a real page, and the return stops the wrap page
                    // from being handled as a song. With 3 songs, page 0 jumps to page 3 and page
                    // 4 jumps to page 1.
                    if (adapter.isLooping()) {
                        if (position == 0) {
                            pager.setCurrentItem(adapter.getCount() - 2, false);
                            return;
                        } else if (position == adapter.getCount() - 1) {
                            pager.setCurrentItem(1, false);
                            return;
                        } else {
                            position = position - 1;
                        }
                    }

                    // Page changes made by scrollToPage set pendingPosition first, so they match
                    // here and do not cause a second queue change.
                    if (pendingPosition == -1 || pendingPosition == position)
                        return;

                    // Switch to the newly selected song after 500ms
                    pendingPosition = position;
                    // Only the last swipe within 500 ms takes effect; earlier pending switches are
                    // dropped.
                    handler.removeCallbacksAndMessages(null);
                    final int newPosition = position;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            final QueueController player = getPlayer();

                            if (player != null) {
                                final boolean playing = PlaybackState.isPlayingOrBuffering(player.getState());

                                // Re-submits the current queue with the chosen index, then skips
                                // to position 0 of the new song. Playback resumes only if it was
                                // playing or buffering before the switch.
                                player.addToQueueAt(player.getQueue(), newPosition, player.isActive());
                                player.skipTo(0);
                                if (playing) {
                                    player.play();
                                    AppRater.showRatePromptIfNeeded(PlayerActivity.this);
                                }
                            }
                        }

                    }, 500);

                }
            }
        });

        titleText = (TextView)findViewById(R.id.text1);
        titleText.setSelected(true);
        artistText = (TextView)findViewById(R.id.text2);
        albumText = (TextView)findViewById(R.id.text3);
        trackCounterText = (TextView)findViewById(R.id.text4);
        elapsedText = (TextView)findViewById(R.id.text5);
        durationText = (TextView)findViewById(R.id.text6);

        shuffleButton = (ImageView)findViewById(R.id.button1);
        final ImageView prevButton = (ImageView)findViewById(R.id.button2);
        playButton = (ImageView)findViewById(R.id.button3);
        final ImageView nextButton = (ImageView)findViewById(R.id.button4);
        repeatButton = (ImageView)findViewById(R.id.button5);

        fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setContentDescription(getText(R.string.playing_queue));

        slider = (SliderView)findViewById(R.id.slider);

        // Shows the queue button once, on the first frame. On API 21 and later the show waits one
        // medium animation time so it does not clash with the window enter animation.
        fab.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw()
            {
                // Remove after the first run so it doesn't fire forever
                fab.getViewTreeObserver().removeOnPreDrawListener(this);

                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        fab.show();
                    }
                };

                if (Build.VERSION.SDK_INT < 21)
                    runnable.run();
                else
                    fab.postDelayed(runnable, getResources().getInteger(android.R.integer.config_mediumAnimTime));

                return true;
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // start the queue activity
                Intent intent = new Intent(PlayerActivity.this, QueueActivity.class);
                startActivity(intent);
            }
        });

        // The slider works in whole seconds, while the texts and the player use milliseconds.
        slider.setOnValueChangedListener(new SelectionListener() {
            @Override
            public void onSelected(int value)
            {
                // While dragging, only the label and the accessibility text change; seeking waits
                // for release. Example: value 90 of max 240 gives 90 / 240 * 100 + 0.5 = 38, so
                // the description ends in 38%.
                elapsedText.setText(AppUtils.formatDuration(value * 1000));
                long maxSeconds = slider.getMax();
                // Skips the percentage when the value is above the max, which can happen before
                // setMax runs for a new song.
                if (maxSeconds >= value) {
                    int percent = (int)(value / (float)maxSeconds * 100 + 0.5f);
                    slider.setContentDescription(getString(R.string.seek_bar) + " " + percent + "%");
                }
            }

            // Seeks on release, converting seconds back to milliseconds.
            @Override
            public void onDeselected(int value)
            {
                final QueueController player = getPlayer();

                if (player != null)
                    player.skipTo(value * 1000);
            }
        });

        // All transport icons share these theme colours: the accent as highlight and separate
        // tints for enabled and disabled states.
        int highlight = AppUtils.getThemeAttrData(this, R.attr.colorAccent);
        int normalTint = AppUtils.getThemeAttrData(this, R.attr.buttonNormalTint);
        int disabledTint = AppUtils.getThemeAttrData(this, R.attr.buttonDisabledTint);

        // The play/pause icon is animated; transitionTo later moves it between the two shapes.
        playPauseDrawable = new AnimatedMenuDrawable(normalTint, highlight);
        shuffleOnDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ve_shuffle, getTheme());

        shuffleOnDrawable = new TintedStateDrawable(shuffleOnDrawable, normalTint, highlight);

        shuffleOffDrawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ve_shuffle, getTheme());

        shuffleOffDrawable = new TintedStateDrawable(shuffleOffDrawable, disabledTint, highlight);
        // The off states of shuffle and repeat use the disabled tint and alpha 153 of 255, so they
        // read as dimmer than the on states.
        shuffleOffDrawable.setAlpha(153);

        repeatOffDrawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ve_loop, getTheme());

        repeatOffDrawable = new TintedStateDrawable(repeatOffDrawable, disabledTint, highlight);
        repeatOffDrawable.setAlpha(153);

        repeatOneDrawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ve_loop_one, getTheme());

        repeatOneDrawable = new TintedStateDrawable(repeatOneDrawable, normalTint, highlight);

        repeatAllDrawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ve_loop, getTheme());

        repeatAllDrawable = new TintedStateDrawable(repeatAllDrawable, normalTint, highlight);

        Drawable prevDrawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ve_back, getTheme());

        prevDrawable = new TintedStateDrawable(prevDrawable, normalTint, highlight);

        Drawable nextDrawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ve_next, getTheme());

        nextDrawable = new TintedStateDrawable(nextDrawable, normalTint, highlight);

        shuffleButton.setImageDrawable(shuffleOnDrawable);
        shuffleButton.setContentDescription(getText(R.string.shuffle_on));

        prevButton.setImageDrawable(prevDrawable);
        prevButton.setContentDescription(getString(R.string.previous));

        playButton.setImageDrawable(playPauseDrawable);
        playButton.setContentDescription(getText(R.string.play));

        nextButton.setImageDrawable(nextDrawable);
        nextButton.setContentDescription(getString(R.string.next));

        repeatButton.setImageDrawable(repeatAllDrawable);
        repeatButton.setContentDescription(getText(R.string.repeat_all));

        // Toggles shuffle through the controller, which reports shuffle state as isActive(). A
        // snapshot copy of the queue is edited so the controller's own list is not changed in
        // place.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final QueueController player = getPlayer();
                if (player != null) {
                    final boolean isShuffled = player.isActive();
                    List<Song> queue = new ArrayList<>(player.getQueue());
                    // Index of the playing song, used to keep that song current across the
                    // reorder.
                    int position = player.getQueueIndex();

                    // The song currently playing
                    Song song = position >= 0 && position < queue.size() ? queue.get(position) : null;

                    if (isShuffled) {
                        // Restore the saved order if there is one, otherwise sort the queue
                        List<Song> unshuffledQueue = PlayQueueUtils.songsByIds(queue, player.getQueueIds());
                        // When no saved id order matches the queue, the queue is sorted by title
                        // instead, and the current song keeps playing at its new index.
                        if (unshuffledQueue != null) {
                            player.addToQueueAt(unshuffledQueue, unshuffledQueue.indexOf(song), false);
                        } else {
                            Collections.sort(queue, MediaComparators.songTitleComparator);
                            player.addToQueueAt(queue, queue.indexOf(song), false);
                        }

                        shuffleButton.setImageDrawable(shuffleOffDrawable);
                        shuffleButton.setContentDescription(getText(R.string.shuffle_off));
                        Toast.makeText(PlayerActivity.this, R.string.shuffle_off, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // Keep the unshuffled queue in player
                        player.setQueueIds(PlayQueueUtils.toIds(queue));

                        // Shuffle the rest and keep the playing song first
                        if (song != null)
                            queue.remove(song);

                        // The current song is taken out before shuffling and put back at index 0,
                        // so playback continues with it as the first entry.
                        Collections.shuffle(queue);

                        if (song != null)
                            queue.add(0, song);

                        // The third argument marks the new queue as shuffled.
                        player.addToQueueAt(queue, 0, true);

                        shuffleButton.setImageDrawable(shuffleOnDrawable);
                        shuffleButton.setContentDescription(getText(R.string.shuffle_on));
                        Toast.makeText(PlayerActivity.this, R.string.shuffle_on, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final QueueController player = getPlayer();
                if (player != null) {
                    player.previous();
                    AppRater.showRatePromptIfNeeded(PlayerActivity.this);
                }
            }
        });

        // Holding previous seeks backwards in growing steps instead of skipping tracks; nothing
        // happens until a position and a song are known.
        prevButton.setOnTouchListener(new RepeatingTouchListener(400, 600) {
            @Override
            public void onRepeat(int repeatCount)
            {
                final QueueController player = getPlayer();
                if (player != null && position >= 0 && song != null) {
                    int delta = getSeekIncrement(repeatCount);
                    // Example: position 62000 with repeat count 7 moves back 10000 to 52000;
                    // results below zero are clamped to 0.
                    position -= delta;

                    if (position < 0)
                        position = 0;

                    player.skipTo((int)position);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try {
                    final QueueController player = getPlayer();
                    if (player != null) {
                        if (PlaybackState.isPlayingOrBuffering(player.getState())) {
                            player.pause();
                        } else {
                            player.play();
                            AppRater.showRatePromptIfNeeded(PlayerActivity.this);
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.showErrorById(PlayerActivity.this, R.string.operation_failed, e, true);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final QueueController player = getPlayer();
                if (player != null) {
                    player.next();
                    AppRater.showRatePromptIfNeeded(PlayerActivity.this);
                }
            }
        });

        // Holding next seeks forward with the same growing steps, clamped to the song duration.
        nextButton.setOnTouchListener(new RepeatingTouchListener(400, 600) {
            @Override
            public void onRepeat(int repeatCount)
            {
                final QueueController player = getPlayer();
                if (player != null && position >= 0 && song != null) {
                    int delta = getSeekIncrement(repeatCount);
                    position += delta;

                    if (position > song.duration)
                        position = (int)song.duration;

                    player.skipTo((int)position);
                }
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final QueueController player = getPlayer();
                if (player != null) {
                    // The repeat mode comes from getPlayQueue() and its next() gives the following
                    // mode in its cycle; the button and toast follow the new mode.
                    final RepeatMode mode = player.getPlayQueue().next();
                    player.setPlayQueue(mode);
                    updateRepeatButton(mode);

                    Toast.makeText(PlayerActivity.this, mode.getLabelResId(), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        fab.setImageDrawable(VectorDrawableCompat.create(
                getResources(), R.drawable.ve_queue, getTheme()));

        // Lyrics are cleared and the panel hidden until LyricsLoadTask returns for the current
        // song.
        lyrics = null;

        lyricsPanel = findViewById(R.id.lyricsPanel);
        lyricsPanel.setVisibility(View.GONE);
        lyricsView = (TextView)findViewById(R.id.lyrics);

        // The lyrics view is made focusable and clickable so it receives the touch stream the
        // double-tap detector needs.
        lyricsView.setFocusable(true);
        lyricsView.setFocusableInTouchMode(true);
        lyricsView.setClickable(true);
        // Double tap shows or hides the lyrics panel, the same action as the lyrics menu item.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                toggleLyrics();

                return true;
            }
        });

        // A double tap on the artwork or the lyrics toggles the lyrics
        pager.setOnTouchListener(this);
        lyricsView.setOnTouchListener(this);

        // Loading the song also fills the header texts through updateDrawerHeader before the
        // artwork is set up.
        final Song song = loadIntentSong(getIntent());

        if (song == null) {
            // No song to be displayed, exit immediately
            finish();
        } else {
            initArtwork(song);
        }
    }

    /**
     * Reloads or clears cover art on pager children that carry a Song tag, depending on
     * isShowArtwork(); the placeholder is used when artwork is off.
     */
    @Override
    protected void refreshArtwork()
    {
        super.refreshArtwork();
        if (pager != null) {
            for (int i = 0, size = pager.getChildCount(); i < size; i++) {
                View child = pager.getChildAt(i);
                // Only children tagged with a Song are touched; other views in the pager are left
                // as they are.
                if (child instanceof ImageView && child.getTag() instanceof Song) {
                    final ImageView imageView = (ImageView)child;
                    if (isShowArtwork()) {
                        final Song song = (Song)child.getTag();
                        Album theAlbum = album != null && album.id == song.albumId ? album : null;
                        imageLoader.loadSong(song, theAlbum, null, imageView, placeholderDrawable, false);
                    } else {
                        imageView.setImageDrawable(placeholderDrawable);
                    }
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen and finishes a ringtone change that was
     * waiting for that permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 1012 is the request code requestWriteSettings starts that screen with.
        if (requestCode == 1012) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pendingRingtone != null) {
                // With permission granted the ringtone is set and the pending request cleared,
                // even when setting it throws.
                if (Settings.System.canWrite(this)) {
                    try {
                        setRingtone(pendingRingtone.first, pendingRingtone.second);
                    } catch (Throwable e) {
                        AppUtils.showErrorById(this, R.string.operation_failed, e, true);
                    }
                    pendingRingtone = null;
                } else {
                    try {
                        // Without permission a snackbar offers to open the settings again. The
                        // pending request stays while that action is taken and is dropped on any
                        // other dismissal.
                        Snackbar.make(playButton, R.string.permission_required, Snackbar.LENGTH_LONG)
                                .setAction(R.string.edit, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        requestWriteSettings();
                                    }
                                }).addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

                            @Override
                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                // 1: dismissed through the action
                                if (event != 1)
                                    pendingRingtone = null;
                            }

                        }).show();
                    } catch (Throwable e) {
                        // If the snackbar cannot be shown, the failure is logged and the pending
                        // request dropped so it is not retried later.
                        AppLog.logException(e);
                        pendingRingtone = null;
                    }
                }
            }
        }
    }

    /**
     * When this screen is the task root, back opens the main screen instead of leaving the app;
     * otherwise exitPlayer runs, which may play the shared artwork animation.
     */
    @Override
    public void onBackPressed()
    {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            exitPlayer();
        }
    }

    /**
     * Builds the menu in code; favourite, share and lyrics are always on the action bar, and the
     * rest go to the overflow.
     */
    @SuppressLint("PrivateResource")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuItem favItem = menu.add(
                Menu.NONE, R.id.menu_favorite, Menu.NONE, R.string.add_to_favorites);
        favItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        int resId;
        // The favourite icon reflects the database state for the current song path;
        // onOptionsItemSelected invalidates the menu after a toggle so this runs again.
        if (song != null && FavoritesDao.isFavorite(getDatabaseHelper(), song.path))
            resId = R.drawable.ic_favorite_24dp;
        else
            resId = R.drawable.ic_favorite_border_24dp;

        // In landscape the icons are tinted with the theme's secondary text colour. mutate() gives
        // each drawable its own state so the colour filter does not change other users of the same
        // resource.
        if (updateNetworkState()) {
            int color = AppUtils.getThemeAttrData(this, R.attr.textSecondary);
            Drawable drawable = ContextCompat.getDrawable(this, resId).mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            favItem.setIcon(drawable);
        } else
            favItem.setIcon(resId);

        MenuItem shareItem = menu.add(Menu.NONE, R.id.menu_share, Menu.NONE, R.string.share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Returning null from onCreateActionView keeps the share item from getting the provider's
        // own action view. The intent it shares is set later by closeDrawerIfOpen.
        shareProvider = new ShareActionProvider(this) {
            @Override
            public View onCreateActionView()
            {
                return null;
            }
        };

        if (updateNetworkState()) {
            int color = AppUtils.getThemeAttrData(this, R.attr.textSecondary);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_menu_share_mtrl_alpha).mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            shareItem.setIcon(drawable);
        } else
            shareItem.setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha);


        MenuItemCompat.setActionProvider(shareItem, shareProvider);

        MenuItem lyricsItem = menu.add(Menu.NONE, R.id.menu_lyrics, Menu.NONE, R.string.lyrics);
        lyricsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (updateNetworkState()) {
            int color = AppUtils.getThemeAttrData(this, R.attr.textSecondary);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_lyrics_24dp).mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            lyricsItem.setIcon(drawable);
        } else
            lyricsItem.setIcon(R.drawable.ic_lyrics_24dp);

        MenuItem item = menu.add(Menu.NONE, R.id.menu_artist, Menu.NONE, R.string.artist_uppercase);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        item = menu.add(Menu.NONE, R.id.menu_album, Menu.NONE, R.string.album_uppercase);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        item = menu.add(Menu.NONE, R.id.add2playlist, Menu.NONE, R.string.add_to_playlist);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        item = menu.add(Menu.NONE, R.id.menu_edit_tag, Menu.NONE, R.string.edit_tags);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        item = menu.add(Menu.NONE, R.id.menu_set_as, Menu.NONE, R.string.set_as);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        item = menu.add(Menu.NONE, R.id.delete, Menu.NONE, R.string.delete);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    /**
     * A new intent for this running screen swaps in its song without recreating the activity.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        loadIntentSong(intent);
    }

    /**
     * Every menu action that needs a song does nothing while no song is shown; the home button
     * goes through onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_set_as) {
            if (song != null) {
                // The dialog returns the chosen ringtone types and the song URI to apply them to.
                SetAsDialog dialog = new SetAsDialog(this, song, new SetAsDialog.ResultCallback() {
                    @Override
                    public void onResult(IntList actions, Uri uri)
                    {
                        pendingRingtone = null;

                        // Before Android M no runtime grant is needed, so the ringtone is set at
                        // once.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            setRingtone(actions, uri);
                        } else {
                            if (Settings.System.canWrite(PlayerActivity.this)) {
                                setRingtone(actions, uri);
                            } else {
                                // Without the grant the request is kept in pendingRingtone so
                                // onActivityResult can finish it when the user returns.
                                requestWriteSettings();
                                pendingRingtone = new Pair<>(actions, uri);
                            }
                        }
                    }
                });
                dialog.show();
            }
        } else if (id == R.id.menu_favorite) {
            // Toggles the favourite flag stored against the song path.
            if (song != null) {
                if (FavoritesDao.isFavorite(getDatabaseHelper(), song.path)) {
                    FavoritesDao.removeFavorite(getDatabaseHelper(), song.path);
                    Toast.makeText(this, R.string.removed_from_favorites, Toast.LENGTH_LONG).show();
                } else {
                    FavoritesDao.addFavorite(getDatabaseHelper(), song.path);
                    Toast.makeText(this, R.string.added_to_favorites, Toast.LENGTH_LONG).show();
                }

                // Rebuilds the menu so the favourite icon switches between filled and outline.
                supportInvalidateOptionsMenu();
            }
        } else if (id == R.id.menu_edit_tag) {
            if (song != null) {
                Intent intent = new Intent(this, TagSongActivity.class);
                intent.putExtra("song", song);
                startActivity(intent);
            }
        } else if (id == R.id.menu_album) {
            if (song != null) {
                // Looks up the song's album off the main thread and opens the album screen only if
                // one was found.
                MediaLoaders.AlbumLoader loader = new MediaLoaders.AlbumLoader(this, song, new MediaLoaders.AlbumSongListener() {
                    @Override
                    public void onAlbumSongSelected(Album selected, Song song)
                    {
                        if (selected != null) {
                            Intent intent = new Intent(PlayerActivity.this, AlbumActivity.class);
                            intent.putExtra("album", selected);
                            startActivity(intent);
                        }
                    }
                }, 9);
                loader.executeOnExecutor(ThreadPools.serialExecutor);
            }
        } else if (id == R.id.menu_artist) {
            if (song != null) {
                // Loads the artist by id on the serial executor and opens the artist screen only
                // when a result comes back.
                new MediaLoaders.ArtistLoader(this, song.artistId, 9) {
                    @Override
                    protected void onArtistLoaded(Artist artist)
                    {
                        if (artist != null) {
                            Intent intent = new Intent(PlayerActivity.this, ArtistActivity.class);
                            intent.putExtra("artist", artist);
                            startActivity(intent);
                        }
                    }
                }.executeOnExecutor(ThreadPools.serialExecutor);
            }
        } else if (id == R.id.menu_lyrics) {
            toggleLyrics();
        } else if (id == R.id.add2playlist) {
            if (song != null) {
                // The playlist dialog takes a list, so the single song is wrapped in one.
                List<Song> songs = new ArrayList<>(1);
                songs.add(song);
                AddToPlaylistDialog dialog = new AddToPlaylistDialog(this, songs, song.title);
                dialog.show();
            }
        } else if (id == R.id.delete) {
            if (song != null) {
                final List<Song> songs = new ArrayList<>(1);
                songs.add(song);
                DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, songs,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The song chosen when the dialog opened is used, so a song change
                                // before or during the delete does not change what the library removes.
                                final Song theSong = songs.get(0);

                                // The task receives the songs the confirm dialog holds.
                                DeleteSongsTask task = new DeleteSongsTask(PlayerActivity.this,
                                        ((DeleteConfirmDialog)dialog).getSongs()) {
                                    @Override
                                    protected void onPrepareDelete(ContentResolver cr)
                                    {
                                        // Removes the song's library entry before the delete, with
                                        // the resolver the task passes in.
                                        if (cr != null)
                                            MediaLibrary.deleteSong(cr, theSong);
                                    }

                                    @Override
                                    protected void onResult(Object result)
                                    {
                                    }

                                    @Override
                                    protected void onPreExecute()
                                    {
                                        // Runs before the delete so playback moves off the song
                                        // first. With more songs in the queue it skips to the next
                                        // one; with only this song the screen closes.
                                        final QueueController player = getPlayer();
                                        if (player != null) {
                                            if (player.getQueue().size() > 1) {
                                                // play the next song
                                                player.next();
                                                player.addToQueue(this.songs);
                                            } else {
                                                // It's the only song in play queue, so quit immediately
                                                player.addToQueue(this.songs);
                                                finish();
                                            }
                                        }
                                    }
                                };
                                task.executeOnExecutor(ThreadPools.serialExecutor);
                            }
                        });
                dialog.show();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Refreshes menu state each time the menu is shown: set-as needs a song and lyrics shows only
     * when text was found.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Also refreshes the share intent so sharing always targets the song currently shown.
        closeDrawerIfOpen();

        MenuItem item = menu.findItem(R.id.menu_set_as);
        if (item != null) {
            item.setEnabled(song != null);
        }

        item = menu.findItem(R.id.menu_lyrics);
        if (item != null) {
            item.setVisible(!TextUtils.isEmpty(lyrics));
        }

        return true;
    }

    /**
     * Song-change events update the shown song and the track counter, which is 1-based: index 2 of
     * 12 shows 3/12.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onSongsLoaded(SongChangedEvent e)
    {
        super.onSongsLoaded(e);

        updateDrawerHeader(e.album, e.song);
        trackCounterText.setText(String.format("%d/%d", e.index + 1, e.count));
    }

    /**
     * Playback-state events update the stored position, the slider while it is not being dragged,
     * and the play button.
     */
    @Override
    public void onPlaylistLoaded(PlayStateEvent e)
    {
        super.onPlaylistLoaded(e);

        // Stored even while dragging so the seek repeat listeners start from the latest position.
        position = e.position;

        // Update the progress unless the slider is being dragged
        if (!slider.isTouching() && e.position != -1) {
            elapsedText.setText(AppUtils.formatDuration(e.position));
            // Position is in milliseconds and the slider in seconds. Example: 95500 ms sets the
            // slider to 95, and with max 240 s the percent is 95500 / 240000 * 100 + 0.5, which
            // gives 40.
            slider.setValue((int)(e.position / 1000));
            int maxSeconds = slider.getMax();
            // maxMills is computed as an int product and then widened to long.
            long maxMills = maxSeconds * 1000;
            if (maxMills >= e.position) {
                int percent = (int)((float)(e.position) / maxMills * 100 + 0.5f);
                slider.setContentDescription(getString(R.string.seek_bar) + " " + percent + "%");
            }
        }

        // The icon animates only when the playing state flips, not on every position update.
        boolean current = PlaybackState.isPlayingOrBuffering(e.state);
        if (current != isPlaying) {
            isPlaying = current;
            playPauseDrawable.transitionTo(true, new AnimatedMenuDrawable.ShouldAnimate() {
                @Override
                public boolean shouldAnimate()
                {
                    return isPlaying == playPauseDrawable.isExpanded();
                }
            });

            playButton.setContentDescription(isPlaying ? getText(R.string.pause) : getText(R.string.play));
        }
    }

    /**
     * Once the controller is available: plays a song waiting from a VIEW intent, syncs the
     * shuffle, repeat and play button states, then builds or refreshes the pager from the queue.
     */
    @Override
    public void onServiceConnected(ComponentName cn, IBinder service)
    {
        super.onServiceConnected(cn, service);

        final QueueController player = getPlayer();
        if (player != null) {
            // The song from a VIEW intent is played here because it cannot be queued before the
            // service is bound.
            if (pendingSong != null) {
                List<Song> songs = new ArrayList<>();
                songs.add(pendingSong);
                PlayQueueUtils.playSongFrom(this, songs, pendingSong);
                pendingSong = null;
            }

            final int queuePosition = player.getQueueIndex();
            // An empty queue leaves nothing to show, so the screen closes.
            if (queuePosition == -1) {
                finish();
            } else {
                shuffleButton.setImageDrawable(player.isActive() ? shuffleOnDrawable : shuffleOffDrawable);
                shuffleButton.setContentDescription(
                        player.isActive() ? getText(R.string.shuffle_on) : getText(R.string.shuffle_off));

                updateRepeatButton(player.getPlayQueue());

                final boolean newIsPlaying = PlaybackState.isPlayingOrBuffering(player.getState());
                isPlaying = newIsPlaying;
                // false passes a different first argument than the state-event path, for this
                // initial sync.
                playPauseDrawable.transitionTo(false, new AnimatedMenuDrawable.ShouldAnimate() {
                    @Override
                    public boolean shouldAnimate()
                    {
                        return isPlaying == playPauseDrawable.isExpanded();
                    }
                });
                playButton.setContentDescription(isPlaying ? getText(R.string.pause) : getText(R.string.play));

                // The first connection creates the adapter; later reconnections replace its songs
                // and notify the pager.
                if (adapter == null) {
                    // Initialize the viewpager
                    adapter = new SongPagerAdapter(new ArrayList<>(player.getQueue()));

                    // pendingPosition is set before scrolling so the page listener treats the
                    // scroll as already handled.
                    pendingPosition = queuePosition;
                    if (pager != null) {
                        pager.setAdapter(adapter);
                        scrollToPage(pendingPosition);
                    }
                } else {
                    // Update the viewpager
                    adapter.setSongs(new ArrayList<>(player.getQueue()));
                    adapter.notifyDataSetChanged();
                    pendingPosition = queuePosition;
                    if (pager != null)
                        scrollToPage(pendingPosition);
                }

                // Set last, so page selections fired by the setup above do not change the queue.
                serviceConnected = true;
            }
        }
    }

    /**
     * After a disconnect, swipes stop changing songs until the next successful connection.
     */
    @Override
    public void onServiceDisconnected(ComponentName cn)
    {
        super.onServiceDisconnected(cn);
        serviceConnected = false;
    }


    /**
     * Shared by the pager and the lyrics view. It returns whether the gesture detector consumed
     * the event, so touches it does not consume still reach the pager's own swipe handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        return gestureDetector != null && gestureDetector.onTouchEvent(event);
    }

    /**
     * Maps each repeat mode to its icon and accessibility text; modes not listed leave the button
     * unchanged.
     */
    private void updateRepeatButton(final RepeatMode mode)
    {
        switch (mode) {
            case REPEAT_ALL:
                repeatButton.setImageDrawable(repeatAllDrawable);
                repeatButton.setContentDescription(getText(R.string.repeat_all));
                break;
            case REPEAT_NONE:
                repeatButton.setImageDrawable(repeatOffDrawable);
                repeatButton.setContentDescription(getText(R.string.repeat_off));
                break;
            case REPEAT_ONE:
                repeatButton.setImageDrawable(repeatOneDrawable);
                repeatButton.setContentDescription(getText(R.string.repeat_one));
                break;
            default:
                break;
        }
    }

    /**
     * In portrait, sizes the artwork frame in pixels from the screen size in dp. It is a square of
     * the screen width when the space left after the minimum content height allows one, otherwise
     * full width by the remaining height; landscape keeps the layout's own size.
     */
    private void adjustArtSize(View imageFrame)
    {
        final Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            int screenWidth = configuration.screenWidthDp;
            int screenHeight = configuration.screenHeightDp;

            float scaleDensity = getResources().getDisplayMetrics().density;
            // The dimension resource is in pixels, so dividing by density and rounding gives dp to
            // compare with screenWidthDp.
            int contentHeight = (int)(getResources().getDimension(R.dimen.portrait_min_content_height) /
                    scaleDensity + 0.5);
            // Before KitKat another 25 dp is reserved below the artwork.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                contentHeight += 25;

            // Example: 360 by 640 dp with 250 dp of content leaves 390 dp, at least the width, so
            // the frame is 360 dp square; at density 3 that is 1080 by 1080 px.
            if (screenHeight - contentHeight >= screenWidth) {
                // the width is limited
                imageFrame.getLayoutParams().width = (int)(screenWidth * scaleDensity + 0.5);
                imageFrame.getLayoutParams().height = (int)(screenWidth * scaleDensity + 0.5);
            } else {
                // Otherwise the height is what remains after the content: a 360 by 560 dp screen
                // with 250 dp of content gives 360 by 310 dp.
                imageFrame.getLayoutParams().width = (int)(screenWidth * scaleDensity + 0.5);
                imageFrame.getLayoutParams().height = (int)((screenHeight - contentHeight) * scaleDensity + 0.5);
            }
        }
    }

    /**
     * Applies a song to the header. A different song id resets the texts, slider, pager page and
     * lyrics, then starts a lyrics load; the same id with changed title, album or artist only
     * updates the texts. A null song is ignored.
     */
    private void updateDrawerHeader(Album album, Song song)
    {
        if (song != null) {
            // The album is replaced on every non-null song, even when the song itself is
            // unchanged.
            this.album = album;

            // Changes are detected by id, so a new object for the same song does not reset
            // progress or reload lyrics.
            if (this.song == null || song.id != this.song.id) {
                this.song = song;

                titleText.setText(song.title);
                artistText.setText("<unknown>".equals(song.artist) ? getString(R.string.unknown_artist) : song.artist);
                durationText.setText(AppUtils.formatDuration(song.duration));
                elapsedText.setText(AppUtils.formatDuration(0));
                // The slider max is the duration in whole seconds: 245300 ms gives 245.
                slider.setMax((int)(song.duration / 1000));
                slider.setValue(0);
                slider.setContentDescription(getString(R.string.seek_bar) + " 0%");
                albumText.setText(song.album);

                // Skipped until the adapter exists; onServiceConnected scrolls the pager itself
                // when it creates it.
                if (adapter != null && pager != null) {
                    pendingPosition = adapter.positionOf(song);
                    scrollToPage(pendingPosition);
                }

                // Old lyrics are dropped right away so the menu does not show them for the new
                // song while the new load runs.
                lyrics = null;
                lyricsView.setText("");
                lyricsPanel.setVisibility(View.GONE);
                closeDrawerIfOpen();
                supportInvalidateOptionsMenu();
                // The task checks the path when it finishes, so a result for a song that is no
                // longer shown is thrown away.
                new LyricsLoadTask(this.song.path).executeOnExecutor(ThreadPools.serialExecutor);
            } else {
                if (!TextUtils.equals(song.title, this.song.title) || !TextUtils.equals(song.album, this.song.album) ||
                        !TextUtils.equals(song.artist, this.song.artist)) {
                    this.song = song;
                    titleText.setText(song.title);
                    artistText.setText("<unknown>".equals(song.artist) ? getString(R.string.unknown_artist) : song.artist);
                    albumText.setText(song.album);
                }
            }
        }
    }

    /**
     * Decides between a shared-element enter animation on the single artwork image and showing the
     * pager directly, and sets useSharedTransition to match.
     */
    private void initArtwork(final Song song)
    {
        // An album from the intent replaces the one loadIntentSong may have set.
        final Album theAlbum = getIntent().getParcelableExtra("album");
        if (theAlbum != null)
            this.album = theAlbum;

        final Configuration configuration = getResources().getConfiguration();

        // Tries the song's own cached cover first, then the intent album's cover.
        Bitmap cover = imageLoader.getSongBitmap(song);

        if (cover == null) {
            cover = imageLoader.getAlbumBitmap(theAlbum, false);
        }

        // The shared animation needs a cover and the same orientation as the launching screen,
        // which passes its own in the orientation extra; without that extra the result is always
        // false.
        useSharedTransition = cover != null && getIntent().getIntExtra("orientation", -1) == configuration.orientation;

        // The transition also needs API 21 or later and an album, whose id forms the transition
        // name.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && useSharedTransition && theAlbum != null) {
            artImage.setImageBitmap(cover);

            TransitionSet sharedTransition = new TransitionSet();
            sharedTransition.addTransition(new ChangeBounds());
            sharedTransition.addTransition(new ChangeImageTransform());
            sharedTransition.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            sharedTransition.addTarget(artImage);

            getWindow().setSharedElementEnterTransition(sharedTransition);
            artImage.setTransitionName("shared_playback_image_" + theAlbum.id);
            // The window enter animation waits until the artwork image has been laid out.
            ActivityCompat.postponeEnterTransition(this);
        } else {
            useSharedTransition = false;
        }

        // During the animation the pager is hidden and the single image is shown; the pre-draw
        // listener starts the postponed animation on the image's first frame.
        if (useSharedTransition) {
            pager.setVisibility(View.GONE);
            artImage.setVisibility(View.VISIBLE);
            artImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw()
                {
                    artImage.getViewTreeObserver().removeOnPreDrawListener(this);

                    // Starts the animation once, then swaps to the pager after twice the medium
                    // animation time, which gives the animation time to finish first.
                    ActivityCompat.startPostponedEnterTransition(PlayerActivity.this);

                    // Switch to the pager after the transition completes
                    artImage.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            pager.setVisibility(View.VISIBLE);
                            artImage.setVisibility(View.GONE);
                        }
                    }, getResources().getInteger(android.R.integer.config_mediumAnimTime) * 2);

                    return true;
                }
            });
        } else {
            // Without the animation the pager is shown at once.
            artImage.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seek step for the hold-to-seek buttons, in milliseconds: repeats 1 to 5 step 5 s, 6 to 10
     * step 10 s, 11 to 20 step 20 s, and beyond that 30 s.
     */
    private int getSeekIncrement(int repeatCount)
    {
        if (repeatCount <= 5)
            return 5 * 1000;
        else if (repeatCount <= 10)
            return 10 * 1000;
        else if (repeatCount <= 20)
            return 20 * 1000;
        else
            return 30 * 1000;
    }

    /**
     * Reads the lyrics field from the song file's tags in the background and publishes it only if
     * the same song is still shown.
     */
    class LyricsLoadTask extends PriorityTask<Void, Void, String>
    {

        private final String path;

        public LyricsLoadTask(String path)
        {
            super(10);
            this.path = path;
        }

        /**
         * Any failure to read or parse the file yields null, which means no lyrics.
         */
        @Override
        protected String runInBackground(Void... params)
        {
            if (path != null) {
                try {
                    // Reads the tag from the local file at the song path; getFirst returns the
                    // first lyrics value in the tag.
                    Tag data = AudioFileIO.read(new File(path)).getTag();
                    if (data != null) {
                        return data.getFirst(FieldKey.LYRICS);
                    }
                } catch (Throwable ignored) {
                }
            }

            return null;
        }

        /**
         * Runs with the result and hides stale ones: a result whose path differs from the shown
         * song is ignored. An empty string is stored as null so the menu item stays hidden.
         */
        @Override
        protected void onPostExecute(String lyrics)
        {
            if (song != null && song.path != null && song.path.equals(path)) {
                PlayerActivity.this.lyrics = TextUtils.isEmpty(lyrics) ? null : lyrics;
                PlayerActivity.this.supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Converts a queue index to a pager page: looping adds one for the leading wrap page, so index
     * 0 is page 1. No animation is used.
     */
    private void scrollToPage(int position)
    {
        if (adapter.isLooping())
            pager.setCurrentItem(position + 1, false);
        else
            pager.setCurrentItem(position, false);
    }

    /**
     * Points the share action at the current song file as an audio stream. Nothing changes while
     * there is no song, no path or no menu yet.
     */
    private void closeDrawerIfOpen()
    {
        if (song != null && song.path != null && shareProvider != null) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(song.path)));
            intent.setType("audio/*");
            shareProvider.setShareIntent(intent);
        }
    }

    /**
     * Returns true only in landscape; callers use it to choose the theme and the menu icon tint.
     */
    private boolean updateNetworkState()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Opens the system write-settings screen for this app on Android M and later; the result
     * returns to onActivityResult under request code 1012.
     */
    private void requestWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // Starting the screen can fail when no activity handles the action, so the error
                // is shown instead of crashing.
                startActivityForResult(intent, 1012);
            } catch (Throwable e) {
                AppUtils.showErrorById(this, R.string.operation_failed, e, true);
            }
        }
    }

    /**
     * Shows or hides the lyrics panel. Text is set only when showing and cleared when hiding, and
     * nothing happens when there are no lyrics to show.
     */
    private void toggleLyrics()
    {
        if (lyricsPanel != null && lyricsView != null) {
            if (lyricsPanel.getVisibility() == View.VISIBLE) {
                lyricsView.setText("");
                lyricsPanel.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(lyrics)) {
                try {
                    // Text that contains anything shaped like a tag is rendered as HTML; otherwise
                    // plain text is used.
                    if (isHtml(lyrics)) {
                        lyricsView.setText(Html.fromHtml(lyrics));
                    } else {
                        String text = lyrics;
                        // Line endings are normalised so CRLF and lone CR both become one line
                        // break: "a\r\nb\rc" becomes three lines.
                        text = text.replace("\r\n", "\n");
                        text = text.replace("\r", "\n");
                        lyricsView.setText(text);
                    }
                } catch (Throwable e) {
                    // If formatting throws, the raw text is shown so the panel still opens.
                    Crashlytics.logException(e);
                    lyricsView.setText(lyrics);
                }
                lyricsPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reports whether the text has at least one tag-like span. "a <b>x</b>" matches, while "a < b"
     * does not because no closing bracket follows.
     */
    private boolean isHtml(String lyrics)
    {
        if (TextUtils.isEmpty(lyrics))
            return false;

        // DOTALL lets the surrounding wildcards cross line breaks, so a tag anywhere in multi-line
        // text counts.
        if (lyricsTagPattern == null)
            lyricsTagPattern = Pattern.compile(".*<[^>]+>.*", Pattern.DOTALL);

        Matcher matcher = lyricsTagPattern.matcher(lyrics);
        return matcher.matches();
    }

    /**
     * Resolves the song to show from an intent, passes it and its album to updateDrawerHeader, and
     * returns it; null means nothing can be shown.
     */
    private Song loadIntentSong(Intent intent)
    {
        Song song;
        Album theAlbum;

        // A VIEW intent without data gives no song.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() != null) {
                // Song is from a view intent
                Uri uri = intent.getData();
                // A URI known to the media library becomes that library song; otherwise the file's
                // own metadata is read.
                song = MediaLibrary.querySongByUri(getContentResolver(), uri);

                if (song == null) {
                    MediaMetadataRetriever retriever = null;
                    try {
                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(this, uri);

                        song = new Song();
                        // A song built from metadata is marked as outside the library.
                        song.inLibrary = false;

                        // For file URIs the decoded file path is stored; other schemes keep the
                        // whole decoded URI string.
                        song.path = "file".equals(uri.getScheme()) ? Uri.decode(uri.getPath()) : Uri.decode(uri.toString());

                        song.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        if (song.title == null)
                            song.title = uri.getLastPathSegment(); // Fall back to the last path segment

                        String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (dur != null)
                            song.duration = Long.parseLong(dur);

                        // The current time serves as the song, album and artist id, so the three
                        // ids share one value for this song.
                        long id = System.currentTimeMillis();
                        song.albumId = id;

                        song.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        if (song.artist == null)
                            song.artist = "<unknown>";

                        song.artistId = id; // Artist ID
                        song.id = id; // Song ID

                        song.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        if (song.album == null)
                            song.album = "<unknown>";

                        // Create a dummy album
                        theAlbum = new Album();
                        theAlbum.id = song.albumId;
                        theAlbum.name = song.album;
                        theAlbum.artist = song.artist;
                        theAlbum.artistId = song.artistId;
                    } catch (Exception ignore) {
                        song = null;
                        theAlbum = null;
                    } finally {
                        try {
                            if (retriever != null)
                                retriever.release();
                        } catch (IOException ignore) {
                            // release() declares IOException from SDK 29 on; nothing is left to free.
                        }
                    }

                    // A file URI that was not in the library is also sent to the media scanner.
                    if ("file".equals(uri.getScheme())) {
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(scanIntent);
                    }
                } else {
                    theAlbum = null;
                }

                // Held for onServiceConnected to play; null when the URI could not be read.
                pendingSong = song;

                // Store the song in the intent and clear the view action and data
                intent.putExtra("song", song);
                // The song moves into the extras and the VIEW action and data are cleared, so a
                // later reload of this intent takes the extras branch and does not resolve the URI
                // again.
                intent.setAction(null);
                intent.setData(null);
            } else {
                theAlbum = null;
                song = null;
            }
        } else {
            // Other intents carry the song and album as parcelable extras.
            song = intent.getParcelableExtra("song");
            theAlbum = intent.getParcelableExtra("album");
        }

        updateDrawerHeader(theAlbum, song);

        return song;
    }

    /**
     * Leaves the player, playing the reverse shared artwork animation only when the enter used it,
     * a cover is cached, the player exists and playback is not stopped; every other case simply
     * finishes.
     */
    private void exitPlayer()
    {
        if (useSharedTransition) {
            final QueueController player = getPlayer();
            Bitmap cover = imageLoader.getSongBitmap(song);
            if (cover == null)
                cover = imageLoader.getAlbumBitmap(album, false);

            if (cover != null && player != null) {
                PlaybackState state = player.getState();
                // For the reverse animation the single image replaces the pager and the queue
                // button is hidden.
                if (state != PlaybackState.STATE_STOPPED) {
                    artImage.setImageBitmap(cover);
                    artImage.setVisibility(View.VISIBLE);
                    pager.setVisibility(View.GONE);
                    fab.setVisibility(View.GONE);

                    // The service is unbound before the animated finish.
                    unbindMusicService();
                    ActivityCompat.finishAfterTransition(this);
                } else {
                    finish();
                }
            } else
                finish();
        } else {
            finish();
        }
    }

}
