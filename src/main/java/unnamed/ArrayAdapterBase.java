/*
 * Supplies BaseAdapter items from a replaceable list, inflating item views from one layout and
 * leaving data binding to subclasses through bindView. getView reuses a recycled view or creates
 * one through createView, then binds the item at that position. Recycled views are rebound on
 * every call, so bindView must set every field it uses.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

/**
 * BaseAdapter implementation which inflates every item view from a single layout resource
 */
public abstract class ArrayAdapterBase <T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;
    protected int layoutRes;
    protected LayoutInflater inflater;

    public ArrayAdapterBase(Context context, int layoutRes) {
        // Collections.emptyList is immutable, so this adapter shows nothing until setItems
        // supplies a list.
        this(context, layoutRes, Collections.<T>emptyList());
    }

    public ArrayAdapterBase(Context context, int layoutRes, List<T> items) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Override this method to customize view creation
     */
    protected View createView(ViewGroup parent, int type) {
        return inflater.inflate(layoutRes, parent, false);
    }

    protected abstract void bindView(View view, Context context, T item);

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        // Only the reference is replaced and no change notification is sent here; callers need
        // notifyDataSetChanged for the list to redraw.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Positions at or past the end give null instead of throwing; a negative position still
        // reaches List.get.
        return position < getCount() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // createView receives the position in its type parameter; the default implementation
            // ignores it.
            view = createView(parent, position);
        }

        T item = getItem(position);

        // A null item leaves the view unbound, still showing whatever it displayed before it was
        // recycled.
        if (item != null) {
            bindView(view, context, item);
        }

        return view;
    }
}
