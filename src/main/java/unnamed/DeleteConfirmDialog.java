/*
 * Confirmation dialog that lists the songs about to be deleted and hands the user's choice to the
 * given click listener.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.draravel.play.model.Song;

import java.util.List;


public class DeleteConfirmDialog extends SongListDialog {

    public DeleteConfirmDialog(Context context, List<Song> songs,
                               DialogInterface.OnClickListener listener) {
        super(context, R.string.delete_confirm, R.string.delete_confirm_desc,
                songs, listener);
    }

}
