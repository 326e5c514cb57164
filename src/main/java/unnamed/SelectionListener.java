/*
 * Callback pair reporting that the item at a position became selected or deselected.
 */
package unnamed;

public interface SelectionListener
{
    public abstract void onSelected(int position);
    public abstract void onDeselected(int position);
}
