/*
 * Shows a read-only list of songs, each row a tinted song icon and its title, under a title and
 * message given as resource ids. OK goes to the caller's listener and Cancel closes the dialog.
 * getSongs returns the list the dialog was built with, so the listener can act on it.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.play.model.Song;

import java.util.List;

public class SongListDialog extends BaseListDialog {
    private final int titleId;
    private final int messageId;
    private final Drawable icon;

    private final List<Song> songs;

    public SongListDialog(Context context, int titleId, int messageId, List<Song> songs,
                          DialogInterface.OnClickListener listener) {
        super(context);
        this.titleId = titleId;
        this.messageId = messageId;
        this.songs = songs;
        // Tinted once with the theme's primary text color and shared by every row.
        this.icon = AppUtils.tintDrawable(context, R.drawable.ve_song,
                AppUtils.getThemeAttrData(context, android.R.attr.textColorPrimary));
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), listener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }

    @Override
    protected void setupList(ListView listView) {
        // The list_entry_mini layout is passed as the adapter's item type.
        listView.setAdapter(new SongAdapter(getContext(),
                R.layout.list_entry_mini, songs));
    }

    @Override
    protected int getTitleRes() {
        return titleId;
    }

    @Override
    protected String getMessage() {
        return getContext().getString(messageId);
    }

    public List<Song> getSongs() {
        return songs;
    }

    /**
     * Holds a row's views; they are set in createView and read in bindView.
     */
    class ViewHolder {
        private ImageView iconView;
        private TextView titleView;
    }

    class SongAdapter extends ArrayAdapterBase<Song> {

        public SongAdapter(Context context, int listViewItemType, List<Song> items) {
            super(context, listViewItemType, items);
        }

        @Override
        protected View createView(ViewGroup parent, int listViewItemType) {
            View view = super.createView(parent, listViewItemType);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.text);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.image);
            view.setTag(viewHolder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, Song item) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.iconView.setImageDrawable(icon);
            viewHolder.titleView.setText(item.title);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
