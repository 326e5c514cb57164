/*
 * RecyclerView holder that detaches its view from any current parent and keeps a position fixed at
 * construction.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SongViewHolder extends RecyclerView.ViewHolder {
	public final int position;

	public SongViewHolder(View v, int pos) {
		super(v);
		AppUtils.removeFromParent(v);
		this.position = pos;
	}

}
