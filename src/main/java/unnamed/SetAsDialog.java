/*
 * Shows three checkable rows (alarm, notification, ringtone), preloaded from the media store's
 * flags for the song's file. On OK it writes the chosen flags back and passes the matching
 * RingtoneManager types, with the song's content URI, to the callback. The constructor reads the
 * flags into the shared flags array, row taps toggle that array, and the adapter reads it when
 * drawing. On OK the media store row is updated when the file is already there and inserted
 * otherwise.
 */
package unnamed;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.List;

public class SetAsDialog extends TitledDialog implements DialogInterface.OnClickListener {
    public interface ResultCallback {
        void onResult(IntList types, Uri uri);
    }

    /**
     * Indexes 0, 1 and 2 are alarm, notification and ringtone. This order matches the query
     * projection, the row labels and the types built in onClick.
     */
    private final boolean flags[] = new boolean[]{
            false, false, false
    };

    private Song song;
    private SetAsDialog.ResultCallback callback;
    private CheckAdapter ringtoneAdapter;

    public SetAsDialog(Context context, Song song, SetAsDialog.ResultCallback callback) {
        super(context);

        this.song = song;
        this.callback = callback;

        Cursor cursor = null;

        try {
            String projection[] = new String[]{
                    MediaStore.Audio.Media.IS_ALARM,
                    MediaStore.Audio.Media.IS_NOTIFICATION,
                    MediaStore.Audio.Media.IS_RINGTONE
            };

            // Matches on the file path; the first matching row supplies the flags.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.AudioColumns.DATA + "=?", new String[]{song.path}, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Columns come back in projection order, so index 0 is the alarm column; any
                // non-zero value means set.
                flags[0] = cursor.getInt(0) != 0;
                flags[1] = cursor.getInt(1) != 0;
                flags[2] = cursor.getInt(2) != 0;
            }
        } catch (Throwable t) {
            AppLog.logException(t);

            // Any failure leaves all three unchecked rather than partly read.
            flags[0] = false;
            flags[1] = false;
            flags[2] = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The dialog is its own OK listener; Cancel only closes it.
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Does nothing when there is no song.
        if (song != null) {
            boolean alarm = flags[0];
            boolean notification = flags[1];
            boolean ringtone = flags[2];

            Uri ringtoneUri = null;
            Cursor cursor = null;

            try {
                // Looks up the row id by path again, since the row may not exist and its id was
                // not kept from the constructor.
                cursor = getContext().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.AudioColumns._ID},
                        MediaStore.Audio.AudioColumns.DATA + "=?",
                        new String[]{song.path},
                        null
                );
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, alarm);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, notification);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtone);

                // When the file has a row, only the three flags are changed, and the URI is built
                // from its id: id 42 gives the external audio URI with "/42" appended.
                if (cursor != null && cursor.moveToFirst()) {
                    getContext().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                            MediaStore.Audio.AudioColumns.DATA + "=?", new String[]{song.path});

                    long id = cursor.getLong(0);
                    ringtoneUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

                } else {
                    try {
                        // A file not yet in the store is inserted with its path and title, so it
                        // gets a row and a URI.
                        values.put(MediaStore.Audio.AudioColumns.DATA, song.path);
                        values.put(MediaStore.Audio.AudioColumns.TITLE, song.title);
                        Uri newUri = getContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                        ringtoneUri = newUri;
                    } catch (Throwable t) {
                        // On a failed insert the error is shown and ringtoneUri stays null, so no
                        // types are added below.
                        AppUtils.showErrorById(getContext(), R.string.operation_failed, t, true);
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            try {
                IntList types = new IntList();

                // For example, alarm and ringtone checked with a URI give TYPE_ALARM then
                // TYPE_RINGTONE. With a null URI the list stays empty, but the callback is still
                // called.
                if (alarm && ringtoneUri != null) {
                    types.add(RingtoneManager.TYPE_ALARM);
                }

                if (notification && ringtoneUri != null) {
                    types.add(RingtoneManager.TYPE_NOTIFICATION);
                }

                if (ringtone && ringtoneUri != null) {
                    types.add(RingtoneManager.TYPE_RINGTONE);
                }

                callback.onResult(types, ringtoneUri);
            } catch (Throwable e) {
                // Errors thrown while building the types or inside the callback are shown to the
                // user rather than thrown on.
                AppUtils.showErrorById(getContext(), R.string.operation_failed, e, true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.set_as);

        ListView view = new ListView(getContext());

        List<CharSequence> items = new ArrayList<CharSequence>();
        items.add(getContext().getText(R.string.alarm));
        items.add(getContext().getText(R.string.notification));
        items.add(getContext().getText(R.string.ringtone));

        ringtoneAdapter = new CheckAdapter(getContext(), items);
        view.setAdapter(ringtoneAdapter);

        // 10 dp of top padding in pixels: at density 2.0 that is 20 px.
        int pd = Math.round(10 * getContext().getResources().getDisplayMetrics().density);
        view.setPadding(0, pd, 0, 0);

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Toggles the flag for the tapped row and redraws so the checkbox follows. The
                // flag reaches the media store only on OK.
                if (i < flags.length && i >= 0) {
                    flags[i] = !flags[i];
                    if (ringtoneAdapter != null) {
                        ringtoneAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        setView(view);

        super.onCreate(savedInstanceState);
    }

    /**
     * Caches a row's views so bindView does not look them up on every bind.
     */
    class ViewHolder {
        private TextView title;
        private CheckBox checkBox;
    }

    class CheckAdapter extends ArrayAdapterBase<CharSequence> {
        public CheckAdapter(Context context, List<CharSequence> items) {
            super(context, R.layout.list_check, items);
        }

        @Override
        protected View createView(ViewGroup parent, int listViewItemType) {
            View view = super.createView(parent, listViewItemType);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.text);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            view.setTag(viewHolder);

            return view;
        }

        @Override
        protected void bindView(View view, Context context, CharSequence item) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.title.setText(item);

            // The row's flag is found by indexOf on its label, which returns the first equal item,
            // so this mapping relies on the three labels being different.
            int index = getItems().indexOf(item);
            if (index < flags.length && index >= 0) {
                viewHolder.checkBox.setChecked(flags[index]);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        }
    }
}
