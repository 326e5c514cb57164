package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * ViewHolder base class to be used with RecyclerAdapterBase
 */
public abstract class ViewHolderBase extends RecyclerView.ViewHolder {
    public ViewHolderBase(View view) {
        super(view);
        // Runs during construction, before subclass field initializers, so subclasses must not
        // give the fields bindViews sets initializers of their own.
        bindViews(view);
    }

    protected abstract void bindViews(View view);

}
