/*
 * Holds the views of one song row, looked up by id once from the ViewHolderBase constructor.
 * Title, artist and duration come from text1, text2 and text3.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.play.view.RippleView;

public class SongViewHolder2 extends ViewHolderBase {
    public ImageView icon;
    public ImageView button;
    public TextView title;
    public TextView artist;
    public TextView duration;
    public RippleView ripple;

    public SongViewHolder2(View view) {
        super(view);
    }

    @Override
    protected void bindViews(View view) {
        // These fields are assigned during super(view), before this class's field initializers
        // would run, so giving any of them an initial value would overwrite the lookup.
        this.ripple = (RippleView) view.findViewById(R.id.ripple);
        this.icon = (ImageView) view.findViewById(R.id.icon);
        this.button = (ImageView) view.findViewById(R.id.button);
        this.title = (TextView) view.findViewById(R.id.text1);
        this.artist = (TextView) view.findViewById(R.id.text2);
        this.duration = (TextView) view.findViewById(R.id.text3);
    }
}
