/*
 * Adds space around grid items: spacing on each item's right, half of it above and below, and the
 * full amount above the first row and below the last, so neighbouring rows are spacing apart.
 * Offsets are set only under a GridLayoutManager; with any other manager outRect is left as
 * passed.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    private boolean isFirstRow(int pos, int span) {
        return pos < span;
    }

    /**
     * The last row starts at count minus its size: 10 items in 3 spans leave 1, so only position
     * 9; 9 items leave 0, giving positions 6 to 8.
     */
    private boolean isLastRow(int pos, int count, int span) {
        int left = count % span;
        return pos >= count - (left == 0 ? span : left);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int half = spacing / 2;
        int count = parent.getAdapter().getItemCount();
        int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        RecyclerView.LayoutManager lm = parent.getLayoutManager();

        if (lm instanceof GridLayoutManager) {
            GridLayoutManager glm = (GridLayoutManager) lm;
            int span = glm.getSpanCount();
            outRect.top = half;
            outRect.bottom = half;
            outRect.left = 0;
            outRect.right = spacing;
            if (isFirstRow(pos, span)) {
                outRect.top = spacing;
            }
            if (isLastRow(pos, count, span)) {
                outRect.bottom = spacing;
            }
        }
    }
}
