/*
 * Adapts a possibly null list to RecyclerView, inflating every row from one layout and delegating
 * holder creation and binding to createHolder and bindItem. The framework callbacks pass through
 * the final createItemHolder and bindItemHolder. These inflate with the parent's context and skip
 * binding for positions outside the list.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView counterpart of ArrayAdapterBase
 */
public abstract class RecyclerAdapterBase<T, V extends ViewHolderBase> extends RecyclerView.Adapter {
    private int layoutRes;
    private List<T> items;

    public RecyclerAdapterBase(int layoutRes, List<T> items) {
        this.layoutRes = layoutRes;
        this.items = items;
    }

    protected abstract V createHolder(View view);

    protected abstract void bindItem(V holder, T item);

    public final List<T> getItems() {
        return items;
    }

    public final void setItems(List<T> items) {
        this.items = items;
    }

    public final T getItem(int position) {
        // Gives null for a null list, a negative position, or one at or beyond the size, such as
        // position 5 in a 5-item list.
        return items != null && position < items.size() && position >= 0 ? items.get(position)
                : null;
    }

    public final V createItemHolder(ViewGroup parent, int type) {

        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // applies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);

        return createHolder(view);
    }

    public final void bindItemHolder(V holder, int position) {
        T item = getItem(position);

        if (item != null && holder != null) {
            bindItem(holder, item);
        }
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Unchecked cast; it holds because every holder is produced by createHolder, which returns
        // V.
        bindItemHolder((V) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createItemHolder(parent, type);
    }
}
