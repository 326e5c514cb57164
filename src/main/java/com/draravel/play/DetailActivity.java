/*
 * Hosts a detail screen whose list shows an inflated header (image, three text lines, a category
 * title and a shuffle button) as its first row, and fades or slides that header as the list
 * scrolls. Subclasses call this setupContent and then inflateHeader from their own setupContent;
 * inflateHeader fills the header through bindHeader and, when that reports a shared image, holds
 * the enter transition until the image is first drawn. refreshHeader runs on scroll, on scroll
 * settle and in short bursts after layout changes, and derives every fade and the button's state
 * from the header's window position. Play-state events update playingId and playState and notify
 * the subclass through closeDrawerIfOpen.
 */
package com.draravel.play;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import unnamed.R;
import unnamed.Callback;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.PlaybackState;
import unnamed.PlayStateEvent;
import unnamed.SongChangedEvent;

public abstract class DetailActivity extends MusicActivity implements Callback {
    /**
     * Starts as none with id -1, so the first real song id always differs and passes
     * updatePlayState's change check.
     */
    protected PlaybackState playState = PlaybackState.STATE_NONE;
    protected long playingId = -1;

    protected RecyclerView recyclerView;
    protected TextView text1;
    protected TextView text2;
    protected TextView text3;
    protected TextView categoryTitle;
    protected ImageView imageView;
    protected LayoutInflater inflater;
    protected View contentView;
    /**
     * Assigned only in inflateHeader, so refreshHeader, updateFabVisibility and showFab need
     * inflateHeader to have run first.
     */
    private FloatingActionButton fab;
    // shared element transition flag
    private boolean useSharedTransition = false;

    private View shadowView;
    private View headerView;
    private View infoView;
    private TextView toolbarTitle;

    /**
     * Stays true while the header has scrolled less than half its height; exitActivity only plays
     * the reverse shared transition while it is true.
     */
    private boolean headerVisible = true;
    /**
     * Records whether the button was last shown, so show and hide animations run only when this
     * state changes.
     */
    private boolean fabVisible = true;

    /**
     * Both arrays are reused by every refreshHeader call, so scrolling does not allocate on each
     * frame.
     */
    private int[] headerLocation = new int[2];
    private int[] parentLocation = new int[2];

    /**
     * True from the start of a drag until the list is idle; while it is true, the layout-change
     * refresh loop stops rescheduling itself.
     */
    private boolean scrolling = false;

    @Override
    public final void onSongsLoaded(SongChangedEvent event) {
        super.onSongsLoaded(event);
        updatePlayState(event.song.id, playState);
    }

    @Override
    public final void onPlaylistLoaded(PlayStateEvent event) {
        super.onPlaylistLoaded(event);
        updatePlayState(playingId, event.state);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.details);
        setTitle("");

        inflater = LayoutInflater.from(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = AppUtils.createLinearLayoutManager(this);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        recyclerView.setVerticalScrollBarEnabled(true);

        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A drag marks scrolling and gives subclasses the onScrollStarted hook.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolling = true;
                    onScrollStarted();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onScrollSettled();
                    if (AppLog.debugEnabled) {
                        AppLog.logInfo("Header refresh when settled.");
                    }
                    refreshHeader();
                    scrolling = false;
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only vertical movement changes the header's position, so horizontal-only
                // callbacks are ignored.
                if (dy != 0) {
                    if (AppLog.debugEnabled) {
                        AppLog.logInfo("Header refresh when scroll.");
                    }
                    refreshHeader();
                }
            }
        });

        // refreshHeader sets the alpha of this shadow without a null check, so the layout must
        // provide it.
        shadowView = findViewById(R.id.shadow);

    }

    protected int getHeaderLayoutRes() {
        return R.layout.content_header;
    }

    /**
     * Inflates the header without attaching it, because the subclass adapter hands contentView to
     * the list as row 0. The views must be looked up before bindHeader fills them, and
     * setupSharedTransition must follow bindHeader, because it reads the flag that bindHeader
     * returns and may clear it.
     */
    protected final void inflateHeader(ViewGroup parent) {
        contentView = inflater.inflate(getHeaderLayoutRes(), parent, false);
        headerView = contentView.findViewById(R.id.header);
        imageView = (ImageView) contentView.findViewById(R.id.image);
        infoView = contentView.findViewById(R.id.info);

        fab = (FloatingActionButton) contentView.findViewById(R.id.fab);
        fab.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ve_shuffle, getTheme()));
        fab.setContentDescription(getText(R.string.shuffle));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shuffle();
            }
        });

        // set the text views
        text1 = (TextView) contentView.findViewById(R.id.text1);
        text2 = (TextView) contentView.findViewById(R.id.text2);
        text3 = (TextView) contentView.findViewById(R.id.text3);
        categoryTitle = (TextView) contentView.findViewById(R.id.category_title);

        // try to bind this view
        useSharedTransition = bindHeader();

        // do shared transition set up before next step
        setupSharedTransition(imageView);

        // Attaches a layout listener that re-measures the header. With a shared transition it runs
        // only after the medium animation time; otherwise it runs at once.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (contentView != null) {

                    contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                        private int layoutChangeCount;

                        // Each call refreshes and then reposts itself after 40 ms. Once
                        // onLayoutChange resets the counter to 0, there are 16 refreshes and 15
                        // reposts, about 600 ms in all. A drag stops the chain early.
                        private void refreshHeaderLater() {
                            if (!scrolling) {
                                if (AppLog.debugEnabled) {
                                    AppLog.logInfo("Header refresh when layout change.");
                                }
                                refreshHeader();

                                layoutChangeCount++;
                                if (layoutChangeCount <= 15 && contentView != null) {
                                    contentView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshHeaderLater();
                                        }
                                    }, 40);
                                }
                            }
                        }

                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Resetting the shared counter restarts the whole follow-up window on
                            // every layout change, even while an earlier chain is still pending.
                            layoutChangeCount = 0;
                            refreshHeaderLater();
                        }
                    });

                }
            }
        };

        // delay show transition
        if (useSharedTransition) {
            // The listener removes itself, so it fires once, on the first frame after the image is
            // laid out. It then starts the postponed enter transition and returns true so that
            // frame is drawn.
            imageView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                            ActivityCompat.startPostponedEnterTransition(DetailActivity.this);
                            return true;
                        }
                    });
            imageView.postDelayed(task, getResources().getInteger(android.R.integer.config_mediumAnimTime));
        } else {
            task.run();
        }
    }

    /**
     * scroll is how many pixels the header's top has moved above the list's top. Example: list Y
     * 200, header Y 80, height 300 gives scroll 120, translation 60 and shadow and title alpha
     * 0.4. The image stays opaque because 120 is below the half mark of 150.
     */
    private void refreshHeader() {
        if (headerView != null && recyclerView != null) {
            try {
                headerView.getLocationInWindow(headerLocation);
                recyclerView.getLocationInWindow(parentLocation);

                int headerY = headerLocation[1];
                int parentY = parentLocation[1];
                int headerHeight = headerView.getHeight();

                if (AppLog.debugEnabled) {
                    AppLog.logInfo("Header refresh Y: " + headerY + " parent Y: " + parentY);
                }

                int scroll;
                // A window Y of exactly 0 is treated as scrolled fully past, which forces scroll
                // above the header height.
                if (headerY == 0) {
                    scroll = headerHeight + 1;
                } else {
                    scroll = parentY - headerY;
                    // A header lying below the list's top counts as not scrolled.
                    if (scroll < 0) {
                        scroll = 0;
                    }
                }

                float half = headerHeight / 2.0f;

                if (scroll <= headerHeight) {
                    // Moving the header by half the scroll distance makes it trail the list.
                    headerView.setTranslationY(scroll / 2.0f);

                    float ratio = scroll / (float) headerHeight;
                    shadowView.setAlpha(ratio);

                    toolbarTitle.setAlpha(ratio);

                } else {
                    shadowView.setAlpha(1.0f);
                    toolbarTitle.setAlpha(1.0f);
                }

                // Past the full height, any running button animation is cleared and the button is
                // hidden at once.
                if (scroll >= headerHeight) {
                    fabVisible = false;
                    if (hasSongs()) {
                        fab.clearAnimation();
                        fab.setVisibility(View.GONE);
                    }
                    headerVisible = false;
                } else if (scroll >= half) {
                    if (fabVisible && hasSongs()) {
                        fabVisible = false;
                        fab.hide();
                    }

                    // a ratio from 0 to 1.0
                    float alpha = (scroll - half) / half;

                    // for image view
                    imageView.setAlpha(1.0f - alpha);
                    infoView.setAlpha(1.0f - alpha);

                    headerVisible = false;
                } else {
                    if (!fabVisible && hasSongs()) {
                        fabVisible = true;
                        fab.show();
                    }

                    imageView.setAlpha(1.0f);
                    infoView.setAlpha(1.0f);

                    headerVisible = true;

                }

            } catch (Throwable e) {
                Crashlytics.logException(e);
            }
        }

    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        if (toolbar != null) {
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(getTitleText());
        }

    }

    protected abstract boolean hasSongs();

    protected abstract void shuffle();

    protected abstract String getTitleText();

    // return if able to do shared transition
    protected abstract boolean bindHeader();

    @Override
    public final void onBackPressed() {
        exitActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitActivity();
                break;
        }

        return true;
    }

    // transition name of the header image, or null for none
    protected abstract String getTransitionName();

    // called when the playing song or the play state changes
    protected abstract void closeDrawerIfOpen();

    /**
     * Empty hook called when a drag starts.
     */
    protected void onScrollStarted() {
    }

    /**
     * Empty hook called when scrolling comes to rest.
     */
    protected void onScrollSettled() {
    }

    @Override
    protected void recreateIfLanguageChanged() {
        super.recreateIfLanguageChanged();
        // Reloads the screen's data after the base class's language check.
        onFinished();
    }

    /**
     * Acts only when the id changes or matchesState reports a different state. Example: playing id
     * 7, then a paused event for id 7 notifies the subclass only if matchesState says playing and
     * paused differ.
     */
    protected void updatePlayState(long id, PlaybackState state) {
        if (id != playingId || !PlaybackState.matchesState(playState, state)) {
            playingId = id;
            playState = state;

            closeDrawerIfOpen();
        }
    }

    // enable shared element transition only when the orientation of the parent from and to is the same
    @TargetApi(21)
    private void setupSharedTransition(View toView) {
        if (Build.VERSION.SDK_INT >= 21 && useSharedTransition) {
            Intent intent = getIntent();
            int orientation = intent.getIntExtra("orientation", -1);
            int currentOrientation = getResources().getConfiguration().orientation;
            if (orientation == currentOrientation) {
                // use custom transition
                TransitionSet set = new TransitionSet();
                set.addTransition(new ChangeBounds());
                set.addTransition(new ChangeImageTransform());

                set.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

                // only affect the image view
                set.addTarget(toView);

                getWindow().setSharedElementEnterTransition(set);

                String name = getTransitionName();
                if (name != null) {
                    toView.setTransitionName(name);
                }

                ActivityCompat.postponeEnterTransition(this);
            } else {
                useSharedTransition = false;
            }

        } else {
            useSharedTransition = false;
        }
    }

    /**
     * The reverse transition runs only while the header image is still mostly on screen. The music
     * service is unbound before that transition starts.
     */
    private void exitActivity() {
        if (useSharedTransition && headerVisible) {
            unbindMusicService();
            ActivityCompat.finishAfterTransition(this);
        } else {
            finish();
        }
    }

    /**
     * Uses INVISIBLE rather than GONE here, so the button keeps its layout space.
     */
    protected void updateFabVisibility() {
        fab.setVisibility(hasSongs() && fabVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Does nothing when there are no songs. On API 21 and above, the show waits the medium
     * animation time. A follow-up after 200 ms forces the button to VISIBLE if it is not visible
     * by then.
     */
    protected final void showFab() {
        if (hasSongs()) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    fab.show();
                    fab.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fab.getVisibility() != View.VISIBLE) {
                                fab.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 200);
                }
            };

            if (Build.VERSION.SDK_INT >= 21) {
                fab.postDelayed(task, getResources().getInteger(android.R.integer.config_mediumAnimTime));
            } else {
                task.run();
            }

        }

    }

}
