package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;


/**
 * A title-less dialog with a transparent window, showing the wheel layout. When cancelable is true
 * back cancels it, but touching outside does not.
 */
public class WheelDialog extends Dialog {
    public WheelDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        if (cancelable) {
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // requestFeature must run before setContentView, otherwise the window rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.wheel, null, false));
    }
}
