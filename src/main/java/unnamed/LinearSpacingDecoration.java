/*
 * Spaces a vertical list: every item gets spacing below it and the item at position 0 also gets
 * spacing above, so gaps and both ends match; no side offsets.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public LinearSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        int pos = lp.getViewLayoutPosition();

        outRect.top = pos == 0 ? spacing : 0;
        outRect.bottom = spacing;
        outRect.left = 0;
        outRect.right = 0;
    }
}
