package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Stand-in for mediarouter-v7's MediaRouteControllerDialog (mediarouter-v7 is not served): the
 * dialog of the connected cast device, titled with its name, holding the media control view that
 * onCreateView (the library's onCreateMediaControlView) makes, and a button that stops casting.
 * In compact mode the media control view is left out.
 */
public class BaseFragment extends AlertDialog {

    private boolean compactMode;

    public BaseFragment(Context context) {
        super(context);
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    public View onCreateView(Bundle savedInstanceState) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(CastPlayer.getInstance().getDeviceName());
        View view = compactMode ? null : onCreateView(savedInstanceState);
        if (view != null) {
            setView(view);
        }
        setButton(BUTTON_NEGATIVE, "Stop casting", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CastPlayer.getInstance().disconnect();
            }
        });
        super.onCreate(savedInstanceState);
    }
}
