/*
 * Shows a titled list of strings with no message. Tapping a row reports its position to the given
 * listener and closes the dialog, and tapping outside the dialog cancels it.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ListDialog extends BaseListDialog {
    private final int titleId;
    private final String[] items;
    private final DialogInterface.OnClickListener listener;

    public ListDialog(Context context, int titleId, String[] items, DialogInterface.OnClickListener listener) {
        super(context);
        setCanceledOnTouchOutside(true);
        this.titleId = titleId;
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected void setupList(ListView listView) {
        // Rows are the strings in items order, so the position passed to the listener is the index
        // into items.
        listView.setAdapter(new ArrayAdapter<String>(getContext(),
                R.layout.list_item, items));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The listener may be null; the dialog still closes on a tap.
                if (listener != null) {
                    listener.onClick(ListDialog.this, i);
                }

                dismiss();
            }
        });
    }

    @Override
    protected int getTitleRes() {
        return titleId;
    }

    @Override
    protected String getMessage() {
        return null;
    }
}
