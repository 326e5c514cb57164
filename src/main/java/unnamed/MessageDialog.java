/*
 * Dialog with an optional title and a single message text, built from a message layout. Subclasses
 * may style the text through a hook before the layout is installed.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;


/**
 * <p/>
 * Basic information dialog that has a title and a text message.
 */
public class MessageDialog extends TitledDialog {

    private final String title;
    private final String message;

    public MessageDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    /**
     * Hook for subclasses, run after the text is set and before the view is attached; empty by
     * default.
     */
    protected void onMessageViewCreated(TextView messageView) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null title leaves the title unset, so the parent dialog hides its title bar on start.
        if (title != null) {
            setTitle(title);
        }

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.message, null, false);
        TextView MessageView = (TextView) view.findViewById(R.id.message);
        MessageView.setText(message);

        onMessageViewCreated(MessageView);

        // The view must be set before super.onCreate, because AlertDialog builds its layout there.
        setView(view);

        super.onCreate(savedInstanceState);
    }

}
