/*
 * Renders the home-screen music widget. The system callbacks onUpdate and
 * onAppWidgetOptionsChanged only forward the affected ids to MusicService as a widget_update
 * command. Drawing happens when the service calls updateWidgets or startUpdate, which run a
 * WidgetUpdateTask on a background PriorityThread. That task picks one of three layouts for each
 * widget from its reported minimum size, fills the layout from the service's queue, playback state
 * and album art, and pushes it through AppWidgetManager. Starting a new update asks any unfinished
 * earlier task to stop, so stale tasks quit at their next check.
 */
package com.draravel.play;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.List;

import unnamed.AppLog;
import unnamed.R;
import unnamed.AppUtils;
import unnamed.EventTracker;
import unnamed.PlaybackState;
import unnamed.PriorityThread;
import unnamed.RepeatMode;

public class MusicWidget extends AppWidgetProvider {

    /**
     * Layout variants chosen in updateOne: THIN maps to widget_thin, FULL to widget_full and
     * NORMAL to widget.
     */
    enum WidgetSize {
        NORMAL, THIN, FULL
    }

    /**
     * Lazily created shared instance; getInstance is synchronized, so concurrent first calls still
     * create only one.
     */
    private static MusicWidget instance = null;

    /**
     * Cached pixel budget derived from the display. It stays -1 until the first album art is
     * processed in fillViews.
     */
    private static int maxBitmapPixels = -1;

    public static synchronized MusicWidget getInstance() {
        if (instance == null) {
            instance = new MusicWidget();
        }
        return instance;
    }

    /**
     * Most recent task started by startUpdate on this instance, kept so it can be stopped when a
     * newer update begins.
     */
    private WidgetUpdateTask updateTask;

    /**
     * Hands drawing to MusicService through an explicit startService intent that carries action
     * com.draravel.play.cmd, command widget_update and the ids to refresh.
     */
    private void sendWidgetUpdate(Context context, int[] widgetIds) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("com.draravel.play.cmd");
        intent.putExtra("command", "widget_update");
        intent.putExtra("widget_ids", widgetIds);
        context.startService(intent);
    }

    /**
     * Returns every placed widget id registered for this provider's runtime class.
     */
    private int[] getWidgetIds(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, getClass());
        return appWidgetManager.getAppWidgetIds(componentName);
    }

    /**
     * Refreshes every placed widget; a null service does nothing.
     */
    public void updateWidgets(MusicService service, boolean playing, Bitmap albumArt) {
        if (service != null) {
            startUpdate(service, getWidgetIds(service), playing, albumArt);
        }
    }

    public void startUpdate(MusicService service, int[] widgetIds, boolean playing, Bitmap albumArt) {
        // Null or empty id arrays are ignored, so no task is created when no widget is placed.
        if (service != null && widgetIds != null && widgetIds.length != 0) {

            // The old task is only stopped cooperatively. It checks the flag before each widget
            // and before pushing views, so it may already have pushed some widgets, while the new
            // task starts at once.
            if (updateTask != null && !updateTask.isFinished()) {
                updateTask.requestStop();
            }

            updateTask = new WidgetUpdateTask(service, widgetIds, playing, albumArt);
            updateTask.start();
        }
    }

    public boolean hasWidgets(Context context) {
        int[] widgetIds = getWidgetIds(context);
        return widgetIds != null && widgetIds.length > 0;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize needs a redraw because the layout variant depends on the minimum size; only the
        // changed id is sent.
        sendWidgetUpdate(context, new int[]{appWidgetId});

        // Size options exist from API 16 on. Here the values are only logged and tracked;
        // updateOne reads them again to choose the layout.
        if (newOptions != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

            int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            String log = MessageFormat.format("width min {0} max {1} height min {2} max {3}", minWidth, maxWidth,
                    minHeight, maxHeight);
            EventTracker.track("widget", "widget resize", log);
            if (AppLog.debugEnabled) {
                AppLog.logInfo("Widget size: " + log);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Forwards the system's refresh request for these ids to MusicService rather than drawing
        // here.
        sendWidgetUpdate(context, appWidgetIds);
    }

    /**
     * Background job that draws a fixed set of widget ids using one snapshot of the playing flag
     * and the album art.
     */
    static class WidgetUpdateTask extends PriorityThread {

        /**
         * Held weakly so a pending task does not keep the service alive; runTask draws nothing if
         * the service has been collected.
         */
        private final WeakReference<MusicService> serviceRef;
        private final boolean playing;
        private Bitmap albumArt;
        private final int[] widgetIds;

        public WidgetUpdateTask(MusicService service, int[] widgetIds, boolean playing, Bitmap albumArt) {
            super(9);
            this.serviceRef = new WeakReference<MusicService>(service);
            this.widgetIds = widgetIds;
            this.playing = playing;
            this.albumArt = albumArt;
        }

        private void updateOne(final AppWidgetManager widgetManager, final int widgetId, final MusicService service,
                               boolean playing, Bitmap albumArt) {
            WidgetSize size = WidgetSize.NORMAL;

            // Before API 16 there are no size options, so NORMAL is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = widgetManager.getAppWidgetOptions(widgetId);
                if (options != null) {
                    int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

                    int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                    // These thresholds use the dp units of the widget options, and a height below
                    // 110 is split by width. For example, 200x100 gives THIN, 300x100 gives
                    // NORMAL, and any width at height 120 gives FULL.
                    if (minHeight < 110) {
                        if (minWidth < 250) {
                            size = WidgetSize.THIN;
                        } else {
                            size = WidgetSize.NORMAL;
                        }
                    } else {
                        size = WidgetSize.FULL;
                    }
                }
            }

            int layout = R.layout.widget;

            if (size == WidgetSize.FULL) {
                layout = R.layout.widget_full;
            } else if (size == WidgetSize.THIN) {
                layout = R.layout.widget_thin;
            }

            // Any failure while building or pushing the views is logged, so the remaining widgets
            // in runTask still update.
            try {

                RemoteViews remoteView = new RemoteViews(service.getPackageName(), layout);
                fillViews(service, remoteView, size, playing, albumArt);

                // Checked after fillViews, which can be slow with large art, so a superseded task
                // does not overwrite a newer task's result.
                if (!isStopRequested()) {
                    widgetManager.updateAppWidget(widgetId, remoteView);
                }
            } catch (Throwable t) {
                AppLog.logException(t);
            }

        }

        /**
         * With an empty queue, the widget shows a prompt and sends every tap to MainActivity.
         * Otherwise it shows the current song and wires the buttons to service commands.
         */
        private void fillViews(MusicService service, RemoteViews remoteViews, WidgetSize size, final boolean playing,
                               final Bitmap albumArt) {
            if (service.getQueue().isEmpty()) {
                remoteViews.setViewVisibility(R.id.text, View.INVISIBLE);

                if (size == WidgetSize.FULL) {
                    remoteViews.setViewVisibility(R.id.text1, View.INVISIBLE);
                }
                remoteViews.setTextViewText(R.id.name, service.getText(R.string.widget_initial_text));
                remoteViews.setImageViewResource(R.id.play, R.drawable.widget_play);
                remoteViews.setImageViewResource(R.id.image,
                        size == WidgetSize.FULL ? R.drawable.img_widget : R.drawable.img_album);

                Intent intent = new Intent(service, MainActivity.class);
                PendingIntent activityPendingIntent = PendingIntent.getActivity(service, 0, intent, 0);

                remoteViews.setOnClickPendingIntent(R.id.widget, activityPendingIntent);

                remoteViews.setOnClickPendingIntent(R.id.play, activityPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.back, activityPendingIntent);
                // Shuffle and loop are only wired for NORMAL and FULL, as in the non-empty branch
                // below.
                if (size != WidgetSize.THIN) {
                    remoteViews.setOnClickPendingIntent(R.id.shuffle, activityPendingIntent);
                }
                remoteViews.setOnClickPendingIntent(R.id.next, activityPendingIntent);
                if (size != WidgetSize.THIN) {
                    remoteViews.setOnClickPendingIntent(R.id.loop, activityPendingIntent);
                }
            } else {
                List<Song> songs = service.getQueue();

                int songIndex = service.getQueueIndex();
                // An out-of-range queue index falls back to the first song instead of throwing.
                if (songIndex < 0 || songIndex >= songs.size()) {
                    songIndex = 0;
                }

                Song song = songs.get(songIndex);

                remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
                if (size == WidgetSize.FULL) {
                    remoteViews.setViewVisibility(R.id.text1, View.VISIBLE);
                }
                remoteViews.setTextViewText(R.id.name, song.title);

                StringBuilder sb = new StringBuilder();
                // The artist falls back to the unknown_artist string when it is empty or the
                // literal <unknown>.
                sb.append(!TextUtils.isEmpty(song.artist) && !"<unknown>".equals(song.artist) ? song.artist
                        : service.getString(R.string.unknown_artist));

                // NORMAL puts everything on one line, such as Artist • Album • 3/10, and drops the
                // album part when it is empty. THIN and FULL show Artist • Album, and FULL puts
                // the 3/10 position in text1 instead.
                if (size == WidgetSize.NORMAL) {
                    sb.append(" • ");
                    if (!TextUtils.isEmpty(song.album)) {
                        sb.append(song.album).append(" • ");
                    }
                    sb.append(songIndex + 1).append("/").append(songs.size());
                } else {
                    if (!TextUtils.isEmpty(song.album)) {
                        sb.append(" • ").append(song.album);
                    }
                }

                remoteViews.setTextViewText(R.id.text, sb.toString());

                if (size == WidgetSize.FULL) {
                    remoteViews.setTextViewText(R.id.text1, (songIndex + 1) + "/" + songs.size());
                }

                // Album art is only touched while playing; otherwise R.id.image keeps whatever the
                // inflated layout defines.
                if (playing) {

                    if (albumArt == null) {
                        remoteViews.setImageViewResource(R.id.image,
                                size == WidgetSize.FULL ? R.drawable.img_widget : R.drawable.img_album);
                    } else {
                        Bitmap widgetArt = null;

                        try {
                            Bitmap bitmap = albumArt;

                            // Only non-FULL layouts are cropped. When height and width differ by
                            // more than 1% of the width, a centered square of the shorter side is
                            // cut. Example: a 600x400 image gives length 400, an x offset of
                            // (200/2)+0.5 truncated to 100, and a y offset of 0.
                            if (size != WidgetSize.FULL) {
                                // make the image a square
                                if (Math.abs((bitmap.getHeight() - bitmap.getWidth())) > 0.01 * bitmap.getWidth()) {
                                    int length = Math.min(bitmap.getHeight(), bitmap.getWidth());

                                    bitmap = Bitmap.createBitmap(bitmap,
                                            (int) (((bitmap.getWidth() - length) / 2) + 0.5),
                                            (int) (((bitmap.getHeight() - length) / 2) + 0.5), length, length);
                                }
                            }

                            if (bitmap != null) {
                                // Computed once per process from the first service's display as
                                // width times height times 4. For example, 1080x1920 gives
                                // 8,294,400.
                                if (maxBitmapPixels == -1) {
                                    maxBitmapPixels = service.getResources().getDisplayMetrics().widthPixels *
                                            service.getResources().getDisplayMetrics().heightPixels * 4;
                                }

                                // The smaller of 819,200 and the display value becomes the limit
                                // passed to limitBitmapBytes; with the example above, the 819,200
                                // cap wins.
                                int maxPixels = Math.min(800 * 1024, maxBitmapPixels);

                                // limit the size of the bitmap
                                Bitmap temp = AppUtils.limitBitmapBytes(bitmap, maxPixels);

                                // Recycles only the intermediate square crop. It never recycles
                                // the caller's albumArt or the bitmap handed to the RemoteViews.
                                if (bitmap != albumArt && bitmap != temp) {
                                    bitmap.recycle();
                                }

                                widgetArt = temp;
                            }

                        } catch (Throwable t) {
                            AppLog.logException(t);
                            // After an out-of-memory error, a collection is requested and
                            // widgetArt stays null, so the placeholder below is used.
                            if (t instanceof OutOfMemoryError) {
                                System.gc();
                            }
                        }

                        if (widgetArt != null) {
                            remoteViews.setImageViewBitmap(R.id.image, widgetArt);
                        } else {
                            remoteViews.setImageViewResource(R.id.image,
                                    size == WidgetSize.FULL ? R.drawable.img_widget : R.drawable.img_album);
                        }
                    }

                }

                // Tapping the widget body opens PlayerActivity for the current song.
                Intent intent = new Intent(service, PlayerActivity.class);
                intent.putExtra("song", song);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // FLAG_UPDATE_CURRENT replaces the song extra of an existing matching
                // PendingIntent, so each tap carries the song shown now.
                PendingIntent activityPendingIntent = PendingIntent.getActivity(service, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widget, activityPendingIntent);

                if (size != WidgetSize.THIN) {
                    // The shuffle icon and its description follow service.isActive().
                    boolean shuffle = service.isActive();
                    remoteViews.setImageViewResource(R.id.shuffle, shuffle ? R.drawable.widget_shuffle
                            : R.drawable.widget_shuffle_off);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        remoteViews.setContentDescription(
                                R.id.shuffle,
                                shuffle ? service.getText(R.string.shuffle_on)
                                        : service.getText(R.string.shuffle_off));
                    }
                    // Each control gets a command PendingIntent from the service, each with its
                    // own request code and command string.
                    remoteViews.setOnClickPendingIntent(
                            R.id.shuffle,
                            service.createCommandIntent(105, "widget_shuffle"));
                }

                remoteViews.setOnClickPendingIntent(R.id.back,
                        service.createCommandIntent(103, "back"));

                remoteViews.setOnClickPendingIntent(R.id.next,
                        service.createCommandIntent(102, "next"));

                // The play button follows the service's live state, not the playing snapshot.
                // Playing or buffering shows pause and sends pause; any other state shows play and
                // sends widget_play.
                if (PlaybackState.isPlayingOrBuffering(service.getState())) {
                    remoteViews.setImageViewResource(R.id.play, R.drawable.widget_pause);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        remoteViews.setContentDescription(R.id.play, service.getText(R.string.pause));
                    }
                    remoteViews.setOnClickPendingIntent(R.id.play,
                            service.createCommandIntent(101, "pause"));
                } else {
                    remoteViews.setImageViewResource(R.id.play, R.drawable.widget_play);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        remoteViews.setContentDescription(R.id.play, service.getText(R.string.play));
                    }
                    remoteViews.setOnClickPendingIntent(R.id.play,
                            service.createCommandIntent(107, "widget_play"));
                }

                if (size != WidgetSize.THIN) {
                    RepeatMode repeat = service.getPlayQueue();
                    // A value not matched by these three cases leaves the loop icon as the layout
                    // defines it.
                    switch (repeat) {
                        case REPEAT_NONE:
                            remoteViews.setImageViewResource(R.id.loop, R.drawable.widget_loop_off);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                remoteViews.setContentDescription(R.id.loop, service.getText(R.string.repeat_off));
                            }
                            break;
                        case REPEAT_ALL:
                            remoteViews.setImageViewResource(R.id.loop, R.drawable.widget_loop);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                remoteViews.setContentDescription(R.id.loop, service.getText(R.string.repeat_all));
                            }
                            break;
                        case REPEAT_ONE:
                            remoteViews.setImageViewResource(R.id.loop, R.drawable.widget_loop_one);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                remoteViews.setContentDescription(R.id.loop, service.getText(R.string.repeat_one));
                            }
                            break;
                    }

                    remoteViews.setOnClickPendingIntent(R.id.loop,
                            service.createCommandIntent(106, "widget_repeat"));
                }
            }
        }

        @Override
        public void runTask() {
            // Resolves the service once; if it has been collected, no widget is drawn.
            MusicService service = serviceRef.get();
            if (service != null) {
                AppWidgetManager manager = AppWidgetManager.getInstance(service);
                for (int widgetId : widgetIds) {
                    // Checked per widget, so a superseded task quits between widgets.
                    if (isStopRequested()) return;
                    updateOne(manager, widgetId, service, playing, albumArt);
                }
            }

            // Drops the bitmap reference once done, so the finished task object holds no art.
            albumArt = null;
        }
    }

}
