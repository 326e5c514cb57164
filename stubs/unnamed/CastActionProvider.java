package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ActionProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;

/**
 * Stand-in for mediarouter-v7's MediaRouteActionProvider (mediarouter-v7 is not served): the cast
 * button of the toolbar. While no device is connected it shows the chooser of the devices that
 * CastPlayer has discovered, and choosing one connects; while connected it shows the controller
 * dialog of the dialog factory that CastPlayer.addCastButton hands it.
 */
public class CastActionProvider extends ActionProvider {

    private BaseRouteProvider dialogFactory = new BaseRouteProvider();

    public CastActionProvider(Context context) {
        super(context);
    }

    void setDialogFactory(BaseRouteProvider dialogFactory) {
        if (dialogFactory != null) {
            this.dialogFactory = dialogFactory;
        }
    }

    @Override
    public View onCreateActionView() {
        ImageButton button = new ImageButton(getContext(), null, android.R.attr.actionButtonStyle);
        button.setImageResource(android.R.drawable.ic_menu_slideshow);
        button.setContentDescription("Cast");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        return button;
    }

    private void showDialog() {
        final CastPlayer player = CastPlayer.getInstance();
        if (player.isConnected()) {
            Context context = getContext();
            while (!(context instanceof FragmentActivity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            dialogFactory.createDialogFragment().show(((FragmentActivity) context).getSupportFragmentManager(),
                    "android.support.v7.mediarouter:MediaRouteControllerDialogFragment");
        } else {
            final String[] devices = player.getDeviceNames();
            new AlertDialog.Builder(getContext())
                    .setTitle("Cast to")
                    .setItems(devices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            player.connect(devices[which]);
                        }
                    })
                    .show();
        }
    }
}
